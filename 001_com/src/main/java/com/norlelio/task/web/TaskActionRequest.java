package com.norlelio.task.web;

import com.norlelio.commons.util.WordUtils;
import com.norlelio.core.v1.authentication.Authenticator;
import com.norlelio.core.v1.authentication.Authenticator.Type;
import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.core.v1.authentication.Identity;
import com.norlelio.core.v1.authentication.IdentityStore;
import com.norlelio.core.v1.authentication.IntegratedIdentity;
import com.norlelio.core.v1.crypto.StringEncrypter;
import com.norlelio.core.v1.web.ActionRequest;
import com.norlelio.task.Engine;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.api.v2.ApiV2SerializationService;
import com.norlelio.task.authentication.LocalIdentityStore;
import com.norlelio.task.config.ApplicationProperties;
import com.norlelio.task.config.Configuration;
import com.norlelio.task.models.Category;
import com.norlelio.task.models.ConsolePolicyRule;
import com.norlelio.task.models.PolicyRule;
import com.norlelio.task.services.APIAuthService;
import com.norlelio.task.services.AccessKeyService;
import com.norlelio.task.services.CategoryService;
import com.norlelio.task.services.ConfigService;
import com.norlelio.task.services.DbService;
import com.norlelio.task.services.EncryptionKeyRotationService;
import com.norlelio.task.services.EngineService;
import com.norlelio.task.services.EnvironmentService;
import com.norlelio.task.services.GroupService;
import com.norlelio.task.services.NoticeService;
import com.norlelio.task.services.PolicyRuleService;
import com.norlelio.task.services.RunService;
import com.norlelio.task.services.SourceRootService;
import com.norlelio.task.services.TaskExceptionService;
import com.norlelio.task.services.TaskHandlerService;
import com.norlelio.task.services.TreeService;
import com.norlelio.task.services.TriggerService;
import com.norlelio.task.services.UserService;
import com.norlelio.task.web.security.AuthenticationEvent;
import com.norlelio.task.web.security.HttpRequestAuthenticationEventLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.slf4j.MDC;

/**
 * This wraps one HTTP request and exposes the configuration, identity, adapter and services bound
 * to it. Per-request state lives in a holder that derived requests share.
 */
public class TaskActionRequest extends ActionRequest {

    private final static Logger logger = LogManager.getLogger(TaskActionRequest.class);

    /* ---------------------------------------------------------------------------
     * Constants
     * ------------------------------------------------------------------------ */
    public final static String IDENTITY_ATTRIBUTE = "Identity";

    /* ---------------------------------------------------------------------------
     * Variables
     * ------------------------------------------------------------------------ */
    private static class SharedVariables {
        private Engine engine;
        private TaskAdapter adapter;
        private Configuration configuration;
        
        /**
         * This maps each console to its reasons for denial, with an empty list meaning access is
         * allowed. It is filled either lazily by evaluateKsl or all at once by
         * preloadConsoleAccess.
         */
        private Map<Console,List<String>> consoleDenialReasons = new LinkedHashMap();
        private boolean consoleDenialReasonsPreloaded = false;
        private HttpRequestAuthenticationEventLog authenticationEventLog;

        public SharedVariables(Configuration configuration) {
            this.configuration = configuration;
        }
    }
    /**
     * The holder is per request unless a request is built from an originating one, in which case
     * both requests share it.
     */
    private SharedVariables variables;
    
    /* ---------------------------------------------------------------------------
     * Constructors
     * ------------------------------------------------------------------------ */
    public TaskActionRequest(HttpServletRequest servletRequest, HttpServletResponse servletResponse, Configuration configuration) {
        super(servletRequest, servletResponse);
        // A request built this way starts with empty caches and no adapter.
        this.variables = new SharedVariables(configuration);
    }    
    public TaskActionRequest(HttpServletRequest request, HttpServletResponse response, TaskActionRequest originatingActionRequest) {
        super(request, response);
        // This shares the originating request's holder rather than copying it, so the adapter,
        // engine, authentication event log and console denial cache are reused by the new request
        // and any change made through one request is seen by the other.
        this.variables = originatingActionRequest.variables;
    }

    /* ---------------------------------------------------------------------------
     * Service getters for APIs
     * ------------------------------------------------------------------------ */
    public ApiV2SerializationService getApiV2SerializationService() {
        // Unlike the adapter, a new serializer is returned on every call.
        return new ApiV2SerializationService();
    }

    /* ---------------------------------------------------------------------------
     * Service getters
     * ------------------------------------------------------------------------ */
    public APIAuthService getApiAuthService() throws AdapterException, AuthenticatorException {
        // Obtaining the adapter may authenticate the request and open a database session. It
        // throws if no identity results.
        return this.getApiAuthService(this.getTaskAdapter());
    }

    public APIAuthService getApiAuthService(TaskAdapter adapter) throws AdapterException, AuthenticatorException {
        return new APIAuthService(this, adapter);
    }

