<%@ include file="/WEB-INF/app/taglibs.jspf" %>
<t:layout title="Installer" plain="true">
    <p>This wizard sets up the database of the task engine.</p>
    <form method="post" action="${ctx}/app/installer/db-type">
        <button name="confirmedAction" value="Continue">Continue</button>
        <button name="confirmedAction" value="Cancel">Cancel</button>
    </form>
</t:layout>
