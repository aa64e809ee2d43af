/*
 * Hibernate event listener that marks BaseModel objects as loading between PRE_LOAD and POST_LOAD,
 * and at trace level logs how long lazy entity and collection loads take. It stamps creation,
 * update and deactivation fields before inserts and updates. Per-thread state lives in static
 * ThreadLocals. Collection timing starts when BasePrelistener calls startCollectionLoadTiming and
 * is logged here in onInitializeCollection. startAdapterQuery and endAdapterQuery stop loads
 * inside adapter queries from counting as lazy. Inserts and updates of BaseModel entities need
 * setIdentityIdThreadLocal to have been called on the same thread first, or getIdentityId throws
 * IllegalStateException.
 */
package com.norlelio.task.adapters;

import com.norlelio.task.models.TaskHandler;
import com.norlelio.task.models.Trigger;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Hibernate;
import org.hibernate.HibernateException;
import org.hibernate.event.spi.InitializeCollectionEvent;
import org.hibernate.event.spi.InitializeCollectionEventListener;
import org.hibernate.event.spi.PostLoadEvent;
import org.hibernate.event.spi.PostLoadEventListener;
import org.hibernate.event.spi.PreInsertEvent;
import org.hibernate.event.spi.PreInsertEventListener;
import org.hibernate.event.spi.PreLoadEvent;
import org.hibernate.event.spi.PreLoadEventListener;
import org.hibernate.event.spi.PreUpdateEvent;
import org.hibernate.event.spi.PreUpdateEventListener;
import org.hibernate.tuple.NonIdentifierAttribute;
import org.hibernate.type.Type;

