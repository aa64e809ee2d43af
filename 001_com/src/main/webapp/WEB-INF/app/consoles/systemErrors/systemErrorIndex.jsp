<%@ include file="/WEB-INF/app/taglibs.jspf" %>
<t:layout title="System Errors">
    <div data-load="${ctx}/app/system-errors" data-rows="errors" data-columns="id,type,status,summary,createdAt" data-link="${ctx}/app/system-errors/"></div>
</t:layout>
