<%@ page contentType="text/html; charset=UTF-8" %><%-- Stand-in (see README) of the authentication proxy administration, the context
     /authProxyAdmin that the web console's generic tab forwards to. --%><html><head><title>Authentication</title></head>
<body><h2>Authentication proxy administration</h2>
<p>Stand-in page of the authentication proxy administration, for <%= request.getRemoteUser() %>.</p>
</body></html>
