package com.caltarex.mgmt.servlet;

import alcatel.tess.hometop.gateways.utils.IntHashtable;

import java.net.URLEncoder;

/**
 * Static text helpers for HTML output: entity encoding, URL encoding and backslash escaping. The
 * entity table covers the five markup characters and every code from 160 to 255. Other characters,
 * including 128 to 159 and anything above 255, pass through unchanged.
 */
public class HTMLEncoder {

  /**
   * Has only static members; the constructor does nothing.
   */
  public HTMLEncoder () {
  }
  
  // Character code to HTML entity mapping
  private static IntHashtable entities;
  
  static {
    // Markup entities
    entities = new IntHashtable();
    // These five characters can break markup or attribute values. The apostrophe uses a numeric
    // reference because HTML 4 has no named entity for it.
    entities.put(34, "&quot;");
    entities.put(38, "&amp;");
    entities.put(39, "&#39;");
    entities.put(60, "&lt;");
    entities.put(62, "&gt;");
    // Latin1 entities
    entities.put(160, "&nbsp;"); // no-break space = non-breaking space,
                                 // U+00A0 ISOnum 
    entities.put(161, "&iexcl;"); // inverted exclamation mark, U+00A1 ISOnum 
    entities.put(162, "&cent;"); // cent sign, U+00A2 ISOnum 
    entities.put(163, "&pound;"); // pound sign, U+00A3 ISOnum 
    entities.put(164, "&curren;"); // currency sign, U+00A4 ISOnum 
    entities.put(165, "&yen;"); // yen sign = yuan sign, U+00A5 ISOnum 
    entities.put(166, "&brvbar;"); // broken bar = broken vertical bar, 
                                   // U+00A6 ISOnum 
    entities.put(167, "&sect;"); // section sign, U+00A7 ISOnum 
    entities.put(168, "&uml;"); // diaeresis = spacing diaeresis, U+00A8 ISOdia 
    entities.put(169, "&copy;"); // copyright sign, U+00A9 ISOnum 
    entities.put(170, "&ordf;"); // feminine ordinal indicator, U+00AA ISOnum
    entities.put(171, "&laquo;"); // left-pointing double angle quotation mark = 
                                  // left pointing guillemet, U+00AB ISOnum
    entities.put(172, "&not;"); // not sign, U+00AC ISOnum 
    entities.put(173, "&shy;"); // soft hyphen = discretionary hyphen, U+00AD ISOnum
    entities.put(174, "&reg;"); // registered sign = registered trade mark sign, 
                                // U+00AE ISOnum 
    entities.put(175, "&macr;"); // macron = spacing macron = overline = APL overbar,
                                 // U+00AF ISOdia 
    entities.put(176, "&deg;"); // degree sign, U+00B0 ISOnum 
    entities.put(177, "&plusmn;"); // plus-minus sign = plus-or-minus sign,
                                   // U+00B1 ISOnum 
    entities.put(178, "&sup2;"); // superscript two = superscript digit two = 
                                 // squared, U+00B2 ISOnum 
    entities.put(179, "&sup3;"); // superscript three = superscript digit three 
                                 // = cubed, U+00B3 ISOnum
    entities.put(180, "&acute;"); // acute accent = spacing acute, 
                                  // U+00B4 ISOdia 
    entities.put(181, "&micro;"); // micro sign, U+00B5 ISOnum 
    entities.put(182, "&para;"); // pilcrow sign = paragraph sign,
                                 // U+00B6 ISOnum 
    entities.put(183, "&middot;"); // middle dot = Georgian comma
                                   // = Greek middle dot, U+00B7 ISOnum
    entities.put(184, "&cedil;"); // cedilla = spacing cedilla, U+00B8 ISOdia
    entities.put(185, "&sup1;"); // superscript one = superscript digit one, 
                                 // U+00B9 ISOnum 
    entities.put(186, "&ordm;"); // masculine ordinal indicator, 
                                 // U+00BA ISOnum 
    entities.put(187, "&raquo;"); // right-pointing double angle quotation mark
                                  // = right pointing guillemet,
                                  // U+00BB ISOnum 
    entities.put(188, "&frac14;"); // vulgar fraction one quarter = 
                                   // fraction one quarter, U+00BC ISOnum 
    entities.put(189, "&frac12;"); // vulgar fraction one half = 
                                   // fraction one half, U+00BD ISOnum 
    entities.put(190, "&frac34;"); // vulgar fraction three quarters = 
                                   // fraction three quarters, U+00BE ISOnum
    entities.put(191, "&iquest;"); // inverted question mark = 
                                   // turned question mark, U+00BF ISOnum 
    entities.put(192, "&Agrave;"); // latin capital letter A with grave = 
                                   // latin capital letter A grave, 
                                   // U+00C0 ISOlat1
    entities.put(193, "&Aacute;"); // latin capital letter A with acute,
                                   // U+00C1 ISOlat1
    entities.put(194, "&Acirc;"); // latin capital letter A with circumflex,
                                  // U+00C2 ISOlat1
    entities.put(195, "&Atilde;"); // latin capital letter A with tilde,
                                   // U+00C3 ISOlat1
    entities.put(196, "&Auml;"); // latin capital letter A with diaeresis,
                                 // U+00C4 ISOlat1 
    entities.put(197, "&Aring;"); // latin capital letter A with ring above =
                                  // latin capital letter A ring, 
                                  // U+00C5 ISOlat1
    entities.put(198, "&AElig;"); // latin capital letter AE = 
                                  // latin capital ligature AE, 
                                  // U+00C6 ISOlat1
    entities.put(199, "&Ccedil;"); // latin capital letter C with cedilla,
                                   // U+00C7 ISOlat1
    entities.put(200, "&Egrave;"); // latin capital letter E with grave,
                                   // U+00C8 ISOlat1 
    entities.put(201, "&Eacute;"); // latin capital letter E with acute,
                                   // U+00C9 ISOlat1
    entities.put(202, "&Ecirc;"); // latin capital letter E with circumflex,
                                  // U+00CA ISOlat1
    entities.put(203, "&Euml;"); // latin capital letter E with diaeresis,
                                 // U+00CB ISOlat1
    entities.put(204, "&Igrave;"); // latin capital letter I with grave,
                                   // U+00CC ISOlat1
    entities.put(205, "&Iacute;"); // latin capital letter I with acute,
                                   // U+00CD ISOlat1
    entities.put(206, "&Icirc;"); // latin capital letter I with circumflex,
                                  // U+00CE ISOlat1
    entities.put(207, "&Iuml;"); // latin capital letter I with diaeresis,
                                 // U+00CF ISOlat1
    entities.put(208, "&ETH;"); // latin capital letter ETH,
                                // U+00D0 ISOlat1 
    entities.put(209, "&Ntilde;"); // latin capital letter N with tilde,
                                   // U+00D1 ISOlat1
    entities.put(210, "&Ograve;"); // latin capital letter O with grave,
                                   // U+00D2 ISOlat1
    entities.put(211, "&Oacute;"); // latin capital letter O with acute,
                                   // U+00D3 ISOlat1
    entities.put(212, "&Ocirc;"); // latin capital letter O with circumflex,
                                  // U+00D4 ISOlat1
    entities.put(213, "&Otilde;"); // latin capital letter O with tilde,
                                   // U+00D5 ISOlat1 
    entities.put(214, "&Ouml;"); // latin capital letter O with diaeresis,
                                 // U+00D6 ISOlat1 
    entities.put(215, "&times;"); // multiplication sign, U+00D7 ISOnum 
    entities.put(216, "&Oslash;"); // latin capital letter O with stroke =
                                   // latin capital letter O slash,
                                   // U+00D8 ISOlat1
    entities.put(217, "&Ugrave;"); // latin capital letter U with grave,
                                   // U+00D9 ISOlat1
    entities.put(218, "&Uacute;"); // latin capital letter U with acute,
                                   // U+00DA ISOlat1
    entities.put(219, "&Ucirc;"); // latin capital letter U with circumflex,
                                  // U+00DB ISOlat1
    entities.put(220, "&Uuml;"); // latin capital letter U with diaeresis,
                                 // U+00DC ISOlat1
    entities.put(221, "&Yacute;"); // latin capital letter Y with acute,
                                   // U+00DD ISOlat1 
    entities.put(222, "&THORN;"); // latin capital letter THORN,
                                  // U+00DE ISOlat1
    entities.put(223, "&szlig;"); // latin small letter sharp s = ess-zed,
                                  // U+00DF ISOlat1 
    entities.put(224, "&agrave;"); // latin small letter a with grave =
                                   // latin small letter a grave,
                                   // U+00E0 ISOlat1
    entities.put(225, "&aacute;"); // latin small letter a with acute,
                                   // U+00E1 ISOlat1
    entities.put(226, "&acirc;"); // latin small letter a with circumflex,
                                  // U+00E2 ISOlat1
    entities.put(227, "&atilde;"); // latin small letter a with tilde,
                                   // U+00E3 ISOlat1
    entities.put(228, "&auml;"); // latin small letter a with diaeresis,
                                 // U+00E4 ISOlat1
    entities.put(229, "&aring;"); // latin small letter a with ring above =
                                  // latin small letter a ring,
                                  // U+00E5 ISOlat1
    entities.put(230, "&aelig;"); // latin small letter ae = 
                                  // latin small ligature ae,
                                  // U+00E6 ISOlat1 
    entities.put(231, "&ccedil;"); // latin small letter c with cedilla,
                                   // U+00E7 ISOlat1
    entities.put(232, "&egrave;"); // latin small letter e with grave,
                                   // U+00E8 ISOlat1 
    entities.put(233, "&eacute;"); // latin small letter e with acute,
                                   // U+00E9 ISOlat1
    entities.put(234, "&ecirc;"); // latin small letter e with circumflex,
                                  // U+00EA ISOlat1
    entities.put(235, "&euml;"); // latin small letter e with diaeresis,
                                 // U+00EB ISOlat1
    entities.put(236, "&igrave;"); // latin small letter i with grave,
                                   // U+00EC ISOlat1
    entities.put(237, "&iacute;"); // latin small letter i with acute,
                                   // U+00ED ISOlat1
    entities.put(238, "&icirc;"); // latin small letter i with circumflex,
                                  // U+00EE ISOlat1
    entities.put(239, "&iuml;"); // latin small letter i with diaeresis,
                                 // U+00EF ISOlat1
    entities.put(240, "&eth;"); // latin small letter eth,
                                // U+00F0 ISOlat1 
    entities.put(241, "&ntilde;"); // latin small letter n with tilde,
                                   // U+00F1 ISOlat1
    entities.put(242, "&ograve;"); // latin small letter o with grave,
                                   // U+00F2 ISOlat1
    entities.put(243, "&oacute;"); // latin small letter o with acute,
                                   // U+00F3 ISOlat1
    entities.put(244, "&ocirc;"); // latin small letter o with circumflex,
                                  // U+00F4 ISOlat1
    entities.put(245, "&otilde;"); // latin small letter o with tilde,
                                   // U+00F5 ISOlat1
    entities.put(246, "&ouml;"); // latin small letter o with diaeresis,
                                 // U+00F6 ISOlat1
    entities.put(247, "&divide;"); // division sign,
                                   // U+00F7 ISOnum 
    entities.put(248, "&oslash;"); // latin small letter o with stroke,
                                   // = latin small letter o slash,
                                   // U+00F8 ISOlat1
    entities.put(249, "&ugrave;"); // latin small letter u with grave,
                                   // U+00F9 ISOlat1
    entities.put(250, "&uacute;"); // latin small letter u with acute,
                                   // U+00FA ISOlat1
    entities.put(251, "&ucirc;"); // latin small letter u with circumflex,
                                  // U+00FB ISOlat1
    entities.put(252, "&uuml;"); // latin small letter u with diaeresis,
                                 // U+00FC ISOlat1
    entities.put(253, "&yacute;"); // latin small letter y with acute,
                                   // U+00FD ISOlat1
    entities.put(254, "&thorn;"); // latin small letter thorn,
                                  // U+00FE ISOlat1
    entities.put(255, "&yuml;"); // latin small letter y with diaeresis,
                                 // U+00FF ISOlat1
  }
  
