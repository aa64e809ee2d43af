<%@ include file="/WEB-INF/app/taglibs.jspf" %>
<t:layout title="Run #${run.id}: create a manual trigger">
    <p><a href="${ctx}/app/runs/${run.id}">Back to the run</a></p>
    <form data-send="json" method="post" action="${ctx}/app/api/v2/runs/${run.id}/triggers">
        <label>Node Id <input name="nodeId" required></label>
        <label>Loop Index <input name="loopIndex" value="/"></label>
        <label>Branch Id <input name="branchId" data-number></label>
        <button type="submit">Create</button>
    </form>
</t:layout>
