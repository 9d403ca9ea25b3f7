package alcatel.tess.hometop.gateways.utils;

import java.text.MessageFormat;
import java.util.Date;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * GWExceptionCatalog that takes localized messages from a catalog.
 */
public class GWExceptionCatalog extends GWException
{

	/** The bundle. */
	protected static ResourceBundle bundle;

	static {
		try
		{
			// The bundle is loaded once per class load, for the default locale. If it cannot be
			// found, bundle stays null and every instance gets a null message instead of failing.
			bundle = ResourceBundle.getBundle("GWExceptionCatalog");
		}
		catch (MissingResourceException e)
		{
			// we have not been able to load the bundle
		}
	}

	 // CONSTRUCTOR PART

	/**
   * Instantiates a new GW exception catalog.
   *
   * @param msgKey the msg key
   */
  public GWExceptionCatalog(String msgKey)
	 {
		// The message lookup runs before the superclass constructor. A key missing from a loaded
		// bundle therefore throws MissingResourceException out of the constructor call itself, and
		// no GWExceptionCatalog is created.
		super(getMsgFromCatalog(msgKey, null));
	 }

	/**
	 * Instantiates a new GW exception catalog.
	 *
	 * @param msgKey the msg key
	 * @param obj1 the obj1
	 */
	public GWExceptionCatalog(String msgKey, Object obj1)
	 {
		// Overload choice: a single Object[] argument binds to the msgArgs overload, and a
		// Throwable binds to the cause overload, since both are more specific than Object. A bare
		// null as the second argument is ambiguous and needs a cast.
		super(getMsgFromCatalog(msgKey, new Object[] {obj1}));
	 }

	/**
	 * Instantiates a new GW exception catalog.
	 *
	 * @param msgKey the msg key
	 * @param obj1 the obj1
	 * @param obj2 the obj2
	 */
	public GWExceptionCatalog(String msgKey, Object obj1, Object obj2)
	 {
		super(getMsgFromCatalog(msgKey, new Object[] {obj1, obj2}));
	 }

	/**
	 * Instantiates a new GW exception catalog.
	 *
	 * @param msgKey the msg key
	 * @param msgArgs the msg args
	 */
	public GWExceptionCatalog(String msgKey, Object[] msgArgs)
	 {
		super(getMsgFromCatalog(msgKey, msgArgs));
	 }

	/**
	 * Instantiates a new GW exception catalog.
	 *
	 * @param msgKey the msg key
	 * @param cause the cause
	 */
	public GWExceptionCatalog(String msgKey, Throwable cause)
	{
		super(getMsgFromCatalog(msgKey, null), cause);
	}

	/**
	 * Instantiates a new GW exception catalog.
	 *
	 * @param msgKey the msg key
	 * @param obj1 the obj1
	 * @param cause the cause
	 */
	public GWExceptionCatalog(String msgKey, Object obj1, Throwable cause)
	{
		super(getMsgFromCatalog(msgKey, new Object[] {obj1}), cause);
	}

	/**
	 * Instantiates a new GW exception catalog.
	 *
	 * @param msgKey the msg key
	 * @param obj1 the obj1
	 * @param obj2 the obj2
	 * @param cause the cause
	 */
	public GWExceptionCatalog(String msgKey, Object obj1, Object obj2, Throwable cause)
	{
		super(getMsgFromCatalog(msgKey, new Object[] {obj1, obj2}), cause);
	}

	/**
	 * Instantiates a new GW exception catalog.
	 *
	 * @param msgKey the msg key
	 * @param msgArgs the msg args
	 * @param cause the cause
	 */
	public GWExceptionCatalog(String msgKey, Object[] msgArgs, Throwable cause)
	{
		super(getMsgFromCatalog(msgKey, msgArgs), cause);
	}

	/**
	 * Instantiates a new GW exception catalog.
	 *
	 * @param msgKey the msg key
	 * @param httpError the http error
	 */
	public GWExceptionCatalog(String msgKey, int httpError)
	  {
		super(getMsgFromCatalog(msgKey, null), httpError);
	  }

