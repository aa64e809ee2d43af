<%@ include file="/WEB-INF/app/taglibs.jspf" %>
<c:set var="usage" value="${routineUsage}"/>
<t:layout title="Missing routine routine_${routineDefinitionId}">
<%@ include file="/WEB-INF/app/consoles/usage.jspf" %>
</t:layout>
