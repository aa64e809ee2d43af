/*
 * Checks users against a remote space over HTTP, with one shared path for both entry points. login
 * sends the user's own login id and password, while lookup sends the configured proxy credentials,
 * so lookup only tests that the user exists. Both build a GET in isFound and treat status 200 as
 * found. Any other status gives a null identity, and I/O failures become AuthenticatorException.
 * initialize must run first, because isFound reads the stored properties.
 */
package com.norlelio.authentication.kineticcore;

import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.core.v1.authentication.BasicIdentity;
import com.norlelio.core.v1.authentication.Identity;
import com.norlelio.core.v1.authentication.IdentityStore;
import com.norlelio.core.v1.config.ConfigurableProperty;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * An identity store whose users are the users of a Kinetic Core space. A user
 * is looked up with {@code GET <Space Url>/users/<login id>}: signing in sends
 * the user's own credentials (HTTP Basic) and succeeds on status 200; a look up
 * sends the proxy (space admin) credentials and finds the user on status 200.
 * The engine also receives the space settings to reach the space.
 */
public class KineticCoreIdentityStore implements IdentityStore {
    private static final Logger LOGGER = LogManager.getLogger(KineticCoreIdentityStore.class);

    public static final String SPACE_URL = "Kinetic Core Space Url";
    public static final String PROXY_USERNAME = "Proxy Username (Space Admin)";
    public static final String PROXY_PASSWORD = "Proxy Password (Space Admin)";

    public static ConfigurableProperty[] CONFIGURABLE_PROPERTIES = new ConfigurableProperty[] {
        new ConfigurableProperty(SPACE_URL)
            .setDescription("The URL of the Kinetic Core space whose users sign in.")
            .setIsRequired(true),
        new ConfigurableProperty(PROXY_USERNAME)
            .setDescription("The username of a space admin, used to look users up.")
            .setIsRequired(true),
        new ConfigurableProperty(PROXY_PASSWORD)
            .setDescription("The password of the space admin.")
            .setIsRequired(true)
            .setIsSensitive(true)
    };

    private Map<String,String> properties;

    @Override
    public void initialize(Map<String,String> properties) {
        // The map is kept as given and read on every request, so later changes to it are seen by
        // login and lookup.
        this.properties = properties;
    }

    @Override
    public Identity login(String loginId, String password) throws AuthenticatorException {
        Identity result = null;
        // A blank login id or a null password returns null without any request; otherwise the
        // login id serves both as the user to fetch and as the Basic username.
        if (StringUtils.isNotBlank(loginId) && password != null && isFound(loginId, loginId, password)) {
            result = new BasicIdentity(loginId);
        }
        return result;
    }

    @Override
    public void logout(Identity identity) {
        // The space keeps no session for this store.
    }

    @Override
    public Identity lookup(String loginId) throws AuthenticatorException {
        Identity result = null;
        // Only the login id is checked for blankness here; the credentials come from the
        // configured proxy properties instead of the caller.
        if (StringUtils.isNotBlank(loginId)
                && isFound(loginId, properties.get(PROXY_USERNAME), properties.get(PROXY_PASSWORD))) {
            result = new BasicIdentity(loginId);
        }
        return result;
    }

    private boolean isFound(String loginId, String username, String password) throws AuthenticatorException {
        String url = StringUtils.removeEnd(properties.get(SPACE_URL), "/") + "/users/"
            + URLEncoder.encode(loginId, StandardCharsets.UTF_8).replace("+", "%20");
        HttpGet get = new HttpGet(url);
        // The Basic value is the Base64 of the UTF-8 bytes of "username:password".
        get.setHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(
            (username + ":" + password).getBytes(StandardCharsets.UTF_8)));
        // A new client is created per call, and try-with-resources closes both the response and
        // the client.
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(get)) {
            int status = response.getStatusLine().getStatusCode();
            // Statuses other than 200, such as 401 or 404, are only logged at debug and make the
            // result false.
            if (status != HttpStatus.SC_OK) {
                LOGGER.debug("The Kinetic Core space answered " + status + " for the user \"" + loginId + "\".");
            }
            return status == HttpStatus.SC_OK;
        } catch (IOException | IllegalArgumentException e) {
            // Wrapping the failure keeps an unreachable space distinct from an unknown user, which
            // returns false.
            throw new AuthenticatorException("Unable to reach the Kinetic Core space at " + properties.get(SPACE_URL) + ".", e);
        }
    }
}
