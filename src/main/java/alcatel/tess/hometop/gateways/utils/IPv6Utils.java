/*
 * Validates, expands and compares IPv6 address text, including bracketed hosts and addresses that
 * end in a dotted IPv4 quad. isIPv6 strips brackets, then uses split counts on ":" and "::" to
 * choose one of four regex matchers. The URL and list checkers pass it the text found between "["
 * and "]". formatIpv6 expands a compressed address into eight four-digit groups, and compareIPv6
 * and formartIPv6Url build on that expansion. Every method is static, and the only field is the
 * public IPv4 pattern string.
 */
package alcatel.tess.hometop.gateways.utils;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.regex.Pattern;

public class IPv6Utils {

	/**
	 * Each octet accepts 0 to 255 with up to two leading zeros, so "007" and "01" pass while "256"
	 * fails every alternative.
	 */
	public static String ipv4_regex =  "((25[0-5]|2[0-4]\\d|1\\d{2}|0?[1-9]\\d|0?0?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d{2}|0?[1-9]\\d|0?0?\\d)";

	/**
	 * 1. Leading a double colon.
	 * 2. Trailing a double colon.
	 * 3. Double colon in the middle.
	 * 4. Compressed format.
	 * 5. IPv4-embedded IPv6 Address.
	 * 
	 */
	public static boolean isIPv6(String ip) {
		ip = ip.trim();
		// Bracketed forms such as "[::1]" are unwrapped so the matchers see only the address.
		if (ip.substring(0, 1).equals("[") && ip.substring(ip.length() - 1).equals("]")) {
			ip = ip.substring(1, ip.length() - 1);
		}

		// the address contains a single double colon which is not trailing
		if (1 < Pattern.compile(":").split(ip).length 
				&& Pattern.compile(":").split(ip).length <= 8
				&& Pattern.compile("::").split(ip).length <= 2
				&& Pattern.compile("::").split(ip).length == 2) {

			// Examples of the two routes: "::1" goes to the leading matcher, and
			// "2001:DB8:2de::e13" goes to the middle one.
			if (ip.substring(0, 2).equals("::")) {
				return matchLeadingDoubleColon(ip);
			} else {
				return matchCompressedMiddle(ip);
			}
		}

		// the double colon is trailing the IPv6 address
		if (ip.substring(ip.length() - 2).equals("::")) {
			// A "::" at the very end leaves the split on "::" with a single part, so such input
			// skips the branch above and lands here; "ffff::" matches as one group followed by
			// "::".
			return matchTrailingDoubleColon(ip);
		}

		// the standard ipv6 address
		return matchEmbeddedIPv4(ip);
	}
        
    /**
     * 
     * @param urlValue example:"http://[2001:da8:8003:801:202:120:1:1]:9000/wap/default.wml"
     * @return
     */
    public static boolean isIPv6Url(String urlValue){
    	if (urlValue ==null ) return false;
    	urlValue = urlValue.trim();
    	// The host is the text between the first "[" and the first "]", and at least two
    	// characters must lie between them; a "]" before "[" gives a negative gap and returns
    	// false. When no "[" is present, start is -1, so the host is read from the start of the
    	// string.
    	int start = urlValue.indexOf("[");
    	int end = urlValue.indexOf("]");
    	if (end - start>2) {
    		String host = urlValue.substring(start+1, end);        		 
    		return isIPv6(host);
    	}
    	return false;
    }	
    
    /** format ipv6 url
     * convert: http://[2001:da8:8001::5]:8888/cc.html
     * to http://[2001:0da8:8001:0000:0000:0000:0000:0005]:8888/cc.html
     */
    public static String formartIPv6Url(String urlValue){
    	if (urlValue ==null ) return null;
    	urlValue = urlValue.trim();
    	int start = urlValue.indexOf("[");
    	int end = urlValue.indexOf("]");
    	if (end - start>2) {
    		String host = urlValue.substring(start+1, end);
    		if (isIPv6(host)) {
    			// The rebuilt URL keeps everything up to and including "[" and everything from "]"
    			// onward, replacing only the host with its expanded form.
    			host = urlValue.substring(0, start+1) + formatIpv6Host(urlValue.substring(start+1, end)) + urlValue.substring(end,urlValue.length());
    			return host.trim();
    		}
    		return urlValue;
    	}
    	return urlValue;
    }
	
