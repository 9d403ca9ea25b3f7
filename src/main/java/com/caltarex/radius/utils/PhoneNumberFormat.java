package com.caltarex.radius.utils;

/**
 * Adds nothing; republishes the com.caltarex.utils formatter under this package.
 */
public class PhoneNumberFormat extends com.caltarex.utils.PhoneNumberFormat {
}
