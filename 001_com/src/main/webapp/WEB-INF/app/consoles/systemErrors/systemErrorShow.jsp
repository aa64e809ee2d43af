<%@ include file="/WEB-INF/app/taglibs.jspf" %>
<t:layout title="System Error #${error.id}">
    <table>
        <tr><th>Type</th><td><c:out value="${error.type}"/></td></tr>
        <tr><th>Status</th><td><c:out value="${error.status}"/></td></tr>
        <tr><th>Summary</th><td><c:out value="${error.summary}"/></td></tr>
        <tr><th>Created</th><td>${error.createdAt}</td></tr>
        <tr><th>Text</th><td><pre><c:out value="${error.text}"/></pre></td></tr>
    </table>
    <h2>Notes</h2>
    <c:forEach items="${error.messages}" var="message"><pre><c:out value="${message.text}"/></pre></c:forEach>
    <form data-send="json" method="post" action="${ctx}/app/system-errors/${error.id}">
        <p><label>Resolution notes <textarea name="notes" required></textarea></label></p>
        <button type="submit">Resolve</button>
    </form>
</t:layout>
