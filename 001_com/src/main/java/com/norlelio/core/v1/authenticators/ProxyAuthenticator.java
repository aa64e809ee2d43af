/*
 * Derives a caller's identity from a login id that the request carries in one configured place: a
 * cookie, an HTTP header, the container's remote user, or the subject of the client certificate.
 * That id is then resolved through the identity store. initialize must run before authenticate,
 * because authenticate reads the property map and store that initialize saves.
 * CONFIGURABLE_PROPERTIES declares the settings that map is expected to hold, and the cookie and
 * header names only apply under their matching strategy. When the store finds no match, guest
 * access can still produce an identity marked as a guest; otherwise authenticate returns null.
 */
package com.norlelio.core.v1.authenticators;

import com.norlelio.core.v1.authentication.Authenticator;
import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.core.v1.authentication.BasicIdentity;
import com.norlelio.core.v1.authentication.Identity;
import com.norlelio.core.v1.authentication.IdentityStore;
import com.norlelio.core.v1.config.ConfigurableProperty;

import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.naming.ldap.LdapName;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProxyAuthenticator implements Authenticator {
    private static final Logger logger = LogManager.getLogger(ProxyAuthenticator.class);
    
    /**
     * These are keys into the property map passed to initialize, and they are also the names of
     * the declared configurable properties.
     */
    private static final String AUTHENTICATION_STRATEGY = "Authentication Strategy";
    private static final String COOKIE_NAME = "Cookie Name";
    private static final String GUEST_ACCESS_ENABLED = "Guest Access Enabled";
    private static final String HEADER_NAME = "Header Name";
    
    /**
     * These are the accepted values of the Authentication Strategy setting; authenticate compares
     * against them by exact string equality.
     */
    private static class Strategy {
        public static final String COOKIE = "Cookie";
        public static final String HTTP_HEADER = "Http Header";
        public static final String REMOTE_USER = "Remote User";
        public static final String X509Certificate = "X509 Certificate";
    }

    /**
     * ConfigurablePropertyManager reads this field by name. The strategy defaults to Http Header
     * and guest access to No, while Cookie Name and Header Name depend on the strategy that
     * selects them.
     */
    public static ConfigurableProperty[] CONFIGURABLE_PROPERTIES = new ConfigurableProperty[] {
        new ConfigurableProperty(AUTHENTICATION_STRATEGY).setValue(Strategy.HTTP_HEADER)
            .setIsRequired(true)
            .addPossibleValue(Strategy.COOKIE)
            .addPossibleValue(Strategy.HTTP_HEADER)
            .addPossibleValue(Strategy.REMOTE_USER)
            .addPossibleValue(Strategy.X509Certificate),
        new ConfigurableProperty(GUEST_ACCESS_ENABLED)
            .setDescription("Specifies whether access should be granted even if the Identity Store does "
                + "not locate an Identity with a matching login identifier.")
            .setValue("No").setIsRequired(true)
            .addPossibleValue("Yes").addPossibleValue("No"),
        new ConfigurableProperty(COOKIE_NAME)
            .setDescription("The name of the cookie that stores the login identifier.")
            .setIsRequired(true)
            .setDependency(AUTHENTICATION_STRATEGY, Strategy.COOKIE)
            .setValue("LOGIN"),
        new ConfigurableProperty(HEADER_NAME)
            .setDescription("The name of the http header that specifies the login identifier.")
            .setIsRequired(true).setDependency(AUTHENTICATION_STRATEGY,
            Strategy.HTTP_HEADER).setValue("X-Login")
    };

    private IdentityStore identityStore;
    /**
     * Raw settings keyed by property name; the field stays null until initialize runs.
     */
    private Map<String,String> properties;

    @Override
    public void initialize(Map<String,String> properties, IdentityStore identityStore) {
        if (identityStore == null) logger.info("Initializing " + 
            ProxyAuthenticator.class.getSimpleName() + " authenticator without an " +
            "identity store.");
        else logger.info("Initializing " + 
            ProxyAuthenticator.class.getSimpleName() + " authenticator with " +
            identityStore.getClass().getSimpleName() + " identity store.");
    
        this.identityStore = identityStore;
        this.properties = properties;
    }

    @Override
    public Identity authenticate(HttpServletRequest request) throws AuthenticatorException {
        Identity identity = null;
        
        String loginId = null;
        // A missing or unrecognised strategy, null included, falls through every branch to the
        // IllegalArgumentException at the end of the chain.
        String strategy = properties.get(AUTHENTICATION_STRATEGY);
        
        if (Strategy.COOKIE.equals(strategy)) {
            String cookieName = properties.get(COOKIE_NAME);
        
            // The servlet API returns null from getCookies when the request has none, hence the
            // guard; the first cookie with a matching name wins.
            if (request.getCookies() != null) {
                for (Cookie cookie : request.getCookies()) {
                    if (cookieName.equals(cookie.getName())) {
                        loginId = cookie.getValue();
                        break;
                    }
                }
            }
        } else if (Strategy.HTTP_HEADER.equals(strategy)) {
            loginId = request.getHeader(properties.get(HEADER_NAME));
        } else if (Strategy.REMOTE_USER.equals(strategy)) {
            loginId = request.getRemoteUser();
        } else if (Strategy.X509Certificate.equals(strategy)) {
            // Servlet containers expose the client certificate chain under this standard
            // attribute, and element zero is the client's own certificate.
            X509Certificate[] certificates = (X509Certificate[]) 
                request.getAttribute("javax.servlet.request.X509Certificate");
            if (certificates != null && certificates.length > 0) {
                Principal principal = certificates[0].getSubjectX500Principal();
                if (principal != null) {
                    try {
                        LdapName ldapDN = new LdapName(principal.getName());
                        // LdapName indexes RDNs from the right of the string form, so size minus
                        // one is the leftmost RDN: for CN=user1,OU=Staff,O=Example this yields
                        // user1.
                        loginId = ldapDN.getRdn(ldapDN.size() - 1).getValue().toString();
                    } catch (Exception e) {
                        // Any parse failure, such as a malformed subject name, is reported as an
                        // AuthenticatorException rather than treated as a missing login id.
                        throw new AuthenticatorException("Unable to extract " + 
                            "identity from certificate.", e);
                    }
                }
            }
        } else throw new IllegalArgumentException("Unknown SSO " + 
            "authentication strategy: " + strategy);
        
        // Null, empty or whitespace-only ids skip the lookup entirely and leave identity null.
        if (StringUtils.isNotBlank(loginId)) {
            if (identityStore != null) {
                logger.debug("Attempting to authenticate '"+loginId+"'.");
                identity = identityStore.lookup(loginId);
            } if (identity == null) {
                if ("Yes".equals(properties.get("Guest Access Enabled"))) {
                    logger.debug("Authenticating guest user: " + loginId);
                    // A guest identity carries only the login id plus a Guest=Yes property, which
                    // tells it apart from identities returned by the store.
                    identity = new BasicIdentity(loginId);
                    identity.setProperty("Guest", "Yes");
                } else if (identityStore == null) {
                    logger.info("Unable to find user: " + loginId + " because the identity store is not configured.");
                } else logger.info("Unable to find user: " + loginId + " in the identity store.");
            }
        } else {
            logger.info("An login id could not be obtained from the request.");
        }
        // Null means no identity was established; exceptions occur only for certificate parsing
        // and unknown strategies.
        return identity;
    }

    @Override
    public void deauthenticate(Identity identity) throws AuthenticatorException {
        // With no store configured, deauthentication does nothing.
        if (identityStore != null) {
            if (logger.isDebugEnabled()) logger.debug("Deauthenticating '" + identity.getId() + "'");
            identityStore.logout(identity);
        }
    }

    @Override
    public Authenticator.Type getType() {
        return Authenticator.Type.Proxy;
    }
}
