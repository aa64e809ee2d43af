<%@ include file="/WEB-INF/app/taglibs.jspf" %>
<t:layout title="Routine ${routine.title}">
    <p><a href="${ctx}/app/routines/${routine.id}/builder">Builder</a> | <a href="${ctx}/app/routines/${routine.id}/run">Run</a> |
       <a href="${ctx}/app/routines/${routine.id}/edit">Edit</a> | <a href="${ctx}/app/routines/${routine.id}/clone">Clone</a> |
       <a href="${ctx}/app/routines/${routine.id}/export">Export</a> | <a href="${ctx}/app/routines/${routine.id}/usage">Usage</a> |
       <a href="${ctx}/app/routines/${routine.id}/paused">Paused triggers (${pausedTriggersCount})</a></p>
    <table>
        <tr><th>Type</th><td><c:out value="${routine.type}"/></td></tr>
        <tr><th>Source</th><td><c:out value="${routine.sourceRoot.name} :: ${routine.sourceGroup}"/></td></tr>
        <tr><th>Name</th><td><c:out value="${routine.name}"/></td></tr>
        <tr><th>Definition Id</th><td><c:out value="${routine.definitionId}"/></td></tr>
        <tr><th>Status</th><td><c:out value="${routine.status}"/></td></tr>
        <tr><th>Owner Email</th><td><c:out value="${routine.ownerEmail}"/></td></tr>
        <tr><th>Notes</th><td><c:out value="${routine.notes}"/></td></tr>
        <tr><th>Categories</th><td><c:forEach items="${routine.categories}" var="category"><c:out value="${category.name}"/>&#32;</c:forEach></td></tr>
        <tr><th>Updated</th><td>${routine.updatedAt} by <c:out value="${routine.updatedBy}"/></td></tr>
    </table>
    <%@ include file="/WEB-INF/app/consoles/trees/missing.jspf" %>
    <%@ include file="/WEB-INF/app/consoles/trees/chart.jspf" %>
    <form data-send="form" data-method="DELETE" method="post" action="${ctx}/app/routines/${routine.id}" onsubmit="return confirm('Delete this routine?')">
        <button type="submit">Delete</button>
    </form>
</t:layout>
