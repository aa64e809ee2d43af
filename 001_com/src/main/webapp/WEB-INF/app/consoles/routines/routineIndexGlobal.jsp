<%@ include file="/WEB-INF/app/taglibs.jspf" %>
<c:set var="type" value="global"/>
<t:layout title="Global routines">
<%@ include file="/WEB-INF/app/consoles/routines/tabs.jspf" %>
    <c:set var="filter" value="${sessionScope.filterValues}"/>
    <p><a href="${ctx}/app/routines/global/new">New global routine</a></p>
    <form method="get" action="${ctx}/app/routines/global">
        <input name="routineName" placeholder="Name" value="<c:out value='${filter.routineName}'/>">
        <select name="treeStatus"><option value="">Any status</option>
            <c:forEach items="Active,Inactive" var="status"><option ${filter.treeStatus == status ? 'selected' : ''}>${status}</option></c:forEach>
        </select>
        <input type="hidden" name="offset" value="0">
        <button type="submit">Filter</button>
    </form>
<%@ include file="/WEB-INF/app/consoles/routines/list.jspf" %>
</t:layout>
