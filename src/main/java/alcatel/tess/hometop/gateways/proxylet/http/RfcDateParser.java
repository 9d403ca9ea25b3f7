package alcatel.tess.hometop.gateways.proxylet.http;

import alcatel.tess.hometop.gateways.utils.Constants;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**	
 * As defined by RFC 1945 and RFC 2068, dates sent via HTTP may appear in one
 * of three formats: Sun, 06 Nov 1994 08:49:37 GMT, Sunday, 06-Nov-94
 * 08:49:37 GMT or Sun Nov  6 08:49:37 1994. Note that the desired format is
 * the first one.
 *
 */

public class RfcDateParser implements Constants
{
   private static final String GMT = "GMT";

	/**
     * Formats a given Date using the "EEE',' dd MMM yyyy HH:mm:ss 'GMT'" format.
     * @param date	The 'Date' instance to format as a String.
     * @return 		The String instance which matches the pattern specified
     *				as above
     */

	public static String format(Date date) 
	{
        String result;
		// SimpleDateFormat keeps mutable state, so the shared instance is locked. Output follows
		// the first GMT pattern, e.g. "Sun, 06 Nov 1994 08:49:37 GMT".
		synchronized(gmtStandardFormats[0]) 
		{
            result = gmtStandardFormats[0].format(date);
		}
		return result;
	}


	/**
     * Attempts to parse a given value as a date, using a variety of formats.
	 * @param value The string value to convert into a Date instance.
	 * @return 		The resulting Date instance, or null if the given value
     *				cannot be parsed.
	 */
	public static Date parse(String value) 
	{
		Date d;
		int i;
		boolean isGmt = false;

		// A null value throws NullPointerException here.
		value = value.trim();
		String tmp = value;
		// Any value containing "GMT" is tried only against the GMT patterns. Other values use
		// patterns whose zone is optional or taken from the default zone.
		if (tmp.indexOf(GMT) != -1)
			isGmt = true;
		
		int end = (isGmt ? gmtStandardFormats.length : standardFormats.length);

		// The first pattern that parses wins, so the array order sets precedence.
		for (i = 0; i < end; i++) 
		{
			d = null;
			if (isGmt)
				d = tryParsing(value, gmtStandardFormats[i]);
			else
				d = tryParsing(value, standardFormats[i]);
			
			if (d != null)
				return d;
		}
		return null;
	}


	private static Date tryParsing(String str, SimpleDateFormat fmt) 
	{
		Date result;
		try 
		{
			// A failed parse throws ParseException, which here just means "try the next pattern".
			synchronized(fmt)
			{
				result = fmt.parse(str);
			}
		}
		catch (Exception e) 
		{
			result = null;
		}
		return result;
	}

   
   public static void main(String[] args) throws Exception 
   {
      // This matches the second GMT pattern, dd-MMM-yy. The first fails at the "-".
      String theDate = "Mon, 14-Oct-02 08:51:50 GMT";
      if (args.length > 0)
         theDate = args[0];
      System.out.println("parsing date="+theDate);
      Date d = RfcDateParser.parse(theDate);
      theDate = RfcDateParser.format(d);
      System.out.println("parsed date="+theDate);
   }


   // --------------------------------------------------------------    
	// Declaration
	// --------------------------------------------------------------    
	private static final SimpleDateFormat gmtStandardFormats[] =
		{
         new SimpleDateFormat("EEE',' dd MMM yyyy HH:mm:ss 'GMT'", Locale.US),
         new SimpleDateFormat("EEE',' dd-MMM-yy HH:mm:ss 'GMT'", Locale.US),
         new SimpleDateFormat("EEE',' dd-MMM-yyyy HH:mm:ss 'GMT'", Locale.US),
         new SimpleDateFormat("EEE',' dd MMM yyyy hh:mm:ss 'GMT'", Locale.US),
         new SimpleDateFormat("EEEE',' dd MMM yyyy HH:mm:ss 'GMT'", Locale.US),
         new SimpleDateFormat("EEEE',' dd-MMM-yy HH:mm:ss 'GMT'", Locale.US),
         new SimpleDateFormat("EEEE',' dd MMM yyyy hh:mm:ss 'GMT'", Locale.US),
			new SimpleDateFormat("EEE MMM dd HH:mm:ss 'GMT' yyyy", Locale.US),
			};

	private static final SimpleDateFormat standardFormats[] =
		{
			new SimpleDateFormat("EEEE', 'dd-MMM-yy HH:mm:ss z", Locale.US),
			new SimpleDateFormat("EEEE', 'dd-MMM-yy HH:mm:ss", Locale.US),
			new SimpleDateFormat("EEE', 'dd-MMM-yyyy HH:mm:ss z", Locale.US),
			new SimpleDateFormat("EEE', 'dd MMM yyyy HH:mm:ss z", Locale.US),
			new SimpleDateFormat("EEEE', 'dd MMM yyyy HH:mm:ss z", Locale.US),
			new SimpleDateFormat("EEE', 'dd MMM yyyy hh:mm:ss z", Locale.US),
			new SimpleDateFormat("EEEE', 'dd MMM yyyy hh:mm:ss z", Locale.US),
			new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.US),
			new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.US),
         new SimpleDateFormat("EEE', 'dd-MMM-yy HH:mm:ss", Locale.US),
         new SimpleDateFormat("EEE', 'dd-MMM-yyyy HH:mm:ss", Locale.US)
			};

   static 
   {
      // The quoted 'GMT' is only literal text. Without this zone the GMT patterns would read times
      // in the default zone.
      for (int i = 0; i < gmtStandardFormats.length; i++)
         gmtStandardFormats[i].setTimeZone(TimeZone.getTimeZone(GMT));
   }
}
