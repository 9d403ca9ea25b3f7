package com.caltarex.utils;

import alcatel.tess.hometop.gateways.logger.Logger;
import alcatel.tess.hometop.gateways.utils.Config;
import alcatel.tess.hometop.gateways.utils.ConfigException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.oro.text.MalformedCachePatternException;
import org.apache.oro.text.perl.Perl5Util;

/**
 * Converts phone numbers between national, international and raw forms, per country, from two
 * property files loaded once at class load.
 */
public class PhoneNumberFormat
{

	protected static Perl5Util perl = new Perl5Util();
	protected static Hashtable customConversions = null; // rule key -> Vector of rule strings
	protected static Hashtable isoCodes = null; // ISO code -> Object[] (country name, CC, IP, NP, min length, max length)
	protected static Hashtable countryCode2ISO = null; // CC -> ISO code (CC is in array[1])

	/**
	 * Returns the ISO code whose country code prefixes the number, or null. The number must be
	 * non-empty and hold at least three digits (four after a leading 1) past any "+" or "00", or
	 * substring throws.
	 */
	public static String guessCountry(String phoneNr)
	{
		if (phoneNr == null)
			return null;
		String iso2 = null;
		int start = 0;
		Object ret = null;
		if (phoneNr.charAt(0) == '+')
			start = 1;
		if (phoneNr.startsWith("00", start))
			start += 2;
		// Example: "+14355551234" looks up "1435" first and falls back to "1".
		if (phoneNr.charAt(start) == '1') {
			iso2 = phoneNr.substring(start, start + 4);
			ret = countryCode2ISO.get(iso2);
			if (ret == null) // fall back to the plain code "1"
				ret = countryCode2ISO.get("1");
		}
		else {
			// Codes are tried shortest first: "+4930..." checks "4", then "49", then "493".
			iso2 = phoneNr.substring(start, start + 3);
			ret = countryCode2ISO.get(iso2.substring(0, 1));
			if (ret == null) // 2 digit key
				ret = countryCode2ISO.get(iso2.substring(0, 2));
			if (ret == null)
				ret = countryCode2ISO.get(iso2);
		}
		return (String) ret;
	}

	// static initialisation of hashes
	static {
		Config props = null;
		String fileName = "com/caltarex/utils/config/CountryCodes.properties";
		isoCodes = new Hashtable();
		countryCode2ISO = new Hashtable();
		try {
			Logger.log(3, "PhoneNumberFormat: reading config file " + fileName);
			props = new Config(fileName);
		}
		catch (Exception e) {
			Logger.log(3, "PhoneNumberFormat: can't read config file " + fileName + ": " + e.getMessage());
		}
		try {
			// If the file could not be read, props is null and the catch below leaves both tables
			// empty.
			Enumeration e = props.getKeys();
			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();
				if (perl.match("/^([A-Z]*)_CODE$/", key)) {
					String isoCode = perl.group(1);
					String countryCode = props.getString(key, "");
					String countryName = props.getString(isoCode + "_COUNTRYNAME", "");
					String nn = props.getString(isoCode + "_NAT_NUMBERS", "");
					String ip = props.getString(isoCode + "_INT_PREFIX", "");
					String np = props.getString(isoCode + "_NAT_PREFIX", "");
					Integer mlen = null;
					Integer Mlen = null;
					Object[] objects = new Object[6];
					objects[0] = countryName;
					objects[1] = countryCode;
					objects[2] = ip;
					objects[3] = np;
					try {
						// "7 to 9 digits" gives min 7 and max 9; "8 digits" gives 8 and 8. If
						// neither pattern matches, both stay null and the country is not taken.
						if (perl.match("/\\D*(\\d+)\\D*to\\D*(\\d+)\\D*digits/i", nn)) {
							mlen = new Integer(perl.group(1));
							Mlen = new Integer(perl.group(2));
						}
						else if (perl.match("/\\D*(\\d+)\\D*digits/i", nn)) {
							mlen = new Integer(perl.group(1));
							Mlen = new Integer(perl.group(1));
						}
					}
					catch (NumberFormatException nfe) {
						Logger.log(1, "Bad format: " + isoCode + "_NAT_NUMBERS=" + nn);
					}
					objects[4] = mlen;
					objects[5] = Mlen;
					// For country code "1", append the area code given in the _NAT_NUMBERS field,
					// so that country code = "1" might be replaced by "1435"
					if ((countryCode.equals("1")) && (perl.match("/^\\((\\d{3})\\)/", nn)))
					objects[1] = countryCode + perl.group(1);
					// One ISO code per country code; when two entries share a code, the one
					// enumerated last wins.
					if (mlen != null) {
						countryCode2ISO.put(objects[1], isoCode);
						isoCodes.put(isoCode, objects);
					}
				}
			}

		}
		catch (Exception e) {
			Logger.log(0, "PhoneNumberFormat: problem while initializing config: " + e);
		}

