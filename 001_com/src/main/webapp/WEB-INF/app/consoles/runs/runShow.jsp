<%@ include file="/WEB-INF/app/taglibs.jspf" %>
<t:layout title="Run #${run.id}">
    <p><c:out value="${run.tree.title}"/> | Status <c:out value="${run.status}"/> | Source Id <c:out value="${run.sourceId}"/></p>
    <p>
        <c:forEach items="timeline,tasks,triggers,errors" var="name">
            <a href="${ctx}/app/runs/${run.id}/${name}">${tab == name ? '<b>' : ''}${name}${tab == name ? '</b>' : ''}</a> |
        </c:forEach>
        <a href="${ctx}/app/runs/${run.id}/audits">audits</a> |
        <a href="${ctx}/app/runs/${run.id}/create-manual-trigger">create manual trigger</a>
    </p>
    <table>
        <tr><th>Type</th><th>Node</th><th>Id</th><th>Status</th><th>Created</th><th></th></tr>
        <c:forEach items="${tab == 'timeline' ? rows : requestScope[tab]}" var="row">
            <c:set var="record" value="${tab == 'timeline' ? row.record : row}"/>
            <c:set var="kind" value="${tab == 'timeline' ? row.recordClass : (tab == 'tasks' ? 'Task' : (tab == 'triggers' ? 'Trigger' : 'Error'))}"/>
            <tr><td><c:out value="${tab == 'timeline' ? row.type : kind}"/></td>
                <td><c:out value="${tab == 'timeline' ? row.nodeName : record.nodeName} ${tab == 'timeline' ? row.nodeId : record.nodeId}"/></td>
                <td>${record.id}</td><td><c:out value="${record.status}"/></td><td>${record.createdAt}</td>
                <td>
                    <c:if test="${kind == 'Error'}"><a href="${ctx}/app/runs/${run.id}/errors/${record.id}">error</a></c:if>
                    <c:if test="${kind == 'Trigger' && record.status == 'Paused'}">
                        <form data-send="form" method="post" action="${ctx}/app/unpause-trigger/${record.id}"><button>Unpause</button></form>
                    </c:if>
                    <c:if test="${kind == 'Task' && not empty record.token}">
                        <c:if test="${not empty childRunMap[record.token]}"><a href="${ctx}/app/runs/${childRunMap[record.token].id}">child run</a></c:if>
                        <c:if test="${record.status != 'Closed'}">
                            <a href="${ctx}/app/update-deferred-task/${fn:escapeXml(record.token)}">update</a>
                            <a href="${ctx}/app/complete-deferred-task/${fn:escapeXml(record.token)}">complete</a>
                        </c:if>
                    </c:if>
                </td></tr>
            <c:if test="${not empty record.results or not empty record.message or not empty record.summary}">
                <tr><td></td><td colspan="5"><pre><c:out value="${record.summary}${record.message}${record.results}"/></pre></td></tr>
            </c:if>
        </c:forEach>
    </table>
</t:layout>
