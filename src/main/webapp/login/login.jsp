<%@ page contentType="text/html; charset=UTF-8" import="com.caltarex.mgmt.servlet.rights.CheckCodeUtil" %><%
  // a check code for this form: stored under its key for a minute, shown to the user
  java.security.SecureRandom random = new java.security.SecureRandom();
  String key = Long.toHexString(random.nextLong());
  String code = String.valueOf(1000 + random.nextInt(9000));
  CheckCodeUtil.store(key, code);
%><html><head><title>Proxy Platform Management</title></head>
<body>
<h2>Proxy Platform Management</h2>
<form method="post" action="<%= request.getContextPath() %>/login/submit.jsp">
<input type="hidden" name="key" value="<%= key %>"/>
<table>
<tr><td>User</td><td><input type="text" name="name"/></td></tr>
<tr><td>Password</td><td><input type="password" name="password"/></td></tr>
<tr><td>Language</td><td><select name="language" onchange="document.cookie = 'language=' + this.value + '; path=/webadmin'">
<option value="en">English</option><option value="zh">&#20013;&#25991;</option></select></td></tr>
<tr><td>Check code</td><td><b id="checkcode"><%= code %></b> <input type="text" name="code" size="6"/></td></tr>
</table>
<input type="submit" value="Log in"/>
</form>
</body></html>
