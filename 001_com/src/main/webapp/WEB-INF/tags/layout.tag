<%@ tag pageEncoding="UTF-8" body-content="scriptless" import="java.util.*,com.norlelio.task.web.*" %>
<%@ attribute name="title" required="true" %>
<%@ attribute name="plain" type="java.lang.Boolean" description="true: no console menu and no database access (login and error pages)" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%
    // The console menu: the consoles of each group that the policy rules let the user open.
    List<List<Console>> menu = new ArrayList<>();
    TaskActionRequest actionRequest = (TaskActionRequest) request.getAttribute(TaskActionRequest.class.getName());
    if (!Boolean.TRUE.equals(plain) && actionRequest != null && session.getAttribute(TaskActionRequest.IDENTITY_ATTRIBUTE) != null) {
        try {
            actionRequest.preloadConsoleAccess();
            for (Console[] group : new Console[][] {Consoles.Groups.DASHBOARD, Consoles.Groups.ACTIVITY,
                    Consoles.Groups.BUILD, Consoles.Groups.PERMISSIONS, Consoles.Groups.ADMIN}) {
                List<Console> allowed = new ArrayList<>();
                for (Console console : group) {
                    if (actionRequest.identityHasAccess(console)) { allowed.add(console); }
                }
                if (!allowed.isEmpty()) { menu.add(allowed); }
            }
        } catch (Exception e) {
            application.log("Unable to build the console menu.", e);
        }
    }
    jspContext.setAttribute("menu", menu);
    // Flash messages are shown once, then removed from the session.
    for (String name : new String[] {"message", "messageType", "errors"}) {
        jspContext.setAttribute("flash_" + name, session.getAttribute(name));
        session.removeAttribute(name);
    }
%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title><c:out value="${title}"/> - Kinetic Task</title></head>
<body data-context="<c:out value='${ctx}'/>">
<header>
    <a href="${ctx}/app">Kinetic Task</a>
    <c:if test="${not empty sessionScope.Identity}">
        | <c:out value="${sessionScope.Identity.id}"/> | <a href="${ctx}/app/logout">Logout</a>
    </c:if>
</header>
<c:if test="${not empty menu}">
    <nav>
        <c:forEach items="${menu}" var="group">
            <ul><c:forEach items="${group}" var="console">
                <li><a href="${ctx}${console.path}"><c:out value="${console.name}"/></a></li>
            </c:forEach></ul>
        </c:forEach>
    </nav>
</c:if>
<main>
    <h1><c:out value="${title}"/></h1>
    <c:if test="${not empty flash_message}">
        <p class="message ${flash_messageType}"><c:out value="${flash_message}"/></p>
    </c:if>
    <c:if test="${not empty flash_errors}"><pre class="errors"><c:out value="${flash_errors}"/></pre></c:if>
    <jsp:doBody/>
</main>
<script src="${ctx}/app/resources/app.js"></script>
</body>
</html>
