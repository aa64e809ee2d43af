<%@ include file="/WEB-INF/app/taglibs.jspf" %>
<t:layout title="Handlers">
    <p><a href="${ctx}/app/handlers/missing">Missing handlers (${missingTreeXmlReferenceCounts.Handler})</a></p>
    <c:if test="${not empty updatedHandlers}">
        <p>Updated integrated handlers:
            <c:forEach items="${updatedHandlers}" var="handler"><c:out value="${handler.name} (${handler.definitionId})"/> </c:forEach></p>
    </c:if>
    <table>
        <tr><th>Id</th><th>Name</th><th>Definition Id</th><th>Status</th><th>Updated</th></tr>
        <c:forEach items="${handlers}" var="handler">
            <tr><td><a href="${ctx}/app/handlers/${handler.id}">${handler.id}</a></td><td><c:out value="${handler.name}"/></td>
                <td><c:out value="${handler.definitionId}"/></td><td><c:out value="${handler.status}"/></td><td>${handler.updatedAt}</td></tr>
        </c:forEach>
    </table>
    <h2>Import</h2>
    <form data-send="multipart" method="post" enctype="multipart/form-data" action="${ctx}/app/api/v2/handlers">
        <input type="file" name="package" required>
        <label><input type="checkbox" onchange="this.form.action = '${ctx}/app/api/v2/handlers' + (this.checked ? '?force=true' : '')"> Overwrite</label>
        <button type="submit">Import handler</button>
    </form>
</t:layout>
