<%@ page contentType="text/html; charset=UTF-8" %><%-- the request of the Application Control tab, from the parameters --%>
<jsp:useBean id="hostsRequest" class="com.caltarex.mgmt.servlet.hosts.Request" scope="request"/>
<jsp:setProperty name="hostsRequest" property="*"/>
<jsp:forward page="/mgmt"/>
