<%@ include file="/WEB-INF/app/taglibs.jspf" %>
<t:layout title="Run ${tree.title}">
    <c:if test="${not empty run}"><p>Run <a href="${ctx}/app/runs/${run.id}">#${run.id}</a></p></c:if>
    <form data-send="form" method="post" action="${ctx}/app/routines/${tree.id}/run">
        <c:forEach items="${tree.subtreeParameters}" var="parameter">
            <p><label><c:out value="${parameter.name}"/><c:if test="${parameter.required}"> *</c:if>
                <input name="inputs[<c:out value='${parameter.name}'/>]" value="<c:out value='${run.inputsMap[parameter.name]}'/>"></label></p>
        </c:forEach>
        <c:if test="${tree.localRoutine}">
            <p><label><c:out value="${sourceDataLabel}"/> <textarea name="sourceData"><c:out value="${run.sourceDataContent}"/></textarea></label></p>
            <p><c:out value="${sourceDataDescription}"/></p>
        </c:if>
        <button type="submit">Run</button>
    </form>
</t:layout>
