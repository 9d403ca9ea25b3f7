<%@ page contentType="text/html; charset=UTF-8" %><html><head><title>Proxy Platform Management</title></head>
<body><h2>Login refused</h2>
<p>The user, the password or the check code is wrong, or the user is locked.</p>
<a href="<%= request.getContextPath() %>/mgmt">Log in again</a>
</body></html>
