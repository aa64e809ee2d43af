<%@ include file="/WEB-INF/app/taglibs.jspf" %>
<t:layout title="Trees">
    <c:set var="filter" value="${sessionScope.filterValues}"/>
    <p><a href="${ctx}/app/trees/new">New tree</a> | Missing handlers: ${missingTreeXmlReferenceCounts.Handler},
       missing routines: ${missingTreeXmlReferenceCounts.Routine}
       (<a href="${ctx}/app/handlers/missing">handlers</a>, <a href="${ctx}/app/routines/missing">routines</a>)</p>
    <form method="get" action="${ctx}/app/trees">
        <select name="sourceName"><option value="">Any source</option>
            <c:forEach items="${sourceRoots}" var="source">
                <option ${filter.sourceName == source.name ? 'selected' : ''}><c:out value="${source.name}"/></option>
            </c:forEach>
        </select>
        <input name="sourceGroup" placeholder="Source Group" value="<c:out value='${filter.sourceGroup}'/>">
        <input name="treeName" placeholder="Name" value="<c:out value='${filter.treeName}'/>">
        <select name="treeStatus"><option value="">Any status</option>
            <c:forEach items="Active,Inactive" var="status"><option ${filter.treeStatus == status ? 'selected' : ''}>${status}</option></c:forEach>
        </select>
        <input type="hidden" name="offset" value="0">
        <button type="submit">Filter</button>
    </form>
    <table>
        <tr><th>Id</th><th>Source</th><th>Group</th><th>Name</th><th>Status</th><th>Updated</th></tr>
        <c:forEach items="${trees}" var="tree">
            <tr><td><a href="${ctx}/app/trees/${tree.id}">${tree.id}</a></td><td><c:out value="${tree.sourceRoot.name}"/></td>
                <td><c:out value="${tree.sourceGroup}"/></td><td><c:out value="${tree.name}"/></td>
                <td><c:out value="${tree.status}"/></td><td>${tree.updatedAt}</td></tr>
        </c:forEach>
    </table>
    <t:pager offset="${offset}" limit="${limit}" count="${count}"/>
    <h2>Import</h2>
    <form data-send="multipart" method="post" enctype="multipart/form-data" action="${ctx}/app/tree-upload">
        <input type="file" name="content" required>
        <label><input type="checkbox" name="overwrite" value="Confirm Overwrite"> Overwrite</label>
        <button type="submit">Import file</button>
    </form>
    <form data-send="form" method="post" action="${ctx}/app/tree-upload">
        <input type="url" name="contentUrl" placeholder="URL of a tree file" required>
        <label><input type="checkbox" name="overwrite" value="Confirm Overwrite"> Overwrite</label>
        <button type="submit">Import from URL</button>
    </form>
</t:layout>
