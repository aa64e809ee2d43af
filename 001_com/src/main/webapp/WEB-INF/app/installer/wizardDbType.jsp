<%@ include file="/WEB-INF/app/taglibs.jspf" %>
<t:layout title="Installer: database type" plain="true">
    <form method="post" action="${ctx}/app/installer/db-info">
        <select name="selectedDb">
            <c:forEach items="${dbTypes}" var="dbType"><option><c:out value="${dbType.key}"/></option></c:forEach>
        </select>
        <button name="confirmedAction" value="Previous">Previous</button>
        <button name="confirmedAction" value="Continue">Continue</button>
    </form>
</t:layout>
