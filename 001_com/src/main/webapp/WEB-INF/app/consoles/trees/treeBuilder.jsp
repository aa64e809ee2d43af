<%@ include file="/WEB-INF/app/taglibs.jspf" %>
<c:set var="builder" value="${requestScope['javax.servlet.forward.request_uri']}"/>
<t:layout title="Builder: ${tree.title}">
    <p><a href="${ctx}/app/${tree.type == 'Tree' ? 'trees' : 'routines'}/${tree.id}">Back</a></p>
    <form data-send="form" data-accept="application/xml" method="post" action="<c:out value='${builder}'/>">
        <input type="hidden" name="versionId" value="${tree.commitIndex}">
        <p><textarea name="xml" rows="30" cols="120"><c:out value="${tree.xml}"/></textarea></p>
        <button type="submit">Save</button>
        <button type="submit" formaction="<c:out value='${builder}'/>/new">Save as new</button>
    </form>
    <h2>Handlers and routines</h2>
    <c:forEach items="${categoryToTasksMap}" var="entry">
        <h3><c:out value="${entry.key.name}"/></h3>
        <ul><c:forEach items="${entry.value}" var="handler"><li><c:out value="${handler.name} (${handler.definitionId})"/></li></c:forEach></ul>
    </c:forEach>
    <details><summary>Bindings</summary><pre><c:out value="${bindings}"/></pre></details>
    <details><summary>Task ids</summary><pre><c:out value="${taskIds}"/></pre></details>
    <details><summary>Task categories</summary><pre><c:out value="${taskCategories}"/></pre></details>
    <details><summary>Task definitions</summary><pre><c:out value="${taskDefinitions}"/></pre></details>
</t:layout>