    public AccessKeyService getAccessKeyService() throws AdapterException, AuthenticatorException {
        return new AccessKeyService(this);
    }

    public AccessKeyService getAccessKeyService(TaskAdapter adapter) throws AdapterException, AuthenticatorException {
        return new AccessKeyService(this, adapter);
    }
    
    public ConfigService getConfigService() throws AdapterException, AuthenticatorException {
        return new ConfigService(this);
    }
    
    public CategoryService getCategoryService() throws AdapterException, AuthenticatorException {
        return new CategoryService(this);
    }

    public DbService getDbService() throws AdapterException, AuthenticatorException {
        return new DbService(this);
    }

    public EncryptionKeyRotationService getEncryptionKeyRotationService() throws AdapterException, AuthenticatorException {
        return new EncryptionKeyRotationService(this);
    }

    public EngineService getEngineService() throws AdapterException, AuthenticatorException {
        return new EngineService(this);
    }

    public EnvironmentService getEnvironmentService() throws AdapterException, AuthenticatorException {
        return new EnvironmentService(this);
    }

    public RunService getRunService() throws AdapterException, AuthenticatorException {
        return new RunService(this);
    }
    
    public GroupService getGroupService() throws AdapterException, AuthenticatorException {
        return new GroupService(this);
    }

    public NoticeService getNoticeService() throws AdapterException, AuthenticatorException {
        return new NoticeService(this);
    }

    public PolicyRuleService getPolicyRuleService() throws AdapterException, AuthenticatorException {
        return new PolicyRuleService(this);
    }

    public SourceRootService getSourceRootService() throws AdapterException, AuthenticatorException {
        return new SourceRootService(this);
    }

    public TaskExceptionService getTaskExceptionService() throws AdapterException, AuthenticatorException {
        return new TaskExceptionService(this);
    }

    public TaskHandlerService getTaskHandlerService() throws AdapterException, AuthenticatorException {
        return new TaskHandlerService(this);
    }

    public TreeService getTreeService() throws AdapterException, AuthenticatorException {
        return new TreeService(this);
    }

    public TriggerService getTriggerService() throws AdapterException, AuthenticatorException {
        return new TriggerService(this);
    }

    public UserService getUserService() throws AdapterException, AuthenticatorException {
        return new UserService(this);
    }

    /* ---------------------------------------------------------------------------
     * Authentication Helper Functions
     * ------------------------------------------------------------------------ */
    /**
     * Sends the requester to the login page, or returns a 401 response for
     * XMLHttpRequests.  This method does not terminate script execution.  When
     * OAuth is configured with automatic login redirection, the requester is
     * sent to the OAuth provider instead.
     */
    public void authenticate() {
        authenticate(null);
    }
    
    /**
     * Sends the requester to the login page, or returns a 401 response for
     * XMLHttpRequests.  This method does not terminate script execution.  When
     * OAuth is configured with automatic login redirection, the requester is
     * sent to the OAuth provider instead.  This method allows a message to be
     * provided which is displayed to the user even if no controller is
     * currently in use.
     * @param message the message to display
     */
    public void authenticate(String message) {

        // Unless this is a login or logout request, remember the current URL
        // so the user can be routed back to it after login.
        String originatingUrl = (String) getSessionAttribute("originatingUrl");
        // On login and logout pages the URL already in the session is kept. This stops the user
        // being routed back to the login or logout page after signing in.
        if (!StringUtils.startsWith(this.getServletPath(),"/app/login") && !StringUtils.startsWith(this.getServletPath(),"/app/logout")) {
            originatingUrl = this.getContextRelativeUri();
        }
        setSessionAttribute("originatingUrl",originatingUrl);
        
        // For OAuth, build the authorize URL from the authenticator properties.
        String redirectLocation = null;
        if (variables.configuration.getAuthenticator().getType().equals(Type.OAuth)) {
            // Generate state variable for anti-forgery
            String oauthState = UUID.randomUUID().toString();
            // A new state value replaces the previous one on every call. The OAuth callback in
            // getIdentity compares the returned state against this value, so an authorize URL
            // built earlier no longer validates.
            setSessionAttribute("oauthState", oauthState);
            
            // Generate the authorizeUrl
            Map<String,String> authenticatorProperties = variables.configuration.getAuthenticatorProperties();
            StringBuilder oauthUrl = new StringBuilder();
            oauthUrl.append(authenticatorProperties.get("Authorize Endpoint"));
            oauthUrl.append("?client_id=").append(authenticatorProperties.get("Client Id"));
            oauthUrl.append("&scope=").append(authenticatorProperties.get("Scope"));
            oauthUrl.append("&response_type=code");
            oauthUrl.append("&redirect_uri=").append(authenticatorProperties.get("Redirect URI"));
            oauthUrl.append("&state=").append(oauthState);
            
            setSessionAttribute("oauthAuthorizeUrl", oauthUrl.toString());
            if (variables.configuration.getAuthenticatorProperties().get("Auto Redirect Login").equals("Yes")) {
                redirectLocation = oauthUrl.toString();
            }
        }

        // On the login page itself the automatic redirect is skipped. The page is rendered
        // instead, with oauthAuthorizeUrl available in the session.
        if (redirectLocation != null && !StringUtils.startsWith(this.getServletPath(), "/app/login")) {
            try {
                this.getServletResponse().sendRedirect(redirectLocation);
            } catch (IOException ex) {
                // The IOException is rethrown unchecked so that callers need not declare it.
                throw new RuntimeException(ex);
            }
        } else {
            // XMLHttpRequests receive a 401 response carrying the message in both a header and the
            // body instead of being redirected. The message may be null.
            if ("XMLHttpRequest".equals(this.getHeader("X-Requested-With"))) {
                this.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                this.setHeader("X-Error-Message", message);
                this.renderText(message);
            } else {
                // The message is stored in the session so the login page can still show it after
                // the redirect.
                setSessionAttribute("message",message);
                // If the user is not authenticated, forward them to the login page.
                this.redirectTo("/app/login");
            }
        }
    }
    
