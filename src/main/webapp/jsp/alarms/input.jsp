<%@ page contentType="text/html; charset=UTF-8" %><%-- the request of the tab, from the parameters --%>
<jsp:useBean id="alarmsRequest" class="com.caltarex.mgmt.servlet.alarms.Request" scope="request"/>
<jsp:setProperty name="alarmsRequest" property="*"/>
<jsp:forward page="/mgmt"/>
