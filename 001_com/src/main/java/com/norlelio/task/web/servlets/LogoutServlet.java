package com.norlelio.task.web.servlets;

import com.norlelio.task.web.Router;
import com.norlelio.task.web.TaskActionRequest;
import com.norlelio.task.web.TaskBaseServlet;

import javax.servlet.http.HttpSession;

/**
 * Logs the user out (GET or POST) and goes to the login page.
 */
public class LogoutServlet extends TaskBaseServlet {

    /**
     * Deauthenticates the identity, ends the session and redirects to the login page.
     * @param request the action request
     * @throws Exception if the authenticator fails
     */
    @Override
    public void process(TaskActionRequest request) throws Exception {
        request.deauthenticate();
        HttpSession session = request.getServletRequest().getSession(false);
        if (session != null) {
            session.invalidate();
        }
        request.setSessionAttribute("messageType", "success");
        request.setSessionAttribute("message", "You have been logged out.");
        request.redirectTo(Router.Login);
    }
}