    /**
     * Deauthenticates a user by removing the identity attribute from the
     * session.
     */
    public void deauthenticate() throws AuthenticatorException {
        Long start = System.currentTimeMillis();
        /* Find the Identity attached to the session and, unless it is an
         * integrated identity, deauthenticate it with the configured
         * authenticator.
         */
        Identity identity = (Identity)getSessionAttribute(IDENTITY_ATTRIBUTE);
        // Integrated identities are never passed to the configured authenticator.
        if (identity != null && !(identity instanceof IntegratedIdentity)) {
            Authenticator authenticator = variables.configuration.getAuthenticator();
            authenticator.deauthenticate(identity);
        }

        // getSession(false) avoids creating a new session just to log out.
        HttpSession session = this.getServletRequest().getSession(false);
        if (session != null) {
            session.removeAttribute(IDENTITY_ATTRIBUTE);
            if (identity != null) {
                if (logger.isTraceEnabled()) {
                    // With trace enabled, the info line also carries the elapsed time.
                    logger.info("Deauthenticated user \"" + identity.getId() + "\" (" + (System.currentTimeMillis()-start) + "ms).");
                } else {
                    logger.info("Deauthenticated user \"" + identity.getId() + "\".");
                }
            }
        }
    }
    
    /* ---------------------------------------------------------------------------
     * Permission Functions
     * ------------------------------------------------------------------------ */
    /**
     * Checks to see if an identity has access to a particular console by
     * evaluating any KSL policy rules or local policy rules.
     * @param console The console to check access to
     * @return A list of string with match results. 
     */
    public List<String> evaluateKsl(Console console) throws AdapterException, AuthenticatorException {
        Long start = System.currentTimeMillis();
        // Results are cached per console in the shared holder and never recomputed for its
        // lifetime, even if the identity changes. The list returned is the cached instance itself.
        if (!variables.consoleDenialReasons.containsKey(console)) {
            TaskAdapter taskAdapter = getTaskAdapter();
            Identity identity = taskAdapter.getIdentity();
            HttpServletRequest servletRequest = this.getServletRequest();
            // Add the ksl data directory to the path
            List<String> paths = new ArrayList<String>();
            paths.add(this.getConfiguration().getDataDirectory() + File.separator + "ksl");            
            // Create the variable map
            Map<String, Object> variables = new HashMap();
            variables.put("@request", servletRequest);
            variables.put("@identity", identity);    
            // This path evaluates the rules by console name, while preloadConsoleAccess passes
            // rule lists it has already gathered.
            List<String> reasonsForDenial = taskAdapter.getReasonsForDenial(console.getName(), paths, variables);
            this.variables.consoleDenialReasons.put(console, reasonsForDenial);
        }
        List<String> results = this.variables.consoleDenialReasons.get(console);
        
        if (logger.isTraceEnabled()) {
            // This calls getIdentity() again, and only when trace logging is enabled.
            logger.trace("{KSL} Evaluated access to the \"" + console.getName()+ "\" Console for " + getIdentity().getName() + " (" + (System.currentTimeMillis()-start) + "ms).");
        }
        // An empty list means access is allowed, which is how identityHasAccess reads it.
        if (results.size() > 0) {
            logger.debug("{KSL} There "
                + (results.size() == 1 ? "was 1 reason " : "were " + results.size() + " reasons ") 
                + "to deny access to the \"" + console.getName()+ "\" Console: ");
            for (String reason : results) {
                logger.debug("  " + reason);
            }
        } else {
            logger.trace("{KSL} There were zero reasons to deny access to the \"" + console.getName()+ "\" Console.");
        }

        return results;
    }
    
