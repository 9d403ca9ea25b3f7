<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/jsp/properties/head.jspf" %>
<input type="text" name="propValue" size="60" value="<%= text %>"/>
<%@ include file="/jsp/properties/foot.jspf" %>