    /**
     * check string is like the IPv6 format
     * 
     * @param ip
     * @return
     */
    public static boolean likeIPv6(String ip){
    	if (ip == null )return false;
    	// Any "/" rules the text out, so "/64" prefixes and URL paths are not treated as
    	// addresses. Otherwise a second ":" anywhere is enough, so "2001:da8:8003:*" counts as
    	// IPv6-like although it is not valid.
    	if (ip.indexOf("/") != -1 ) return false;
    	ip = ip.trim();
    	int num =0 ;
    	for (int i=0; i< ip.length(); i++){
    		if (ip.charAt(i) == ':') {
    			num++;
    		}
    		if (num >= 2) return true;
    	}
    	return false;
    }
    
	/**
	 * Leading a double colon.
	 * 
	 * @param ip
	 * @return
	 */
	private static boolean matchLeadingDoubleColon(String ip){
		String regex = "^::([\\da-fA-F]{1,4}(:)){0,4}(([\\da-fA-F]{1,4}(:)[\\da-fA-F]{1,4})"
					  +"|([\\da-fA-F]{1,4})"
					  +"|((\\d{1,3}\\.){3}\\d{1,3}))";

		return Pattern.matches(regex, ip);
	}
	
	/**
	 * Double colon in the middle or compressed format.
	 * 
	 * @param ip
	 * @return
	 */
	private static boolean matchCompressedMiddle(String ip){
		// One to five groups, each ending in ":" or "::", followed by the same three endings. The
		// split test in isIPv6 has already limited the input to one "::".
		String regex = "^([\\da-fA-F]{1,4}(:|::)){1,5}(([\\da-fA-F]{1,4}(:|::)[\\da-fA-F]{1,4})"
		              +"|([\\da-fA-F]{1,4})"
				      +"|((\\d{1,3}\\.){3}\\d{1,3}))";

		// For "2001:DB8:2de::e13", the groups "2001:", "DB8:" and "2de::" are followed by the
		// single-group ending "e13".
		return Pattern.matches(regex, ip);
	}
	
	private static boolean matchTrailingDoubleColon(String ip) {
		// Every group must end in ":" or "::", so the whole text has to end with a colon.
		String regex = "^([\\da-fA-F]{1,4}(:|::)){1,7}";

		return Pattern.matches(regex, ip);
	}
	
	private static boolean matchEmbeddedIPv4(String ip){
		// Exactly six "hex:" groups must be followed by two hex groups or a dotted quad, so only
		// the full eight-group form or six groups plus IPv4 pass.
		// "2001:0db8:85a3:08d3:1319:8a2e:0370:7344" matches with "0370:7344" as the ending.
		String regex = "^([\\da-fA-F]{1,4}:){6}"
		              +"(([\\da-fA-F]{1,4}:[\\da-fA-F]{1,4})"
				      +"|((\\d{1,3}\\.){3}\\d{1,3}))";

		return Pattern.matches(regex, ip);
	}
	
	/**
	 * compare two ipv6 addresses, with possible short names
	 * @return true if the two addresses are equals
	 */
	public static boolean compareIPv6(String ip1, String ip2){
		if (ip1 == null || ip2 == null)
			return false;
		ip1 = ip1.trim();
		ip2 = ip2.trim();
		if (ip1.substring(0, 1).equals("[") && ip1.substring(ip1.length() - 1).equals("]")) {
			ip1 = ip1.substring(1, ip1.length() - 1);
		}
		if (ip2.substring(0, 1).equals("[") && ip2.substring(ip2.length() - 1).equals("]")) {
			ip2 = ip2.substring(1, ip2.length() - 1);
		}
		// Text that is identical apart from case skips the expansion.
		if (ip1.equalsIgnoreCase(ip2))
			return true;
		// Otherwise both sides are expanded. "2607:f0d0:1002:11::5" and
		// "2607:f0d0:1002:11:0:0:0:5" both become "2607:f0d0:1002:0011:0000:0000:0000:0005".
		return formatIpv6(ip1).equalsIgnoreCase(formatIpv6(ip2));
	}
	