    /**
     * Evaluates the policy rules of every console once and caches the
     * resulting denial reasons for later access checks.
     */
    public void preloadConsoleAccess() throws AuthenticatorException, AdapterException {
        // This runs once per shared holder. Afterwards evaluateKsl(Console) answers every console
        // from the cache.
        if (!this.variables.consoleDenialReasonsPreloaded) {
            Long start = System.currentTimeMillis();
            TaskAdapter adapter = getTaskAdapter();
            Identity identity = adapter.getIdentity();
            HttpServletRequest servletRequest = this.getServletRequest();
            // Add the ksl data directory to the path
            List<String> paths = new ArrayList<String>();
            paths.add(this.getConfiguration().getDataDirectory() + File.separator + "ksl");
            // Create the variable map
            Map<String, Object> variables = new HashMap();
            variables.put("@request", servletRequest);
            variables.put("@identity", identity);

            // Every console is seeded with an empty list first. That means a rule naming an
            // unknown console is detected by a null lookup below, and the evaluation loop never
            // sees null.
            Map<String, List<PolicyRule>> policyRulesMap = new LinkedHashMap();
            // Initialize the policy rules map so that every console has an entry
            for (Console console : Consoles.getConsoles()) {
                policyRulesMap.put(console.getName(), new ArrayList<PolicyRule>());
            }

            logger.trace("{KSL} Loading Console access for " + identity.getId());

            // Get the system default policy rule
            PolicyRule systemDefaultPolicyRule = adapter.retrievePolicyRule(PolicyRule.TYPE.equalTo("System Default"));
            // Populate the policy rules map with any policy rules that are for consoles.
            for (ConsolePolicyRule consolePolicyRule : adapter.retrieveConsolePolicyRules()) {
                List<PolicyRule> consolePolicyRules = policyRulesMap.get(consolePolicyRule.getConsoleName());
                if (consolePolicyRules != null) {
                    consolePolicyRules.add(consolePolicyRule.getPolicyRule());
                } else {
                    logger.warn("{KSL} Encountered Policy Rule for unexpected Console \"" + consolePolicyRule.getConsoleName() + "\".");
                }
            }
            // For each console in the policy rules map, evaluate the policy rules and store them
            // in the consoleDenialReasons cache.
            for (Console console : Consoles.getConsoles()) {
                List<PolicyRule> policyRules = policyRulesMap.get(console.getName());
                // A console with no rules of its own is judged by the system default rule alone.
                // The list in the map is changed in place.
                if (policyRules.isEmpty()) {
                    policyRules.add(systemDefaultPolicyRule);
                }
                List<String> reasonsForDenial = adapter.getReasonsForDenial(policyRules, paths, variables);
                // This overwrites any entry that evaluateKsl(Console) already cached for the
                // console, so preloaded results win from this point on.
                this.variables.consoleDenialReasons.put(console, reasonsForDenial);
            }

            // The flag is set only after every console has been evaluated. If an evaluation
            // throws, the flag stays false and the next call starts again, but entries already
            // written to the cache remain.
            this.variables.consoleDenialReasonsPreloaded = true;

            logger.trace("{KSL} Loaded Console access for " + identity.getId() + " (" + (System.currentTimeMillis()-start) + "ms).");
        }
    }
    
    /**
     * Returns the first console defined in the list of consoles that the current
     * user has access to.  If the user doesn't have access to any of the
     * provided consoles then the method will return null.
     * @return Returns a Console if one of the console is accessible, null if none of the 
     *  provided consoles are accessible.
     */
    public Console getFirstAccessable(Console... consoles) throws AdapterException, AuthenticatorException {
        // Consoles are checked in argument order and the first accessible one wins. An empty
        // argument list returns null.
        Console result = null;
        for(Console console : consoles) {
            if (identityHasAccess(console)) {
                result = console;
                break;
            }
        }
        return result;
    }
    
    /**
     * Returns true if the provided Identity has access to any of the consoles
     * provided and false if they do not.
     * @param consoles the consoles to check access for
     * @return true if the identity has access to one of the consoles, false otherwise
     */
    public boolean identityHasAccess(Console... consoles) throws AdapterException, AuthenticatorException {
        // Access to any single console is enough. An empty argument list returns false.
        boolean result = false;
        for(Console console : consoles) {
            if (evaluateKsl(console).isEmpty()) {
                result = true;
                break;
            }
        }
        return result;
    }

    /* ---------------------------------------------------------------------------
     * Routing Helper Functions
     * ------------------------------------------------------------------------ */
    public String routeTo(Console console) {
        // The path is HTML-escaped, so "&" becomes "&amp;". The result is meant for HTML output,
        // not for raw redirects.
        return StringEscapeUtils.escapeHtml4(getServletRequest().getContextPath()+console.getPath());
    }
    
    public String routeTo(Console console, Object... segments) {
        // Segments are joined with "/", so the segments ("a", 3) give a path ending "/a/3".
        // StringUtils.join turns null segments into empty text, and an empty segment list leaves a
        // trailing "/".
        return StringEscapeUtils.escapeHtml4(getServletRequest().getContextPath()+console.getPath()+"/"+StringUtils.join(segments,"/"));
    }

