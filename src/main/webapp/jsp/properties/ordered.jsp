<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/jsp/properties/head.jspf" %>
<%-- the values in their order, one a line: each line is a value of the list --%>
<% java.util.Vector list = desc.getValueList(); %><p>Values: <%= (list == null) ? "" : list.toString() %></p>
<% String[] current = (value == null || value.toString().length() == 0) ? new String[0] : value.toString().split(" ");
   for (int i = 0; list != null && i < list.size(); i++) { %>
<input type="text" name="propValue" value="<%= (i < current.length) ? current[i] : "" %>"/><br/><% } %>
<%@ include file="/jsp/properties/foot.jspf" %>
