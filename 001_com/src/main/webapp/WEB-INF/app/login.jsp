<%@ include file="/WEB-INF/app/taglibs.jspf" %>
<t:layout title="Login" plain="true">
    <form method="post" action="${ctx}/app/login">
        <label>Login <input type="text" name="login" autofocus></label>
        <label>Password <input type="password" name="password"></label>
        <button type="submit">Login</button>
    </form>
    <c:if test="${not empty sessionScope.oauthAuthorizeUrl}">
        <p><a href="<c:out value='${sessionScope.oauthAuthorizeUrl}'/>">Login with the OAuth provider</a></p>
    </c:if>
</t:layout>
