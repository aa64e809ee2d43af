<%@ include file="/WEB-INF/app/taglibs.jspf" %>
<t:layout title="Run #${run.id} audits">
    <p><a href="${ctx}/app/runs/${run.id}">Back to the run</a></p>
    <table>
        <tr><th>Type</th><th>Identifier</th><th>Message</th><th>Previous value</th><th>Created</th><th>By</th></tr>
        <c:forEach items="${run.audits}" var="audit">
            <tr><td><c:out value="${audit.type}"/></td><td><c:out value="${audit.identifier}"/></td><td><c:out value="${audit.message}"/></td>
                <td><pre><c:out value="${audit.previousValue}"/></pre></td><td>${audit.createdAt}</td><td><c:out value="${audit.createdBy}"/></td></tr>
        </c:forEach>
    </table>
</t:layout>
