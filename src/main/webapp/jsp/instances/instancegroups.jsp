<%@ page contentType="text/html; charset=UTF-8" import="com.caltarex.mgmt.servlet.instances.*,com.caltarex.mgmt.bos.AppInstance" %><%
  InstanceGroupsBean groups = (InstanceGroupsBean) request.getAttribute("pageBean");
  String url = "/webadmin/jsp/instances/input.jsp";
%><html><head><title>Instance groups</title></head>
<body><%@ include file="/jsp/root/tabs.jspf" %>
<% if (groups.getComment() != null) { %><p class="result"><%= groups.getResult() %>: <%= groups.getComment() %></p><% } %>
<table border="1"><tr><th>Group</th><th>Instances</th><th></th></tr>
<% java.util.Vector list = groups.getHostBeans();
   for (int i = 0; list != null && i < list.size(); i++) { InstanceGroupBean g = (InstanceGroupBean) list.get(i); %>
<tr><td class="group"><a href="<%= url %>?code=36&amp;groupName=<%= g.getGroupName() %>"><%= g.getGroupName() %></a></td><td><%
  for (int j = 0; j < g.getInstanceBeans().size(); j++) { %><%= ((AppInstance) g.getInstanceBeans().get(j)).getInstance() %> <% } %></td>
<td><a href="<%= url %>?code=37&amp;groupName=<%= g.getGroupName() %>">Remove</a></td></tr><% } %>
</table>
<form method="post" action="<%= url %>"><input type="hidden" name="code" value="32"/>
New group <input type="text" name="groupName"/> <input type="submit" value="Create"/></form>
</body></html>
