package com.norlelio.task.web.security;

/**
 * An authentication event of a request: who (principal) tried to sign in, by
 * which strategy, and with what outcome (type).
 */
public class AuthenticationEvent {

    /**
     * The types of authentication events.
     */
    public static class Types {
        /** A successful sign in. */
        public static final String LOGIN = "Login";
        /** A failed sign in. */
        public static final String LOGIN_FAILURE = "Login Failure";
        /** A credential check that did not match (another store is tried next). */
        public static final String CHECK = "Check";
    }

    private String principal;
    private String strategy;
    private String type;

    /** @return the principal (login id) */
    public String getPrincipal() {
        return principal;
    }

    /**
     * @param principal the principal (login id)
     * @return this event
     */
    public AuthenticationEvent setPrincipal(String principal) {
        this.principal = principal;
        return this;
    }

    /** @return the authentication strategy */
    public String getStrategy() {
        return strategy;
    }

    /**
     * @param strategy the authentication strategy (e.g. "local")
     * @return this event
     */
    public AuthenticationEvent setStrategy(String strategy) {
        this.strategy = strategy;
        return this;
    }

    /** @return the event type, one of {@link Types} */
    public String getType() {
        return type;
    }

    /**
     * @param type the event type, one of {@link Types}
     * @return this event
     */
    public AuthenticationEvent setType(String type) {
        this.type = type;
        return this;
    }
}
