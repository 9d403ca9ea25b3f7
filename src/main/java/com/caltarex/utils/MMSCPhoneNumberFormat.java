package com.caltarex.utils;

import alcatel.tess.hometop.gateways.logger.Logger;
import alcatel.tess.hometop.gateways.utils.Traces;

import java.util.Enumeration;
import java.util.Vector;

import org.apache.oro.text.MalformedCachePatternException;

/**
 * This class provides a way to format a phone number in national, international
 * or raw format. The phone number is represented in a String.
 */
public class MMSCPhoneNumberFormat
    extends PhoneNumberFormat     
{
    /**
     * Returns the given phone number parameter phone (with intl. prefix - "+"
     * or "00") in a national format. Only the
     * first number is converted.
     */
    public static String toNational(String phone)
    {
        // Without a guessed country, only numbers starting with "00" or "+" are accepted,
        // rewritten to the "00" form: "+8613800001234" becomes "008613800001234".
        String country = guessCountry(phone);
        Logger.log(3, "No country code given. ");
        
        if (country == null)
        {
            if (phone != null && (phone.startsWith("00") || phone.startsWith("+")))
            {
                // suppose a correct international phone number.
                if (phone.startsWith("+"))
                    phone = "00" + phone.substring(1);
                return phone;
            }

            // can't guess, very strange.
            Logger.log(1, "Can't guess.");
            return null;
        }
        
        Logger.log(3, "Guess: " + country);
                
        return toNational(country, phone);
    }

    /**
     * Returns the number in the given format in a national format.
     * 
     * @param countryKey
     *            the country code in 3 chars (@see #getElements)
     * @param phone
     *            The phone number.
     * @return The phone number in national format. Null if can't be found.
     */
    public static String toNational(String countryKey, String phone)
    {
        // check parameters.
        if (phone == null)
            return null;
        // A key is accepted when it has an isoCodes entry or a custom rule list under key +
        // "_NATIONAL". When both exist, isoCodes is used.
        if (!isoCodes.containsKey(countryKey)
            && !customConversions.containsKey(countryKey + "_NATIONAL"))
        {
            Logger.log(1,
                "(PhoneNumberFormat) Unknown country key: " + countryKey);
            return null;
        }

        // Element layout: 0 name, 1 country code, 2 international prefix, 3 national prefix, 4 and
        // 5 the min and max length of the remaining digits.
        Object[] elements = (Object[]) isoCodes.get(countryKey);
        if (elements == null)
            // try to convert...
            return convert(countryKey + "_NATIONAL", phone);

        int pSize = phone.length();
        String country_name = (String) elements[0];
        String country_code = (String) elements[1];
        String prefix = (String) elements[2];
        String nat_prefix = (String) elements[3];
        int min = ((Integer) elements[4]).intValue();
        int max = ((Integer) elements[5]).intValue();
        int cc_size = country_code.length();
        int pre_size = prefix.length();
        int natpref_size = nat_prefix.length();

        /*
         * NATIONAL NUMBER CASES
         */
        if (phone.startsWith(nat_prefix))
        {
            int lg = pSize - natpref_size;
            if (lg >= min && lg <= max)
                return phone;
        }
        if (phone.startsWith(country_code))
        {
            int lg = pSize - cc_size;
            // With country_code "86", nat_prefix "0" and min = max = 11, "8613800001234" leaves 11
            // digits and becomes "013800001234".
            if (lg >= min && lg <= max)
                return nat_prefix + phone.substring(cc_size);
        }
        // '+' + country_code is string concatenation because country_code is a String, giving e.g.
        // "+86".
        if (phone.startsWith('+' + country_code))
        {
            int lg = pSize - cc_size - 1;
            if (lg >= min && lg <= max)
                return nat_prefix + phone.substring(cc_size + 1);
        }
        if (phone.startsWith(prefix + country_code))
        {
            int lg = pSize - cc_size - pre_size;
            if (lg >= min && lg <= max)
                return nat_prefix + phone.substring(pre_size + cc_size);
        }

        /*
         * NO PREFIX CASE
         */
        if (pSize >= min && pSize <= max)
            return nat_prefix + phone;

        /*
         * RAW INTERNATIONAL NUMBER
         */
        if (phone.startsWith("00") || phone.startsWith("+"))
        {
            // suppose a correct international phone number.
            if (phone.startsWith("+"))
                phone = "00" + phone.substring(1);
            return phone;
        }

        /*
         * INCORRECT INPUT
         */
        return null;
    }

    /**
     * Returns the given phone number parameter phone in a international format.
     * Only the first number is converted.
     */
    public static String toInternational(String phone)
    {
        String country = guessCountry(phone);
        Logger.log(3, "No country code given. ");
        if (country == null)
        {
            if (phone != null && (phone.startsWith("00") || phone.startsWith("+")))
            {
                // suppose a correct international phone number.
                if (phone.startsWith("+"))
                    phone = "00" + phone.substring(1);
                return phone;
            }
            
            // can't guess, very strange.
            Logger.log(1, "Can't guess.");
            return null;
        }
        
        Logger.log(3, "Guess: " + country);
        
        return toInternational(country, phone);
    }

    /**
     * Returns the number in the given format in an international format.
     * 
     * @param countryKey
     *            the country code in 3 chars.
     * @param phone
     *            The phone number.
     * @return The phone number in international format. Null if can't be found.
     */
    public static String toInternational(String countryKey, String phone)
    {
        // check parameters.
        if (phone == null)
            return null;
        if (!isoCodes.containsKey(countryKey)
            && !customConversions.containsKey(countryKey + "_INTERNATIONAL"))
        {
            Logger.log(1,
                "(PhoneNumberFormat) Unknown country key: " + countryKey);
            return null;
        }

        Object[] elements = (Object[]) isoCodes.get(countryKey);
        if (elements == null)
            return convert(countryKey + "_INTERNATIONAL", phone);

        int pSize = phone.length();
        String country_name = (String) elements[0];
        String country_code = (String) elements[1];
        String prefix = (String) elements[2];
        String nat_prefix = (String) elements[3];
        int min = ((Integer) elements[4]).intValue();
        int max = ((Integer) elements[5]).intValue();
        int cc_size = country_code.length();
        int pre_size = prefix.length();
        int natpref_size = nat_prefix.length();

        /*
         * INTERNATIONAL NUMBER CASES
         */
        if (phone.startsWith('+' + country_code))
        {
            int lg = pSize - cc_size - 1;
            if (lg >= min && lg <= max)
            {
            	return phone;
            }
        }
        if (phone.startsWith(country_code))
        {
            int lg = pSize - cc_size;
            if (lg >= min && lg <= max)
                return '+' + phone;
        }
        if (phone.startsWith(prefix + country_code))
        {
            // With prefix "00" and country_code "86", "008613800001234" leaves 11 digits and
            // becomes "+8613800001234".
            int lg = pSize - pre_size - cc_size;
            if (lg >= min && lg <= max)
                return '+' + phone.substring(pre_size);
        }
        // raw international phone number based on 00
        if (phone.startsWith("00") || phone.startsWith("+"))
        {
        	if(phone.startsWith("+")){
        		Traces.def.logNotice("International Phone Number Found: ["+phone+"], Country Code: "+countryKey);
        		phone = "00" + phone.substring(1);
        	}
            return phone;
        }

        /*
         * NATIONAL NUMBER CASE
         */
        if (phone.startsWith(nat_prefix))
        {
            int lg = pSize - natpref_size;
            if (lg >= min && lg <= max)
                return '+' + country_code + phone.substring(natpref_size);
        }

        /*
         * NO PREFIX CASE
         */
        // a phone number which has already a '+' is considered acceptable.
        if (phone.startsWith("+"))
        {
            return phone;
        }
        // Raw phone number without NationalPrefix
        if (pSize >= min && pSize <= max)
            return '+' + country_code + phone;

        /*
         * INCORRECT INPUT
         */
        return null;
    }

    /**
     * Tries the rules stored under entry in order; the first that succeeds returns the value. A
     * rule starting with 's' is a substitution and counts as matched when perl.getMatch() is
     * non-null. Other rules only test a match and return the value unchanged. A malformed rule is
     * logged and skipped, and null is returned if none succeed. The entry must exist and every
     * rule must be non-empty, or this throws.
     */
    public static String convert(String entry, String value)
    {
        if (value == null)
            return null;
        int i = 0;
        for (Enumeration<String> en = ((Vector<String>) customConversions.get(entry)).elements(); en.hasMoreElements();)
        {
            String pattern = en.nextElement();
            try
            {
                boolean ok;
                if (pattern.charAt(0) == 's')
                {
                    value = perl.substitute(pattern, value);
                    ok = perl.getMatch() != null;
                }
                else
                    ok = perl.match(pattern, value);

                if (!ok)
                    continue;

                Logger.log(3, "PhoneNumberFormat: custom converted to: "
                    + value + " with rule: " + pattern);
                return value;
            }
            catch (MalformedCachePatternException exc)
            {
                Logger.log(1, "PhoneNumberFormat: bad regexp " + pattern
                    + " :" + exc);
            }
        }
        return null;
    }

    /**
     * Returns the given phone number parameter phone in a raw format.
     */
    public static String toRawNumber(String phone)
    {
        String country = guessCountry(phone);
        Logger.log(3, "No country code given. ");
        if (country == null)
        {
            if (phone != null && (phone.startsWith("00") || phone.startsWith("+")))
            {
                // suppose a correct international phone number.
                if (phone.startsWith("+"))
                    phone = "00" + phone.substring(1);
                return phone;
            }

            // can't guess, very strange.
            Logger.log(1, "Can't guess.");
            return null;
        }
        
        Logger.log(3, "Guess: " + country);
        
        return toRawNumber(country, phone);
    }

    /**
     * Returns the number in a raw format.
     * 
     * @param phone
     *            The phone number.
     * @return The phone number in raw number. Null if can't be found.
     */
    public static String toRawNumber(String countryKey, String phone)
    {
        // check parameters.
        if (phone == null)
            return null;
        if (!isoCodes.containsKey(countryKey)
            && !customConversions.containsKey(countryKey + "_RAW_NUMBER"))
        {
            Logger.log(1,
                "(PhoneNumberFormat) Unknown country key: " + countryKey);
            return null;
        }

        Object[] elements = (Object[]) isoCodes.get(countryKey);
        if (elements == null)
            return convert(countryKey + "_RAW_NUMBER", phone);

        int pSize = phone.length();
        String country_name = (String) elements[0];
        String country_code = (String) elements[1];
        String prefix = (String) elements[2];
        String nat_prefix = (String) elements[3];
        int min = ((Integer) elements[4]).intValue();
        int max = ((Integer) elements[5]).intValue();
        int cc_size = country_code.length();
        int pre_size = prefix.length();
        int natpref_size = nat_prefix.length();

        /*
         * NATIONAL NUMBER CASES
         */
        if (phone.startsWith(nat_prefix))
        {
            int lg = pSize - natpref_size;
            if (lg >= min && lg <= max)
                return phone.substring(natpref_size);
        }
        if (phone.startsWith(country_code))
        {
            int lg = pSize - cc_size;
            if (lg >= min && lg <= max)
                return phone.substring(cc_size);
        }
        if (phone.startsWith('+' + country_code))
        {
            int lg = pSize - cc_size - 1;
            if (lg >= min && lg <= max)
                return phone.substring(cc_size + 1);
        }
        if (phone.startsWith(prefix + country_code))
        {
            int lg = pSize - cc_size - pre_size;
            if (lg >= min && lg <= max)
                return phone.substring(pre_size + cc_size);
        }

        /*
         * NO PREFIX CASE
         */
        if (pSize >= min && pSize <= max)
            return phone;

        /*
         * RAW INTERNATIONAL NUMBER
         */
        if (phone.startsWith("00") || phone.startsWith("+"))
        {
            // suppose a correct international phone number.
            if (phone.startsWith("+"))
                phone = "00" + phone.substring(1);
            return phone;
        }

        /*
         * INCORRECT INPUT
         */
        else
            return null;
    }
    
    
    public static void main(String[] a)
    {
    	
    	String china = "008613800001234";
    	System.out.println(guessCountry(china));
    	
    }
}
