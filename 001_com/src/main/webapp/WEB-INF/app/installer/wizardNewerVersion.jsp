<%@ include file="/WEB-INF/app/taglibs.jspf" %>
<t:layout title="Installer: Newer database version" plain="true">
    <p>The database schema is newer than this application expects.
       Installed version: <c:out value="${version}"/>, tag <c:out value="${tag}"/>,
       release date <c:out value="${requestScope['release-date']}"/>.</p>
    <p><a href="${ctx}/app/installer/welcome">Open the installer</a></p>
</t:layout>
