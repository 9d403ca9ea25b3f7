<%@ page contentType="text/html; charset=UTF-8" import="com.caltarex.mgmt.servlet.users.manual.DisplayUserListBean,com.caltarex.mgmt.bos.*" %><%
  DisplayUserListBean list = (DisplayUserListBean) request.getAttribute("pageBean");
  String url = "/webadmin/jsp/users/input.jsp";
  java.util.Vector users = list.getUserList();
%><html><head><title>Users</title></head>
<body><%@ include file="/jsp/root/tabs.jspf" %>
<p class="stats"><%= list.getCurrentUsers() %> users at <%= list.getSyncTime() %> <%= (list.getRefreshStatus() == null) ? "" : list.getRefreshStatus() %> <a href="<%= url %>?code=14">Resync</a></p>
<table border="1"><tr><th>Type</th><th>CLID</th><th>IP address</th><th>Location</th><th>Info</th><th>Date</th><th></th></tr>
<% for (int i = 0; users != null && i < users.size(); i++) { SysUser u = (SysUser) users.get(i); SysUserInterface ui = u.getUserInterface();
   String user = "&amp;type=" + java.net.URLEncoder.encode(ui.getType(), "UTF-8") + "&amp;location=" + java.net.URLEncoder.encode(ui.getLocation(), "UTF-8")
       + "&amp;info=" + java.net.URLEncoder.encode(ui.getInfo(), "UTF-8"); %>
<tr class="user"><td><%= ui.getType() %></td><td><%= u.getClid() %></td><td><%= u.getIpAddress() %></td><td><%= ui.getLocation() %></td><td><%= ui.getInfo() %></td><td><%= u.getDateString() %></td>
<td><% for (int c = 0; c < ui.getCommandCount(); c++) { %><a href="<%= url %>?code=13&amp;command=<%= c %><%= user %>"><%= ui.getCommandLabel(c) %></a> <% } %></td></tr><% } %>
</table>
<a href="<%= url %>?code=10">First</a> <a href="<%= url %>?code=8">Previous</a> <a href="<%= url %>?code=9">Next</a> <a href="<%= url %>?code=11">Last</a>
</body></html>
