<%@ page contentType="text/html; charset=UTF-8" %><%-- the request of a generic tab (GenericPlugin), from the parameters --%>
<jsp:useBean id="GenericRequest" class="com.caltarex.mgmt.servlet.GenericRequest" scope="request"/>
<jsp:setProperty name="GenericRequest" property="*"/>
<jsp:forward page="/mgmt"/>
