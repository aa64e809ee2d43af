<%@ include file="/WEB-INF/app/taglibs.jspf" %>
<t:layout title="Installer: database connection" plain="true">
    <c:if test="${not empty message}"><div class="message error">${message}</div></c:if>
    <c:if test="${not empty connectException}"><pre><c:out value="${connectException.message}"/></pre></c:if>
    <form method="post" action="${ctx}/app/installer/test-jdbc">
        <c:forEach items="${sessionScope.dbms.configurableProperties}" var="property">
            <p><label><c:out value="${property.description}"/><c:if test="${property.required}"> *</c:if>
                <input type="${property.sensitive ? 'password' : 'text'}" name="<c:out value='${property.name}'/>"
                       value="<c:out value='${sessionScope.dbms.properties[property.name]}'/>"></label></p>
        </c:forEach>
        <button name="confirmedAction" value="Previous">Previous</button>
        <button name="confirmedAction" value="Continue">Continue</button>
    </form>
</t:layout>
