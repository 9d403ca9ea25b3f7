<%@ page contentType="text/html; charset=UTF-8" import="com.caltarex.mgmt.servlet.instances.*,com.caltarex.mgmt.bos.AppInstance,java.util.*" %><%
  CreateGroupBean group = (CreateGroupBean) request.getAttribute("pageBean");
  Set inGroup = new HashSet();
  for (Iterator it = (group.getGroupIns() == null) ? new HashSet().iterator() : group.getGroupIns().iterator(); it.hasNext();)
    inGroup.add(((AppInstance) it.next()).getInstance());
%><html><head><title>Instance group</title>
<script type="text/javascript">
// the instances of the chosen application (ajax InstanceByApp), to choose those of the group
function instances(app) {
  var req = new XMLHttpRequest();
  req.open("GET", "/webadmin/mgmt?ajaxaction=InstanceByApp&appName=" + encodeURIComponent(app), false);
  req.send(null);
  var names = req.responseXML ? req.responseXML.getElementsByTagName("name") : [];
  var html = "";
  for (var i = 0; i < names.length; i++) {
    var n = names[i].getAttribute("value");
    html += "<label><input type='checkbox' name='ins' value='" + n + "'/> " + n + "</label> ";
  }
  document.getElementById("instances").innerHTML = html;
}
// the chosen instances, as the handler reads them: one selectins value joined by "&selectins="
function submitGroup(form) {
  var chosen = [];
  for (var i = 0; i < form.elements.length; i++)
    if (form.elements[i].name == "ins" && form.elements[i].checked) chosen.push(form.elements[i].value);
  form.selectins.value = chosen.join("&selectins=");
  return true;
}
</script></head>
<body><%@ include file="/jsp/root/tabs.jspf" %>
<h3>Group <%= group.getGroupName() %></h3>
<% if ("yes".equals(group.getTips())) { %><p class="tips">The group exists: its instances are replaced.</p><% } %>
<form method="post" action="/webadmin/jsp/instances/input.jsp" onsubmit="return submitGroup(this)">
<input type="hidden" name="code" value="33"/>
<input type="hidden" name="groupName" value="<%= group.getGroupName() %>"/>
<input type="hidden" name="selectins" value=""/>
Application <select name="app" onchange="instances(this.value)"><option></option><%
  for (Iterator it = (group.getApplications() == null) ? new HashSet().iterator() : group.getApplications().iterator(); it.hasNext();) {
    Object app = it.next(); String name = (app instanceof com.caltarex.mgmt.bos.AppDesc) ? ((com.caltarex.mgmt.bos.AppDesc) app).getName() : app.toString(); %>
<option<%= name.equals(group.getAppName()) ? " selected" : "" %>><%= name %></option><% } %></select>
<div id="instances"><%
  Set all = new TreeSet(); if (group.getAppIns() != null) for (Iterator it = group.getAppIns().iterator(); it.hasNext();) all.add(((AppInstance) it.next()).getInstance());
  for (Iterator it = all.iterator(); it.hasNext();) { String n = (String) it.next(); %>
<label><input type="checkbox" name="ins" value="<%= n %>"<%= inGroup.contains(n) ? " checked" : "" %>/> <%= n %></label><% } %></div>
<input type="submit" value="Save"/>
</form>
</body></html>
