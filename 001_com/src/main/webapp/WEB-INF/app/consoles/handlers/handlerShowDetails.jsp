<%@ include file="/WEB-INF/app/taglibs.jspf" %>
<t:layout title="Handler ${handler.name}">
<%@ include file="/WEB-INF/app/consoles/handlers/links.jspf" %>
    <table>
        <tr><th>Definition Id</th><td><c:out value="${handler.definitionId}"/></td></tr>
        <tr><th>Status</th><td><c:out value="${handler.status}"/></td></tr>
        <tr><th>Type</th><td><c:out value="${handler.type}"/></td></tr>
        <tr><th>Description</th><td><c:out value="${handler.description}"/></td></tr>
        <tr><th>Selection Criterion</th><td><c:out value="${handler.selectionCriterion}"/></td></tr>
        <tr><th>Durations</th><td>min ${taskMinDuration}, max ${taskMaxDuration}, average ${taskAverageDuration}
            (<c:forEach items="${taskDurations}" var="duration">${duration}&#32;</c:forEach>)</td></tr>
    </table>
    <form data-send="form" data-method="DELETE" method="post" action="${ctx}/app/handlers/${handler.id}" onsubmit="return confirm('Delete this handler?')">
        <button type="submit">Delete</button>
    </form>
</t:layout>
