<%@ include file="/WEB-INF/app/taglibs.jspf" %>
<t:layout title="Installer: upgrade" plain="true">
    <c:if test="${not empty tag}"><p>Installed version: <c:out value="${version}"/>, tag <c:out value="${tag}"/>, release date <c:out value="${requestScope['release-date']}"/>.</p></c:if>
    <p>The database holds an older version: upgrade it automatically, or run the SQL script yourself and continue.</p>
    <form method="post" action="${ctx}/app/installer/migrate">
        <button name="confirmedAction" value="Previous">Previous</button>
        <button name="confirmedAction" value="Automatic Install">Automatic Install</button>
        <button name="confirmedAction" value="Continue Manual Install">Continue Manual Install</button>
        <button name="confirmedAction" value="No Database Changes Required">No Database Changes Required</button>
    </form>
    <p><a href="${ctx}/app/installer/generate-sql">Download the SQL script for a manual install</a></p>
</t:layout>
