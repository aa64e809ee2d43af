<%@ include file="/WEB-INF/app/taglibs.jspf" %>
<t:layout title="Runs">
    <c:set var="filter" value="${sessionScope.filterValues}"/>
    <form method="get" action="${ctx}/app/runs">
        <select name="treeType">
            <c:forEach items="Tree,Local Routine,Global Routine,All" var="type">
                <option ${filter.treeType == type ? 'selected' : ''}>${type}</option>
            </c:forEach>
        </select>
        <select name="sourceName"><option value="">Any source</option>
            <c:forEach items="${sourceRoots}" var="source">
                <option ${filter.sourceName == source.name ? 'selected' : ''}><c:out value="${source.name}"/></option>
            </c:forEach>
        </select>
        <input name="sourceGroup" placeholder="Source Group" value="<c:out value='${filter.sourceGroup}'/>">
        <input name="treeName" placeholder="Tree" value="<c:out value='${filter.treeName}'/>">
        <input name="sourceId" placeholder="Source Id" value="<c:out value='${filter.sourceId}'/>">
        <input name="runId" placeholder="Run Id" value="<c:out value='${filter.runId}'/>">
        <input type="hidden" name="offset" value="0">
        <label><input type="checkbox" name="includeSystemRuns" value="true" ${filter.includeSystemRuns == 'true' ? 'checked' : ''}> System runs</label>
        <input type="hidden" name="includeSystemRuns" value="false">
        <button type="submit">Filter</button>
    </form>
    <table>
        <tr><th>Run</th><th>Tree</th><th>Source Id</th><th>Status</th><th>Created</th></tr>
        <c:forEach items="${runs}" var="run">
            <tr><td><a href="${ctx}/app/runs/${run.id}">${run.id}</a></td>
                <td><c:out value="${run.tree.sourceRoot.name} :: ${run.tree.sourceGroup} :: ${run.tree.name}"/></td>
                <td><c:out value="${run.sourceId}"/></td><td><c:out value="${run.status}"/></td><td>${run.createdAt}</td></tr>
        </c:forEach>
    </table>
    <t:pager offset="${offset}" limit="${limit}" count="${count}"/>
</t:layout>
