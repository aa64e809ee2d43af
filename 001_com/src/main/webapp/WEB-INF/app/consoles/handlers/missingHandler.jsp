<%@ include file="/WEB-INF/app/taglibs.jspf" %>
<c:set var="usage" value="${handlerUsage}"/>
<t:layout title="Missing handler ${handlerDefinitionId}">
<%@ include file="/WEB-INF/app/consoles/usage.jspf" %>
</t:layout>
