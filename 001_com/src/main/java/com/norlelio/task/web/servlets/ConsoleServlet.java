package com.norlelio.task.web.servlets;

import com.norlelio.core.v1.authentication.Identity;
import com.norlelio.core.v1.web.LogfileResponder;
import com.norlelio.task.web.Console;
import com.norlelio.task.web.Consoles;
import com.norlelio.task.web.TaskActionRequest;
import com.norlelio.task.web.TaskBaseServlet;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The consoles that have no servlet of their own (Dashboard, Errors, Users,
 * Groups, Access Keys, Console Access, Policy Rules, Engine, Setup, Categories,
 * Environment and Logs).  After the console's policy rules allow it, the page
 * shows the console's data from API v2; the Logs console also sends the log
 * files through the LogfileResponder.
 */
public class ConsoleServlet extends TaskBaseServlet {

    /** The API v2 routes whose data each console shows. */
    private static final Map<Console,String[]> API_ROUTES = new LinkedHashMap<>();
    static {
        API_ROUTES.put(Consoles.DASHBOARD, new String[] {"/engine", "/notices"});
        API_ROUTES.put(Consoles.ERRORS, new String[] {"/errors"});
        API_ROUTES.put(Consoles.USERS, new String[] {"/users"});
        API_ROUTES.put(Consoles.GROUPS, new String[] {"/groups"});
        API_ROUTES.put(Consoles.ACCESS_KEYS, new String[] {"/access-keys"});
        API_ROUTES.put(Consoles.CONSOLE_ACCESS, new String[] {"/policyRules/Console%20Access"});
        API_ROUTES.put(Consoles.POLICY_RULES, new String[] {"/policyRules"});
        API_ROUTES.put(Consoles.ENGINE, new String[] {"/engine"});
        API_ROUTES.put(Consoles.SETUP, new String[] {"/config/server", "/config/engine", "/config/db",
            "/config/auth", "/config/identityStore", "/config/session", "/config/systemPolicyRule"});
        API_ROUTES.put(Consoles.CATEGORIES, new String[] {"/categories"});
        API_ROUTES.put(Consoles.ENVIRONMENT, new String[] {"/environment"});
        API_ROUTES.put(Consoles.LOGS, new String[0]);
    }

    /**
     * Renders the console page, a log file or a zip of log files.
     * @param request the action request
     * @throws Exception if the policy rules cannot be evaluated or a log cannot be read
     */
    @Override
    public void process(TaskActionRequest request) throws Exception {
        Identity identity = request.getIdentity();
        if (identity == null) {
            request.authenticate();
            return;
        }
        Console console = null;
        for (Console candidate : API_ROUTES.keySet()) {
            if (candidate.getPath().equals(request.getServletPath())) {
                console = candidate;
            }
        }
        String route = StringUtils.removeEnd(StringUtils.defaultString(request.getRoute()), "/");
        String logsDirectory = request.getConfiguration().getDataDirectory() + File.separator + "logs" + File.separator;

        List<String> reasonsForDenial = evaluateKsl(console, request);
        if (reasonsForDenial.size() > 0) {
            request.renderError(403, StringUtils.join(reasonsForDenial, "\n"));
        } else if (console == Consoles.LOGS && (!route.isEmpty() || !request.getParameters().isEmpty())) {
            LogfileResponder.process(request.getServletRequest(), request.getServletResponse(), logsDirectory,
                request.getConfiguration().getEnvironmentInfo(getServletContext()));
        } else {
            String[] apiRoutes = API_ROUTES.get(console);
            if (apiRoutes.length == 1) {
                apiRoutes = new String[] {apiRoutes[0] + route};
            }
            if (console == Consoles.LOGS) {
                List<String> logs = new ArrayList<>();
                File[] files = new File(logsDirectory).listFiles();
                for (File file : files == null ? new File[0] : files) {
                    if (file.isFile() && file.getName().endsWith(".log")) {
                        logs.add(StringUtils.removeEnd(file.getName(), ".log"));
                    }
                }
                Collections.sort(logs);
                request.setAttribute("logs", logs);
            }
            request.setAttribute("console", console);
            request.setAttribute("apiRoutes", apiRoutes);
            request.renderJsp("/WEB-INF/app/consoles/console.jsp");
        }
    }
}
