<%@ include file="/WEB-INF/app/taglibs.jspf" %>
<t:layout title="Staged: Scheduled">
<%@ include file="/WEB-INF/app/consoles/staged/triggers.jspf" %>
</t:layout>
