package com.norlelio.task.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class WebStartTest {
    static WebAppServer server;

    @BeforeAll
    static void start() throws Exception { server = new WebAppServer(); }

    @AfterAll
    static void stop() throws Exception { server.close(); }

    @Test
    void configuratorLogsIn() throws Exception {
        server.login("admin", "wrong");
        assertTrue(server.get("/app/login").body().contains("Invalid login or password."));
        assertEquals(302, server.login("admin", "admin").statusCode());
        assertTrue(server.get("/app/trees").body().contains("Trees"));
    }
}