	public static String formatIpv6Host(String host) {
		if (host.startsWith("[") && host.endsWith("]"))
			return formatIpv6(host.substring(1,host.length()-1));
		else
			return formatIpv6(host);
	}

	/**
	 * format an IPv6 address
	 * 2001:db8::FFFF ==> 2001:0db8:0000:0000:0000:0000:0000:FFFF
	 * @param ip the IPv6 address string
	 * @return the full IPv6 address format
	 */
	public static String formatIpv6(String ip){
        // A dotted IPv4 address, or text with no ":", is returned as is, so host names and IPv4
        // hosts pass through formatIpv6Host unchanged.
        if(Pattern.matches("(\\d{1,3}\\.){3}\\d{1,3}", ip)) return ip;
        if(ip.indexOf(":") == -1) return ip;
        
	    StringBuffer result = new StringBuffer();
        
        if(ip.indexOf("::") == -1){
            // Without "::", each group is left-padded with zeros to four digits and rejoined with
            // ":"; the number of groups is not checked.
            String[] ipv6 = Pattern.compile(":").split(ip);
            for (int i = 0; i < ipv6.length; i++) {
                while(ipv6[i].length() < 4){
                    ipv6[i] = "0" + ipv6[i];
                }
                result.append(ipv6[i]);
                if(i != ipv6.length-1)
                    result.append(":");
            }
        } else {
        	if ("::".equals(ip) || ":::".equals(ip))
           		return "0000:0000:0000:0000:0000:0000:0000:0000";
        	else if ("::1".equals(ip))
           		return "0000:0000:0000:0000:0000:0000:0000:0001";

        	int leadIpLength  = 0;
            String[] ipArray =  Pattern.compile("::").split(ip);
        	// An empty part before "::" splits into one empty string, which is padded to "0000"
        	// and counted as a lead group. So "::ffff" yields one lead group, six middle groups
        	// and one tail group.
        	String[] ipLead = Pattern.compile(":").split(ipArray[0]);
        	for (int i = 0; i < ipLead.length && ipLead.length != 0; i++) {
        		while(ipLead[i].length() < 4){
        			ipLead[i] = '0' + ipLead[i];
        		}
        		result.append(ipLead[i]).append(":");
        	}
        	leadIpLength += ipLead.length;

        	// Worked example for "2001:db8::FFFF": two lead groups and one tail group leave 8-2-1
        	// = 5 zero groups, giving "2001:0db8:0000:0000:0000:0000:0000:FFFF".
        	int ipMiddleLength = 8 - leadIpLength;
        	String[] ipTail = new String[] {};
        	// A trailing "::" leaves the split with one part, so the tail stays empty and "ffff::"
        	// gets seven zero groups.
        	if (ipArray.length == 2) {
        		ipTail = Pattern.compile(":").split(ipArray[1]);
        		if (ipTail.length == 0) {
        			ipMiddleLength--;
        		} else {
        			ipMiddleLength -= ipTail.length;
        		}
        		if (Pattern.matches("(\\d{1,3}\\.){3}\\d{1,3}", ipTail[ipTail.length-1])) {
					ipMiddleLength--;
				}
        	}
			for(int i=0;i<ipMiddleLength;i++){
			   result.append("0000");
			   // 39 is the length of a full address, eight groups of four plus seven colons, so no
			   // colon is added after the last group.
			   if(result.toString().length()<39) result.append(":");
			}
			
			for(int i=0;i<ipTail.length;i++){
				while(ipTail[i].length()<4){
					ipTail[i] = '0' + ipTail[i];
				}
				result.append(ipTail[i]);
				if(result.toString().length()<39) result.append(":");
		    }       
        }
		return result.toString();
	}
	
	
    /**
     * Each line that is not blank and does not start with "#" is checked. A bracketed host must
     * have at least two characters and be valid IPv6. Unbracketed text is flagged only if it looks
     * like IPv6 but fails isIPv6. Flagged lines are returned joined by commas, or "" for null or
     * empty input.
     */
    public static  String checkIPv6ForProp(String invalidIps) {
    	String error = "";
    	if (null == invalidIps || "".equals(invalidIps)) return error;
    	BufferedReader reader = new BufferedReader(new StringReader(invalidIps));
    	try {
    		String line = null;  
    		while((line = reader.readLine()) != null){  
    			line = line.trim();
    			if (line.startsWith("#") || line.equals("")) continue;
    			String url = line.trim();
    			
    			int start = url.indexOf("[");
    			int end = url.indexOf("]");
    			// In "]a[/adf" the "]" comes before "[", so the line falls to the else branch,
    			// where its "/" keeps it from being flagged. "2001:da8:8001::k" is flagged because
    			// "k" is not hex.
    			if (start != -1 && end != -1 && start < end) {
    				if (end - start > 2){
    					String host = url.substring(start+1, end);
    					if ( !isIPv6(host)) {
    						error +=url +","; 
    					}
    				} else {
    					error +=url +",";
    				}
    			} else {
    				if (likeIPv6(url) && !isIPv6(url)) {
    					error +=url +",";
    				}
    			}
    		}
		} catch (Exception e) {
			// When an exception occurs, it is printed and the lines flagged so far are still
			// returned.
			e.printStackTrace();
		}  
		return (error.endsWith(",")?error.substring(0, error.length()-1):error);
	}
	