	/**
	 * Instantiates a new GW exception catalog.
	 *
	 * @param msgKey the msg key
	 * @param obj1 the obj1
	 * @param httpError the http error
	 */
	public GWExceptionCatalog(String msgKey, Object obj1, int httpError)
	  {
		super(getMsgFromCatalog(msgKey, new Object[] {obj1}), httpError);
	  }

	/**
	 * Instantiates a new GW exception catalog.
	 *
	 * @param msgKey the msg key
	 * @param obj1 the obj1
	 * @param obj2 the obj2
	 * @param httpError the http error
	 */
	public GWExceptionCatalog(String msgKey, Object obj1, Object obj2, int httpError)
	  {
		super(getMsgFromCatalog(msgKey, new Object[] {obj1, obj2}), httpError);
	  }

	/**
	 * Instantiates a new GW exception catalog.
	 *
	 * @param msgKey the msg key
	 * @param msgArgs the msg args
	 * @param httpError the http error
	 */
	public GWExceptionCatalog(String msgKey, Object[] msgArgs, int httpError)
	  {
		super(getMsgFromCatalog(msgKey, msgArgs), httpError);
	  }

	/**
	 * Instantiates a new GW exception catalog.
	 *
	 * @param msgKey the msg key
	 * @param cause the cause
	 * @param httpError the http error
	 */
	public GWExceptionCatalog(String msgKey, Throwable cause, int httpError)
	{
		super(getMsgFromCatalog(msgKey, null), cause, httpError);
	}

	/**
	 * Instantiates a new GW exception catalog.
	 *
	 * @param msgKey the msg key
	 * @param obj1 the obj1
	 * @param cause the cause
	 * @param httpError the http error
	 */
	public GWExceptionCatalog(String msgKey, Object obj1, Throwable cause, int httpError)
	{
		super(getMsgFromCatalog(msgKey, new Object[] {obj1}), cause, httpError);
	}

	/**
	 * Instantiates a new GW exception catalog.
	 *
	 * @param msgKey the msg key
	 * @param obj1 the obj1
	 * @param obj2 the obj2
	 * @param cause the cause
	 * @param httpError the http error
	 */
	public GWExceptionCatalog(String msgKey, Object obj1, Object obj2, Throwable cause, int httpError)
	{
		super(getMsgFromCatalog(msgKey, new Object[] {obj1, obj2}), cause, httpError);
	}

	/**
	 * Instantiates a new GW exception catalog.
	 *
	 * @param msgKey the msg key
	 * @param msgArgs the msg args
	 * @param cause the cause
	 * @param httpError the http error
	 */
	public GWExceptionCatalog(String msgKey, Object[] msgArgs, Throwable cause, int httpError)
	{
		super(getMsgFromCatalog(msgKey, msgArgs), cause, httpError);
	}

	// MANAGEMENT PART

	/**
   * Gets the msg from catalog.
   *
   * @param msgKey the msg key
   * @param msgArgs the msg args
   * @return the msg from catalog
   */
  private static String getMsgFromCatalog(String msgKey, Object[] msgArgs) {
		// Without arguments the pattern is returned untouched, so placeholders such as {0} and
		// quote characters stay literal. With arguments, MessageFormat substitutes the
		// placeholders and consumes single quotes.
		String msg = null;
		if (bundle != null)
		{
			msg = bundle.getString(msgKey);
			if (msgArgs != null)
				msg = MessageFormat.format(msg, msgArgs);
		}

		return msg;
	}

	// TEST PART

	/**
   * The main method.
   *
   * @param argv the arguments
   */
  public static void main(String[] argv)
	{
		try
		{
			try
			{
				throw new java.io.IOException("socket error");
			}
			catch (java.io.IOException e)
			{
				// The three arguments fill {0}, {1} and {2} if the catalog pattern uses them. The
				// Date is rendered according to that placeholder's format type.
				throw new GWExceptionCatalog("http.connectErrorException", new Object[]{new Date(), "host1.example", "8080"}, e, 503);
			}
		}
		catch (GWExceptionCatalog e)
		{
			e.printStackTrace();
			System.out.println();
			System.out.println("http error = " + e.getHttpErrorString());
		}
	}
}