		// *** NOW DO THE SAME FOR THE CUSTOM FORMATS
		fileName = "com/caltarex/utils/config/PhoneNumberFormat.properties";
		props = null;
		customConversions = new Hashtable();
		try {
			Logger.log(3, "PhoneNumberFormat: reading config file " + fileName);
			props = new Config(fileName);
		}
		catch (Exception e) {
			Logger.log(1, "PhoneNumberFormat: can't read config file " + fileName + ": " + e.getMessage());
		}
		try {
			Enumeration e = props.getKeys();
			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();
				// "ES_NATIONAL1" and "ES_NATIONAL2" both collapse to "ES_NATIONAL".
				String skey = perl.substitute("s/\\d+$//", key);
				customConversions.put(skey, skey); // remove index number from hashkey
			}
			e = customConversions.keys();
			String key = null;
			// for each judgement rule set, build a vector of regexp strings:
			while (e.hasMoreElements()) {
				key = (String) e.nextElement();
				// Removing the entry sends every conversion for this country through convert, so a
				// country with only _NATIONAL rules gets no built-in international or raw
				// conversion. guessCountry still maps to it.
				if (perl.match("/([A-Z]+)_(INTER)?NATIONAL/", key))
					isoCodes.remove(perl.group(1)); // save memory in isoCodes table
				else if (perl.match("/([A-Z]+)_RAW_NUMBER/", key))
					isoCodes.remove(perl.group(1)); // save memory in isoCodes table
				Vector v = new Vector();
				int index = 0;
				// Rules are numbered from 1, up to 50. Reading stops at the first missing index,
				// so a gap hides the later rules.
				iloop: for (index = 0; index < 50; index++) {
					Logger.log(3, "Processing key " + key + (index + 1));
					try {
						String line = props.getString(key + (index + 1));
						if (line != null) {
							line = line.trim();
							if (line.length() > 0) {
								Logger.log(3, "Adding rule " + line);
								v.add(line);
							}
						}
					}
					catch (ConfigException ce) {
						Logger.log(3, "Finished readin rules for " + key);
						break iloop;
					} // can only give config error after last line
				}
				Logger.log(3, "Setting custom conversion for " + key + " (" + v.size() + ")");
				customConversions.put(key, v);
			}
		}
		catch (Exception e) {
			Logger.log(1, "PhoneNumberFormat: problem while reading properties: " + e);
		}

	}

	// each conversion uses the 2 char country key (e.g. "ES") as input:

	public static String toNational(String phoneNr)
	{
		String isoCode = guessCountry(phoneNr);
		Logger.log(3, "No country code given. ");
		if (isoCode == null) {
			Logger.log(1, "Can't guess.");
			return null;
		}
		Logger.log(3, "Guess: " + isoCode);
		return toNational(isoCode, phoneNr);
	}

	/**
	 * Lengths are checked on the digits after the stripped prefix. Example: CC "49", NP "0", range
	 * 9..11: "+49301234567" leaves 9 digits and becomes "0301234567".
	 */
	public static String toNational(String isoCode, String phoneNr)
	{
		if (phoneNr == null)
			return null;
		// !!! Now we check if we can handle this country code at all !!!
		if (!isoCodes.containsKey(isoCode) && !customConversions.containsKey(isoCode + "_NATIONAL")) {
			// unknown country key
			Logger.log(1, "(PhoneNumberFormat) Unknown country key: " + isoCode);
			return null;
		}

		Object[] objects = (Object[]) isoCodes.get(isoCode); // array with CC info
		if (objects == null)
			return convert(isoCode + "_NATIONAL", phoneNr);

		int phoneNrLen = phoneNr.length();

		// variable name suffixes CC=country code IP=international prefix
		// NP=national numbers prefix; mlen=minLength Mlen=maxLength
		String countryName = (String) objects[0];
		String CC = (String) objects[1];
		String IP = (String) objects[2];
		String NP = (String) objects[3];
		Integer mlen = (Integer) objects[4];
		Integer Mlen = (Integer) objects[5];

		int CClen = CC.length();
		int IPlen = IP.length();
		int NPlen = NP.length();

		// Now apply matrix of conversion rules
		if (phoneNr.startsWith(NP)) {
			int l = phoneNrLen - NPlen;
			if (l >= mlen.intValue() && l <= Mlen.intValue())
				return phoneNr;
		}

		if (phoneNr.startsWith(CC)) {
			int l = phoneNrLen - CClen;
			if (l >= mlen.intValue() && l <= Mlen.intValue())
				return NP + phoneNr.substring(CClen);
		}

		if (phoneNr.startsWith("+" + CC)) {
			int l = phoneNrLen - CClen - 1;
			if (l >= mlen.intValue() && l <= Mlen.intValue())
				return NP + phoneNr.substring(CClen + 1);
		}

		if (phoneNr.startsWith(IP + CC)) {
			int l = phoneNrLen - CClen - IPlen;
			if (l >= mlen.intValue() && l <= Mlen.intValue())
				return NP + phoneNr.substring(IPlen + CClen);
		}

		// A bare subscriber number of valid length only gets NP prepended.
		if (phoneNrLen >= mlen.intValue() && phoneNrLen <= Mlen.intValue())
			return NP + phoneNr;
		return null;
	}

	public static String toInternational(String phoneNr)
	{
		String isoCode = guessCountry(phoneNr);
		Logger.log(3, "No country code given. ");
		if (isoCode == null) {
			Logger.log(1, "Can't guess.");
			return null;
		}
		Logger.log(3, "Guess: " + isoCode);
		return toInternational(isoCode, phoneNr);
	}

	/**
	 * Returns the number in the form +<countrycode><nationalPhoneNumber>,
	 * or null if the number can't be converted into a correct international number
	 */
	public static String toInternational(String isoCode, String phoneNr)
	{
		if (phoneNr == null)
			return null;
		// !!! Now we check if we can handle this country code at all !!!
		if (!isoCodes.containsKey(isoCode) && !customConversions.containsKey(isoCode + "_INTERNATIONAL")) {
			// unknown country key
			Logger.log(1, "(PhoneNumberFormat) Unknown country key: " + isoCode);
			return null;
		}

		Object[] objects = (Object[]) isoCodes.get(isoCode); // array with CC info
		if (objects == null)
			return convert(isoCode + "_INTERNATIONAL", phoneNr);

		int phoneNrLen = phoneNr.length();

		// variable name suffixes CC=country code IP=international prefix NP=national numbers prefix

		String countryName = (String) objects[0];
		String CC = (String) objects[1];
		String IP = (String) objects[2];
		String NP = (String) objects[3];
		Integer mlen = (Integer) objects[4];
		Integer Mlen = (Integer) objects[5];

		int CClen = CC.length();
		int IPlen = IP.length();
		int NPlen = NP.length();

		// Now apply matrix of conversion rules

		if (phoneNr.startsWith("+" + CC)) {
			int l = phoneNrLen - CClen - 1;
			if (l >= mlen.intValue() && l <= Mlen.intValue())
				return phoneNr;
		}

		if (phoneNr.startsWith(CC)) {
			int l = phoneNrLen - CClen;
			if (l >= mlen.intValue() && l <= Mlen.intValue())
				return "+" + phoneNr;
		}

		if (phoneNr.startsWith(IP + CC)) {
			int l = phoneNrLen - IPlen - CClen;
			if (l >= mlen.intValue() && l <= Mlen.intValue())
				return "+" + phoneNr.substring(IPlen);
		}

		// With an empty NP this matches any number of valid length and prepends "+" and CC.
		if (phoneNr.startsWith(NP)) {
			int l = phoneNrLen - NPlen;
			if (l >= mlen.intValue() && l <= Mlen.intValue())
				return "+" + CC + phoneNr.substring(NPlen);
		}

		// Any other "+" number is returned as is, even if its code is not this country's.
		if (phoneNr.startsWith("+"))
			return phoneNr;

		if (phoneNrLen >= mlen.intValue() && phoneNrLen <= Mlen.intValue())
			return "+" + CC + phoneNr;

		return null;
	}

	/**
	 * Tries the rules under the given key in order and returns the result of the first one that
	 * matches, or null. The key must exist in customConversions.
	 */
	public static String convert(String isoCode, String phoneNr)
	{
		if (phoneNr == null)
			return null;
		String cmd = null;
		boolean match = false;
		int index = 0;
		Vector vr = (Vector) customConversions.get(isoCode);
		Enumeration e = vr.elements();
		while (e.hasMoreElements()) {
			cmd = (String) e.nextElement();
			try {
				// A rule starting with 's' is a substitution, and its match is read back from
				// perl. Any other rule is only a match test and leaves the number unchanged.
				if (cmd.charAt(0) == 's') {
					phoneNr = perl.substitute(cmd, phoneNr);
					match = (perl.getMatch() == null) ? false : true;
				}
				else
					match = perl.match(cmd, phoneNr);
				if (!match)
					continue;
				Logger.log(3, "PhoneNumberFormat: custom converted to: " + phoneNr + " with rule: " + cmd);
				return phoneNr;
			}
			catch (MalformedCachePatternException pe) {
				// A malformed rule is logged and skipped, and the next rule is tried.
				Logger.log(1, "PhoneNumberFormat: bad regexp " + cmd + " :" + pe);
			}
		}
		return null;

	}

	public static String toRawNumber(String phoneNr)
	{
		String isoCode = guessCountry(phoneNr);
		Logger.log(3, "No country code given. ");
		if (isoCode == null) {
			Logger.log(1, "Can't guess.");
			return null;
		}
		Logger.log(3, "Guess: " + isoCode);
		return toRawNumber(isoCode, phoneNr);
	}

	/**
	 * Returns the number without any prefix or country code,
	 * or null if the number can't be converted
	 */
	public static String toRawNumber(String isoCode, String phoneNr)
	{
		if (phoneNr == null)
			return null;
		// !!! Now we check if we can handle this country code at all !!!
		if (!isoCodes.containsKey(isoCode) && !customConversions.containsKey(isoCode + "_RAW_NUMBER")) {
			// unknown country key
			Logger.log(1, "(PhoneNumberFormat) Unknown country key: " + isoCode);
			return null;
		}

		Object[] objects = (Object[]) isoCodes.get(isoCode); // array with CC info
		if (objects == null)
			return convert(isoCode + "_RAW_NUMBER", phoneNr);

		int phoneNrLen = phoneNr.length();

		// variable name suffixes CC=country code IP=international
		// prefix NP=national numbers prefix

		String countryName = (String) objects[0];
		String CC = (String) objects[1];
		String IP = (String) objects[2];
		String NP = (String) objects[3];
		Integer mlen = (Integer) objects[4];
		Integer Mlen = (Integer) objects[5];

		int CClen = CC.length();
		int IPlen = IP.length();
		int NPlen = NP.length();

		// Now apply matrix of conversion rules

		if (phoneNr.startsWith(NP)) {
			int l = phoneNrLen - NPlen;
			if (l >= mlen.intValue() && l <= Mlen.intValue())
				return phoneNr.substring(NPlen);
		}

		if (phoneNr.startsWith(CC)) {
			int l = phoneNrLen - CClen;
			if (l >= mlen.intValue() && l <= Mlen.intValue())
				return phoneNr.substring(CClen);
		}

		if (phoneNr.startsWith("+" + CC)) {
			int l = phoneNrLen - CClen - 1;
			if (l >= mlen.intValue() && l <= Mlen.intValue())
				return phoneNr.substring(CClen + 1);
		}

		if (phoneNr.startsWith(IP + CC)) {
			int l = phoneNrLen - CClen - IPlen;
			if (l >= mlen.intValue() && l <= Mlen.intValue())
				return phoneNr.substring(IPlen + CClen);
		}

		if (phoneNrLen >= mlen.intValue() && phoneNrLen <= Mlen.intValue())
			return phoneNr;
		return null;
	}

	public static void main(String args[])
	{
		System.out.println(guessCountry("008613800001234"));
	}
}
