<%@ include file="/WEB-INF/app/taglibs.jspf" %>
<t:layout title="Installer: reload" plain="true">
    <c:if test="${not empty tag}"><p>Installed version: <c:out value="${version}"/>, tag <c:out value="${tag}"/>, release date <c:out value="${requestScope['release-date']}"/>.</p></c:if>
    <p>The database already holds this version: continue to use it.</p>
    <form method="post" action="${ctx}/app/installer/reload">
        <button name="confirmedAction" value="Previous">Previous</button>
        <button name="confirmedAction" value="Continue">Continue</button>
    </form>
</t:layout>
