<%@ page contentType="text/html; charset=UTF-8" import="com.caltarex.mgmt.servlet.config.MainBean,com.caltarex.mgmt.servlet.properties.*" %><%
  MainBean main = (MainBean) request.getAttribute("pageBean");
  String url = "/webadmin/jsp/config/input.jsp";
  PropListBean props = main.getPropListBean();
%><html><head><title>Global Properties</title></head>
<body><%@ include file="/jsp/root/tabs.jspf" %>
<div class="modules"><% for (int i = 0; i < main.getNumModules(); i++) { String m = main.getModuleName(i); %>
<a href="<%= url %>?code=0&amp;moduleName=<%= java.net.URLEncoder.encode(m, "UTF-8") %>"><%= m.equals(main.getModuleName()) ? "<b>" + m + "</b>" : m %></a> |<% } %></div>
<% for (int s = 0; props != null && s < props.getNumSections(); s++) { java.util.Vector section = props.getSection(s); %>
<h4><%= props.getSectionName(s) %></h4>
<table border="1"><% for (int p = 0; p < section.size(); p++) { PropBean pb = (PropBean) section.get(p);
  Object v = (pb.getPropValue() != null) ? pb.getPropValue().getValue() : null; %>
<tr><td><a href="<%= url %>?code=20&amp;moduleName=<%= java.net.URLEncoder.encode(main.getModuleName(), "UTF-8") %>&amp;propName=<%= java.net.URLEncoder.encode(pb.getPropDesc().getName(), "UTF-8") %>"><%= pb.getPropDesc().getTitle() %></a></td>
<td class="value"><%= (v == null) ? "" : com.caltarex.mgmt.servlet.HTMLEncoder.encode(v.toString()) %></td></tr><% } %>
</table><% } %>
<form method="post" action="<%= url %>"><input type="hidden" name="code" value="1"/>
<input type="hidden" name="moduleName" value="<%= main.getModuleName() %>"/><input type="submit" value="Apply the changes"/></form>
</body></html>
