<%@ include file="/WEB-INF/app/taglibs.jspf" %>
<c:set var="action"><c:if test="${actionType != 'New'}">/${tree.id}</c:if><c:if test="${actionType == 'Clone'}">/clone</c:if></c:set>
<t:layout title="${actionType} tree ${tree.name}">
    <form data-send="json" method="post" action="${ctx}/app/trees${action}">
        <p><label>Source <select name="sourceRoot.id" data-number>
            <c:forEach items="${sourceRoots}" var="root">
                <option value="${root.id}" ${root.name == source or root.id == tree.sourceRoot.id ? 'selected' : ''}><c:out value="${root.name}"/></option>
            </c:forEach>
        </select></label></p>
        <p><label>Source Group <input name="sourceGroup" list="sourceGroups" required value="<c:out value='${empty tree ? group : tree.sourceGroup}'/>"></label></p>
        <p><label>Name <input name="name" list="treeNames" required value="<c:out value='${empty tree ? name : tree.name}'/>"></label></p>
        <p><label>Status <select name="status">
            <c:forEach items="Active,Inactive,Paused" var="status"><option ${tree.status == status ? 'selected' : ''}>${status}</option></c:forEach>
        </select></label></p>
        <p><label>Owner Email <input name="ownerEmail" value="<c:out value='${tree.ownerEmail}'/>"></label></p>
        <p><label>Event <input name="event" value="<c:out value='${tree.event}'/>"></label></p>
        <p><label>Notes <textarea name="notes"><c:out value="${tree.notes}"/></textarea></label></p>
        <datalist id="sourceGroups"><c:forEach items="${sourceGroups}" var="item"><option value="<c:out value='${item}'/>"></c:forEach></datalist>
        <datalist id="treeNames"><c:forEach items="${treeNames}" var="item"><option value="<c:out value='${item}'/>"></c:forEach></datalist>
        <button type="submit">Save</button>
    </form>
</t:layout>
