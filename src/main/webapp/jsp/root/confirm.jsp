<%@ page contentType="text/html; charset=UTF-8" %><%
  com.caltarex.mgmt.servlet.ConfBean bean = (com.caltarex.mgmt.servlet.ConfBean) request.getAttribute("pageBean");
%><html><head><title>Proxy Platform Management</title></head>
<body><%@ include file="/jsp/root/tabs.jspf" %>
<p class="confirm"><%= com.caltarex.mgmt.servlet.HTMLEncoder.encode(bean.getMessage()) %></p>
<a href="<%= bean.getYesUrl() %>">Yes</a> <a href="<%= bean.getNoUrl() %>">No</a>
</body></html>
