<%@ page contentType="text/html; charset=UTF-8" %><%-- the request of the tab, from the parameters --%>
<jsp:useBean id="configRequest" class="com.caltarex.mgmt.servlet.config.Request" scope="request"/>
<jsp:setProperty name="configRequest" property="*"/>
<jsp:forward page="/mgmt"/>
