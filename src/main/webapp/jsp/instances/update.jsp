<%@ page contentType="text/html; charset=UTF-8" import="com.caltarex.mgmt.servlet.instances.*,com.caltarex.mgmt.servlet.properties.*" %><%
  InstanceBean inst = (InstanceBean) request.getAttribute("pageBean");
  com.caltarex.mgmt.bos.AppInstance ai = inst.getAppInstance();
  String url = "/webadmin/jsp/instances/input.jsp";
%><html><head><title>Deployment</title></head>
<body><%@ include file="/jsp/root/tabs.jspf" %>
<h3><%= ai.getInstance() %> (<%= ai.getName() %>) on <%= ai.getHost() %><%= inst.isInstanceActive() ? ", running" : "" %></h3>
<form method="post" action="<%= url %>">
<input type="hidden" name="instName" value="<%= ai.getInstance() %>"/>
<input type="hidden" name="hostName" value="<%= ai.getHost() %>"/>
Name <input type="text" name="newInstName" value="<%= ai.getInstance() %>"/>
Host <select name="newHostName"><% for (int i = 0; i < inst.getNumKnownHosts(); i++) { String h = inst.getKnownHost(i); %><option<%= h.equals(ai.getHost()) ? " selected" : "" %>><%= h %></option><% } %></select>
<input type="submit" name="updone.x" value="Done"/> <input type="submit" name="remove.x" value="Destroy"/> <input type="submit" name="default.x" value="Default"/>
</form>
<% PropListBean props = inst.getPropListBean();
   for (int s = 0; props != null && s < props.getNumSections(); s++) { java.util.Vector section = props.getSection(s); %>
<h4><%= props.getSectionName(s) %></h4>
<table border="1"><% for (int p = 0; p < section.size(); p++) { PropBean pb = (PropBean) section.get(p);
  Object v = (pb.getPropValue() != null) ? pb.getPropValue().getValue() : null; %>
<tr><td><a href="<%= url %>?code=20&amp;instName=<%= ai.getInstance() %>&amp;propName=<%= java.net.URLEncoder.encode(pb.getPropDesc().getName(), "UTF-8") %>"><%= pb.getPropDesc().getTitle() %></a></td>
<td class="value"><%= (v == null) ? "" : com.caltarex.mgmt.servlet.HTMLEncoder.encode(v.toString()) %></td></tr><% } %>
</table><% } %>
</body></html>