    /* ---------------------------------------------------------------------------
     * Category Permission Functions
     * ------------------------------------------------------------------------ */
    /**
     * Checks to see if an identity has access to a particular category by
     * evaluating any KSL policy rules or local policy rules.
     * @param category the category
     * @return a list of denial reasons.
     */
    public List<String> evaluateKsl(Category category) throws AdapterException, AuthenticatorException {
        // If the identity is an instance of an IntegratedIdentity then they 
        // have access to everything.
        if (getIdentity() instanceof IntegratedIdentity) {
            // Integrated identities bypass category rules entirely. Category results are not
            // cached, so each call evaluates again.
            return Collections.emptyList();
        }
        Long start = System.currentTimeMillis();
        HttpServletRequest servletRequest = this.getServletRequest();
        TaskAdapter taskAdapter = getTaskAdapter();
        Identity identity = taskAdapter.getIdentity();
        // Add the ksl data directory to the path
        List<String> paths = new ArrayList<String>();
        paths.add(this.getConfiguration().getDataDirectory() + File.separator + "ksl");
        // Create the variable map
        Map<String, Object> variables = new HashMap();
        variables.put("@request", servletRequest);
        variables.put("@identity", identity);

        List<String> reasonsForDenial = taskAdapter.getReasonsForDenial(category, paths, variables);
        if (logger.isTraceEnabled()) {
            logger.trace("{KSL} Evaluated the \"" + category.getName()+ "\" Category for " + getIdentity().getName() + " (" + (System.currentTimeMillis()-start) + "ms).");
        }
        return reasonsForDenial;
    }

    /* ---------------------------------------------------------------------------
     * Core Component Getters
     * ------------------------------------------------------------------------ */
    public Configuration getConfiguration() {
        return variables.configuration;
    }
    
    /**
     * This tries, in order, the integrated identity, the local store and then the configured
     * identity store, stopping at the first that succeeds. Unlike getIdentity(), it never stores
     * the result in the session.
     */
    public Identity getIdentity(String login, String password) throws AuthenticatorException {
        Long start = System.currentTimeMillis();
        Identity identity = variables.configuration.getIntegratedIdentity(login, password);
        if (identity != null) {
            MDC.put("app.user", identity.getId());
            this.getAuthenticationEventLog().addEvent(new AuthenticationEvent().setPrincipal(identity.getId()).setStrategy("local").setType(AuthenticationEvent.Types.LOGIN));
            logger.info("Authenticated integrated user \"" + identity.getId() + "\" (" + (System.currentTimeMillis()-start) + "ms).");

            setSessionTimeout(this.getServletRequest().getSession());
        }
        // The local store is tried only when the configured store is not itself a
        // LocalIdentityStore, so the same store is never queried twice.
        if (identity == null && !(variables.configuration.getIdentityStore() instanceof LocalIdentityStore)) {
            // No user identity exists yet at this point, so the local store is given an adapter
            // opened as the system identity.
            LocalIdentityStore localIdentityStore = new LocalIdentityStore(variables.configuration.getTaskAdapter(variables.configuration.getSystemIdentity()));
            identity = localIdentityStore.login(login, password);
            if (identity == null) {
                // A miss in the local store is logged as CHECK rather than a failure, because the
                // configured identity store is still tried next.
                this.getAuthenticationEventLog().addEvent((new AuthenticationEvent())
                    .setPrincipal(login)
                    .setStrategy("local")
                    .setType(AuthenticationEvent.Types.CHECK)
                    );
            } else {
                MDC.put("app.user", identity.getId());
                this.getAuthenticationEventLog().addEvent((new AuthenticationEvent())
                    .setPrincipal(identity.getId())
                    .setStrategy("local")
                    .setType(AuthenticationEvent.Types.LOGIN)
                    );

                logger.info("Authenticated local user \"" + identity.getId() + "\" (" + (System.currentTimeMillis()-start) + "ms).");

                setSessionTimeout(this.getServletRequest().getSession());
            }
        }
        if (identity == null) {
            IdentityStore identityStore = variables.configuration.getIdentityStore();
            identity = identityStore.login(login, password);
            if (identity == null) {
                this.getAuthenticationEventLog().addEvent((new AuthenticationEvent())
                    .setPrincipal(login)
                    .setStrategy(this.getAuthenticationStrategy())
                    .setType(AuthenticationEvent.Types.LOGIN_FAILURE)
                    );
            } else {
                MDC.put("app.user", identity.getId());
                this.getAuthenticationEventLog().addEvent((new AuthenticationEvent())
                    .setPrincipal(identity.getId())
                    .setStrategy(this.getAuthenticationStrategy())
                    .setType(AuthenticationEvent.Types.LOGIN)
                    );

                logger.info("Authenticated user \"" + identity.getId() + "\" (" + (System.currentTimeMillis()-start) + "ms).");

                setSessionTimeout(this.getServletRequest().getSession());
            }
        }
        if (identity == null) {
            MDC.put("app.user", "UNAUTHENTICATED_USER");
        }
        return identity;
    }
    
