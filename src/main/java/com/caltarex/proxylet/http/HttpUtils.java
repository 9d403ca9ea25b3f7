/*
 * Maps HTTP status codes to their reason phrases by a linear scan of a flat table.
 */
package com.caltarex.proxylet.http;

/**
 * HTTP helpers.
 */
public class HttpUtils {

  /**
   * Returns the reason phrase of a status ("Not Found" for 404), "Unknown" for another status.
   */
  public static String getHttpReason(int status) {
    // Steps by two: even indexes hold the code as a decimal string and the next index holds its
    // phrase. For example, 404 becomes "404", matches at index 40 and returns index 41.
    for (int i = 0; i < REASONS.length; i += 2)
      if (REASONS[i].equals(String.valueOf(status)))
        return REASONS[i + 1];
    // Reached for codes absent from the table, such as 306 or 418.
    return "Unknown";
  }

  /**
   * Must keep an even length of code and phrase pairs; an odd length would make REASONS[i + 1]
   * overflow on a match at the last slot.
   */
  private static final String[] REASONS = { "100", "Continue", "101", "Switching Protocols", "200", "OK",
      "201", "Created", "202", "Accepted", "203", "Non-Authoritative Information", "204", "No Content",
      "205", "Reset Content", "206", "Partial Content", "300", "Multiple Choices", "301", "Moved Permanently",
      "302", "Found", "303", "See Other", "304", "Not Modified", "305", "Use Proxy", "307", "Temporary Redirect",
      "400", "Bad Request", "401", "Unauthorized", "402", "Payment Required", "403", "Forbidden",
      "404", "Not Found", "405", "Method Not Allowed", "406", "Not Acceptable",
      "407", "Proxy Authentication Required", "408", "Request Timeout", "409", "Conflict", "410", "Gone",
      "411", "Length Required", "412", "Precondition Failed", "413", "Request Entity Too Large",
      "414", "Request-URI Too Long", "415", "Unsupported Media Type", "416", "Requested Range Not Satisfiable",
      "417", "Expectation Failed", "500", "Internal Server Error", "501", "Not Implemented",
      "502", "Bad Gateway", "503", "Service Unavailable", "504", "Gateway Timeout",
      "505", "HTTP Version Not Supported" };
}
