<%@ page contentType="text/html; charset=UTF-8" import="com.caltarex.mgmt.servlet.instances.*" %><%
  MainBean main = (MainBean) request.getAttribute("pageBean");
  String url = "/webadmin/jsp/instances/input.jsp";
%><html><head><title>Deployment</title></head>
<body><%@ include file="/jsp/root/tabs.jspf" %>
<table border="1"><tr><th>Host</th><th>Instances</th></tr>
<% for (int i = 0; i < main.getNumHostBeans(); i++) { HostBean host = main.getHostBean(i); %>
<tr><td><a href="<%= url %>?code=1&amp;hostName=<%= host.getHostName() %>"><%= host.getHostName() %></a></td><td>
<% for (int j = 0; j < host.getNumInstanceBeans(); j++) { com.caltarex.mgmt.bos.AppInstance ai = host.getInstanceBean(j).getAppInstance(); %>
<div class="instance"><a href="<%= url %>?code=2&amp;instName=<%= ai.getInstance() %>"><%= ai.getInstance() %> (<%= ai.getName() %>)</a></div><% } %>
</td></tr><% } %>
</table>
<form method="post" action="<%= url %>"><input type="submit" name="global_apply.x" value="Apply the changes"/></form>
<a href="<%= url %>?code=30">Instance groups</a>
</body></html>
