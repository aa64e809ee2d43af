<%@ include file="/WEB-INF/app/taglibs.jspf" %>
<t:layout title="Update the deferred task ${task.nodeName}">
    <p>Run <a href="${ctx}/app/runs/${task.execution.id}">#${task.execution.id}</a> of <c:out value="${task.tree.title}"/>,
       node <c:out value="${task.nodeName} (${task.nodeId})"/>, loop index <c:out value="${task.loopIndex}"/></p>
    <form data-send="form" method="post" action="${ctx}/app/update-deferred-task/${fn:escapeXml(task.token)}">
        <p><label>Message <textarea name="message"></textarea></label></p>
        <button type="submit">Update</button>
    </form>
</t:layout>
