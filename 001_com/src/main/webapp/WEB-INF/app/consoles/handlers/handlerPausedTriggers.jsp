<%@ include file="/WEB-INF/app/taglibs.jspf" %>
<t:layout title="Paused triggers of ${handler.name}">
<%@ include file="/WEB-INF/app/consoles/handlers/links.jspf" %>
    <div data-load="${ctx}/app/handlers/${handler.id}/paused" data-rows="pausedTriggers" data-columns="id,execution.id,nodeName,status,updatedAt"></div>
</t:layout>
