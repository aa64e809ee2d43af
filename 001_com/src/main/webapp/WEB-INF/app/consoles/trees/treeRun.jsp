<%@ include file="/WEB-INF/app/taglibs.jspf" %>
<t:layout title="Run ${tree.title}">
    <c:if test="${not empty run}"><p>Run <a href="${ctx}/app/runs/${run.id}">#${run.id}</a></p></c:if>
    <form data-send="form" method="post" action="${ctx}/app/trees/${tree.id}/run">
        <p><label><c:out value="${sourceDataLabel}"/> <textarea name="sourceData"><c:out value="${run.sourceDataContent}"/></textarea></label></p>
        <p><c:out value="${sourceDataDescription}"/></p>
        <button type="submit">Run</button>
    </form>
</t:layout>
