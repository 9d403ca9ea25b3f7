<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/jsp/properties/head.jspf" %>
<select name="propValue" multiple="multiple" size="8"><% java.util.Vector list = desc.getValueList();
  java.util.List chosen = java.util.Arrays.asList(String.valueOf(value).split(" "));
  for (int i = 0; list != null && i < list.size(); i++) { String v = list.get(i).toString(); %>
<option value="<%= v %>"<%= chosen.contains(v) ? " selected" : "" %>><%= v %></option><% } %>
</select>
<%@ include file="/jsp/properties/foot.jspf" %>
