<%@ page contentType="text/html; charset=UTF-8" %><%-- the request of the tab, from the parameters --%>
<jsp:useBean id="usersRequest" class="com.caltarex.mgmt.servlet.users.Request" scope="request"/>
<jsp:setProperty name="usersRequest" property="*"/>
<jsp:forward page="/mgmt"/>
