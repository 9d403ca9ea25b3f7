<%@ page contentType="text/html; charset=UTF-8" %><%-- named by instances/Codes, reached by no code: the group list --%>
<jsp:forward page="/jsp/instances/input.jsp?code=30"/>
