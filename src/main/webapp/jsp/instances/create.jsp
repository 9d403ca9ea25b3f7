<%@ page contentType="text/html; charset=UTF-8" import="com.caltarex.mgmt.servlet.instances.*" %><%
  HostBean host = (HostBean) request.getAttribute("pageBean");
%><html><head><title>Deployment</title></head>
<body><%@ include file="/jsp/root/tabs.jspf" %>
<h3>New instance on <%= host.getHostName() %> (<%= host.isHostActive() ? "active" : "inactive" %>)</h3>
<form method="post" action="/webadmin/jsp/instances/input.jsp">
<input type="hidden" name="hostName" value="<%= host.getHostName() %>"/>
Application <select name="appName"><% for (int i = 0; i < host.getNumApplications(); i++) { %><option><%= host.getApplication(i) %></option><% } %></select>
Instance <input type="text" name="instName"/>
<label><input type="checkbox" name="useSudo" value="true"/> sudo</label>
<input type="submit" name="crdone.x" value="Create"/>
</form>
<% for (int j = 0; j < host.getNumInstanceBeans(); j++) { %><div class="instance"><%= host.getInstanceBean(j).getAppInstance().getInstance() %></div><% } %>
</body></html>
