<%@ page isErrorPage="true" %><%@ include file="/WEB-INF/app/taglibs.jspf" %>
<c:set var="status" value="${requestScope['javax.servlet.error.status_code']}"/>
<c:set var="error" value="${not empty requestScope.error ? requestScope.error : requestScope['javax.servlet.error.exception']}"/>
<t:layout title="Error ${status}" plain="true">
    <c:choose>
        <c:when test="${not empty error}"><pre><c:out value="${error.message}"/></pre></c:when>
        <c:otherwise><pre><c:out value="${requestScope['javax.servlet.error.message']}"/></pre></c:otherwise>
    </c:choose>
    <p><a href="${ctx}/app">Home</a> | <a href="${ctx}/app/login">Login</a></p>
</t:layout>
