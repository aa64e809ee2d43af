<%@ include file="/WEB-INF/app/taglibs.jspf" %>
<t:layout title="Installer: cannot proceed" plain="true">
    <c:if test="${not empty tag}"><p>Installed version: <c:out value="${version}"/>, tag <c:out value="${tag}"/>, release date <c:out value="${requestScope['release-date']}"/>.</p></c:if>
    <p>The database holds a newer version than this application: it cannot be used.</p>
    <form method="post" action="${ctx}/app/installer/cannot-proceed">
        <button name="confirmedAction" value="Previous">Previous</button>
        <button name="confirmedAction" value="Continue">Continue</button>
    </form>
</t:layout>
