<%@ page contentType="text/html; charset=UTF-8" import="com.caltarex.utils.CipherUtil" %><%
  // the realm takes "name|code|key" and the hash of the password (UserFcdbRealm)
  String name = request.getParameter("name");
  String password = request.getParameter("password");
  String user = name + "|" + request.getParameter("code") + "|" + request.getParameter("key");
  // the page replayed after the login carries no cookie set on the login page: the session keeps the choice
  session.setAttribute("language", request.getParameter("language"));
%><html><body onload="document.forms[0].submit()">
<form method="post" action="<%= request.getContextPath() %>/j_security_check">
<input type="hidden" name="j_username" value="<%= com.caltarex.mgmt.servlet.HTMLEncoder.encode(user) %>"/>
<input type="hidden" name="j_password" value="<%= CipherUtil.generatePassword(password == null ? "" : password) %>"/>
<noscript><input type="submit" value="Log in"/></noscript>
</form>
</body></html>
