<%@ include file="/WEB-INF/app/taglibs.jspf" %>
<t:layout title="Edit handler ${handler.name}">
<%@ include file="/WEB-INF/app/consoles/handlers/links.jspf" %>
    <form data-send="json" method="post" action="${ctx}/app/handlers/${handler.id}">
        <p><label>Status <select name="status">
            <c:forEach items="Active,Paused" var="status"><option ${handler.status == status ? 'selected' : ''}>${status}</option></c:forEach>
        </select></label></p>
        <p><label>Selection Criterion <input name="selectionCriterion" value="<c:out value='${handler.selectionCriterion}'/>"></label></p>
        <h2>Properties</h2>
        <input type="hidden" name="properties" value="{}" data-json>
        <c:forEach items="${handler.properties}" var="property">
            <p><label><c:out value="${property.name}"/>
                <c:choose>
                    <c:when test="${property.encrypted}"><input type="password" name="properties.<c:out value='${property.name}'/>" data-optional placeholder="unchanged"></c:when>
                    <c:otherwise><input name="properties.<c:out value='${property.name}'/>" value="<c:out value='${property.value}'/>"></c:otherwise>
                </c:choose></label></p>
        </c:forEach>
        <h2>Categories</h2>
        <input type="hidden" name="categories" value="[]" data-json>
        <c:forEach items="${categories}" var="category">
            <c:set var="checked" value=""/>
            <c:forEach items="${handler.categories}" var="current"><c:if test="${current.id == category.id}"><c:set var="checked" value="checked"/></c:if></c:forEach>
            <label><input type="checkbox" name="categories[]" data-number value="${category.id}" ${checked}> <c:out value="${category.name}"/></label>
        </c:forEach>
        <p><button type="submit">Save</button></p>
    </form>
</t:layout>
