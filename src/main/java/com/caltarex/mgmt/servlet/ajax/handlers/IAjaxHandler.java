/*
 * Contract for one AJAX action: it reads the request and returns the response text.
 */
package com.caltarex.mgmt.servlet.ajax.handlers;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface IAjaxHandler {
	String Process(HttpServletRequest req, HttpServletResponse res);
}
