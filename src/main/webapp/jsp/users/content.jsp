<%@ page contentType="text/html; charset=UTF-8" %><%-- the refresh of the Users tab: the same request as its input page --%>
<jsp:forward page="/jsp/users/input.jsp"/>
