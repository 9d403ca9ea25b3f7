<%@ page contentType="text/html; charset=UTF-8" %><%-- the request of the tab, from the parameters --%>
<jsp:useBean id="rightsRequest" class="com.caltarex.mgmt.servlet.rights.Request" scope="request"/>
<jsp:setProperty name="rightsRequest" property="*"/>
<jsp:forward page="/mgmt"/>
