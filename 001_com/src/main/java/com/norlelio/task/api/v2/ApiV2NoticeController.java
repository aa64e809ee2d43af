/*
 * Serves GET /notices and returns the server's notices as a JSON array under the notices key,
 * sorted in Notice's natural order. If a simulated query parameter is present, simulated notices
 * are listed instead of the real ones. Each notice is reduced to its key, message and data by
 * toJsonObject.
 */
package com.norlelio.task.api.v2;

import com.norlelio.commons.util.CollectionUtils;
import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.core.v1.web.NotFoundException;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.models.Notice;
import com.norlelio.task.web.TaskActionRequest;
import com.norlelio.task.web.TaskBaseServlet;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
 * /notices resource.  Lists the notices of the server.
 */
public class ApiV2NoticeController extends TaskBaseServlet {
    public static final Logger LOGGER = LogManager.getLogger(ApiV2NoticeController.class);
    public static final String RESOURCE_ROUTE = "/notices";

    /* ----------------------------------------------------------------------
     * Class Members
     * ---------------------------------------------------------------------- */

    private final Map<String,Object> response = new LinkedHashMap();


    /* ----------------------------------------------------------------------
     * Public Methods
     * ---------------------------------------------------------------------- */

    @Override
    public void process(final TaskActionRequest request) throws Exception {
        // Only this one route is accepted. Other methods or paths get a not-found error.
        if (request.routeMatches("GET " + RESOURCE_ROUTE)) {
            listNotices(request);
        } else {
            throw new NotFoundException("Unknown API call: "
                + request.getMethod()
                + " " + request.getRequestUri());
        }
    }

    protected void listNotices(final TaskActionRequest request)
        throws AdapterException, AuthenticatorException
    {
        final long start = System.currentTimeMillis();

        LOGGER.info("{API v2} List Notices" + getOriginatorInfo(request));

        // Only the presence of the key matters, so both ?simulated and ?simulated=false select
        // simulated notices.
        final boolean simulated = request.getParameters().containsKey("simulated");
        final List<Notice> notices = simulated ?
            request.getNoticeService().getSimulatedNotices() :
            request.getNoticeService().getNotices();

        // sorted() uses Notice's natural ordering, so Notice must be Comparable or the stream
        // throws ClassCastException.
        final List<Map<String, Object>> serializedNotices = notices.stream()
            .sorted()
            .map((final Notice notice) -> this.toJsonObject(notice))
            .collect(Collectors.toList());

        response.put("notices", serializedNotices);

        long elapsed = System.currentTimeMillis() - start;
        LOGGER.debug("{API v2} Retrieved and serialized notices ({}ms)",elapsed);
        request.renderJson(200, response);
    }

    protected Map<String,Object> toJsonObject(final Notice notice) {
        // Every notice becomes a map of the same three entries: key, message and data.
        final Map<String,Object> results = CollectionUtils.mapOf();

        results.put("key", notice.getKey());
        results.put("message", notice.getMessage());
        results.put("data", notice.getData());

        return results;
    }
}