    /**
     * getSession() creates a session if none exists. A login POST authenticates again even when
     * the session already holds an identity. Proxy and OAuth authentication run only when the
     * session has none.
     */
    public Identity getIdentity() throws AuthenticatorException  {
        Long start = System.currentTimeMillis();
        HttpSession session = this.getServletRequest().getSession();
        Identity identity = (Identity) session.getAttribute(IDENTITY_ATTRIBUTE);
        
        Authenticator authenticator = variables.configuration.getAuthenticator();

        // Login and logout requests never try the proxied credentials because
        // users mean to actually login as the user specified, not fall back
        // on proxied credentials.
        if (isPost() && getServletPath().startsWith("/app/login")) {
            // Here we need to login to the identity store and set the session
            // attribute.  If it fails then we need to just null out the session
            // attribute.

            identity = variables.configuration.getIntegratedIdentity(this.getParameter("login"), this.getParameter("password"));
            if (identity != null) {
                MDC.put("app.user", identity.getId());
                this.getAuthenticationEventLog().addEvent(new AuthenticationEvent().setPrincipal(identity.getId()).setStrategy("local").setType(AuthenticationEvent.Types.LOGIN));
                logger.info("Authenticated integrated user \"" + identity.getId() + "\" (" + (System.currentTimeMillis()-start) + "ms).");
                setSessionTimeout(session);
            }
            if (identity == null && !(variables.configuration.getIdentityStore() instanceof LocalIdentityStore)) {
                LocalIdentityStore localIdentityStore = new LocalIdentityStore(variables.configuration.getTaskAdapter(variables.configuration.getSystemIdentity()));
                identity = localIdentityStore.login(this.getParameter("login"), this.getParameter("password"));
                // Here a miss in the local store is recorded as LOGIN_FAILURE. The login and
                // password overload records the same case as CHECK.
                if (identity == null) {
                    this.getAuthenticationEventLog().addEvent((new AuthenticationEvent())
                        .setPrincipal(this.getParameter("login"))
                        .setStrategy("local")
                        .setType(AuthenticationEvent.Types.LOGIN_FAILURE)
                        );
                } else {
                    MDC.put("app.user", identity.getId());
                    this.getAuthenticationEventLog().addEvent((new AuthenticationEvent())
                        .setPrincipal(identity.getId())
                        .setStrategy(this.getAuthenticationStrategy())
                        .setType(AuthenticationEvent.Types.LOGIN)
                        );
                    logger.info("Authenticated local user \"" + identity.getId() + "\" (" + (System.currentTimeMillis()-start) + "ms).");
                    setSessionTimeout(session);
                }
            }
            // The authenticator is consulted only when its type is Login. Other types rely on the
            // integrated identity and the identity stores during a login POST.
            if (identity == null && Type.Login == authenticator.getType()) {
                // Otherwise, try to Authenticate
                identity = authenticator.authenticate(this.getServletRequest());
                if (identity == null) {
                    this.getAuthenticationEventLog().addEvent((new AuthenticationEvent())
                        .setPrincipal(this.getParameter("login"))
                        .setStrategy(this.getAuthenticationStrategy())
                        .setType(AuthenticationEvent.Types.LOGIN_FAILURE)
                        );
                } else {
                    MDC.put("app.user", identity.getId());
                    this.getAuthenticationEventLog().addEvent((new AuthenticationEvent())
                        .setPrincipal(identity.getId())
                        .setStrategy(this.getAuthenticationStrategy())
                        .setType(AuthenticationEvent.Types.LOGIN)
                        );

                    logger.info("Authenticated user \"" + identity.getId() + "\" (" + (System.currentTimeMillis()-start) + "ms).");
                    setSessionTimeout(session);
                }
            }
        // If the authenticator is a `Signature` type then use the session
        // identity, or authenticate the request signature if there is none.
        } else if (Type.Signature == authenticator.getType()) {
            // Signature requests reuse the session identity without re-verifying the request, and
            // a successful signature check does not change the session timeout.
            if (identity != null) {
                MDC.put("app.user", identity.getId());
            } else {
                // Otherwise, try to Authenticate
                identity = authenticator.authenticate(this.getServletRequest());
                if (identity == null) {
                    this.getAuthenticationEventLog().addEvent((new AuthenticationEvent())
                        .setPrincipal(this.getHeader("X-Kinetic-User"))
                        .setStrategy(this.getAuthenticationStrategy())
                        .setType(AuthenticationEvent.Types.LOGIN_FAILURE)
                        );
                } else {
                    MDC.put("app.user", identity.getId());
                    this.getAuthenticationEventLog().addEvent((new AuthenticationEvent())
                        .setPrincipal(identity.getId())
                        .setStrategy(this.getAuthenticationStrategy())
                        .setType(AuthenticationEvent.Types.LOGIN)
                        );

                    logger.info("Identified user \"" + identity.getId() + "\" by Request Signature  (" + (System.currentTimeMillis()-start) + "ms).");
                }
            }
        // If a proxied web server set the identity, authenticate it.
        } else if (identity == null && Type.Proxy == authenticator.getType()) {
            // Try to Authenticate
            identity = authenticator.authenticate(this.getServletRequest());
            if (identity == null) {
                this.getAuthenticationEventLog().addEvent((new AuthenticationEvent())
                    .setPrincipal(this.getParameter("login"))
                    .setStrategy(this.getAuthenticationStrategy())
                    .setType(AuthenticationEvent.Types.LOGIN_FAILURE)
                    );
            } else {
                MDC.put("app.user", identity.getId());
                this.getAuthenticationEventLog().addEvent((new AuthenticationEvent())
                    .setPrincipal(identity.getId())
                    .setStrategy(this.getAuthenticationStrategy())
                    .setType(AuthenticationEvent.Types.LOGIN)
                    );

                logger.info("Identified user \"" + identity.getId() + "\" by proxy  (" + (System.currentTimeMillis()-start) + "ms).");
                setSessionTimeout(session);
            }
        } else if (identity == null && Type.OAuth == authenticator.getType()) {
            // Check if the requested URI was the callback URI for an OAuth 2 login
            if (this.getServletPath().startsWith("/oauth")) {
                // Any identity already attached to the session is removed before the callback is
                // processed.
                deauthenticate();
                
                // Validate the anti-forgery-token
                if (!this.getServletRequest().getParameter("state").equals(this.getSessionAttribute("oauthState"))) {
                    throw new AuthenticatorException(String.format(
                        "The state that was passed to the OAuth Provider (%s)" +
                        " did not match the state that the OAuth Provider" +
                        " returned to Task (%s).",
                        this.getSessionAttribute("oauthState"),
                        this.getServletRequest().getParameter("state")
                    ));
                }
                
                // The user just performed an OAuth login, so create their identity.
                identity = authenticator.authenticate(this.getServletRequest());

                if (identity == null) {
                    this.getAuthenticationEventLog().addEvent((new AuthenticationEvent())
                        .setPrincipal(this.getParameter("login"))
                        .setStrategy(this.getAuthenticationStrategy())
                        .setType(AuthenticationEvent.Types.LOGIN_FAILURE)
                        );
                } else {
                    MDC.put("app.user", identity.getId());
                    this.getAuthenticationEventLog().addEvent((new AuthenticationEvent())
                        .setPrincipal(identity.getId())
                        .setStrategy(this.getAuthenticationStrategy())
                        .setType(AuthenticationEvent.Types.LOGIN)
                        );

                    logger.info("Identified user \"" + identity.getId() + "\" by OAuth  (" + (System.currentTimeMillis()-start) + "ms).");
                    setSessionTimeout(session);
                }
            }
        }
        // Set the identity into the session and return
        session.setAttribute(IDENTITY_ATTRIBUTE, identity);

        // The session attribute was just overwritten even when identity is null, so a failed login
        // POST also removes any identity the session held before. Whenever no identity results,
        // the log context is marked as unauthenticated.
        if (identity == null) {
            MDC.put("app.user", "UNAUTHENTICATED_USER");
        }

        return identity;
    }

