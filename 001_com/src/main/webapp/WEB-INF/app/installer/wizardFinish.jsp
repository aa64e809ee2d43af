<%@ include file="/WEB-INF/app/taglibs.jspf" %>
<t:layout title="Installer: finished" plain="true">
    <p>The database is set up and the application has been reloaded.</p>
    <form method="post" action="${ctx}/app/installer/finish">
        <button name="confirmedAction" value="Continue">Finish</button>
    </form>
</t:layout>
