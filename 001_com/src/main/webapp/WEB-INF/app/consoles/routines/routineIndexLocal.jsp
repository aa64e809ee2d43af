<%@ include file="/WEB-INF/app/taglibs.jspf" %>
<c:set var="type" value="local"/>
<t:layout title="Local routines">
<%@ include file="/WEB-INF/app/consoles/routines/tabs.jspf" %>
    <c:set var="filter" value="${sessionScope.filterValues}"/>
    <p><a href="${ctx}/app/routines/local/new">New local routine</a></p>
    <form method="get" action="${ctx}/app/routines/local">
        <select name="sourceName"><option value="">Any source</option>
            <c:forEach items="${sourceRoots}" var="source">
                <option ${filter.sourceName == source.name ? 'selected' : ''}><c:out value="${source.name}"/></option>
            </c:forEach>
        </select>
        <input name="sourceGroup" placeholder="Source Group" value="<c:out value='${filter.sourceGroup}'/>">
        <input name="routineName" placeholder="Name" value="<c:out value='${filter.routineName}'/>">
        <select name="treeStatus"><option value="">Any status</option>
            <c:forEach items="Active,Inactive" var="status"><option ${filter.treeStatus == status ? 'selected' : ''}>${status}</option></c:forEach>
        </select>
        <input type="hidden" name="offset" value="0">
        <button type="submit">Filter</button>
    </form>
<%@ include file="/WEB-INF/app/consoles/routines/list.jspf" %>
</t:layout>
