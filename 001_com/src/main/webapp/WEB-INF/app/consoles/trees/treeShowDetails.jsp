<%@ include file="/WEB-INF/app/taglibs.jspf" %>
<t:layout title="Tree ${tree.title}">
    <p><a href="${ctx}/app/trees/${tree.id}/builder">Builder</a> | <a href="${ctx}/app/trees/${tree.id}/run">Run</a> |
       <a href="${ctx}/app/trees/${tree.id}/edit">Edit</a> | <a href="${ctx}/app/trees/${tree.id}/clone">Clone</a> |
       <a href="${ctx}/app/trees/${tree.id}/export">Export</a> |
       <a href="${ctx}/app/trees/${tree.id}/paused">Paused triggers (${pausedTriggersCount})</a></p>
    <table>
        <tr><th>Source</th><td><c:out value="${tree.sourceRoot.name}"/></td></tr>
        <tr><th>Source Group</th><td><c:out value="${tree.sourceGroup}"/></td></tr>
        <tr><th>Name</th><td><c:out value="${tree.name}"/></td></tr>
        <tr><th>Status</th><td><c:out value="${tree.status}"/></td></tr>
        <tr><th>Owner Email</th><td><c:out value="${tree.ownerEmail}"/></td></tr>
        <tr><th>Notes</th><td><c:out value="${tree.notes}"/></td></tr>
        <tr><th>Updated</th><td>${tree.updatedAt} by <c:out value="${tree.updatedBy}"/></td></tr>
        <tr><th>Missing</th><td>handlers ${missingTreeXmlReferenceCounts.Handler}, routines ${missingTreeXmlReferenceCounts.Routine}</td></tr>
    </table>
    <%@ include file="/WEB-INF/app/consoles/trees/missing.jspf" %>
    <%@ include file="/WEB-INF/app/consoles/trees/chart.jspf" %>
    <form data-send="form" data-method="DELETE" method="post" action="${ctx}/app/trees/${tree.id}" onsubmit="return confirm('Delete this tree?')">
        <button type="submit">Delete</button>
    </form>
</t:layout>
