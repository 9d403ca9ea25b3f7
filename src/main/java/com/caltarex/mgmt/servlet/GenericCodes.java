package com.caltarex.mgmt.servlet;

/**
 * Each code is matched in GenericPlugin.acceptClientRequest, which pairs it with the page of the
 * same name below.
 */
public class GenericCodes {

  //--------------------------------------------
  //The different codes for the generic plugins
  //(GenericRequest code checked in the accept method)
  //--------------------------------------------

  
  public static final int OPERATIONLOG_VIEW = 10;
  public static final int AUTH_VIEW        = 20;
  public static final int MMS_VIEW          = 30;
  //--------------------------------------------
  //The target page for each code
  //--------------------------------------------
  public static final String OPERATIONLOG_PAGE = "/jsp/index.jsp";
  public static final String AUTH_PAGE         = "/jsp/smallIndex.jsp";
  public static final String MMSVIEW_PAGE      = "/mmsquery.htm";
}
