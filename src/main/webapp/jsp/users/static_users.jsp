<%@ page contentType="text/html; charset=UTF-8" import="com.caltarex.mgmt.servlet.users.manual.DisplayUserListBean,com.caltarex.mgmt.bos.*" %><%
  DisplayUserListBean list = (DisplayUserListBean) request.getAttribute("pageBean");
  String url = "/webadmin/jsp/users/input.jsp";
  java.util.Vector users = list.getUserList();
  String query = "&amp;queryType=" + list.getQueryType() + "&amp;queryValue=" + java.net.URLEncoder.encode((list.getQueryValue() == null) ? "" : list.getQueryValue(), "UTF-8");
  String here = url + "?order=" + list.getOrder() + "&amp;offset=" + list.getOffset() + query;
  String[] columns = { "Type", "CLID", "IP address", "WTLS", "Location", "Info", "Date" };
%><html><head><title>Users</title></head>
<body><%@ include file="/jsp/root/tabs.jspf" %>
<p class="stats"><%= list.getCurrentUsers() %> users at <%= list.getSyncTime() %>, <span class="sync"><%= list.getRefreshStatus() %></span> <a href="<%= here %>&amp;code=14">Resync</a></p>
<form method="post" action="<%= url %>"><input type="hidden" name="order" value="<%= list.getOrder() %>"/>
<select name="queryType"><% for (int c = 0; c < 6; c++) { %><option value="<%= c + 1 %>"<%= (list.getQueryType() == c + 1) ? " selected" : "" %>><%= columns[c] %></option><% } %></select>
<input type="text" name="queryValue" value="<%= (list.getQueryValue() == null) ? "" : list.getQueryValue() %>"/> <input type="submit" value="Query"/></form>
<table border="1"><tr><% for (int c = 0; c < columns.length; c++) { %><th><a href="<%= url %>?order=<%= c + 1 %><%= query %>"><%= columns[c] %></a></th><% } %><th></th></tr>
<% for (int i = 0; users != null && i < users.size(); i++) { SysUser u = (SysUser) users.get(i); SysUserInterface ui = u.getUserInterface();
   String user = "&amp;ipAddress=" + u.getIpAddress() + "&amp;type=" + java.net.URLEncoder.encode(ui.getType(), "UTF-8") + "&amp;location="
       + java.net.URLEncoder.encode(ui.getLocation(), "UTF-8") + "&amp;info=" + java.net.URLEncoder.encode(ui.getInfo(), "UTF-8"); %>
<tr class="user"><td><%= ui.getType() %></td><td><%= u.getClid() %></td><td><%= u.getIpAddress() %></td><td><%= u.isSecured() %></td><td><%= ui.getLocation() %></td><td><%= ui.getInfo() %></td><td><%= u.getDateString() %></td>
<td><% for (int c = 0; c < ui.getCommandCount(); c++) { %><a href="<%= here %>&amp;code=13&amp;command=<%= c %><%= user %>"><%= ui.getCommandLabel(c) %></a> <% } %></td></tr><% } %>
</table>
<a href="<%= here %>&amp;code=10">First</a> <a href="<%= here %>&amp;code=8">Previous</a> <a href="<%= here %>&amp;code=9">Next</a> <a href="<%= here %>&amp;code=11">Last</a>
</body></html>