    public HttpRequestAuthenticationEventLog getAuthenticationEventLog() {
        // The log is created once per shared holder and bound to the servlet request that first
        // asked for it. Derived requests therefore reuse the log of the originating request.
        if (this.variables.authenticationEventLog == null) {
            this.variables.authenticationEventLog = new HttpRequestAuthenticationEventLog(this.getServletRequest());
        }
        return this.variables.authenticationEventLog;
    }

    public StringEncrypter getEncrypter() {
        return variables.configuration.getEncrypter();
    }
    
    public Engine getEngine() {
        // The engine is looked up once and then reused for the shared holder.
        if (variables.engine == null) {
            variables.engine = variables.configuration.getEngine();
        }
        return variables.engine;
    }
    
    public boolean isTrialDb() throws AdapterException, AuthenticatorException {
        boolean result = false;
        
        // The database counts as trial only when it uses the H2 driver and its location lies under
        // the deployed WEB-INF directory.
        String driverClass = getTaskAdapter().getHibernateConfigurationProperty("hibernate.connection.driver_class");
        
        if ("org.h2.Driver".equals(driverClass)) {
            String jdbcUrl = getTaskAdapter().getHibernateConfigurationProperty("hibernate.connection.url");
            // For example, "jdbc:h2:/srv/app/WEB-INF/db/task;AUTO_SERVER=TRUE" yields the location
            // "/srv/app/WEB-INF/db/task". The result is compared as a plain string prefix against
            // the WEB-INF path.
            int beginIndex = "jdbc:h2:".length();
            // The URL may have no ";"-separated settings after the location
            int endIndex = jdbcUrl.indexOf(";", beginIndex);
            String h2location = endIndex < 0 ? jdbcUrl.substring(beginIndex) : jdbcUrl.substring(beginIndex, endIndex);
            
            String deployedWebAppPath = this.getServletRequest().getSession().getServletContext().getRealPath("/WEB-INF");
            
            result = h2location.startsWith(deployedWebAppPath);
        }
        
        return result;
    }  

