<%@ include file="/WEB-INF/app/taglibs.jspf" %>
<t:layout title="Paused triggers of ${tree.title}">
    <p><a href="${ctx}/app/trees/${tree.id}">Back to the tree</a> | ${pausedTriggersCount} paused</p>
    <div data-load="${ctx}/app/trees/${tree.id}/paused" data-rows="pausedTriggers" data-columns="id,execution.id,nodeName,status,updatedAt"></div>
</t:layout>
