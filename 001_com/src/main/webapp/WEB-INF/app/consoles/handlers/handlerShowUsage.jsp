<%@ include file="/WEB-INF/app/taglibs.jspf" %>
<c:set var="usage" value="${handlerUsage}"/>
<t:layout title="Usage of ${handler.name}">
<%@ include file="/WEB-INF/app/consoles/handlers/links.jspf" %>
<%@ include file="/WEB-INF/app/consoles/usage.jspf" %>
</t:layout>
