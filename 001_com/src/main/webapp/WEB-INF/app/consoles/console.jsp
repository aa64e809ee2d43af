<%@ include file="/WEB-INF/app/taglibs.jspf" %>
<t:layout title="${console.name}">
    <c:if test="${not empty runId}"><p><a href="${ctx}/app/runs/${fn:escapeXml(runId)}">Run #<c:out value="${runId}"/></a></p></c:if>
    <c:if test="${console.name == 'Setup'}"><p><a href="${ctx}/app/installer">Installer</a></p></c:if>
    <c:if test="${console.name == 'Logs'}">
        <ul>
            <c:forEach items="${logs}" var="log">
                <li><a href="${ctx}/app/logs?log=${fn:escapeXml(log)}"><c:out value="${log}"/>.log</a></li>
            </c:forEach>
            <li><a href="${ctx}/app/logs?log=environment">environment.log</a></li>
            <li><a href="${ctx}/app/logs/download">All logs (zip)</a></li>
        </ul>
    </c:if>
    <c:forEach items="${apiRoutes}" var="route">
        <h2><c:out value="${route}"/></h2>
        <c:choose>
            <c:when test="${route == '/errors'}"><div data-load="${ctx}/app/api/v2/errors?include=details,run.details" data-rows="errors"
                data-columns="id,run.id,run.tree.title,type,status,summary,createdAt" data-link="${ctx}/app/errors/"></div></c:when>
            <c:otherwise><pre data-load="${ctx}/app/api/v2<c:out value='${route}'/>">Loading...</pre></c:otherwise>
        </c:choose>
    </c:forEach>
</t:layout>
