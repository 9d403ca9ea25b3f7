<%@ page contentType="text/html; charset=UTF-8" import="com.caltarex.mgmt.servlet.upgrade.UpgradeList" %><%
  UpgradeList list = (UpgradeList) request.getAttribute("pageBean");
  String url = "/webadmin/jsp/upgrade/input.jsp";
%><html><head><title>Upgrade</title></head>
<body><%@ include file="/jsp/root/tabs.jspf" %>
<table border="1"><tr><th>Application</th><th>Hosts</th></tr>
<% for (int i = 0; i < list.getAppCount(); i++) { UpgradeList.AppInfo app = list.getApp(i); String a = java.net.URLEncoder.encode(app.getApp(), "UTF-8"); %>
<tr><td class="app"><%= app.getApp() %> <a href="<%= url %>?code=3&amp;app=<%= a %>">Upgrade application</a></td><td>
<% for (int j = 0; j < app.getHostCount(); j++) { %><div class="host"><%= app.getHost(j) %> <a href="<%= url %>?code=5&amp;app=<%= a %>&amp;host=<%= java.net.URLEncoder.encode(app.getHost(j), "UTF-8") %>">Upgrade on this host</a></div><% } %>
</td></tr><% } %>
</table>
<% if (list.getAppCount() > 0) { %><a href="<%= url %>?code=1">Upgrade all</a><% } else { %><p>No application needs an upgrade.</p><% } %>
</body></html>