    /* ---------------------------------------------------------------------------
     * Page Properties
     * ------------------------------------------------------------------------ */
    public String getServerProperty(String propertyName) {
        return this.getConfiguration().getServerProperty(propertyName);
    }

    /* ---------------------------------------------------------------------------
     * TaskAdapter Functions
     * ------------------------------------------------------------------------ */
    /**
     * Returns the TaskAdapter for the current context.  We keep track of the adapter
     * so that if multiple services request a context we can manage that connection
     * collectively.
     * @return The TaskAdapter for the current context.
     */
    public TaskAdapter getTaskAdapter() throws AdapterException, AuthenticatorException {
        // The adapter is created and its session opened once per shared holder. Every service
        // built from this request, or from requests derived from it, uses that same adapter.
        if (variables.adapter == null) {
            Identity userIdentity;
            try {
                userIdentity = this.getIdentity();
            } catch (AuthenticatorException e) {
                // A failure inside getIdentity becomes unchecked, while a missing identity is
                // reported as an AuthenticatorException.
                throw new RuntimeException("Unable to prepare database connection.", e);
            }

            // A database connection requires an authenticated user.
            if (userIdentity == null) {
                throw new AuthenticatorException("Database connections require an active user session, please log in.");
            } else {
                variables.adapter = variables.configuration.getTaskAdapter(userIdentity);
                // The adapter is published on the servlet request under the TaskAdapter class name
                // before its session is opened.
                this.getServletRequest().setAttribute(TaskAdapter.class.getName(),variables.adapter);
                variables.adapter.openSession();
            }
        }
        return variables.adapter;
    }
    
    /* ---------------------------------------------------------------------------
     * Interceptor Functions
     * ------------------------------------------------------------------------ */
    private void setSessionTimeout(HttpSession session) {
        // The default applies when the property is unset or not an integer. A value given in
        // minutes is converted to seconds, so 30 becomes 1800. Under the Servlet API, zero or less
        // means the session never times out.
        int sessionTimeoutInMinutes = Integer.parseInt(ApplicationProperties.DEFAULT_SESSION_TIMEOUT);
        String sessionTimeoutString = variables.configuration.getApplicationProperties().get("Session Timeout");
        if (sessionTimeoutString != null) {
            try {
                sessionTimeoutInMinutes = Integer.parseInt(sessionTimeoutString);
            } catch (NumberFormatException e) {
                logger.warn("The Session Timeout application property must be an integer value, 0 or greater.");
            }
        } else if (logger.isTraceEnabled()){
            logger.trace("The Session Timeout application property is not set.  Using the default " + sessionTimeoutInMinutes + " minutes.");
        }
        setSessionTimeout(session,sessionTimeoutInMinutes*60);
    }
    
    /**
     * Sets the session timeout to the value in seconds.
     * 
     * @param session
     * @param length a session timeout in seconds
     */
    private void setSessionTimeout(HttpSession session, Integer length) {
        // A null session is ignored, although the callers shown pass sessions from getSession(),
        // which creates one when needed.
        if (session != null)
            session.setMaxInactiveInterval(length);
    }
    
    /* ---------------------------------------------------------------------------
     * Overridden getBodyStringContent so that we can cache the value so it is
     * available if the stream is closed.
     * ------------------------------------------------------------------------ */
    private String bodyStringContent = null;
    @Override
    public String getBodyStringContent() {
        // The body stream can be read only once, so the first read is kept for later calls. The
        // cache lives on this instance, not in the shared holder, so each derived request reads
        // its own body. A null result is fetched again on the next call.
        if (bodyStringContent == null) {
            bodyStringContent = super.getBodyStringContent();
        }
        return bodyStringContent;
    }
    
    /**
     * The authentication strategy is a slug naming the component of the
     * system that took the original login request.
     * @return the slug of the identity store (for login authenticators) or of
     *  the authenticator
     */
    public String getAuthenticationStrategy() {
        Authenticator authenticator = variables.configuration.getAuthenticator();
        IdentityStore identityStore = variables.configuration.getIdentityStore();
        
        String result;
        // For Login authenticators the identity store names the strategy, and otherwise the
        // authenticator does. A trailing "IdentityStore" or "Authenticator" is removed from the
        // simple class name before slugify, so "LocalIdentityStore" becomes "Local".
        if (Type.Login.equals(authenticator.getType())) {
            result = WordUtils.slugify(identityStore.getClass().getSimpleName().replaceAll("IdentityStore$", ""));
        } else {
            result = WordUtils.slugify(authenticator.getClass().getSimpleName().replaceAll("Authenticator$", ""));
        }
        return result;
    }
}
