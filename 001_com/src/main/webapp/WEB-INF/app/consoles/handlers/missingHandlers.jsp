<%@ include file="/WEB-INF/app/taglibs.jspf" %>
<t:layout title="Missing handlers">
    <table><tr><th>Definition Id</th><th>Trees</th><th>Routines</th><th>Nodes</th></tr>
        <c:forEach items="${missingHandlers}" var="missing">
            <tr><td><a href="${ctx}/app/handlers/missing/${fn:escapeXml(missing.definitionId)}"><c:out value="${missing.definitionId}"/></a></td>
                <td>${missing.treeCount}</td><td>${missing.routineCount}</td><td>${missing.totalNodeCount}</td></tr>
        </c:forEach>
    </table>
</t:layout>
