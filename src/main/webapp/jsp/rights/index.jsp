<%@ page contentType="text/html; charset=UTF-8" %><html><head><title>Rights Management</title></head>
<body><%@ include file="/jsp/root/tabs.jspf" %>
<p class="rights">Rights of <%= request.getRemoteUser() %>.</p>
</body></html>
