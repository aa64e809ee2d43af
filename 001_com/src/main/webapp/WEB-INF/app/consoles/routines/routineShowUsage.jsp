<%@ include file="/WEB-INF/app/taglibs.jspf" %>
<c:set var="usage" value="${routineUsage}"/>
<t:layout title="Usage of ${routine.title}">
    <p><a href="${ctx}/app/routines/${routine.id}">Back to the routine</a></p>
<%@ include file="/WEB-INF/app/consoles/usage.jspf" %>
</t:layout>
