<%@ include file="/WEB-INF/app/taglibs.jspf" %>
<t:layout title="Installer: connection tested" plain="true">
    <p><c:out value="${message}"/></p>
    <form method="post" action="${ctx}/app/installer/check-db-version">
        <button name="confirmedAction" value="Previous">Previous</button>
        <button name="confirmedAction" value="Continue">Continue</button>
    </form>
</t:layout>
