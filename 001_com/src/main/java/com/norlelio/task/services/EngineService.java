/*
 * Starts and stops the task engine taken from the request. Before it calls the engine, it saves an
 * "Engine State" application property set to "Running" or "Stopped" through the task adapter. When
 * the applied properties hold no such entry, a new Plaintext property is built. Because the state
 * is saved first, an exception from the engine call leaves the stored state already changed. Both
 * operations throw RuntimeException when the request supplied no engine.
 */
package com.norlelio.task.services;

import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.task.Engine;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.models.ApplicationProperty;
import com.norlelio.task.web.TaskActionRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EngineService {
    private static final Logger LOGGER = LogManager.getLogger(EngineService.class);

    private final TaskActionRequest request;
    private final Engine engine;

    /**
     * The engine is captured once at construction, and every later call uses this reference.
     */
    public EngineService(TaskActionRequest request) throws AdapterException, AuthenticatorException {
        this.request = request;
        this.engine = request.getEngine();
    }

    public void start() throws AdapterException, AuthenticatorException {
        if (engine == null) {
            throw new RuntimeException("Unable to start task engine, the application has not been configured yet.");
        }

        // The applied property object is reused when present. Otherwise a new one named "Engine
        // State" with type Plaintext is built.
        ApplicationProperty engineState = request.getConfiguration().getAppliedPropertiesMap().get("Engine State");
        if (engineState == null) {
            engineState = new ApplicationProperty();
            engineState.setName("Engine State");
            engineState.setType("Plaintext");
        }

        engineState.setValue("Running");
        request.getTaskAdapter().saveApplicationProperty(engineState);

        if (engine != null) {
            engine.start();
            LOGGER.info("The task engine was started by user " + request.getIdentity().getName());
        }
    }

    /**
     * Defaults to a synchronous stop.
     */
    public void stop() throws AdapterException, AuthenticatorException {
        stop(false);
    }

    /**
     * The asynchronous flag is passed to engine.stop and repeated in the log message.
     */
    public void stop(boolean asynchronous) throws AdapterException, AuthenticatorException {
        if (engine == null) {
            throw new RuntimeException("Unable to stop task engine, the application has not been configured yet.");
        }

        ApplicationProperty engineState = request.getConfiguration().getAppliedPropertiesMap().get("Engine State");
        if (engineState == null) {
            engineState = new ApplicationProperty();
            engineState.setName("Engine State");
            engineState.setType("Plaintext");
        }

        engineState.setValue("Stopped");
        request.getTaskAdapter().saveApplicationProperty(engineState);

        if (engine != null) {
            engine.stop(asynchronous);
            LOGGER.info("The task engine was stopped " + (asynchronous ? "asynchronously" : "synchronously") + " by user " + request.getIdentity().getName());
        }
    }

    public Engine getEngine() {
        return engine;
    }
}