  /**
   * Uses form encoding: letters, digits and . - * _ stay as they are, a space becomes '+', and
   * everything else becomes %XX of its UTF-8 bytes. Example: "a b&c" gives "a+b%26c".
   */
  public static String getUri (String ID) {
    // URL-encodes the given string as UTF-8, returns it unchanged on failure

    try {
      return URLEncoder.encode(ID, "utf-8");
    } catch (Exception ex) {
      // Any failure only prints the stack trace and leaves the input unchanged.
      ex.printStackTrace();
    }
    return ID;
  }
    
  /**
   * Replaces each character found in the table by its entity, e.g. "a<b & c" gives "a&lt;b &amp;
   * c". Output is never re-scanned, so encoding twice turns "&lt;" into "&amp;lt;". A null s
   * throws NullPointerException.
   */
  public static String encode (String s) {
    // Performs HTML encoding
    
    StringBuffer result = null;
    // Works per UTF-16 unit; surrogate halves are never in the table and pass through intact.
    for (int i=0; i < s.length(); i += 1) {
      char c = s.charAt(i);
      // The char widens to its int code, the key type of the table.
      String entity = (String) entities.get(c);
      if (entity != null) {
        // The buffer is created only at the first entity, seeded with the untouched prefix; until
        // then nothing is copied.
        if (result == null) {
          result = new StringBuffer(s.substring(0,i));
        }
        result.append(entity);
      } else {
        // Before the first entity this character is already covered by the prefix copy above.
        if (result != null) {
          result.append(c);
        }
      }
    }
    // With no entity found, the same String instance is returned and nothing is allocated.
    if (result == null) {
      return s;
    } else {
      return result.toString();
    }
  }

