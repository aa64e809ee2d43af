package com.norlelio.task.web.servlets;

import com.norlelio.core.v1.authentication.Identity;
import com.norlelio.task.web.Router;
import com.norlelio.task.web.TaskActionRequest;
import com.norlelio.task.web.TaskBaseServlet;

/**
 * Shows the login page and logs a user in with the posted "login" and
 * "password" (TaskActionRequest.getIdentity tries the configurator, the local
 * users and the configured authenticator).
 */
public class LoginServlet extends TaskBaseServlet {

    /**
     * GET shows the login page (also to a user sent here to log in as another,
     * e.g. the configurator for the installer); POST logs in and goes back to
     * the page that asked for a login.
     * @param request the action request
     * @throws Exception if the authenticator fails
     */
    @Override
    public void process(TaskActionRequest request) throws Exception {
        Identity identity = request.getIdentity();
        if (request.isPost()) {
            if (identity == null) {
                request.setSessionAttribute("messageType", "error");
                request.setSessionAttribute("message", "Invalid login or password.");
                request.redirectTo(Router.Login);
            } else {
                String originatingUrl = (String) request.removeSessionAttribute("originatingUrl");
                if (originatingUrl == null || !originatingUrl.startsWith("/")
                    || originatingUrl.startsWith(Router.Login) || originatingUrl.startsWith(Router.Logout)) {
                    originatingUrl = Router.Dashboard;
                }
                request.redirectTo(originatingUrl);
            }
        } else {
            request.renderJsp("/WEB-INF/app/login.jsp");
        }
    }
}
