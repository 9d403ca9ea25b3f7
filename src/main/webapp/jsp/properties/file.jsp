<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/jsp/properties/head.jspf" %>
<textarea name="propValue" rows="15" cols="80"><%= text %></textarea><br/>
<%@ include file="/jsp/properties/foot.jspf" %>
