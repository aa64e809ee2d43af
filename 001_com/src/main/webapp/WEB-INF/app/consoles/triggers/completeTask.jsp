<%@ include file="/WEB-INF/app/taglibs.jspf" %>
<t:layout title="Complete the deferred task ${task.nodeName}">
    <p>Run <a href="${ctx}/app/runs/${task.execution.id}">#${task.execution.id}</a> of <c:out value="${task.tree.title}"/>,
       node <c:out value="${task.nodeName} (${task.nodeId})"/>, loop index <c:out value="${task.loopIndex}"/></p>
    <form data-send="form" method="post" action="${ctx}/app/complete-deferred-task/${fn:escapeXml(task.token)}">
        <p><label>Message <textarea name="message"></textarea></label></p>
        <p><label>Results <textarea name="results" placeholder="<results><result name=&quot;Name&quot;>value</result></results>"></textarea></label></p>
        <button type="submit">Complete</button>
    </form>
</t:layout>
