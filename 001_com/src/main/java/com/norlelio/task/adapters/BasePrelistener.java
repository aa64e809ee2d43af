package com.norlelio.task.adapters;

import org.hibernate.HibernateException;
import org.hibernate.event.spi.InitializeCollectionEvent;
import org.hibernate.event.spi.InitializeCollectionEventListener;

/**
 * Registered ahead of Hibernate's default collection loader, so the start time is taken before the
 * load. Does nothing inside adapter queries.
 */
public class BasePrelistener implements InitializeCollectionEventListener  {
    /**
     * Record the start time of a lazy collection load so the BaseListener
     * can log how long the load took.
     * 
     * @param event
     * @throws HibernateException 
     */
    @Override
    public void onInitializeCollection(InitializeCollectionEvent event) throws HibernateException {
        if (BaseListener.isLazyLoadEvent()) {
            BaseListener.startCollectionLoadTiming();
        }
    }
}
