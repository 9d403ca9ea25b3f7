/*
 * Validates URLs. isUrl accepts a string that java.net.URL parses and that holds no space, and
 * checkUrl applies it line by line to a text block. It returns the 1-based numbers of bad lines,
 * joined by commas, and skipped lines still count toward the numbering.
 */
package cn.com.norverio.wapgw.utils;

import java.io.BufferedReader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;

public class UrlUtil {
	/**
	 * URL校验：能被 java.net.URL 解析且不含空格。
	 * @param url
	 * @return 合法返回 true
	 */
	public static boolean isUrl(String url) {
		try {
			if(url == null) {
				return false;
			}
			else {
				new URL(url);
				if (url.indexOf(" ") < 0)
					return true;
			}
			return false;			
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * 逐行校验url，忽略空行和以#开头的行，只校验第一个|之前的部分
	 * @param content
	 * @return 不合法行的行号，以逗号分隔
	 */
	
	public static String checkUrl(String content){
		String result = "";
		String line;
		BufferedReader reader = new BufferedReader(new StringReader(content));
		int lineNumber = 0;
		try {
			while ((line = reader.readLine()) != null) {
				lineNumber++;
				line = line.trim();
				if(line.startsWith("#") || line.equals("")) {
					continue;
				}
				else {
					int position = line.indexOf("|");
					if(position > 0) {
						line = line.substring(0,position);
					}
					
					if(!isUrl(line)) {
						result += String.valueOf(lineNumber) + ",";
					}
				}
			}
			if (result.endsWith(",")) {
				result = result.substring(0, result.length()-1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	
}
