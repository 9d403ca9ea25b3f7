<%@ page contentType="text/html; charset=UTF-8" %><%-- the same page as the tab frame --%>
<jsp:forward page="/jsp/root/tabframe.jsp"/>
