<%@ page contentType="text/html; charset=UTF-8" %><%-- the request of the tab, from the parameters --%>
<jsp:useBean id="upgradeRequest" class="com.caltarex.mgmt.servlet.upgrade.Request" scope="request"/>
<jsp:setProperty name="upgradeRequest" property="*"/>
<jsp:forward page="/mgmt"/>
