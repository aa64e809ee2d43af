<%@ include file="/WEB-INF/app/taglibs.jspf" %>
<t:layout title="Paused triggers of ${routine.title}">
    <p><a href="${ctx}/app/routines/${routine.id}">Back to the routine</a> | ${pausedTriggersCount} paused</p>
    <div data-load="${ctx}/app/routines/${routine.id}/paused" data-rows="pausedTriggers" data-columns="id,execution.id,nodeName,status,updatedAt"></div>
</t:layout>