  /**
   * Example: a tab becomes the two characters backslash and t, a double quote becomes backslash
   * and quote, and a single backslash becomes two.
   */
  public static String escapeChars (String s) { 
    // Escape the following characters with a backslash:
    // '\r', '\n', '\t', '\f', '"', '\'', '\\'
    
    StringBuffer result = null;
    for (int i=0; i < s.length(); i += 1) {
      char c = s.charAt(i);
      switch (c) {
        // Same lazy buffer as encode: the prefix is copied at the first character that needs an
        // escape.
        case '\r':
          if (result == null)
            result = new StringBuffer(s.substring(0,i));
          result.append("\\r");
          break;
        case '\n':
          if (result == null)
            result = new StringBuffer(s.substring(0,i));
          result.append("\\n");
          break;
        case '\t':
          if (result == null)
            result = new StringBuffer(s.substring(0,i));
          result.append("\\t");
          break;
        case '\f':
          if (result == null)
            result = new StringBuffer(s.substring(0,i));
          result.append("\\f");
          break;
        case '"':
          if (result == null)
            result = new StringBuffer(s.substring(0,i));
          result.append("\\\"");
          break;
        case '\'':
          if (result == null)
            result = new StringBuffer(s.substring(0,i));
          result.append("\\'");
          break;
        // The backslash itself is doubled; otherwise an existing backslash followed by n would
        // read as an escape after decoding.
        case '\\':
          if (result == null) {
            result = new StringBuffer(s.substring(0,i));
          }
          result.append("\\\\");
          break;
        // Other characters are appended only once the buffer exists; before that they are part of
        // the prefix.
        default:
          if (result != null) {
            result.append(c);
          }
      }
    }
    // Returns the same instance when nothing needed escaping.
    return result == null ? s : result.toString();
  }
  
}
