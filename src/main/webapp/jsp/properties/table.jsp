<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/jsp/properties/head.jspf" %>
<table border="1"><tr><% java.util.Vector headings = desc.getHeadings();
  for (int c = 0; headings != null && c < headings.size(); c++) { %><th><%= headings.get(c) %></th><% } %></tr>
<% com.caltarex.mgmt.bos.TableValue table = (com.caltarex.mgmt.bos.TableValue) value;
   for (int r = 0; r < desc.getRows(); r++) { java.util.Vector row = (table != null && r < table.getTableRows()) ? table.getTableRow(r) : null; %>
<tr><% for (int c = 0; c < desc.getColumns(); c++) { %><td><input type="text" name="propValue" value="<%= (row != null && c < row.size() && row.get(c) != null) ? row.get(c) : "" %>"/></td><% } %></tr><% } %>
</table>
<%@ include file="/jsp/properties/foot.jspf" %>