public class BaseListener implements PreLoadEventListener,
        PostLoadEventListener,
        PreInsertEventListener,
        PreUpdateEventListener,
        InitializeCollectionEventListener{

    private static final Logger logger = LogManager.getLogger(BaseListener.class);

    /**
     * Identity written into createdBy and updatedBy; one value per thread, set and removed only
     * through the guarded static methods below.
     */
    private static ThreadLocal<String> identityIdThreadLocal = new ThreadLocal<String>();
    /**
     * Holds true during an adapter query; when it is absent or false, loads are treated as lazy.
     */
    private static ThreadLocal<Boolean> inAdapterQueryThreadLocal = new ThreadLocal<Boolean>();
    /**
     * Start time of a lazy collection load. Its presence also makes isLazyLoadCollectionEvent true
     * and isLazyLoadEntityEvent false.
     */
    private static ThreadLocal<Long> loadCollectionStartTimeThreadLocal = new ThreadLocal<Long>();
    /**
     * Start time of a lazy entity load, read back in onPostLoad.
     */
    private static ThreadLocal<Long> loadEntityStartTimeThreadLocal = new ThreadLocal<Long>();

    /**
     * Sets the loading flag on the loaded object and starts timing the
     * entity load.
     *
     * @param event
     */
    @Override
    public void onPreLoad(PreLoadEvent event) {
        // Only BaseModel instances carry the loading flag; other entities pass through untouched.
        if (event.getEntity() instanceof BaseModel) {
            ((BaseModel)event.getEntity()).setIsLoading(true);
        }

        // Entity timing starts only outside adapter queries and while no collection start time is
        // recorded on this thread.
        if (isLazyLoadEntityEvent()) {
            startEntityLoadTiming();
        }
    }

    /**
     * Clears the loading flag on the loaded object.  If trace is enabled in the
     * logger, log the time it took to load the entity, from the PRE_LOAD event.
     *
     * @param event
     */
    @Override
    public void onPostLoad(PostLoadEvent event) {
        if (event.getEntity() instanceof BaseModel) {
            ((BaseModel)event.getEntity()).setIsLoading(false);
        }

        // The trace level is checked first, so no timing work is done when trace logging is off.
        if (logger.isTraceEnabled() && isLazyLoadEntityEvent()) {
            Long startTime = loadEntityStartTimeThreadLocal.get();

            // Only log when we have a start time
            if (startTime != null) {
                // Example: a start of 1000 and a current time of 1045 log as 45ms.
                Long loadTime = System.currentTimeMillis() - startTime;
                String className = event.getEntity().getClass().getSimpleName();

                if (event.getEntity() instanceof BaseModel) {
                    logger.trace("{SQL} Loaded " + className + " record #" + ((BaseModel)event.getEntity()).getId() +
                        " (" + loadTime + "ms).");
                } else {
                    logger.trace("{SQL} Loaded " + className + " record (" + loadTime + "ms).");
                }
            }
        }
    }
    
    /**
     * Log the time to lazy load the collection.
     * 
     * @param event
     * @throws HibernateException 
     */
    @Override
    public void onInitializeCollection(InitializeCollectionEvent event) throws HibernateException {
        if (logger.isTraceEnabled() && isLazyLoadCollectionEvent()) {
            Long startTime = loadCollectionStartTimeThreadLocal.get();

            // Only log when we have a start time
            if (startTime != null) {
                Long loadTime = System.currentTimeMillis() - startTime;
                // Hibernate.getClass resolves a proxy to its real class, so the log shows the
                // entity name rather than the proxy class.
                String className = Hibernate.getClass(event.getAffectedOwnerOrNull()).getSimpleName();
                // Example: a role of "com.x.Foo.items" with owner entity name "com.x.Foo" leaves
                // the property "items".
                String property = StringUtils.removeStart(
                        event.getCollection().getRole(), event.getAffectedOwnerEntityName() + ".");
                int count = ((List)event.getCollection().getValue()).size();

                // Example output for a single row: "{SQL} Loaded 1 Foo.items record (12ms)."
                logger.trace("{SQL} Loaded " + count + " " + className + "." + property + " " +
                        (count==1?"record ":"records ") + "(" + loadTime + "ms).");
            }
        }
    }

    /**
     * This method sets the createdAt/By and updatedAt/By fields.
     * 
     * @param event
     * @return 
     */
    @Override
    public boolean onPreInsert(PreInsertEvent event) {
        Object entity = event.getEntity();
        if (entity instanceof BaseModel) {
            BaseModel model = (BaseModel)entity;
            // One Date instance is shared, so createdAt and updatedAt are exactly equal on a new
            // row.
            Date now = new Date();
            String identityId = getIdentityId();
            
            model.setCreatedAt(now);
            model.setCreatedBy(identityId);
            model.setUpdatedAt(now);
            model.setUpdatedBy(identityId);

            // The state array is indexed like the metamodel properties, and Hibernate writes the
            // row from this array. Each value is therefore set both on the entity and in the
            // state, because setting the entity alone would not be persisted at this stage.
            NonIdentifierAttribute[] properties = event.getPersister().getEntityMetamodel().getProperties();
            for (int i=0; i<properties.length; i++) {
                if ("createdAt".equals(properties[i].getName()) || "updatedAt".equals(properties[i].getName())) {
                    event.getState()[i] = now;
                }
                else if ("createdBy".equals(properties[i].getName()) || "updatedBy".equals(properties[i].getName())) {
                    event.getState()[i] = identityId;
                }
                else if (Hibernate.getClass(entity) == Trigger.class &&
                        "scheduledAt".equals(properties[i].getName()) &&
                        event.getState()[i] == null)
                {
                    ((Trigger)entity).setScheduledAt(now);
                    // Only an entity whose real class is exactly Trigger, with a null scheduledAt,
                    // gets a default of the insert time; an existing value is kept.
                    event.getState()[i] = now;
                }
                else if (Hibernate.getClass(entity) == TaskHandler.class &&
                        "zipChangedAt".equals(properties[i].getName()))
                {
                    TaskHandler handler = (TaskHandler)entity;
                    // With no zip attached, zipChangedAt keeps whatever the entity already holds.
                    if (handler.getTaskHandlerZip() != null) {
                        handler.setZipChangedAt(handler.getTaskHandlerZip().getUpdatedAt());
                        event.getState()[i] = handler.getTaskHandlerZip().getUpdatedAt();
                    }
                }
                else if (entity instanceof DeactivatableModel && "deactivatedAt".equals(properties[i].getName())) {
                    DeactivatableModel deactivatableEntity = (DeactivatableModel)entity;
                    // Epoch zero (new Date(0L)) marks "not deactivated". This branch expects a
                    // non-null deactivatedAt, since it calls getTime on it.
                    Date previouslyDeactivatedAt = (Date)event.getState()[i];

                    // Disabled, set deactivated and event.entity's deactivatedAt
                    if (!deactivatableEntity.getActive() && previouslyDeactivatedAt.getTime() == 0) {
                        // Example: an entity with active false and deactivatedAt at epoch zero
                        // gets the current time; an entity already deactivated keeps its original
                        // time.
                        deactivatableEntity.setDeactivatedAt(now);
                        event.getState()[i] = now;
                    }
                    // Enabled, reset deactivated and event.entity's deactivatedAt
                    else if (deactivatableEntity.getActive() && previouslyDeactivatedAt.getTime() != 0) {
                        // Reactivation: an active entity with a non-zero deactivatedAt is reset to
                        // epoch zero.
                        deactivatableEntity.setDeactivatedAt(new Date(0L));
                        event.getState()[i] = deactivatableEntity.getDeactivatedAt();
                    }
                }
            }
        }
        
        // Returning false lets Hibernate go on with the insert; true would veto it.
        return false;
    }

    /**
     * This method sets the updatedAt and updatedBy fields.
     *
     * @param event
     * @return
     */
    @Override
    public boolean onPreUpdate(PreUpdateEvent event) {
        Object entity = event.getEntity();
        if (entity instanceof BaseModel) {
            BaseModel model = (BaseModel)entity;

            // createdAt and createdBy are not touched on update; only the update fields and
            // deactivation are managed.
            Date now = new Date();
            String identityId = getIdentityId();

            model.setUpdatedAt(now);
            model.setUpdatedBy(identityId);

            NonIdentifierAttribute[] properties = event.getPersister().getEntityMetamodel().getProperties();
            for (int i = 0; i < properties.length; i++) {
                if ("updatedAt".equals(properties[i].getName())) {
                    // The same rule as on insert applies: set the state array as well as the
                    // entity, so the values reach the database.
                    event.getState()[i] = now;
                }
                else if ("updatedBy".equals(properties[i].getName())) {
                    event.getState()[i] = identityId;
                }
                else if (entity instanceof DeactivatableModel && "deactivatedAt".equals(properties[i].getName())) {
                    DeactivatableModel deactivatableEntity = (DeactivatableModel)entity;
                    Date previouslyDeactivatedAt = (Date)event.getState()[i];

                    // Disabled, set deactivated and event.entity's deactivatedAt
                    if (!deactivatableEntity.getActive() && previouslyDeactivatedAt.getTime() == 0) {
                        deactivatableEntity.setDeactivatedAt(now);
                        event.getState()[i] = now;
                    }
                    // Enabled, reset deactivated and event.entity's deactivatedAt
                    else if (deactivatableEntity.getActive() && previouslyDeactivatedAt.getTime() != 0) {
                        deactivatableEntity.setDeactivatedAt(new Date(0L));
                        event.getState()[i] = deactivatableEntity.getDeactivatedAt();
                    }
                }
            }
        }

        // Returning false allows the update to proceed.
        return false;
    }

    /**
     * Get's the identity id from the thread local.  If it's not set, raise
     * an IllegalStateException.
     *
     * @return
     */
    public static String getIdentityId() {
        // An unset identity fails fast instead of writing null into the audit columns.
        if ( identityIdThreadLocal.get() == null ) {
            throw new IllegalStateException("Attempting to retrieve an unset identity id.");
        } else {
            return identityIdThreadLocal.get();
        }
    }

    public static void removeIdentityIdThreadLocal () {
        // Removing requires a value to be present, so set and remove calls must pair up on each
        // thread.
        if ( identityIdThreadLocal.get() == null ) {
            throw new IllegalStateException("Attempting to remove an unset identity id.");
        } else {
            identityIdThreadLocal.remove();
        }
    }

    public static void setIdentityIdThreadLocal (String identityId) {
        // A thread must call removeIdentityIdThreadLocal before it can set a different identity.
        if ( identityIdThreadLocal.get() != null ) {
            throw new IllegalStateException("Attempting to overwrite existing identity id.");
        }
        identityIdThreadLocal.set(identityId);
    }

    /* Adapter Query Thread Local Control Methods
    *******************************************************************************/
    /**
     * Set a thread local variable so that loads occurring during an adapter
     * query are not treated as lazy loads, and so are not timed or logged.
     */
    static void startAdapterQuery() {
        // Pair each call with endAdapterQuery on the same thread, or later loads on that thread
        // stay untimed.
        inAdapterQueryThreadLocal.set(true);
    }

    /** Reset the thread local variable. */
    static void endAdapterQuery() {
        // After removal the flag reads null, which isLazyLoadEvent treats as lazy.
        inAdapterQueryThreadLocal.remove();
    }

    /* Load Timing Thread Local Control Methods
    *******************************************************************************/
    static boolean isLazyLoadEvent() {
        // A null flag gives true and a set flag of true gives false, so loads count as lazy except
        // during an adapter query.
        return inAdapterQueryThreadLocal.get() == null ? true : !inAdapterQueryThreadLocal.get();
    }
    static boolean isLazyLoadCollectionEvent() {
        // A collection event counts only if a start time was recorded for it on this thread.
        return isLazyLoadEvent() && loadCollectionStartTimeThreadLocal.get() != null;
    }
    static boolean isLazyLoadEntityEvent() {
        // Entity loads are timed only while no collection start time is recorded on this thread.
        return isLazyLoadEvent() && loadCollectionStartTimeThreadLocal.get() == null;
    }

    static void startCollectionLoadTiming() {
        loadCollectionStartTimeThreadLocal.set(System.currentTimeMillis());
    }

    static void startEntityLoadTiming() {
        loadEntityStartTimeThreadLocal.set(System.currentTimeMillis());
    }

    /**
     * Determine if any properties, other than the commit index and associations,
     * have changed.
     * @param event
     * @return
     */
    private boolean hasChangedProperty(PreUpdateEvent event) {
        boolean result = false;
        Object[] oldState = event.getOldState();
        Object[] state = event.getState();
        NonIdentifierAttribute[] properties = event.getPersister().getEntityMetamodel().getProperties();

        // The loop skips commitIndex (the version column) and association or collection
        // properties. ObjectUtils.equals treats two nulls as equal, and the loop stops at the
        // first other difference.
        for (int i=0; i<properties.length; i++) {
            NonIdentifierAttribute property = properties[i];
            Type type = property.getType();
            boolean isCommitIndex = StringUtils.equals("commitIndex", property.getName());
            boolean isAssociatedCollection = type.isAssociationType() || type.isCollectionType();

            if (!isCommitIndex && !isAssociatedCollection && !ObjectUtils.equals(oldState[i], state[i])) {
                result = true;
                break;
            }
        }

        return result;
    }
}
