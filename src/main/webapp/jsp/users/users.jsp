<%@ page contentType="text/html; charset=UTF-8" import="com.caltarex.mgmt.servlet.users.UserList,com.caltarex.mgmt.bos.*" %><%
  UserList list = (UserList) request.getAttribute("pageBean");
  String url = "/webadmin/jsp/users/input.jsp";
  String[] columns = { "Type", "CLID", "IP address", "WTLS", "Location", "Info", "Date" };
%><html><head><title>Users</title></head>
<body><%@ include file="/jsp/root/tabs.jspf" %>
<p class="stats"><%= list.getStats() %></p>
<form method="post" action="<%= url %>"><input type="hidden" name="code" value="12"/><input type="hidden" name="offset" value="0"/>
<select name="queryType"><% for (int c = 0; c < columns.length; c++) { %><option value="<%= c + 1 %>"<%= (list.getQueryType() == c + 1) ? " selected" : "" %>><%= columns[c] %></option><% } %></select>
<input type="text" name="queryValue" value="<%= (list.getQueryValue() == null) ? "" : list.getQueryValue() %>"/> <input type="submit" value="Query"/></form>
<table border="1"><tr><% for (int c = 0; c < columns.length; c++) { %><th><a href="<%= url %>?code=<%= c + 1 %>"><%= columns[c] %></a></th><% } %><th></th></tr>
<% for (int i = 0; i < list.getUserCount(); i++) { SysUser u = list.getUser(i); SysUserInterface ui = u.getUserInterface();
   String user = "&amp;type=" + java.net.URLEncoder.encode(ui.getType(), "UTF-8") + "&amp;location=" + java.net.URLEncoder.encode(ui.getLocation(), "UTF-8")
       + "&amp;info=" + java.net.URLEncoder.encode(ui.getInfo(), "UTF-8"); %>
<tr class="user"><td><%= ui.getType() %></td><td><%= u.getClid() %></td><td><%= u.getIpAddress() %></td><td></td><td><%= ui.getLocation() %></td><td><%= ui.getInfo() %></td><td><%= u.getDateString() %></td>
<td><% for (int c = 0; c < ui.getCommandCount(); c++) { %><a href="<%= url %>?code=13&amp;command=<%= c %><%= user %>" title="<%= ui.getCommandTitle(c) %>"><%= ui.getCommandLabel(c) %></a> <% } %></td></tr><% } %>
</table>
<a href="<%= url %>?code=10">First</a> <a href="<%= url %>?code=8">Previous</a> <a href="<%= url %>?code=9">Next</a> <a href="<%= url %>?code=11">Last</a>
</body></html>
