<%@ include file="/WEB-INF/app/taglibs.jspf" %>
<t:layout title="${actionType} source ${sourceRoot.name}">
    <form data-send="json" method="post" action="${ctx}/app/sources${actionType == 'Edit' ? '/' : ''}${sourceRoot.id}">
        <p><label>Name <input name="name" required value="<c:out value='${sourceRoot.name}'/>"></label></p>
        <p><label>Type <select name="type">
            <c:if test="${not empty sourceRoot}"><option selected><c:out value="${sourceRoot.type}"/></option></c:if>
            <c:forEach items="${consumers}" var="consumer">
                <c:if test="${consumer != sourceRoot.type}"><option><c:out value="${consumer}"/></option></c:if>
            </c:forEach>
        </select></label></p>
        <h2>Properties</h2>
        <input type="hidden" name="properties" value="{}" data-json>
        <c:if test="${empty sourceRoot}"><p>The properties of the chosen type get their default values; edit them once the source is saved.</p></c:if>
        <c:forEach items="${sourceRoot.properties}" var="property">
            <p><label><c:out value="${property.name}"/><c:if test="${property.isRequired}"> *</c:if>
                <c:choose>
                    <c:when test="${property.encrypted}"><input type="password" name="properties.<c:out value='${property.name}'/>" data-optional placeholder="unchanged"></c:when>
                    <c:otherwise><input name="properties.<c:out value='${property.name}'/>" value="<c:out value='${property.value}'/>"></c:otherwise>
                </c:choose></label> <c:out value="${property.description}"/></p>
        </c:forEach>
        <h2>API Access policy rules</h2>
        <input type="hidden" name="policyRules" value="[]" data-json>
        <c:forEach items="${policyRules}" var="policyRule">
            <c:set var="checked" value=""/>
            <c:forEach items="${sourceRoot.policyRules}" var="current"><c:if test="${current.id == policyRule.id}"><c:set var="checked" value="checked"/></c:if></c:forEach>
            <label><input type="checkbox" name="policyRules[]" data-number value="${policyRule.id}" ${checked}> <c:out value="${policyRule.name}"/></label>
        </c:forEach>
        <p><button type="submit">Save</button></p>
    </form>
    <c:if test="${not empty sourceRoot}">
        <form data-send="form" data-method="DELETE" method="post" action="${ctx}/app/sources/${sourceRoot.id}" onsubmit="return confirm('Delete this source?')">
            <button type="submit">Delete</button>
        </form>
    </c:if>
</t:layout>
