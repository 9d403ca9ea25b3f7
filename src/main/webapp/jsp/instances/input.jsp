<%@ page contentType="text/html; charset=UTF-8" %><%-- the request of the Deployment tab, from the parameters --%>
<jsp:useBean id="instancesRequest" class="com.caltarex.mgmt.servlet.instances.Request" scope="request"/>
<jsp:setProperty name="instancesRequest" property="*"/>
<jsp:forward page="/mgmt"/>
