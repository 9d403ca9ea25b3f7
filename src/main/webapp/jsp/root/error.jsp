<%@ page contentType="text/html; charset=UTF-8" %><%
  com.caltarex.mgmt.servlet.ErrorBean bean = (com.caltarex.mgmt.servlet.ErrorBean) request.getAttribute("pageBean");
%><html><head><title>Proxy Platform Management</title></head>
<body><%@ include file="/jsp/root/tabs.jspf" %>
<p class="error"><%= com.caltarex.mgmt.servlet.HTMLEncoder.encode(bean.getError()) %></p>
<a href="<%= bean.getReturnUrl() %>">Back</a>
</body></html>
