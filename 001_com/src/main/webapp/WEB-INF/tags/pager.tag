<%@ tag pageEncoding="UTF-8" body-content="empty" description="Previous and next links of a paged list" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ attribute name="offset" required="true" type="java.lang.Integer" %>
<%@ attribute name="limit" required="true" type="java.lang.Integer" %>
<%@ attribute name="count" required="true" type="java.lang.Integer" %>
<p>${count} found.
    <c:if test="${offset > 0}"><a href="?offset=${offset - limit < 0 ? 0 : offset - limit}">Previous</a></c:if>
    <c:if test="${offset + limit < count}"><a href="?offset=${offset + limit}">Next</a></c:if>
</p>
