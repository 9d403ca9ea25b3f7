/*
 * Holds the parameters of one instances request, filled through setters and read back through
 * getters. Fields keep their defaults until set: code is -1, useSudo is the string "false" and the
 * others are null.
 */
package com.caltarex.mgmt.servlet.instances;

public class Request {
   private int code = -1;
   private String hostName = null;
   private String newHostName = null;
   private String appName = null;
   private String instName = null;
   private String newInstName = null;
   private String useSudo = "false";
   private String propName = null;
   private String [] propValue = null;
   
   public void setCode(int code){
		this.code = code;
   }
   public int getCode(){
		return code;
   }
   public void setHostName(String hostName){
		this.hostName = hostName;
   }
   public String getHostName(){
		return hostName;
   }
   public void setNewHostName(String newHostName){
		this.newHostName = newHostName;
   }
   public String getNewHostName(){
		return newHostName;
   }
   public void setAppName(String appName){
	   this.appName = appName;
   }
   public String getAppName(){
	   return appName;
   }
   public void setInstName(String instName){
	   this.instName = instName;
   }
   public String getInstName(){
	   return instName;
   }
   public void setNewInstName(String newInstName){
	   // Trims surrounding whitespace, so " inst1 " is stored as "inst1"; a null argument throws
	   // NullPointerException.
	   this.newInstName = newInstName.trim();
   }
   public String getNewInstName(){
	   return newInstName;
   }
   public void setUseSudo(String useSudo){
	   this.useSudo = useSudo;
   }
   public String getUseSudo(){
	   return useSudo;
   }
   public void setPropName(String propName){
	   this.propName = propName;
   }
   public String getPropName(){
	   return propName;
   }
   public void setPropValue(String[] propValue){
	   // Trims each entry in place, so the caller's own array is changed and then stored: {" a ",
	   // "b "} becomes {"a", "b"}.
	   for (int i = 0; i < propValue.length; i++) {
			propValue[i] = propValue[i].trim();
		}
	   this.propValue = propValue;
   }
   public String[] getPropValue(){
	   return propValue;
   }
   
}
