<%@ include file="/WEB-INF/app/taglibs.jspf" %>
<t:layout title="Sources">
    <p><a href="${ctx}/app/sources/new">New source</a></p>
    <table>
        <tr><th>Id</th><th>Name</th><th>Type</th></tr>
        <c:forEach items="${sources}" var="source">
            <tr><td><a href="${ctx}/app/sources/${source.id}">${source.id}</a></td><td><c:out value="${source.name}"/></td>
                <td><c:out value="${source.type}"/></td></tr>
        </c:forEach>
    </table>
</t:layout>
