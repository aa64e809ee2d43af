<%@ include file="/WEB-INF/app/taglibs.jspf" %>
<c:set var="action"><c:choose><c:when test="${actionType == 'New'}">/global</c:when><c:otherwise>/${routine.id}</c:otherwise></c:choose><c:if test="${actionType == 'Clone'}">/clone</c:if></c:set>
<t:layout title="${actionType} global routine ${routine.name}">
    <form data-send="json" method="post" action="${ctx}/app/routines${action}">
        <input type="hidden" name="type" value="Global Routine">
        <p><label>Name <input name="name" required value="<c:out value='${empty routine ? name : routine.name}'/>"></label></p>
        <p><label>Definition Id <input name="definitionId" required placeholder="routine_..." value="<c:out value='${routine.definitionId}'/>"></label></p>
        <p><label>Status <select name="status">
            <c:forEach items="Active,Inactive" var="status"><option ${routine.status == status ? 'selected' : ''}>${status}</option></c:forEach>
        </select></label></p>
        <p><label>Owner Email <input name="ownerEmail" value="<c:out value='${routine.ownerEmail}'/>"></label></p>
        <p><label>Notes <textarea name="notes"><c:out value="${routine.notes}"/></textarea></label></p>
        <p><label>Inputs, one per line <textarea name="inputs" data-lines rows="4" cols="100"
            placeholder='<parameter id="Name" label="Name" required="false" tooltip=""></parameter>'><c:forEach items="${routine.routineInputs}" var="input"><c:out value="${input}"/>&#10;</c:forEach></textarea></label></p>
        <p><label>Outputs, one per line <textarea name="outputs" data-lines rows="4" cols="100"
            placeholder='<result name="Name" tooltip=""/>'><c:forEach items="${routine.routineOutputs}" var="output"><c:out value="${output}"/>&#10;</c:forEach></textarea></label></p>
        <p>Categories:
            <c:forEach items="${categories}" var="category">
                <c:set var="checked" value=""/>
                <c:forEach items="${routine.categories}" var="current"><c:if test="${current.id == category.id}"><c:set var="checked" value="checked"/></c:if></c:forEach>
                <label><input type="checkbox" name="categories[]" data-number value="${category.id}" ${checked}> <c:out value="${category.name}"/></label>
            </c:forEach>
        </p>
        <button type="submit">Save</button>
    </form>
</t:layout>
