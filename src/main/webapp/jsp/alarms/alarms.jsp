<%@ page contentType="text/html; charset=UTF-8" import="com.caltarex.mgmt.servlet.alarms.AlarmList,com.caltarex.mgmt.bos.Alarm" %><%
  AlarmList list = (AlarmList) request.getAttribute("pageBean");
  String url = "/webadmin/jsp/alarms/input.jsp";
%><html><head><title>Alarms</title></head>
<body><%@ include file="/jsp/root/tabs.jspf" %>
<% for (int i = 0; i < list.getHostCount(); i++) { AlarmList.AlarmBean host = list.getHostAlarms(i); String h = java.net.URLEncoder.encode(host.getHost(), "UTF-8"); %>
<h4 class="host"><%= host.getHost() %> <a href="<%= url %>?code=1&amp;host=<%= h %>">Clear</a></h4>
<table border="1"><% for (int j = 0; j < host.getAlarmCount(); j++) { Alarm a = (Alarm) host.getAlarm(j); %>
<tr><td><%= a.getTimeStamp() %></td><td><%= a.getName() %> (<%= a.getInstance() %>)</td><td class="alarm"><%= com.caltarex.mgmt.servlet.HTMLEncoder.encode(String.valueOf(a.getMessage())) %></td>
<td><a href="<%= url %>?code=3&amp;host=<%= h %>&amp;id=<%= host.getAlarmCount() - 1 - j %>">Delete</a></td></tr><% } %>
</table><% } %>
</body></html>
