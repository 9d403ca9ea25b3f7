/*
 * Response bean for the rights tab: refresh returns the bean itself, and its page is RIGHTS_PAGE.
 */
package com.caltarex.mgmt.servlet.rights;

import com.caltarex.mgmt.servlet.ResponseBean;

public class MainBean implements ResponseBean
{

    ResponseBean refresh ()
    {
        return this;
    }

    public String getPageFile ()
    {
        return Codes.RIGHTS_PAGE;
    }
}
