<%@ page contentType="text/html; charset=UTF-8" %><%-- Stand-in (see README) of the operation log program, the context /operationlog that the
     web console's generic tab forwards to: the operation log of this machine's install folder. --%><%
  java.io.File log = new java.io.File(System.getenv("INSTALL_DIR"), "var/log/operation.log");
%><html><head><title>Operation log</title></head>
<body><h2>Operation log</h2>
<pre><%= log.exists() ? com.caltarex.mgmt.servlet.HTMLEncoder.encode(new String(java.nio.file.Files.readAllBytes(log.toPath()), "UTF-8")) : "" %></pre>
</body></html>