	/**
	 * check if this is a valid ipv4 address
	 * 	 
	 * return false: 256.10.151.163
	 * @param ip the address to check
	 * 
	 * @return
	 */
	public static boolean isIPv4(String ip) {
	    // matches() requires the whole string to fit the pattern, so trailing text such as a port
	    // fails.
	    return Pattern.compile(ipv4_regex).matcher(ip).matches();
	}
	
	/**
	 * Prints the results of sample calls with no expected values, so each output line has to be
	 * checked by eye.
	 */
	public static void main(String[] args) {
		// isIPv6 test case
		System.out.println(isIPv6("2607:f0d0:1002:11:"));
		System.out.println(isIPv6("::"));
		System.out.println(isIPv6("::1"));
		
		System.out.println(isIPv6("ffff::"));
		System.out.println(isIPv6("2001:dB8:2de:0:0:0:*")); 
		System.out.println(isIPv6("2001:dB8:2de:0:0:0:0:e13"));
		System.out.println(isIPv6("2001:DB8:2de:00:0000:0000:0:e13"));            
		System.out.println(isIPv6("2001:DB8:2de::e13"));
		System.out.println(isIPv6("::ffff:192.168.89.9"));
		System.out.println(isIPv6("2001:0db8:85a3:08d3:1319:8a2e:0370:7344"));
		System.out.println(isIPv6("2001:0db8:85a3:08d3:1319:8a2e:0370:7344/64"));       

        System.out.println("------------------------------------");
        
        // formatIpv6 test case
        System.out.println(formatIpv6("::"));
        System.out.println(formatIpv6(":::"));
        System.out.println(formatIpv6("::1"));
        System.out.println(formatIpv6("ffff::"));
        System.out.println(formatIpv6("192.168.89.9"));
        System.out.println(formatIpv6("::192.168.89.9"));
        System.out.println(formatIpv6("::ffff:192.168.89.9"));
        System.out.println(formatIpv6("2001:idb8::111:7.8.9.111"));        
        System.out.println(formatIpv6("2de::e13"));
        System.out.println(formatIpv6("2001:DB8:2de::e13"));
        System.out.println(formatIpv6("2001:0db8:85a3:08d3:1319:8a2e:0370:7344"));
        System.out.println(formatIpv6("2001:DB8:2de:00:0000:0000:0:e13")); 

        System.out.println("------------------------------------");
        
        // compareIPv6 test case
        System.out.println(compareIPv6("2001:DB8:2de:00:0000:0000:0:e13", "2001:DB8:2de::e13"));
        System.out.println(compareIPv6("192.168.89.9", "192.168.89.9"));
        System.out.println(compareIPv6("192.168.89.9", "::192.168.89.9"));
        System.out.println(compareIPv6("192.168.89.9", "::FFFF:192.168.89.9"));
        System.out.println(compareIPv6(null, null));

        System.out.println("-------------isIPv6Url-----------------------");
        
        //isIPv6Url test case
        System.out.println(isIPv6Url("http://[2001:da8:8003:801:202:120:1:1]:9000/wap/default.wml"));
        System.out.println(isIPv6Url("http://[2001:da8:8003:801:202:120:1:1]/wap/default.wml"));
        System.out.println(isIPv6Url("http://[2607:f0d0:1002:11::5]:9000/wap/default.wml"));
        
        System.out.println(isIPv6Url("[2001:da8:8003:801:202:120:1:1]/wap/default.wml"));
        
        System.out.println(isIPv6Url("[::1]/wap/default.wml"));
        System.out.println(isIPv6Url("http://www.sina.com/wap/default.wml"));
        System.out.println(isIPv6Url("www.sina.com/wap/default.wml"));

        System.out.println("------------------------------------");
        
        //likeIPv6 test case
        System.out.println(likeIPv6("2001:da8:8003:*"));
        System.out.println(likeIPv6("::adc:*"));
        
        System.out.println("result:");
        System.out.println(formatIpv6("2607:f0d0:1002:11::5"));
        System.out.println(formatIpv6("2607:f0d0:1002:11:0:0:0:5"));
        
        System.out.println(compareIPv6("2607:f0d0:1002:11::5", "2607:f0d0:1002:11:0:0:0:5"));

        System.out.println(formatIpv6Host("[2002:97b:e7aa::97b:e7aa]"));

        System.out.println(formatIpv6Host("192.168.0.2"));
        System.out.println(formatIpv6Host("203.0.113.5"));
        System.out.println(formatIpv6Host("www.baidu.com"));
        
        System.out.println(isIPv6("[2002:97b:e7aa::97b:e7aa]"));
     
        System.out.println("----fomrt--------------");

        System.out.println(formartIPv6Url("http://www.baidu.com/aa/index.html"));
        System.out.println(formartIPv6Url("www.sina.com/wap/default.wml"));
        System.out.println(formartIPv6Url("192.168.0.1:8888/wap/default.wml"));
        System.out.println(formartIPv6Url("http://192.168.0.1/"));
        System.out.println(formartIPv6Url("http://192.168.0.1"));
        System.out.println(formartIPv6Url("http://[2001:da8:8001:0:0:0:0:5]:8888/cc.html"));
        System.out.println(formartIPv6Url("http://[2001:da8:8001::5]:8888/dd/cc.html"));
        System.out.println(formartIPv6Url("[2001:da8:8001:0:0:0:0:5]:8888/dd/cc.html"));
        System.out.println(formartIPv6Url("[2001:da8:8001::5]:8888/cc.html"));
        System.out.println(formartIPv6Url("*foo/bar"));
        System.out.println(formartIPv6Url("http://[2001:da8:8001:0:0:0:0:5]:8888/aa/*"));
        System.out.println(formartIPv6Url("http://www.baidu.com/aa/*"));
        System.out.println(formartIPv6Url("http://[abhdhj.ckl]:8888/aa/*"));


        String invalidIps = "http://203.0.113.101:2080\r\n" +
        		"[2001:da8:8001::55]\r\n" +
        		"http://[2001:da8:8001::55]/aa/a.jpg\r\n" +
        		"203.0.113.9\r\n" +
        		"]a[/adf\r\n" +
        		"2001:da8:8001::k\r\n" +
        		"www.baidu.com:80\r\n" +
        		"203.0.113.19:90\r\n" +
        		"2001:da8:8001:0:0:0:0:p\r\n" +
        		"::\r\n" +
        		"2001:dB8:2de:0:0:0:*";

        System.out.println("invalidUrl:"+checkIPv6ForProp(invalidIps));
        System.out.println(isIPv4("256.10.151.163"));
        System.out.println(isIPv6Url("http://[2001:da8:8001::55]/aa/a.jpg"));
	}
}
