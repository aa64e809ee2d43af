<%@ include file="/WEB-INF/app/taglibs.jspf" %>
<c:set var="action"><c:choose><c:when test="${actionType == 'New'}">/local</c:when><c:otherwise>/${routine.id}</c:otherwise></c:choose><c:if test="${actionType == 'Clone'}">/clone</c:if></c:set>
<t:layout title="${actionType} local routine ${routine.name}">
    <form data-send="json" method="post" action="${ctx}/app/routines${action}">
        <input type="hidden" name="type" value="Local Routine">
        <p><label>Source <select name="sourceRoot.id" data-number>
            <c:forEach items="${sourceRoots}" var="root">
                <option value="${root.id}" ${root.name == source or root.id == routine.sourceRoot.id ? 'selected' : ''}><c:out value="${root.name}"/></option>
            </c:forEach>
        </select></label></p>
        <p><label>Source Group <input name="sourceGroup" list="sourceGroups" required value="<c:out value='${empty routine ? group : routine.sourceGroup}'/>"></label></p>
        <datalist id="sourceGroups"><c:forEach items="${sourceGroups}" var="item"><option value="<c:out value='${item}'/>"></c:forEach></datalist>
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
        <button type="submit">Save</button>
    </form>
</t:layout>
