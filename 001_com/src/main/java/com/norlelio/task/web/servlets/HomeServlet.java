package com.norlelio.task.web.servlets;

import com.norlelio.core.v1.authentication.Identity;
import com.norlelio.task.web.Console;
import com.norlelio.task.web.Consoles;
import com.norlelio.task.web.TaskActionRequest;
import com.norlelio.task.web.TaskBaseServlet;

/**
 * Answers the context root and "/app": sends a user to the first console the
 * policy rules let them use.
 */
public class HomeServlet extends TaskBaseServlet {

    /**
     * Redirects to the first accessible console, or to the login page.
     * @param request the action request
     * @throws Exception if the policy rules cannot be evaluated
     */
    @Override
    public void process(TaskActionRequest request) throws Exception {
        Identity identity = request.getIdentity();
        if (identity == null) {
            request.authenticate();
        } else {
            Console console = request.getFirstAccessable(Consoles.getConsoles().toArray(new Console[0]));
            if (console == null) {
                request.renderError(403, "You do not have access to any console.");
            } else {
                request.redirectTo(console.getPath());
            }
        }
    }
}
