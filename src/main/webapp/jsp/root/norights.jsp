<%@ page contentType="text/html; charset=UTF-8" %><html><head><title>Proxy Platform Management</title></head>
<body><%@ include file="/jsp/root/tabs.jspf" %>
<p class="error">You have no rights for this operation.</p>
</body></html>
