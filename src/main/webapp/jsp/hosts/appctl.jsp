<%@ page contentType="text/html; charset=UTF-8" import="com.caltarex.mgmt.servlet.hosts.*,com.caltarex.mgmt.bos.*,java.util.Vector" %><%
  InstanceBean app = (InstanceBean) request.getAttribute("pageBean");
  AppInstance ai = app.getInstance();
  String url = "/webadmin/jsp/hosts/input.jsp?host=" + java.net.URLEncoder.encode(ai.getHost(), "UTF-8")
      + "&amp;instance=" + java.net.URLEncoder.encode(ai.getInstance(), "UTF-8") + "&amp;code=";
  AppState state = app.getState();
%><html><head><title>Application Control</title></head>
<body><%@ include file="/jsp/root/tabs.jspf" %>
<h3><%= ai.getInstance() %> (<%= ai.getName() %>) on <%= ai.getHost() %></h3>
<% if (state != null) { %>
<p class="state">running, pid <%= state.getPid() %>, version <%= state.getVersionString() %>, since <%= state.getStartTimeString() %></p>
<table border="1"><% Vector counters = (app.getDesc() != null) ? app.getDesc().getCounters() : new Vector();
  int[] values = state.getCounters();
  for (int i = 0; values != null && i < values.length; i++) { %>
<tr><td><%= (i < counters.size()) ? counters.get(i) : "counter " + i %></td><td class="counter"><%= values[i] %></td></tr><% } %>
</table>
<a href="<%= url %>33">Restart</a> <a href="<%= url %>34">Shutdown</a>
<% Vector options = (app.getDesc() != null) ? app.getDesc().getOptions() : new Vector();
   for (int i = 0; i < options.size(); i++) { AppDesc.Option o = (AppDesc.Option) options.get(i); %>
<a href="<%= url %>35&amp;info=<%= o.getCode() %>"><%= o.getLabel() %></a><% } %>
<% } else { %>
<p class="state">stopped</p>
<% if (app.isStartable()) { %><a href="<%= url %>31">Start</a> <a href="<%= url %>32">Autostart</a><% } %>
<% } %>
<h4>Log files</h4>
<% Vector files = app.getDownloadFileVector(); DLAppState dl = app.getDlAppState();
   for (int i = 0; files != null && dl != null && i < files.size(); i++) { %>
<div><a href="/webadmin/download?ip=<%= dl.getHost() %>&amp;instance=<%= dl.getInstance() %>&amp;file=<%= files.get(i) %>"><%= files.get(i) %></a></div><% } %>
<a href="/webadmin/jsp/hosts/input.jsp">Back</a>
</body></html>
