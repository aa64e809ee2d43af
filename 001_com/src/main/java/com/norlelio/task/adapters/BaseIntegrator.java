package com.norlelio.task.adapters;

import org.hibernate.cfg.Configuration;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.event.service.spi.EventListenerRegistry;
import org.hibernate.event.spi.EventType;
import org.hibernate.integrator.spi.Integrator;
import org.hibernate.metamodel.source.MetadataImplementor;
import org.hibernate.service.spi.SessionFactoryServiceRegistry;

/**
 * Wires BasePrelistener and BaseListener into the session factory's event listener registry.
 */
public class BaseIntegrator implements Integrator {
    /**
     * Setup the INIT_COLLECTION listeners so lazy collection loads can be
     * timed: BasePrelistener runs first to record the start time, and
     * BaseListener runs last to log the load time.
     * 
     * Setup the PRE_LOAD listeners so the isLoading flag on the model objects
     * gets properly set.
     *
     * Setup the POST_LOAD listeners so the isLoading flag gets cleared and the
     * entity load time can be logged.
     *
     * Setup the PRE_INSERT listeners so the createdAt/By and updatedAt/By model
     * fields can be automatically updated.
     *
     * Setup the PRE_UPDATE listeners so the updatedAt/By model fields can be
     * automatically updated.
     * 
     * @param cfg
     * @param sf
     * @param serviceRegistry
     */
    public void integrate(Configuration cfg, SessionFactoryImplementor sf, SessionFactoryServiceRegistry serviceRegistry) {
        // The registry belongs to the session factory, so these listeners apply to every session
        // the factory opens.
        EventListenerRegistry eventListenerRegistry = serviceRegistry.getService( EventListenerRegistry.class );

        // Runs before the default collection loading, to record the start time.
        eventListenerRegistry.prependListeners(EventType.INIT_COLLECTION, BasePrelistener.class );
        // Runs after the default collection loading, to log the load time.
        eventListenerRegistry.appendListeners(EventType.INIT_COLLECTION, BaseListener.class );

        // Appended listeners run after Hibernate's default listener for the same event type.
        eventListenerRegistry.appendListeners(EventType.PRE_LOAD, BaseListener.class);
        eventListenerRegistry.appendListeners(EventType.POST_LOAD, BaseListener.class);
        eventListenerRegistry.appendListeners(EventType.PRE_INSERT, BaseListener.class);
        eventListenerRegistry.appendListeners(EventType.PRE_UPDATE, BaseListener.class);
    }

    @Override
    public void integrate( MetadataImplementor metadata, SessionFactoryImplementor sessionFactory, SessionFactoryServiceRegistry serviceRegistry ) {
        // This overload always throws. Only the Configuration-based integrate registers the
        // listeners.
        throw new UnsupportedOperationException("Not implemented.");
    }

    /**
     * Does nothing.
     * 
     * @param sf
     * @param serviceRegistry
     */
    public void disintegrate(SessionFactoryImplementor sf, SessionFactoryServiceRegistry serviceRegistry) { }
}
