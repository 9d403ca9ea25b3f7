<%@ page contentType="text/html; charset=UTF-8" import="com.caltarex.mgmt.servlet.hosts.*,com.caltarex.mgmt.bos.*" %><%
  HostList list = (HostList) request.getAttribute("pageBean");
  String url = "/webadmin/jsp/hosts/input.jsp";
%><html><head><title>Application Control</title></head>
<body><%@ include file="/jsp/root/tabs.jspf" %>
<table border="1">
<tr><th>Host</th><th>Monitoring</th><th>Instances</th></tr>
<% for (int i = 0; i < list.getHostCount(); i++) {
     HostList.HostBean host = list.getHostBean(i);
     String h = java.net.URLEncoder.encode(host.getHostName(), "UTF-8"); %>
<tr><td class="host"><%= host.getHostName() %></td>
<td><%= host.isActive() ? "active" : "inactive" %>
 <a href="<%= url %>?code=10&amp;host=<%= h %>">Start monitoring</a>
 <a href="<%= url %>?code=11&amp;host=<%= h %>">Stop monitoring</a>
 <a href="<%= url %>?code=12&amp;host=<%= h %>">Restart monitoring</a></td>
<td><% for (int j = 0; j < host.getNumInstanceBeans(); j++) {
     InstanceBean ib = host.getInstanceBean(j);
     String inst = ib.getInstance().getInstance(); %>
<div class="instance"><a href="<%= url %>?code=30&amp;host=<%= h %>&amp;instance=<%= java.net.URLEncoder.encode(inst, "UTF-8") %>"><%= inst %> (<%= ib.getInstance().getName() %>)</a>
 <%= (ib.getState() != null) ? "running" : "stopped" %></div><% } %></td></tr>
<% } %>
</table>
</body></html>
