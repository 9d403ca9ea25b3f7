<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/jsp/properties/head.jspf" %>
<select name="propValue"><% java.util.Vector list = desc.getValueList();
  for (int i = 0; list != null && i < list.size(); i++) { String v = list.get(i).toString(); %>
<option value="<%= v %>"<%= v.equals(String.valueOf(value)) ? " selected" : "" %>><%= v %></option><% } %>
</select>
<%@ include file="/jsp/properties/foot.jspf" %>
