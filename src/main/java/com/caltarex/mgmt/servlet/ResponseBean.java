package com.caltarex.mgmt.servlet;

/**
 * Interface for page Objects - implemented as Beans. This interface provides getters
 * to access the Bean-object that hosts every data needed to display the page.
 * <p>
 * Page Beans can be of several natures:
 * <ul>
 * <li>static informations
 * <li>generated informations
 * </ul>
 */
public interface ResponseBean
{

	/**
	 * Retrieve the file name for this page. This is typically used by the JSP
	 * (Servlet) engine to forward the request to this page and then display
	 * this page to the requesting client.
	 * 
	 * @return the URL of this page.
	 */
	public String getPageFile ();
}
