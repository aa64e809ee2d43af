/*
 * Provides database access for the task engine's models on top of Hibernate, along with JRuby
 * policy rule evaluation, conversion between entities and JSON-style maps, and native SQL reports
 * on tree XML references. Each thread keeps its own Hibernate Session in a ThreadLocal. The caller
 * must run openSession or setSession before any method that reaches getSession, and clearSession
 * ends it. The per-model count, load, retrieve, delete and save wrappers all delegate to the
 * generic methods, which build criteria through HibernateQualificationParser and bracket each
 * query with BaseListener's adapter-query markers. Saves and deletes run in their own committed
 * transaction and turn validation, uniqueness and stale-version failures into adapter exceptions.
 * Deletes and the changelog lookups end by replacing the thread's session with a fresh one.
 */
package com.norlelio.task.adapters;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.norlelio.core.v1.authentication.Identity;
import com.norlelio.core.v1.authentication.IntegratedIdentity;
import com.norlelio.core.v1.web.ForbiddenException;
import com.norlelio.kql.Clause;
import com.norlelio.kql.Expression;
import com.norlelio.kql.Query;
import com.norlelio.kql.modeling.Field;
import com.norlelio.task.TaskHandlerPackage;
import com.norlelio.task.models.AccessKey;
import com.norlelio.task.models.ApplicationProperty;
import com.norlelio.task.models.Category;
import com.norlelio.task.models.Changelog;
import com.norlelio.task.models.ConsolePolicyRule;
import com.norlelio.task.models.Execution;
import com.norlelio.task.models.ExecutionAudit;
import com.norlelio.task.models.Group;
import com.norlelio.task.models.PolicyRule;
import com.norlelio.task.models.SourceData;
import com.norlelio.task.models.SourceRoot;
import com.norlelio.task.models.SourceRootProperty;
import com.norlelio.task.models.Task;
import com.norlelio.task.models.TaskException;
import com.norlelio.task.models.TaskExceptionMessage;
import com.norlelio.task.models.TaskHandler;
import com.norlelio.task.models.TaskHandlerAudit;
import com.norlelio.task.models.TaskHandlerProperty;
import com.norlelio.task.models.TaskLock;
import com.norlelio.task.models.TaskMessage;
import com.norlelio.task.models.Tree;
import com.norlelio.task.models.Trigger;
import com.norlelio.task.models.User;
import com.mchange.v2.c3p0.C3P0Registry;
import com.mchange.v2.c3p0.PooledDataSource;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.FlushMode;
import org.hibernate.Hibernate;
import org.hibernate.HibernateException;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.StaleObjectStateException;
import org.hibernate.StatelessSession;
import org.hibernate.Version;
import org.hibernate.cfg.Configuration;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.exception.LockAcquisitionException;
import org.hibernate.internal.SessionImpl;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.persister.entity.AbstractEntityPersister;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;
import org.jruby.embed.EvalFailedException;
import org.jruby.embed.LocalContextScope;
import org.jruby.embed.ScriptingContainer;

public class TaskAdapter {

    private static final Logger logger = LogManager.getLogger(TaskAdapter.class);
    /*---------------------------------------------------------------------------------------------
     * STATIC FIELDS
     *-------------------------------------------------------------------------------------------*/
    private static final String HIBERNATE_CONFIGURATION_FILE = "/hibernate.cfg.xml";
    /**
     * One static JRuby container serves every adapter instance. getReasonsForDenial clears and
     * rebinds it on each call, and terminate() shuts it down.
     */
    private static ScriptingContainer kslContainer = new ScriptingContainer(LocalContextScope.THREADSAFE);
    /**
     * This field is public and static, so a change applies to every adapter at once.
     * logSlowTransaction compares each model's measured save time against it with >=, and
     * getSlowTransactionLabel renders it for the log text.
     */
    public static long SLOW_TRANSACTION_THRESHOLD = 1000L; // 1 second

    /*---------------------------------------------------------------------------------------------
     * INSTANCE FIELDS
     *-------------------------------------------------------------------------------------------*/
    private Configuration hibernateConfiguration;
    /**
     * genericSave and genericDeactivate require this identity to have a non-blank id. Saves and
     * deletes copy that id into BaseListener's thread local while their transaction runs.
     */
    private Identity identity;
    private SessionFactory sessionFactory;
    /**
     * Holds one Hibernate Session per thread, so two threads sharing one adapter never share a
     * session. Nothing here opens a session on demand, so getSession fails until openSession or
     * setSession has run on the calling thread.
     */
    private ThreadLocal<Session> sessionThreadLocal = new ThreadLocal<Session>();

    /**
     * Package-private constructor. The configuration is kept only so getEnvironmentInfo and
     * getHibernateConfigurationProperty can read properties from it, and the factory supplies
     * every session this adapter opens.
     */
    TaskAdapter(Configuration hibernateConfiguration, SessionFactory sessionFactory, Identity identity) {
        this.hibernateConfiguration = hibernateConfiguration;
        this.sessionFactory = sessionFactory;
        this.identity = identity;
    }
    
     /*---------------------------------------------------------------------------------------------
     * FACTORY FINALIZERS
     *-------------------------------------------------------------------------------------------*/
    
    public static void terminate() {
        // Checks the static container for null before terminating the shared JRuby runtime.
        if (kslContainer != null) {
            kslContainer.terminate();
        }
    }
    
    public static void closeConnectionPools() {
        // Walks every c3p0 pooled data source registered in the JVM, not only the pool behind this
        // adapter's factory, because the method is static and reads the global registry.
        Iterator<PooledDataSource> iterator = C3P0Registry.getPooledDataSources().iterator();
        while (iterator.hasNext()) {
            PooledDataSource pooledDataSource = iterator.next();
            try {
                int resetCount = 0;
                // Busy connections get up to five soft resets, with a 100ms pause after each,
                // before the hard reset. The post-increment tests resetCount as 0, 1, 2, 3 and 4,
                // and the sixth test fails, so at most about 500ms is spent per pool. When no
                // connection is busy, the loop body never runs.
                while (pooledDataSource.getNumBusyConnectionsAllUsers() > 0 && resetCount++ < 5) {
                    logger.debug("Closing " + pooledDataSource.getNumBusyConnectionsAllUsers() + " connection threads for data source " + pooledDataSource.getDataSourceName());
                    pooledDataSource.softResetAllUsers();
                    Thread.sleep(100);
                }
                logger.debug("Destroying data source " + pooledDataSource.getDataSourceName());
                // The hard reset runs whether or not the busy count reached zero, so connections
                // still checked out after the five attempts are destroyed along with the rest.
                pooledDataSource.hardReset();
            } catch (InterruptedException e) {
                        // A failure on one pool is only logged. The iterator then moves on, so the
                        // remaining pools are still reset.
                        logger.error("Failed to close the database connection pool: " + pooledDataSource.getDataSourceName(), e);
            } catch (SQLException e) {
                logger.error("Failed to close the database connection pool: " + pooledDataSource.getDataSourceName(), e);
            }
        }
    }

    /*---------------------------------------------------------------------------------------------
     * PUBLIC ACCESSOR METHODS
     *-------------------------------------------------------------------------------------------*/
    /**
     * Returns the acceptable duration for a transaction (in ms) before warning the system log. If the 
     * threshold is 1000, this function returns the label "1.0 second", 2000 returns "2.0 seconds", etc.
     * 
     * @return A descriptive label of the approximate slow-transaction threshold
     */
    public String getSlowTransactionLabel() {
        // Divides as a double, so only a threshold of exactly 1000 gets the singular unit: 1000
        // gives "1.0 second", 2500 gives "2.5 seconds" and 500 gives "0.5 seconds".
        String unit = SLOW_TRANSACTION_THRESHOLD/1000.0 == 1 ? "second" : "seconds";
        return SLOW_TRANSACTION_THRESHOLD/1000.0+" "+unit;
    }
    
    /**
     * Returns the acceptable duration for a transaction (in ms) before warning the system log.
     * 
     * @return The slow transaction threshold in milliseconds
     */
    public long getSlowTransactionThreshold() {
        return SLOW_TRANSACTION_THRESHOLD;
    }
    
    /**
     * Returns the current Kinetic Task Identity.
     *
     * @return The current Identity
     */
    public Identity getIdentity() {
        return this.identity;
    }

    /**
     * Returns the current Kinetic Task Identity's id.
     *
     * @return The current Identity's id
     */
    public String getIdentityId() {
        // Returns null instead of failing when no identity is set. Saves check for that case
        // themselves, while deletes pass the null on to BaseListener unchanged.
        return this.identity == null ? null : this.identity.getId();
    }

    /**
     * This method is used to set the current Kinetic Task Identity.
     *
     * @param identity The Identity that should initiate actions performed using
     * this adapter.
     */
    public void setIdentity(Identity identity) {
        // The field is not thread-local, so the new identity applies to later saves and deletes on
        // every thread that uses this adapter.
        this.identity = identity;
    }

    /**
     * This method is used to access the session factory from outside of the
     * adapter.
     *
     * @return The session factory for this adapter instance.
     */
    public SessionFactory getSessionFactory() {
        return this.sessionFactory;
    }

    /**
     * This method closes and removes the current thread's session.
     */
    public void clearSession() {
        // Unlike closeSession, this always removes the ThreadLocal entry, even when none was
        // stored. hasSession is therefore false afterwards, and getSession fails until a session
        // is opened again.
        Long start = System.currentTimeMillis();
        Session session = this.sessionThreadLocal.get();
        if (session == null) {
            logger.warn("Attempting to clear an uninitialized session.");
        } else {
            // Only an open session is closed. A session that closeSession already closed is simply
            // dropped from the ThreadLocal below.
            if (session.isOpen()) {
                session.close();
            }
        }
        this.sessionThreadLocal.remove();
        if (logger.isTraceEnabled()) { logger.trace("Cleared Hibernate session ("+(System.currentTimeMillis()-start)+"ms)."); }
    }

    /**
     * This method closes the current thread's session without removing it
     * from the thread local variable.
     */
    public void closeSession() {
        Long start = System.currentTimeMillis();
        // The closed session stays in the ThreadLocal, so hasSession still reports true and
        // getSession returns a closed session. resetSession depends on openSession replacing that
        // entry right afterwards.
        Session session = this.sessionThreadLocal.get();
        if (session == null) {
            logger.warn("Attempting to close an uninitialized session.");
        } else {
            session.close();
        }
        if (logger.isTraceEnabled()) { logger.trace("Closed Hibernate session ("+(System.currentTimeMillis()-start)+"ms)."); }
    }

    /**
     * This method returns the session for the current thread. It has been
     * stored as a thread local variable.
     *
     * @return The session for the current thread.
     */
    public Session getSession() {
        // Throws instead of opening a session lazily, so every generic method needs the caller to
        // have set up the current thread first.
        Session result = this.sessionThreadLocal.get();
        if (result == null) {
            throw new RuntimeException("Session not initialized for current thread.");
        }
        return result;
    }

    public boolean hasSession() {
        // True for any stored session, including one that closeSession has already closed.
        return this.sessionThreadLocal.get() != null;
    }

    /**
     * This method is used to open a new session and store it as a thread local
     * variable.
     */
    public void openSession(String deactivatedFilter) {
        Long start = System.currentTimeMillis();
        // The previous session is only warned about, not closed. It is simply overwritten in the
        // ThreadLocal below.
        Session session = this.sessionThreadLocal.get();
        if (session != null && session.isOpen()) {
            logger.warn("Initializing a new session without closing the previous.");
        }
        Session factorySession = getSessionFactory().openSession();
        // FlushMode.COMMIT writes pending in-memory changes only when a transaction commits, not
        // before each query run on this session.
        factorySession.setFlushMode(FlushMode.COMMIT);
        // Picks the session filter. Null, blank or "DeactivatedExclude" enables DeactivatedExclude
        // with parameter true. "DeactivatedOnly" enables DeactivatedOnly with parameter false.
        // "DeactivatedInclude" enables no filter. Any other value throws before the new session is
        // stored, which leaves the thread's previous entry in place.
        if (StringUtils.isBlank(deactivatedFilter) || "DeactivatedExclude".equals(deactivatedFilter)) {
            factorySession.enableFilter("DeactivatedExclude").setParameter("value", true);
        } else if ("DeactivatedOnly".equals(deactivatedFilter)) {
            factorySession.enableFilter("DeactivatedOnly").setParameter("value", false);
        } else if ("DeactivatedInclude".equals(deactivatedFilter)) { 
            // include using no filter
        } else {
            throw new RuntimeException("Invalid session filter value: "+deactivatedFilter);
        }
        this.sessionThreadLocal.set(factorySession);
        if (logger.isTraceEnabled()) {
            // A null filter is logged without a filter name. A blank but non-null value takes the
            // other branch and is logged in quotes, even though the default filter was applied.
            if (deactivatedFilter == null) {
                logger.trace("Initialized Hibernate session ("+(System.currentTimeMillis()-start)+"ms).");
            } else {
                logger.trace("Initialized Hibernate session with filter \""+deactivatedFilter+"\" ("+(System.currentTimeMillis()-start)+"ms).");
            }
        }
    }

    /**
     * Opens with the default filter, exactly as passing null does.
     */
    public void openSession() {
        openSession(null);
    }

    /**
     * Closes the thread's session and opens a new one with the default filter. genericDelete and
     * the changelog methods call this so the thread ends up with a fresh default-filter session
     * regardless of what they did to the old one.
     */
    public void resetSession() {
        closeSession();
        openSession();
    }

    /**
     * This method is used to store a session that was already opened as the
     * current thread's session.
     *
     * @param session The session that should be assigned to the current
     * thread.
     */
    public void setSession(Session session) {
        // Stores a session opened elsewhere. An open previous session is warned about but not
        // closed.
        Session existingSession = this.sessionThreadLocal.get();
        if (existingSession != null && existingSession.isOpen()) {
            logger.warn("Initializing a new session without closing the previous.");
        }
        this.sessionThreadLocal.set(session);
    }

    public Map<String,String> getEnvironmentInfo() {
        // The LinkedHashMap keeps entries in the order they are added. The two configuration
        // values are added before the try block, so they appear even when the database part fails.
        Map<String,String> results = new LinkedHashMap<String,String>();
        
        results.put(
            "JDBC Connection URL", 
            this.hibernateConfiguration.getProperty("hibernate.connection.url")
        );
        results.put(
            "JDBC Driver", 
            this.hibernateConfiguration.getProperty("hibernate.connection.driver_class")
        );

        boolean createdNewSession = false;
        try {
            // Opens a temporary session only when the thread has none, and records that fact so
            // the finally block clears only a session this method created.
            if (!hasSession()) {
                createdNewSession = true;
                openSession();
            }

            // Takes the JDBC connection from the session implementation to read the database's and
            // the driver's metadata.
            Connection connection = ((SessionImpl)getSession()).connection();
            DatabaseMetaData meta = connection.getMetaData();

            results.put(
                "Database Info", 
                meta.getDatabaseProductName() + " " + meta.getDatabaseProductVersion()
            );
            results.put(
                "Driver Info", 
                meta.getDriverName() + " " + meta.getDriverVersion()
            );
            results.put(
                "Hibernate Info", 
                Version.getVersionString()
                + " ("
                + this.hibernateConfiguration.getProperty("hibernate.dialect")
                + ")"
            );

            // retrieveChangelogs ends with resetSession, so from this point the thread's session
            // is a fresh default-filter one, even if the caller supplied the previous one. The tag
            // of each tagDatabase changelog, with the description compared ignoring case, is
            // passed to Changelog.getLatestTag, and the version and release-date entries are read
            // from its result.
            Map<String,Object> installedVersionResults = Changelog.getLatestTag(retrieveChangelogs().stream()
                    .filter(t -> t.getDescription().equalsIgnoreCase("tagDatabase"))
                    .map(t -> t.getTag())
                    .collect(Collectors.toList()));
            String installedVersion = (String)installedVersionResults.get("version");
            String installedReleaseDate = (String)installedVersionResults.get("release-date");
            // A null version is shown as "Not available" instead of leaving a null value in the
            // map.
            if (installedVersion == null) {
                results.put("Schema Version", "Not available");
            } else {
                results.put("Schema Version", installedVersion + " (" + installedReleaseDate + ")");
            }
        } catch(Exception e) {
            // Returning from the catch block still runs finally, so a session created here is
            // cleared on failure too. The map keeps whatever entries were added before the
            // failure.
            logger.warn("Unable to obtain environment information for the database adapter.",e);
            // This exception is not rethrown because we wish to display as
            // much environment information as we can to help the user debug
            // the problem.
            return results;
        } finally {
            if (createdNewSession) {
                clearSession();
            }
        }
        
        return results;
    }

    public String getHibernateConfigurationProperty(String propertyName) {
        return this.hibernateConfiguration.getProperty(propertyName);
    }
    
    /**
     * Closes the thread's session and then the whole factory, after which this adapter can no
     * longer open sessions.
     */
    public void teardown() {
        if (getSession() != null) {
            getSession().close();
        }
        sessionFactory.close();
    }

    public void validate() throws AdapterException {
        throw new java.lang.UnsupportedOperationException("Not supported yet.");
    }

    /*---------------------------------------------------------------------------------------------
     * CUSTOM METHODS
     *-------------------------------------------------------------------------------------------*/
    public void callSystemTree(String systemTreeType, String sourceData) throws AdapterException {
        // Retrieve all "Kinetic Task" Trees in the given system tree group
        List<Tree> trees = retrieveTrees(Clause.and(
                Tree.SOURCE_ROOT_NAME.equalTo("Kinetic Task"),
                Tree.SOURCE_GROUP.equalTo(systemTreeType),
                Tree.TYPE.equalTo("Tree") ));
        
        // For each matching tree, saves a new Execution carrying the raw source data, then a Root
        // trigger at the start node with status New. The execution is saved first because the
        // trigger references it. Each save commits its own transaction, so a failure part way
        // through leaves the executions and triggers of earlier trees stored. When no trees match,
        // nothing is created.
        for (Tree tree : trees) {
            Execution execution = new Execution();
            execution.setTree(tree);
            execution.setSourceData(new SourceData(sourceData));
            saveExecution(execution);

            Trigger trigger = new Trigger();
            trigger.setExecution(execution);
            trigger.setAction("Root");
            trigger.setStatus("New");
            trigger.setNodeId("start");
            trigger.setNodeName("Start");
            trigger.setOriginator("ENGINE Call System Tree");
            saveTrigger(trigger);
        }
    }
    
    // Evaluates the applicable policy rules with the given load paths and
    // variables and returns the denial messages of the rules that deny access.
    
    public List<String> getReasonsForDenial(SourceRoot sourceRoot,List<String> paths,Map<String,Object> variables) throws AdapterException {
        // A source root supplies its own rule list. A null or empty list falls through to the
        // system default rule in the list-based overload.
        List<PolicyRule> policyRules = sourceRoot.getPolicyRules();
        
        return getReasonsForDenial(policyRules,paths,variables);
    }
    
    public List<String> getReasonsForDenial(Category category,List<String> paths,Map<String,Object> variables) throws AdapterException {
        // A category's rule list is resolved the same way as a source root's.
        List<PolicyRule> policyRules = category.getPolicyRules();
        
        return getReasonsForDenial(policyRules,paths,variables);
    }
    
    public List<String> getReasonsForDenial(String consoleName,List<String> paths,Map<String,Object> variables) throws AdapterException {
        // Looks up the console's rules by console name and unwraps each one to its PolicyRule. A
        // console with no rows yields an empty list, which the list-based overload replaces with
        // the system default rule.
        List<ConsolePolicyRule> consolePolicyRules = retrieveConsolePolicyRules(
            ConsolePolicyRule.CONSOLE_NAME.equalTo(consoleName));
        List<PolicyRule> policyRules = new ArrayList<PolicyRule>();
        for (ConsolePolicyRule consolePolicyRule : consolePolicyRules) {
            policyRules.add(consolePolicyRule.getPolicyRule());
        }
        return getReasonsForDenial(policyRules,paths,variables);
    }
    
    public List<String> getReasonsForDenial(List<PolicyRule> policyRules,List<String> paths,Map<String,Object> variables) throws AdapterException {
        // Returns one message per rule that denies or fails, so an empty list means access is
        // allowed. When the @identity variable is an IntegratedIdentity, no rule is evaluated and
        // the empty list is returned. For example, with three rules where one returns true, one
        // returns false and one raises an error, the result holds two messages.
        Long start = System.currentTimeMillis();
        List<String> reasonsForDenial = new ArrayList<String>();
        
        // A missing @identity entry gives null, which is not an IntegratedIdentity, so the rules
        // are evaluated. The entry itself is bound into the container along with the other
        // variables below.
        Identity userIdentity = (Identity)variables.get("@identity");
        if (!(userIdentity instanceof IntegratedIdentity)) {
            Long startReset = System.currentTimeMillis();
            // Removes bindings left on the shared container by the previous evaluation before this
            // call's load paths and variables are set.
            kslContainer.clear();
            
            Long startSetLoad = System.currentTimeMillis();
            // The given paths become the container's load paths, which rule scripts and the later
            // require of erb search.
            kslContainer.setLoadPaths(paths);
            
                // Apply variables
                Long startBindVariables = System.currentTimeMillis();
                // Binds every variable under its map key, so rule scripts and message templates
                // refer to each value by that name.
                for (Map.Entry<String,Object> entry : variables.entrySet()) {
                    Long startBindVariable = System.currentTimeMillis();
                    kslContainer.put(entry.getKey(),entry.getValue());
                    logger.trace("{KSL} Binding evaluation variable \""+entry.getKey()+"\" ("+(System.currentTimeMillis()-startBindVariable)+"ms).");
                }
                logger.trace("{KSL} Completed binding evaluation variables ("+(System.currentTimeMillis()-startBindVariables)+"ms).");
                
                if (policyRules==null || policyRules.isEmpty()) {
                    // Looks up a stored rule of type System Default through the thread's session.
                    // If more than one such row exists, retrievePolicyRule throws an
                    // AdapterException out of this method. If none exists, the built-in allow-all
                    // rule is used.
                    PolicyRule systemPolicyRule = retrievePolicyRule(PolicyRule.TYPE.equalTo("System Default"));
                    
                    if (systemPolicyRule == null) {
                        systemPolicyRule = PolicyRule.getSystemDefaultAllowAll();
                    }
                    policyRules = new ArrayList<PolicyRule>();
                    policyRules.add(systemPolicyRule);
                }
                
                // Loop through policy rules
                for (PolicyRule policyRule : policyRules) {
                    Long startRuleEvaluation = System.currentTimeMillis();
                    try {
                        // The rule script's last value must be a Ruby boolean: true allows and
                        // false denies. Any other value fails the cast or the unboxing, lands in
                        // the outer catch, and counts as a denial with a generic message.
                        Boolean allowAccess  = (Boolean)kslContainer.runScriptlet(policyRule.getRule());
                        if (!allowAccess) {
                            // Render the denial message template
                            try {
                                // Loads ERB, binds the rule's message template, renders it with
                                // '-' as the trim mode, and strips surrounding whitespace from the
                                // result.
                                kslContainer.runScriptlet("require 'erb'");
                                
                                kslContainer.put("message_template",policyRule.getMessage());
                                reasonsForDenial.add((String)kslContainer.runScriptlet("ERB.new(message_template, nil, '-').result.strip"));
                            } catch (EvalFailedException exception) {
                                logger.error("Exception occurred while evaluating "
                                    + "the denial message for the \""+policyRule.getName()+"\" "
                                    + policyRule.getType()+" Policy Rule.",exception);
                                reasonsForDenial.add("Exception occurred while "
                                    + "evaluating the denial message for the \""+policyRule.getName()+"\" "
                                    + policyRule.getType()+" Policy Rule.");
                            }
                        }
                    } catch (Exception exception) {
                        logger.error("Exception occurred while evaluating the \""+policyRule.getName()+"\" "+policyRule.getType()+" Policy Rule",exception);
                        // The cause's message is appended only when its class is exactly one of
                        // the two ForbiddenException types. Subclasses and all other causes get
                        // the generic text.
                        Throwable cause = exception.getCause();
                        if (cause!=null && 
                                ( ForbiddenException.class.equals(cause.getClass()) ||
                                  com.norlelio.commons.exceptions.ForbiddenException.class.equals(cause.getClass()) )) {
                            reasonsForDenial.add("Exception occurred while "
                                + "evaluating the \""+policyRule.getName()+"\" "+policyRule.getType()+" Policy Rule: "+cause.getMessage());
                        } else {
                            reasonsForDenial.add("Exception occurred while "
                            + "evaluating the \""+policyRule.getName()+"\" "+policyRule.getType()+" Policy Rule.");
                        }
                    } finally {
                        // The timing trace names the adapter's own identity, not the @identity
                        // variable the rules were evaluated against.
                        logger.trace("{KSL} Evaluated the \""+policyRule.getName()+"\" "+policyRule.getType()+" Policy Rule for "+getIdentity().getName()+" ("+(System.currentTimeMillis()-startRuleEvaluation)+"ms).");
                    }
                }
                
                logger.trace("{KSL} Evaluated all Policy Rules for "+getIdentity().getName()+" ("+(System.currentTimeMillis()-start)+"ms).");
        }
        
        return reasonsForDenial;
    }
    
    public Map<String,SourceRoot> getSourceRootsMap(Clause... clauses) throws AdapterException {
      // The TreeMap keeps roots sorted by name. When two roots share a name, only the one the
      // query returns later is kept.
      Map<String,SourceRoot> result = new TreeMap<String,SourceRoot>();
      for (SourceRoot root : retrieveSourceRoots(clauses)) {
        result.put(root.getName(),root);
      }
      return result;
    }
    
    public void manageTrigger(TaskException taskException,String managementAction) throws AdapterException {
        // Rejects a null exception record up front, so the type lookups below never see null.
        if (taskException == null) {
            String message = "The exception did not exist";
            logger.error(message);
            throw new AdapterException(message);
        }

        // Valid actions come from the trigger's action table, keyed by exception type. An unknown
        // type permits only Do Nothing, and the record's details are logged so it can be traced.
        List<String> validActions = Trigger.ERROR_TYPE_TO_ACTIONS.get(taskException.getType());
        if (validActions == null) {
            validActions = Arrays.asList("Do Nothing");
            logger.warn("Unexpected task exception type: " + taskException.getType());
            logger.warn("  Engine Identification: " + taskException.getEngineIdentification());
            logger.warn("  Related Item 1: " + taskException.getRelatedItem1Type() + " " + taskException.getRelatedItem1Id());
            logger.warn("  Related Item 2: " + taskException.getRelatedItem2Type() + " " + taskException.getRelatedItem2Id());
            logger.warn("  Summary: " + taskException.getSummary());
            logger.warn("  Text: " + taskException.getText());
        }
        // The requested action must be in that list. For example, when the type is unknown, any
        // action other than Do Nothing is rejected here, with the valid actions written to the
        // log.
        if (!validActions.contains(managementAction)) {
            String message = "Invalid management action \"" + managementAction
                + "\" for error #" + taskException.getId()
                + " with type \"" + taskException.getType() + "\"";
            logger.error(message);
            logger.warn("  Valid management actions for this error are: ");
            for (String action : validActions) {
                logger.warn("    - " + action);
            }
            throw new AdapterException(message);
        }

        String relatedItem1Type = taskException.getRelatedItem1Type();
        String relatedItem2Type = taskException.getRelatedItem2Type();

        // Turns null related types into empty strings, so the equality checks below fail with an
        // AdapterException instead of a NullPointerException.
        if (relatedItem1Type == null) { relatedItem1Type = ""; }
        if (relatedItem2Type == null) { relatedItem2Type = ""; }

        // Only exceptions tied to a management trigger on a tree node can be managed. The first
        // related item must name the trigger type and the second the node type.
        if (!relatedItem1Type.equals("KineticTask::Models::ManagementTrigger")) {
            String message = "Unable to apply management action for an exception that is not related to a KineticTask::Models::ManagementTrigger.  Error #"+taskException.getId();
            logger.error(message);
            throw new AdapterException(message);
        }
        if (!relatedItem2Type.equals("KineticTask::Models::Tree::Node")) {
            String message = "Unable to apply management action for an exception that is not related to a KineticTask::Models::Tree::Node.  Error #"+taskException.getId();
            logger.error(message);
            throw new AdapterException(message);
        }
        String triggerIdString = taskException.getRelatedItem1Id();
        // The first related item's id is parsed as the trigger id. A non-numeric value throws
        // NumberFormatException, which is not wrapped in an AdapterException.
        Long triggerId = Long.parseLong(triggerIdString);
        Trigger trigger = retrieveTrigger(Trigger.ID.equalTo(triggerId));
        if (trigger == null) {
            String message = "Unable to retrieve Trigger: "+triggerIdString;
            logger.error(message);
            throw new AdapterException(message);
        }
        try {
            logger.info("Updating failure trigger #"+trigger.getId()+" with management action \""+managementAction+"\"");

            // Cancel Branch also marks the trigger Terminative. Because it is not Do Nothing, it
            // is reset to New below as well. Do Nothing closes the trigger, and every other valid
            // action reopens it as New.
            if (managementAction.equals("Cancel Branch")) {
                trigger.setMode("Terminative");
            }

            if (managementAction.equals("Do Nothing")) {
                trigger.setStatus("Closed");
            } else {
                trigger.setStatus("New");
            }

            // Records the chosen action on the trigger and saves it in a transaction of its own.
            trigger.setManagementAction(managementAction);
            saveTrigger(trigger);
        } catch(AdapterException e) {
            // Logs the save failure with its stack trace here. The exception thrown in its place
            // carries the trigger-specific message.
            String message = "Unable to update failure trigger #"+trigger.getId()+" with management action \""+managementAction+"\"";
            logger.error(message,e);
            throw new AdapterException(message);
        }
    }
    
    public TaskHandlerPackage retrieveTaskHandlerPackage(Expression equalTo) throws AdapterException {
        // Builds a downloadable package from the single matching handler. The zip bytes become the
        // content, the file name is the definition id plus .zip, and the size is the byte count.
        // For example, definition id demo_v1 with a 2048-byte zip gives demo_v1.zip of size 2048.
        TaskHandler taskHandler = genericRetrieveSingle(TaskHandler.class, equalTo);
        TaskHandlerPackage taskHandlerPackage = new TaskHandlerPackage();
        taskHandlerPackage.setPackageContent(taskHandler.getZip());
        taskHandlerPackage.setPackageName(taskHandler.getDefinitionId()+".zip");
        taskHandlerPackage.setPackageSize(taskHandlerPackage.getPackageContent().length);
        return taskHandlerPackage;
    }
    
    public Long saveTaskHandlerPackage(TaskHandlerPackage handlerPackage) throws AdapterException {
        // Copies every package field onto a new handler. The id is set only when present, which
        // lets saveOrUpdate update the existing row instead of inserting a new one.
        TaskHandler taskHandler = new TaskHandler();
        taskHandler.setDefinitionId(handlerPackage.getDefinitionId());
        taskHandler.setDescription(handlerPackage.getDescription());
        taskHandler.setName(handlerPackage.getName());
        taskHandler.setProperties(handlerPackage.getProperties());
        taskHandler.setSelectionCriterion(handlerPackage.getSelectionCriterion());
        taskHandler.setStatus(handlerPackage.getStatus());
        taskHandler.setType(handlerPackage.getType());
        taskHandler.setXml(handlerPackage.getXml());
        taskHandler.setZip(handlerPackage.getZip());
        if (handlerPackage.getId() != null) {
            taskHandler.setId(handlerPackage.getId());
        }
        saveTaskHandler(taskHandler);
        // The id is read after the save, so a newly inserted handler returns its generated id.
        return taskHandler.getId();
    }
    
    /*---------------------------------------------------------------------------------------------
     * MODEL METHODS
     *-------------------------------------------------------------------------------------------*/
	/* AccessKey */
	public Integer countAccessKeys() throws AdapterException {
		// Passing a null expression makes genericCount build an empty query, so this counts every
		// row that the thread's session filter lets through.
		return this.genericCount(AccessKey.class, null);
	}

	public Integer countAccessKeys(Expression expression) throws AdapterException {
		return this.genericCount(AccessKey.class, expression);
	}
    
	/**
	 * Session.load may return an uninitialized proxy without querying, so a missing id only
	 * surfaces when the proxy is first used. The retrieve methods return null for a missing row
	 * instead.
	 */
	public AccessKey loadAccessKey(Number id) throws AdapterException {
		return this.genericLoad(AccessKey.class, id);
	}

	/**
	 * Returns one proxy per id, in the given order. An empty array gives an empty list.
	 */
	public List<AccessKey> loadAccessKeys(Number ... ids) throws AdapterException {
		return this.genericLoad(AccessKey.class, ids);
	}

	/**
	 * Uses Session.get, which returns null when no row matches. Any Number works because the id is
	 * converted with longValue, so an Integer 7 and a Long 7 resolve to the same row.
	 */
	public AccessKey retrieveAccessKey(Number id) throws AdapterException {
		return this.genericRetrieve(AccessKey.class, id);
	}

	/**
	 * Returns null when nothing matches and throws an AdapterException when two or more rows
	 * match.
	 */
	public AccessKey retrieveAccessKey(Expression expression) throws AdapterException {
		return this.genericRetrieveSingle(AccessKey.class, expression);
	}

	/**
	 * Each call wraps the clauses in a new Query, so genericRetrieveMultiple's count logic sees
	 * only this call's limit and offset.
	 */
	public RecordList<AccessKey> retrieveAccessKeys(Clause... clauses) throws AdapterException {
		return this.genericRetrieveMultiple(AccessKey.class, new Query(clauses));
	}

	/**
	 * Deletes in its own committed transaction, after which genericDelete replaces the thread's
	 * session. Entities the caller loaded earlier are then no longer attached to the current
	 * session.
	 */
	public void deleteAccessKey(Number id) throws AdapterException {
		this.genericDelete(AccessKey.class, id);
	}

	/**
	 * Validates and commits in a transaction of its own. Fails when the adapter has no identity or
	 * its identity id is blank.
	 */
	public void saveAccessKey(AccessKey accessKey) throws AdapterException {
		this.genericSave(accessKey);
	}

	/**
	 * Saves every entry in one transaction, so a single failing record rolls back the whole
	 * collection. An empty collection does nothing and skips the identity check.
	 */
	public void saveAccessKeys(Collection<AccessKey> accessKeys) throws AdapterException {
		this.genericSave(accessKeys.toArray(new AccessKey[accessKeys.size()]));
	}
    
	/* ApplicationProperty */
	public Integer countApplicationProperties() throws AdapterException {
		return this.genericCount(ApplicationProperty.class, null);
	}

	public Integer countApplicationProperties(Expression expression) throws AdapterException {
		return this.genericCount(ApplicationProperty.class, expression);
	}
    
	public ApplicationProperty loadApplicationProperty(Number id) throws AdapterException {
		return this.genericLoad(ApplicationProperty.class, id);
	}

	public List<ApplicationProperty> loadApplicationProperties(Number ... ids) throws AdapterException {
		return this.genericLoad(ApplicationProperty.class, ids);
	}

	public ApplicationProperty retrieveApplicationProperty(Number id) throws AdapterException {
		return this.genericRetrieve(ApplicationProperty.class, id);
	}

	public ApplicationProperty retrieveApplicationProperty(Expression expression) throws AdapterException {
		return this.genericRetrieveSingle(ApplicationProperty.class, expression);
	}

	public RecordList<ApplicationProperty> retrieveApplicationProperties(Clause... clauses) throws AdapterException {
		return this.genericRetrieveMultiple(ApplicationProperty.class, new Query(clauses));
	}

	public void deleteApplicationProperty(Number id) throws AdapterException {
		this.genericDelete(ApplicationProperty.class, id);
	}

	public void saveApplicationProperty(ApplicationProperty applicationProperty) throws AdapterException {
		this.genericSave(applicationProperty);
	}

	public void saveApplicationProperties(Collection<ApplicationProperty> applicationProperties) throws AdapterException {
		this.genericSave(applicationProperties.toArray(new ApplicationProperty[applicationProperties.size()]));
	}
    
	/* Category */
	public Integer countCategories() throws AdapterException {
		return this.genericCount(Category.class, null);
	}

	public Integer countCategories(Expression expression) throws AdapterException {
		return this.genericCount(Category.class, expression);
	}
    
	public Category loadCategory(Number id) throws AdapterException {
		return this.genericLoad(Category.class, id);
	}

	public List<Category> loadCategories(Number ... ids) throws AdapterException {
		return this.genericLoad(Category.class, ids);
	}

	public Category retrieveCategory(Number id) throws AdapterException {
		return this.genericRetrieve(Category.class, id);
	}

	public Category retrieveCategory(Expression expression) throws AdapterException {
		return this.genericRetrieveSingle(Category.class, expression);
	}

	public RecordList<Category> retrieveCategories(Clause... clauses) throws AdapterException {
		return this.genericRetrieveMultiple(Category.class, new Query(clauses));
	}

	public void deleteCategory(Number id) throws AdapterException {
		this.genericDelete(Category.class, id);
	}

	public void saveCategory(Category category) throws AdapterException {
		this.genericSave(category);
	}

	public void saveCategories(Collection<Category> categories) throws AdapterException {
		this.genericSave(categories.toArray(new Category[categories.size()]));
	}
    
	/* Execution */
	public Integer countExecutions() throws AdapterException {
		return this.genericCount(Execution.class, null);
	}

	public Integer countExecutions(Expression expression) throws AdapterException {
		return this.genericCount(Execution.class, expression);
	}
    
	public Execution loadExecution(Number id) throws AdapterException {
		return this.genericLoad(Execution.class, id);
	}

	public List<Execution> loadExecutions(Number ... ids) throws AdapterException {
		return this.genericLoad(Execution.class, ids);
	}

	public Execution retrieveExecution(Number id) throws AdapterException {
		return this.genericRetrieve(Execution.class, id);
	}

	public Execution retrieveExecution(Expression expression) throws AdapterException {
		return this.genericRetrieveSingle(Execution.class, expression);
	}

	/**
	 * Defaults to an exact count, which can cost a second count query when the page comes back
	 * full.
	 */
	public RecordList<Execution> retrieveExecutions(Clause... clauses) throws AdapterException {
	  return retrieveExecutions(false, clauses);
	}
	
	/**
	 * With a fuzzy count, the list carries only a more flag, worked out from one extra fetched
	 * row. No count is set on it.
	 */
	public RecordList<Execution> retrieveExecutions(Boolean withFuzzyCount,Clause... clauses) throws AdapterException {
	  return (withFuzzyCount)
	      ? this.genericRetrieveMultipleWithFuzzyCount(Execution.class, new Query(clauses))
	      : this.genericRetrieveMultiple(Execution.class, new Query(clauses));
	}

	public void deleteExecution(Number id) throws AdapterException {
		this.genericDelete(Execution.class, id);
	}

	/**
	 * callSystemTree uses this to store each new execution before its start trigger is saved.
	 */
	public void saveExecution(Execution execution) throws AdapterException {
		this.genericSave(execution);
	}

	public void saveExecutions(Collection<Execution> executions) throws AdapterException {
		this.genericSave(executions.toArray(new Execution[executions.size()]));
	}
    
	/* ExecutionAudit */
	public Integer countExecutionAudits() throws AdapterException {
		return this.genericCount(ExecutionAudit.class, null);
	}

	public Integer countExecutionAudits(Expression expression) throws AdapterException {
		return this.genericCount(ExecutionAudit.class, expression);
	}
    
	public ExecutionAudit loadExecutionAudit(Number id) throws AdapterException {
		return this.genericLoad(ExecutionAudit.class, id);
	}

	public List<ExecutionAudit> loadExecutionAudits(Number ... ids) throws AdapterException {
		return this.genericLoad(ExecutionAudit.class, ids);
	}

	public ExecutionAudit retrieveExecutionAudit(Number id) throws AdapterException {
		return this.genericRetrieve(ExecutionAudit.class, id);
	}

	public ExecutionAudit retrieveExecutionAudit(Expression expression) throws AdapterException {
		return this.genericRetrieveSingle(ExecutionAudit.class, expression);
	}

	public RecordList<ExecutionAudit> retrieveExecutionAudits(Clause... clauses) throws AdapterException {
		return this.genericRetrieveMultiple(ExecutionAudit.class, new Query(clauses));
	}

	public void deleteExecutionAudit(Number id) throws AdapterException {
		this.genericDelete(ExecutionAudit.class, id);
	}

	public void saveExecutionAudit(ExecutionAudit executionAudit) throws AdapterException {
		this.genericSave(executionAudit);
	}

	public void saveExecutionAudits(Collection<ExecutionAudit> executionAudits) throws AdapterException {
		this.genericSave(executionAudits.toArray(new ExecutionAudit[executionAudits.size()]));
	}
    
	/* Group */
	public Integer countGroups() throws AdapterException {
		return this.genericCount(Group.class, null);
	}

	public Integer countGroups(Expression expression) throws AdapterException {
		return this.genericCount(Group.class, expression);
	}
    
	public Group loadGroup(Number id) throws AdapterException {
		return this.genericLoad(Group.class, id);
	}

	public List<Group> loadGroups(Number ... ids) throws AdapterException {
		return this.genericLoad(Group.class, ids);
	}

	public Group retrieveGroup(Number id) throws AdapterException {
		return this.genericRetrieve(Group.class, id);
	}

	public Group retrieveGroup(Expression expression) throws AdapterException {
		return this.genericRetrieveSingle(Group.class, expression);
	}

	public RecordList<Group> retrieveGroups(Clause... clauses) throws AdapterException {
		return this.genericRetrieveMultiple(Group.class, new Query(clauses));
	}

	public void deleteGroup(Number id) throws AdapterException {
		this.genericDelete(Group.class, id);
	}

	public void saveGroup(Group group) throws AdapterException {
		this.genericSave(group);
	}

	public void saveGroups(Collection<Group> groups) throws AdapterException {
		this.genericSave(groups.toArray(new Group[groups.size()]));
	}
    
	/* Task */
	public Integer countTasks() throws AdapterException {
		return this.genericCount(Task.class, null);
	}

	public Integer countTasks(Expression expression) throws AdapterException {
		return this.genericCount(Task.class, expression);
	}
    
	public Task loadTask(Number id) throws AdapterException {
		return this.genericLoad(Task.class, id);
	}

	public List<Task> loadTasks(Number ... ids) throws AdapterException {
		return this.genericLoad(Task.class, ids);
	}

	public Task retrieveTask(Number id) throws AdapterException {
		return this.genericRetrieve(Task.class, id);
	}

	public Task retrieveTask(Expression expression) throws AdapterException {
		return this.genericRetrieveSingle(Task.class, expression);
	}

	public RecordList<Task> retrieveTasks(Clause... clauses) throws AdapterException {
		return this.genericRetrieveMultiple(Task.class, new Query(clauses));
	}

	/**
	 * Runs on a separate stateless session, so the returned tasks are detached from the thread's
	 * session, and their branch head triggers are fetched up front.
	 */
	public RecordList<Task> retrieveTasksStateless(Clause... clauses) throws AdapterException {
		return this.statelessRetrieveTasks(new Query(clauses));
	}
	
	public void deleteTask(Number id) throws AdapterException {
		this.genericDelete(Task.class, id);
	}

	public void saveTask(Task task) throws AdapterException {
		this.genericSave(task);
	}

	public void saveTasks(Collection<Task> tasks) throws AdapterException {
		this.genericSave(tasks.toArray(new Task[tasks.size()]));
	}
    
	/* TaskMessage */
	public Integer countTaskMessages() throws AdapterException {
		return this.genericCount(TaskMessage.class, null);
	}

	public Integer countTaskMessages(Expression expression) throws AdapterException {
		return this.genericCount(TaskMessage.class, expression);
	}
    
	public TaskMessage loadTaskMessage(Number id) throws AdapterException {
		return this.genericLoad(TaskMessage.class, id);
	}

	public List<TaskMessage> loadTaskMessages(Number ... ids) throws AdapterException {
		return this.genericLoad(TaskMessage.class, ids);
	}

	public TaskMessage retrieveTaskMessage(Number id) throws AdapterException {
		return this.genericRetrieve(TaskMessage.class, id);
	}

	public TaskMessage retrieveTaskMessage(Expression expression) throws AdapterException {
		return this.genericRetrieveSingle(TaskMessage.class, expression);
	}

	public RecordList<TaskMessage> retrieveTaskMessages(Clause... clauses) throws AdapterException {
		return this.genericRetrieveMultiple(TaskMessage.class, new Query(clauses));
	}

	public void deleteTaskMessage(Number id) throws AdapterException {
		this.genericDelete(TaskMessage.class, id);
	}

	public void saveTaskMessage(TaskMessage taskMessage) throws AdapterException {
		this.genericSave(taskMessage);
	}

	public void saveTaskMessages(Collection<TaskMessage> taskMessages) throws AdapterException {
		this.genericSave(taskMessages.toArray(new TaskMessage[taskMessages.size()]));
	}
    
	/* TaskLock */
	public Integer countTaskLocks() throws AdapterException {
		return this.genericCount(TaskLock.class, null);
	}

	public Integer countTaskLocks(Expression expression) throws AdapterException {
		return this.genericCount(TaskLock.class, expression);
	}
    
	public TaskLock loadTaskLock(Number id) throws AdapterException {
		return this.genericLoad(TaskLock.class, id);
	}

	public List<TaskLock> loadTaskLocks(Number ... ids) throws AdapterException {
		return this.genericLoad(TaskLock.class, ids);
	}

	public TaskLock retrieveTaskLock(Number id) throws AdapterException {
		return this.genericRetrieve(TaskLock.class, id);
	}

	public TaskLock retrieveTaskLock(Expression expression) throws AdapterException {
		return this.genericRetrieveSingle(TaskLock.class, expression);
	}

	public RecordList<TaskLock> retrieveTaskLocks(Clause... clauses) throws AdapterException {
		return this.genericRetrieveMultiple(TaskLock.class, new Query(clauses));
	}

	public void deleteTaskLock(Number id) throws AdapterException {
		this.genericDelete(TaskLock.class, id);
	}

	/**
	 * A lock save that takes at least the slow threshold is logged in its own format, naming the
	 * run and the node.
	 */
	public void saveTaskLock(TaskLock taskLock) throws AdapterException {
		this.genericSave(taskLock);
	}

	public void saveTaskLocks(Collection<TaskLock> taskLocks) throws AdapterException {
		this.genericSave(taskLocks.toArray(new TaskLock[taskLocks.size()]));
	}
    
	/* PolicyRule */
	public Integer countPolicyRules() throws AdapterException {
		return this.genericCount(PolicyRule.class, null);
	}

	public Integer countPolicyRules(Expression expression) throws AdapterException {
		return this.genericCount(PolicyRule.class, expression);
	}
    
	public PolicyRule loadPolicyRule(Number id) throws AdapterException {
		return this.genericLoad(PolicyRule.class, id);
	}

	public List<PolicyRule> loadPolicyRules(Number ... ids) throws AdapterException {
		return this.genericLoad(PolicyRule.class, ids);
	}

	public PolicyRule retrievePolicyRule(Number id) throws AdapterException {
		return this.genericRetrieve(PolicyRule.class, id);
	}

	/**
	 * getReasonsForDenial looks up the System Default rule through this method, so having more
	 * than one such rule makes every denial check that falls back to it fail.
	 */
	public PolicyRule retrievePolicyRule(Expression expression) throws AdapterException {
		return this.genericRetrieveSingle(PolicyRule.class, expression);
	}

	public RecordList<PolicyRule> retrievePolicyRules(Clause... clauses) throws AdapterException {
		return this.genericRetrieveMultiple(PolicyRule.class, new Query(clauses));
	}

	public void deletePolicyRule(Number id) throws AdapterException {
		this.genericDelete(PolicyRule.class, id);
	}

	public void savePolicyRule(PolicyRule policyRule) throws AdapterException {
		this.genericSave(policyRule);
	}

	public void savePolicyRules(Collection<PolicyRule> policyRules) throws AdapterException {
		this.genericSave(policyRules.toArray(new PolicyRule[policyRules.size()]));
	}
    
	/* ConsolePolicyRule */
	public Integer countConsolePolicyRules() throws AdapterException {
		return this.genericCount(ConsolePolicyRule.class, null);
	}

	public Integer countConsolePolicyRules(Expression expression) throws AdapterException {
		return this.genericCount(ConsolePolicyRule.class, expression);
	}
    
	public ConsolePolicyRule loadConsolePolicyRule(Number id) throws AdapterException {
		return this.genericLoad(ConsolePolicyRule.class, id);
	}

	public List<ConsolePolicyRule> loadConsolePolicyRules(Number ... ids) throws AdapterException {
		return this.genericLoad(ConsolePolicyRule.class, ids);
	}

	public ConsolePolicyRule retrieveConsolePolicyRule(Number id) throws AdapterException {
		return this.genericRetrieve(ConsolePolicyRule.class, id);
	}

	public ConsolePolicyRule retrieveConsolePolicyRule(Expression expression) throws AdapterException {
		return this.genericRetrieveSingle(ConsolePolicyRule.class, expression);
	}

	/**
	 * The console overload of getReasonsForDenial uses this to find a console's rules by name.
	 */
	public RecordList<ConsolePolicyRule> retrieveConsolePolicyRules(Clause... clauses) throws AdapterException {
		return this.genericRetrieveMultiple(ConsolePolicyRule.class, new Query(clauses));
	}

	public void deleteConsolePolicyRule(Number id) throws AdapterException {
		this.genericDelete(ConsolePolicyRule.class, id);
	}

	public void saveConsolePolicyRule(ConsolePolicyRule consolePolicyRule) throws AdapterException {
		this.genericSave(consolePolicyRule);
	}

	public void saveConsolePolicyRules(Collection<ConsolePolicyRule> consolePolicyRules) throws AdapterException {
		this.genericSave(consolePolicyRules.toArray(new ConsolePolicyRule[consolePolicyRules.size()]));
	}
    
	/* SourceRoot */
	public Integer countSourceRoots() throws AdapterException {
		return this.genericCount(SourceRoot.class, null);
	}

	public Integer countSourceRoots(Expression expression) throws AdapterException {
		return this.genericCount(SourceRoot.class, expression);
	}
    
	public SourceRoot loadSourceRoot(Number id) throws AdapterException {
		return this.genericLoad(SourceRoot.class, id);
	}

	public List<SourceRoot> loadSourceRoots(Number ... ids) throws AdapterException {
		return this.genericLoad(SourceRoot.class, ids);
	}

	public SourceRoot retrieveSourceRoot(Number id) throws AdapterException {
		return this.genericRetrieve(SourceRoot.class, id);
	}

	public SourceRoot retrieveSourceRoot(Expression expression) throws AdapterException {
		return this.genericRetrieveSingle(SourceRoot.class, expression);
	}

	public RecordList<SourceRoot> retrieveSourceRoots(Clause... clauses) throws AdapterException {
		return this.genericRetrieveMultiple(SourceRoot.class, new Query(clauses));
	}

    /**
     * Marks the root and each of its trees inactive and saves them together in one transaction. If
     * any tree is not deactivatable, genericDeactivate throws before saving anything. The models
     * ahead of that tree in the array have already been set inactive in memory by then.
     */
    public void deactivateSourceRoot(SourceRoot sourceRoot) throws AdapterException {
        ArrayList<BaseModel> modelsToDeactivate = new ArrayList<BaseModel>();
        modelsToDeactivate.add(sourceRoot);
        if (sourceRoot.getTrees() != null) {
            modelsToDeactivate.addAll(sourceRoot.getTrees());
        }
        genericDeactivate(SourceRoot.class, modelsToDeactivate.toArray(new BaseModel[modelsToDeactivate.size()]));
    }

    /**
     * Uses the DeactivatedInclude filter, so a deactivated root can still be loaded and physically
     * deleted. The thread's session is replaced both before and after the delete.
     */
    public void deleteSourceRoot(Number id) throws AdapterException {
		this.genericDelete(SourceRoot.class,"DeactivatedInclude", id);
	}

	public void saveSourceRoot(SourceRoot sourceRoot) throws AdapterException {
		this.genericSave(sourceRoot);
	}

	public void saveSourceRoots(Collection<SourceRoot> sourceRoots) throws AdapterException {
		this.genericSave(sourceRoots.toArray(new SourceRoot[sourceRoots.size()]));
	}
    
	/* SourceRootProperty */
	public Integer countSourceRootProperties() throws AdapterException {
		return this.genericCount(SourceRootProperty.class, null);
	}

	public Integer countSourceRootProperties(Expression expression) throws AdapterException {
		return this.genericCount(SourceRootProperty.class, expression);
	}
    
	public SourceRootProperty loadSourceRootProperty(Number id) throws AdapterException {
		return this.genericLoad(SourceRootProperty.class, id);
	}

	public List<SourceRootProperty> loadSourceRootProperties(Number ... ids) throws AdapterException {
		return this.genericLoad(SourceRootProperty.class, ids);
	}

	public SourceRootProperty retrieveSourceRootProperty(Number id) throws AdapterException {
		return this.genericRetrieve(SourceRootProperty.class, id);
	}

	public SourceRootProperty retrieveSourceRootProperty(Expression expression) throws AdapterException {
		return this.genericRetrieveSingle(SourceRootProperty.class, expression);
	}

	public RecordList<SourceRootProperty> retrieveSourceRootProperties(Clause... clauses) throws AdapterException {
		return this.genericRetrieveMultiple(SourceRootProperty.class, new Query(clauses));
	}

	public void deleteSourceRootProperty(Number id) throws AdapterException {
		this.genericDelete(SourceRootProperty.class, id);
	}

	public void saveSourceRootProperty(SourceRootProperty sourceRootProperty) throws AdapterException {
		this.genericSave(sourceRootProperty);
	}

	public void saveSourceRootProperties(Collection<SourceRootProperty> sourceRootProperties) throws AdapterException {
		this.genericSave(sourceRootProperties.toArray(new SourceRootProperty[sourceRootProperties.size()]));
	}
    
	/* TaskException */
	public Integer countTaskExceptions() throws AdapterException {
		return this.genericCount(TaskException.class, null);
	}

	public Integer countTaskExceptions(Expression expression) throws AdapterException {
		return this.genericCount(TaskException.class, expression);
	}
    
	public TaskException loadTaskException(Number id) throws AdapterException {
		return this.genericLoad(TaskException.class, id);
	}

	public List<TaskException> loadTaskExceptions(Number ... ids) throws AdapterException {
		return this.genericLoad(TaskException.class, ids);
	}

	public TaskException retrieveTaskException(Number id) throws AdapterException {
		return this.genericRetrieve(TaskException.class, id);
	}

	public TaskException retrieveTaskException(Expression expression) throws AdapterException {
		return this.genericRetrieveSingle(TaskException.class, expression);
	}

	public RecordList<TaskException> retrieveTaskExceptions(Clause... clauses) throws AdapterException {
		return this.genericRetrieveMultiple(TaskException.class, new Query(clauses));
	}

	public void deleteTaskException(Number id) throws AdapterException {
		this.genericDelete(TaskException.class, id);
	}

	public void saveTaskException(TaskException taskException) throws AdapterException {
		this.genericSave(taskException);
	}

	public void saveTaskExceptions(Collection<TaskException> taskExceptions) throws AdapterException {
		this.genericSave(taskExceptions.toArray(new TaskException[taskExceptions.size()]));
	}
    
	/* TaskExceptionMessage */
	public Integer countTaskExceptionMessages() throws AdapterException {
		return this.genericCount(TaskExceptionMessage.class, null);
	}

	public Integer countTaskExceptionMessages(Expression expression) throws AdapterException {
		return this.genericCount(TaskExceptionMessage.class, expression);
	}
    
	public TaskExceptionMessage loadTaskExceptionMessage(Number id) throws AdapterException {
		return this.genericLoad(TaskExceptionMessage.class, id);
	}

	public List<TaskExceptionMessage> loadTaskExceptionMessages(Number ... ids) throws AdapterException {
		return this.genericLoad(TaskExceptionMessage.class, ids);
	}

	public TaskExceptionMessage retrieveTaskExceptionMessage(Number id) throws AdapterException {
		return this.genericRetrieve(TaskExceptionMessage.class, id);
	}

	public TaskExceptionMessage retrieveTaskExceptionMessage(Expression expression) throws AdapterException {
		return this.genericRetrieveSingle(TaskExceptionMessage.class, expression);
	}

	public RecordList<TaskExceptionMessage> retrieveTaskExceptionMessages(Clause... clauses) throws AdapterException {
		return this.genericRetrieveMultiple(TaskExceptionMessage.class, new Query(clauses));
	}

	public void deleteTaskExceptionMessage(Number id) throws AdapterException {
		this.genericDelete(TaskExceptionMessage.class, id);
	}

	public void saveTaskExceptionMessage(TaskExceptionMessage taskExceptionMessage) throws AdapterException {
		this.genericSave(taskExceptionMessage);
	}

	public void saveTaskExceptionMessages(Collection<TaskExceptionMessage> taskExceptionMessages) throws AdapterException {
		this.genericSave(taskExceptionMessages.toArray(new TaskExceptionMessage[taskExceptionMessages.size()]));
	}
    
	/* TaskHandler */
	public Integer countTaskHandlers() throws AdapterException {
		return this.genericCount(TaskHandler.class, null);
	}

	public Integer countTaskHandlers(Expression expression) throws AdapterException {
		return this.genericCount(TaskHandler.class, expression);
	}
    
	public TaskHandler loadTaskHandler(Number id) throws AdapterException {
		return this.genericLoad(TaskHandler.class, id);
	}

	public List<TaskHandler> loadTaskHandlers(Number ... ids) throws AdapterException {
		return this.genericLoad(TaskHandler.class, ids);
	}

	public TaskHandler retrieveTaskHandler(Number id) throws AdapterException {
		return this.genericRetrieve(TaskHandler.class, id);
	}

	public TaskHandler retrieveTaskHandler(Expression expression) throws AdapterException {
		return this.genericRetrieveSingle(TaskHandler.class, expression);
	}

	public RecordList<TaskHandler> retrieveTaskHandlers(Clause... clauses) throws AdapterException {
		return this.genericRetrieveMultiple(TaskHandler.class, new Query(clauses));
	}

	public void deleteTaskHandler(Number id) throws AdapterException {
		this.genericDelete(TaskHandler.class, id);
	}

	/**
	 * saveTaskHandlerPackage reads the handler's id after this call returns.
	 */
	public void saveTaskHandler(TaskHandler taskHandler) throws AdapterException {
		this.genericSave(taskHandler);
	}

	public void saveTaskHandlers(Collection<TaskHandler> taskHandlers) throws AdapterException {
		this.genericSave(taskHandlers.toArray(new TaskHandler[taskHandlers.size()]));
	}
    
	/* TaskHandlerAudit */
	public Integer countTaskHandlerAudits() throws AdapterException {
		return this.genericCount(TaskHandlerAudit.class, null);
	}

	public Integer countTaskHandlerAudits(Expression expression) throws AdapterException {
		return this.genericCount(TaskHandlerAudit.class, expression);
	}
    
	public TaskHandlerAudit loadTaskHandlerAudit(Number id) throws AdapterException {
		return this.genericLoad(TaskHandlerAudit.class, id);
	}

	public List<TaskHandlerAudit> loadTaskHandlerAudits(Number ... ids) throws AdapterException {
		return this.genericLoad(TaskHandlerAudit.class, ids);
	}

	public TaskHandlerAudit retrieveTaskHandlerAudit(Number id) throws AdapterException {
		return this.genericRetrieve(TaskHandlerAudit.class, id);
	}

	public TaskHandlerAudit retrieveTaskHandlerAudit(Expression expression) throws AdapterException {
		return this.genericRetrieveSingle(TaskHandlerAudit.class, expression);
	}

	public RecordList<TaskHandlerAudit> retrieveTaskHandlerAudits(Clause... clauses) throws AdapterException {
		return this.genericRetrieveMultiple(TaskHandlerAudit.class, new Query(clauses));
	}

	public void deleteTaskHandlerAudit(Number id) throws AdapterException {
		this.genericDelete(TaskHandlerAudit.class, id);
	}

	public void saveTaskHandlerAudit(TaskHandlerAudit taskHandlerAudit) throws AdapterException {
		this.genericSave(taskHandlerAudit);
	}

	public void saveTaskHandlerAudits(Collection<TaskHandlerAudit> taskHandlerAudits) throws AdapterException {
		this.genericSave(taskHandlerAudits.toArray(new TaskHandlerAudit[taskHandlerAudits.size()]));
	}
    
	/* TaskHandlerProperty */
	public Integer countTaskHandlerProperties() throws AdapterException {
		return this.genericCount(TaskHandlerProperty.class, null);
	}

	public Integer countTaskHandlerProperties(Expression expression) throws AdapterException {
		return this.genericCount(TaskHandlerProperty.class, expression);
	}
    
	public TaskHandlerProperty loadTaskHandlerProperty(Number id) throws AdapterException {
		return this.genericLoad(TaskHandlerProperty.class, id);
	}

	public List<TaskHandlerProperty> loadTaskHandlerProperties(Number ... ids) throws AdapterException {
		return this.genericLoad(TaskHandlerProperty.class, ids);
	}

	public TaskHandlerProperty retrieveTaskHandlerProperty(Number id) throws AdapterException {
		return this.genericRetrieve(TaskHandlerProperty.class, id);
	}

	public TaskHandlerProperty retrieveTaskHandlerProperty(Expression expression) throws AdapterException {
		return this.genericRetrieveSingle(TaskHandlerProperty.class, expression);
	}

	public RecordList<TaskHandlerProperty> retrieveTaskHandlerProperties(Clause... clauses) throws AdapterException {
		return this.genericRetrieveMultiple(TaskHandlerProperty.class, new Query(clauses));
	}

	public void deleteTaskHandlerProperty(Number id) throws AdapterException {
		this.genericDelete(TaskHandlerProperty.class, id);
	}

	public void saveTaskHandlerProperty(TaskHandlerProperty taskHandlerProperty) throws AdapterException {
		this.genericSave(taskHandlerProperty);
	}

	public void saveTaskHandlerProperties(Collection<TaskHandlerProperty> taskHandlerProperties) throws AdapterException {
		this.genericSave(taskHandlerProperties.toArray(new TaskHandlerProperty[taskHandlerProperties.size()]));
	}
    
	/* Tree */
	public Integer countTrees() throws AdapterException {
		return this.genericCount(Tree.class, null);
	}

	public Integer countTrees(Expression expression) throws AdapterException {
		return this.genericCount(Tree.class, expression);
	}
    
	public Tree loadTree(Number id) throws AdapterException {
		return this.genericLoad(Tree.class, id);
	}

	public List<Tree> loadTrees(Number ... ids) throws AdapterException {
		return this.genericLoad(Tree.class, ids);
	}

	public Tree retrieveTree(Number id) throws AdapterException {
		return this.genericRetrieve(Tree.class, id);
	}

	public Tree retrieveTree(Expression expression) throws AdapterException {
		return this.genericRetrieveSingle(Tree.class, expression);
	}

	/**
	 * callSystemTree uses this to find the system trees of a group.
	 */
	public RecordList<Tree> retrieveTrees(Clause... clauses) throws AdapterException {
		return this.genericRetrieveMultiple(Tree.class, new Query(clauses));
	}

    /**
     * Deactivates only the tree itself, in its own save transaction.
     */
    public void deactivateTree(Tree tree) throws AdapterException {
        ArrayList<BaseModel> modelsToDeactivate = new ArrayList<BaseModel>();
        modelsToDeactivate.add(tree);
        genericDeactivate(Tree.class,modelsToDeactivate.toArray(new BaseModel[modelsToDeactivate.size()]));
    }

    /**
     * Deletes through the thread's current session and filter, unlike deleteSourceRoot, which
     * widens the filter first.
     */
    public void deleteTree(Number id) throws AdapterException {
		this.genericDelete(Tree.class, id);
	}

	public void saveTree(Tree tree) throws AdapterException {
		this.genericSave(tree);
	}

	public void saveTrees(Collection<Tree> trees) throws AdapterException {
		this.genericSave(trees.toArray(new Tree[trees.size()]));
	}
    
	/* Trigger */
	public Integer countTriggers() throws AdapterException {
		return this.genericCount(Trigger.class, null);
	}

	public Integer countTriggers(Expression expression) throws AdapterException {
		return this.genericCount(Trigger.class, expression);
	}
    
	public Trigger loadTrigger(Number id) throws AdapterException {
		return this.genericLoad(Trigger.class, id);
	}

	public List<Trigger> loadTriggers(Number ... ids) throws AdapterException {
		return this.genericLoad(Trigger.class, ids);
	}

	public Trigger retrieveTrigger(Number id) throws AdapterException {
		return this.genericRetrieve(Trigger.class, id);
	}

	/**
	 * manageTrigger uses this to find the trigger named by an exception's first related item.
	 */
	public Trigger retrieveTrigger(Expression expression) throws AdapterException {
		return this.genericRetrieveSingle(Trigger.class, expression);
	}

	public RecordList<Trigger> retrieveTriggers(Clause... clauses) throws AdapterException {
	  // Defaults to an exact count, with one retry on a lock failure.
	  return retrieveTriggers(false, clauses);
	}
	
	public RecordList<Trigger> retrieveTriggers(Boolean withFuzzyCount,Clause... clauses) throws AdapterException {
	  return retrieveTriggers(withFuzzyCount, 1, clauses);
    }

    /**
     * Retries only on LockAcquisitionException, recursing with one fewer retry. The default of 1
     * allows two attempts in total, and 0 rethrows the first failure. The same thread session is
     * used for the retry, and any other exception propagates at once.
     */
    public RecordList<Trigger> retrieveTriggers(Boolean withFuzzyCount, int retries, Clause... clauses) throws AdapterException {
      try {
          return (withFuzzyCount)
              ? this.genericRetrieveMultipleWithFuzzyCount(Trigger.class, new Query(clauses))
              : this.genericRetrieveMultiple(Trigger.class, new Query(clauses));
      } catch (LockAcquisitionException e) {
          if (retries > 0) {
              logger.info("Rerunning the transaction");
              return retrieveTriggers(withFuzzyCount, retries - 1, clauses);
          } else {
              throw e;
          }
      }
	}

	public void deleteTrigger(Number id) throws AdapterException {
		this.genericDelete(Trigger.class, id);
	}

	public void saveTrigger(Trigger trigger) throws AdapterException {
		// callSystemTree and manageTrigger save triggers through this method, each save in its own
		// transaction.
		this.genericSave(trigger);
	}

	public void saveTriggers(Collection<Trigger> triggers) throws AdapterException {
		this.genericSave(triggers.toArray(new Trigger[triggers.size()]));
	}
    
	/* User */
	public Integer countUsers() throws AdapterException {
		return this.genericCount(User.class, null);
	}

	public Integer countUsers(Expression expression) throws AdapterException {
		return this.genericCount(User.class, expression);
	}
    
	public User loadUser(Number id) throws AdapterException {
		return this.genericLoad(User.class, id);
	}

	public List<User> loadUsers(Number ... ids) throws AdapterException {
		return this.genericLoad(User.class, ids);
	}

	public User retrieveUser(Number id) throws AdapterException {
		return this.genericRetrieve(User.class, id);
	}

	public User retrieveUser(Expression expression) throws AdapterException {
		return this.genericRetrieveSingle(User.class, expression);
	}

	public RecordList<User> retrieveUsers(Clause... clauses) throws AdapterException {
		return this.genericRetrieveMultiple(User.class, new Query(clauses));
	}

	public void deleteUser(Number id) throws AdapterException {
		this.genericDelete(User.class, id);
	}

	public void saveUser(User user) throws AdapterException {
		this.genericSave(user);
	}

	public void saveUsers(Collection<User> users) throws AdapterException {
		this.genericSave(users.toArray(new User[users.size()]));
	}
    
    // Use the raw hibernate session to access this information
	public RecordList<Changelog> retrieveChangelogs() throws AdapterException {
	    // Initialize basic elements
        RecordList<Changelog> results = new RecordList<Changelog>();
        // Requires a thread session. Query failures are logged and leave the list empty. The
        // finally block always replaces the thread's session with a fresh one, which detaches
        // anything the caller had loaded.
        Session session = getSession();

        // Query the database to retrieve changelogs
        Criteria criteria = session.createCriteria(Changelog.class);
        criteria.add(Restrictions.eq("description","tagDatabase"));

        // Logs the adapter query
        BaseListener.startAdapterQuery();
        try {
            // Errors from the query are logged and swallowed, so callers such as
            // getEnvironmentInfo still receive a list.
            results.addAll(criteria.list());
        } catch (HibernateException e) {
            logger.warn("Error retrieving changelogs",e);
        } catch (Exception e) {
            logger.warn(e.getMessage(),e);
        } finally {
            // Logs the adapter query
            BaseListener.endAdapterQuery();
            
            // Replace the current thread's session with a fresh one
            resetSession();
        }

        return results;
	}
        
    // Use the raw hibernate session to access this information
	// This method allows us to determine if the changelog table is available
    // We first look for lowercase db_changelogs
    // Then for uppercase DB_CHANGELOGS
	public boolean retrieveChangelogTable() {
                
	       // Initialize basic elements
        boolean result = false;

        // Obtain a connection object, which is closed when done
        try (Connection connection = ((SessionImpl)getSession()).connection()) {
	            // Obtain database meta data
	            DatabaseMetaData md = connection.getMetaData();

	            // Both lowercase and uppercase table names are handled
	            String[] tableTypes = new String[]{"TABLE","ALIAS"};
	            // Database metadata matches table name patterns against names as the database
	            // stores them. The lowercase name is therefore tried first, and the uppercase name
	            // only when no match was found. Both plain tables and aliases count.
	            ResultSet resultSet = md.getTables(null, null, "db_changelogs", tableTypes);

	            // Stops at the first row whose name matches ignoring case. A null result set is
	            // treated as no match.
	            while (resultSet != null && resultSet.next() && !result) {
	                String tableName = resultSet.getString("table_name");
	                if ("db_changelogs".equalsIgnoreCase(tableName)) {
	                    result = true;
	                }
	            }
	            
	            // Search for a table with the uppercase name
	            if (result == false) {
	                resultSet = md.getTables(null, null, "DB_CHANGELOGS", tableTypes);
	    
	                while (resultSet != null && resultSet.next() && !result) {
	                    String tableName = resultSet.getString("table_name");
	                    if ("db_changelogs".equalsIgnoreCase(tableName)) {
	                        result = true;
	                    }
	                }
	            }
        } catch(Exception e) {
            // Any metadata failure is rethrown unchecked. Either way, the try block closes the
            // connection taken from the session, and the finally block then replaces that session
            // with a fresh one.
            throw new RuntimeException(e);
        } finally {
            // Replace the current thread's session with a fresh one
            resetSession();
        }

        return result;
	}
    
    /*---------------------------------------------------------------------------------------------
     * CACHE METHODS
     *-------------------------------------------------------------------------------------------*/
    
    private static final Cache<Long,Tree> treeCache = 
        CacheBuilder.newBuilder().maximumSize(100).build();

    /**
     * Uses a static Guava cache, shared by every adapter, that holds up to 100 trees keyed by id.
     * A miss loads the tree through the thread's session. A hit costs one commit-index query: null
     * means the row is gone or filtered out, so the entry is dropped and null is returned. A
     * different index, say 5 in the database against 4 cached, reloads the tree and replaces the
     * entry. An equal index returns the cached object, which an earlier session may have loaded.
     */
    public Tree retrieveTreeFromCache(Long id) throws AdapterException {
        Long start = System.currentTimeMillis();
        Tree tree = treeCache.getIfPresent(id);
        if (tree == null) {
            // A tree is cached only when found, so a missing id goes back to the database on every
            // call.
            tree = retrieveTree(id);
            if (tree != null) {
                treeCache.put(id, tree);
            }
            if (logger.isTraceEnabled()) { logger.trace("{SQL} Tree {} was not found in cache, retrieved tree from database ({}ms)",id,(System.currentTimeMillis()-start)); }
        } else {
            Long currentCommitIndex = genericRetrieveCommitIndex(Tree.class,id);
            if (currentCommitIndex == null) {
                tree = null;
                treeCache.invalidate(id);
                if (logger.isTraceEnabled()) { logger.trace("{SQL} Tree {} was not found, removing from cache ({}ms)",id,(System.currentTimeMillis()-start)); }
            } else if (!Objects.equals(currentCommitIndex,tree.getCommitIndex())) {
                tree = retrieveTree(id);
                treeCache.put(id, tree);
                if (logger.isTraceEnabled()) { logger.trace("{SQL} Cached tree {} was stale ({} vs {}), retrieved tree from database ({}ms)",id,currentCommitIndex,tree.getCommitIndex(),(System.currentTimeMillis()-start)); }
            } else {
                if (logger.isTraceEnabled()) { logger.trace("{SQL} Retrieved tree {} from cache ({}ms)",id,(System.currentTimeMillis()-start)); }
            }
        }
        return tree;
    }
    
    /*---------------------------------------------------------------------------------------------
     * GENERIC METHODS
     *-------------------------------------------------------------------------------------------*/
    
    public Long genericRetrieveCommitIndex(Class<? extends BaseModel> modelClass, Long id) throws AdapterException {
        Long start = System.currentTimeMillis();
        javax.persistence.Table table = modelClass.getAnnotation(javax.persistence.Table.class);
        String tableName = table.name();
        Session session = this.getSession();
        // Builds a one-column query from the @Table annotation's name and binds the id.
        // uniqueResult gives null when no row matches, and retrieveTreeFromCache treats that null
        // as a removed tree.
        Long result = (Long)session.createQuery("select commitIndex from "+tableName+" where id = :id")
                .setParameter("id", id)
                .uniqueResult();
        if (logger.isTraceEnabled()) { logger.trace("{SQL} Retrieved commit index for {} {} ({}ms)",modelClass.getSimpleName(),id,(System.currentTimeMillis()-start)); }
        return result;
    }
    
	public Integer genericCount(Class<? extends BaseModel> modelClass, Expression expression) throws AdapterException {
        Long start = System.currentTimeMillis();
        Session session = this.getSession();
        // Builds criteria from the expression, or from an empty query when it is null, and
        // replaces the selection with a row-count projection. The count is read as a Number and
        // returned as an Integer.
        Criteria criteria = HibernateQualificationParser.buildCriteria(session, modelClass, expression == null ? new Query() : new Query(expression));
        criteria.setProjection(Projections.rowCount());
        Integer result = ((Number)criteria.uniqueResult()).intValue();
        if (logger.isTraceEnabled()) { logger.trace("{SQL} Counted " + result.toString() + " " + modelClass.getSimpleName() + " " + (result == 1 ? "record " : "records ") + "(" + (System.currentTimeMillis()-start) + "ms)" + (expression == null ? "." : ": " + expression.toString())); }
        return result;
    }
            
    public <T extends BaseModel> void genericDeactivate(Class<T> modelClass, BaseModel... models) throws AdapterException {
        // Checks the identity before any model is touched, repeating genericSave's check, so a
        // missing identity fails before anything is marked inactive.
        if (this.identity == null) {
            throw new AdapterException("Attempting to save record with null Identity.");
        } else if (StringUtils.isBlank(this.identity.getId())) {
            throw new AdapterException("Attempting to save record with blank Identity id.");
        } 
        
        // Only DeactivatableModel instances are marked inactive. A null, an unsaved model with a
        // null id, or any other model type throws, checked in that order. Because genericSave runs
        // only after the loop, nothing is saved when any model throws.
        for (BaseModel model : models) {
            if (model instanceof DeactivatableModel) {
                DeactivatableModel deactivatableModel = (DeactivatableModel)model;
                deactivatableModel.setActive(false);
            } else if (model == null) {
                throw new AdapterException("Attempting to deactivate a null model.");
            } else if (model.getId() == null) {
                throw new AdapterException("Attempting to deactivate an new model.");
            } else {
                throw new AdapterException("Attempting to deactivate a non-deactivatable model: "+model.getClass().getSimpleName());
            }
        }
        
        // Hand off to generic save to perform the actual saving of the record
        // such that we are guaranteed the same identity validation is performed
        // as well as additional pre-saving that might occur.
        genericSave(models);
    }

    public <T extends BaseModel> void genericDelete(Class<T> modelClass, Number... ids) throws AdapterException {
        // Deletes without changing the session filter.
        this.genericDelete(modelClass, null, ids);
    }

    public <T extends BaseModel> void genericDelete(Class<T> modelClass, String deactivatedFilter, Number... ids) throws AdapterException {
    	
        // A null or empty id list returns at once, without touching the session or the identity
        // thread local.
        if (ids != null && ids.length != 0) {
            // Temporarily activate the given session filter, for example
            // "DeactivatedInclude" to be able to physically delete
            // deactivated records.
            if (deactivatedFilter != null) {
                // Applies a requested filter by closing the current session and opening a filtered
                // one in its place.
                if (hasSession()) { closeSession(); }
                openSession(deactivatedFilter);
            }
            
            // Unlike genericSave, this path checks no identity. A null identity id reaches
            // BaseListener's thread local as it is.
            Session session = this.getSession();
        
            // Add the identity id to the thread local for the event listeners.
            BaseListener.setIdentityIdThreadLocal(getIdentityId());
            try {
                // Start new transaction
                session.beginTransaction();

                // Loop through each of the entities
                for (Number id : ids) {
                    // Deletes every id in one transaction through a load proxy. An id whose row
                    // cannot be loaded makes the delete fail, which rolls back every id in the
                    // batch and surfaces as an AdapterException.
                    session.delete(this.<T>genericLoad(modelClass, id));
                }

                // Attempt to commit the transaction
                session.getTransaction().commit();
            } catch(Exception e) {
                try {
                    // A rollback failure is only logged, so the exception that is thrown wraps the
                    // failure that caused the rollback.
                    session.getTransaction().rollback();
                } catch(Exception rbe) {
                    logger.error("Unable to rollback transaction.",rbe);
                }
                throw new AdapterException("Unable to delete "+modelClass.getSimpleName()+" record.",e);
            } finally {
                // Ensure the deactivated filter is back to the default removing
                // the temporary session that was just opened.
                resetSession();
                
                // Remove the identity id from the thread local.
                BaseListener.removeIdentityIdThreadLocal();
            }
        }
    }

    public <T extends BaseModel> T genericLoad(Class<T> modelClass, Number id) throws AdapterException {
        Session session = this.getSession();
        // The id is converted with longValue, so a fractional Number such as 3.9 loads id 3.
        return (T)session.load(modelClass,id.longValue());
    }
    
    public <T extends BaseModel> List<T> genericLoad(Class<T> modelClass, Number[] ids) throws AdapterException {
        List<T> results = new ArrayList<T>();
        Session session = this.getSession();
        for (Number id : ids) {
            results.add((T)session.load(modelClass,id.longValue()));
        }
        return results;
    }
        
    public <T extends BaseModel> T genericRetrieve(Class<T> modelClass, Number id) throws AdapterException {
        Long start = System.currentTimeMillis();
        Session session = this.getSession();
        // Session.get returns an entity the session already holds without running a query, so
        // repeated calls within one session return the same instance.
        T result = (T)session.get(modelClass,id.longValue());
        if (logger.isTraceEnabled()) { logger.trace("{SQL} Retrieved "+modelClass.getSimpleName()+" record #"+id.toString()+" ("+(System.currentTimeMillis()-start)+"ms).");  }
        return result;
    }

    public <T extends BaseModel> T genericRetrieveSingle(Class<T> modelClass, Expression expression) throws AdapterException {
        Long start = System.currentTimeMillis();
        T result = null;
        
        Session session = this.getSession();

        // Limits the query to two rows, which is enough to tell one match from several without
        // reading every duplicate.
        Query query = new Query(expression, Clause.limit(2));
        Criteria criteria = HibernateQualificationParser.buildCriteria(session, modelClass, query);
        
        List<T> results;
        // Logs the adapter query
        BaseListener.startAdapterQuery();
        // BaseListener's query markers bracket the list call, and the end marker runs in finally
        // even when the query throws.
        try {
            results = criteria.list();
        } finally {
            // Logs the adapter query
            BaseListener.endAdapterQuery();
        }

        if (logger.isTraceEnabled()) { logger.trace("{SQL} Retrieved "+results.size()+" "+modelClass.getSimpleName()+" "+(results.size()==1?"record ":"records ")+"("+(System.currentTimeMillis()-start)+"ms)"+(StringUtils.isBlank(query.toString()) ? "." : ": "+query.toString())); }
        
        // No rows leaves the result null and one row is returned. Two rows mean the expression is
        // not unique, and the AdapterException names it.
        if (results.size() == 1) {
            result = results.get(0);
        } else if (results.size() > 1) {
            throw new AdapterException("Mutiple results found for single \""+modelClass.getSimpleName()+"\" query: "+expression.toString());
        }
        
        return modelClass.cast(result);
    }

	public <T extends BaseModel> RecordList<T> genericRetrieveMultipleWithFuzzyCount(Class<T> modelClass, Query query)
			throws AdapterException {
		Long start = System.currentTimeMillis();
		// Initialize basic elements
		RecordList<T> results = new RecordList<T>();

		// if pagination is set, increase the limit by 1 to determine whether or
		// not we should set the more flag in the RecordList result instead of
		// running a count query
		if (query.hasLimit()) {
			// Raises the caller's limit by one to check for a further page without a count query.
			// The passed Query keeps the raised limit after return. For example, with a limit of
			// 25, up to 26 rows are fetched. If 26 arrive, the last is dropped and more is set. If
			// 25 or fewer arrive, more stays unset.
			query.setLimit(query.getLimit() + 1);
		}

		Session session = this.getSession();
		Criteria criteria = HibernateQualificationParser.buildCriteria(session, modelClass, query);

		List<T> records;
		// Logs the adapter query
		BaseListener.startAdapterQuery();
		try {
			records = criteria.list();
		} finally {
			// Logs the adapter query
			BaseListener.endAdapterQuery();
		}

		if (logger.isTraceEnabled()) {
			logger.trace("{SQL} Retrieved " + records.size() + " " + modelClass.getSimpleName() + " "
					+ (records.size() == 1 ? "record " : "records ") + "(" + (System.currentTimeMillis() - start)
					+ "ms)" + (StringUtils.isBlank(query.toString()) ? "." : ": " + query.toString()));
		}

		// Handle setting the more flag by checking if the record count is at
		// the limit
		if (query.hasLimit() && records.size() == query.getLimit()) {
			// Remove the last element from the list
			records.remove(records.size() - 1);
			// Set the more flag true
			results.setMore(true);
		}

		// This variant never sets a count, so only the more flag tells callers whether rows
		// remain.
		results.addAll(records);
		return results;
	}
    
    public <T extends BaseModel> RecordList<T> genericRetrieveMultiple(Class<T> modelClass, Query query) throws AdapterException {
        Long start = System.currentTimeMillis();
        // Initialize basic elements
        RecordList<T> results = new RecordList<T>();
        Session session = this.getSession();

        // Retrieve the detail and summary result and add these results to the
        // record list that will be returned.
        Criteria criteria = HibernateQualificationParser.buildCriteria(session, modelClass, query);

        List<T> records;
        // Logs the adapter query
        BaseListener.startAdapterQuery();
        try {
        	records = criteria.list();
        } finally {
            BaseListener.endAdapterQuery();
        }

        if (logger.isTraceEnabled()) { logger.trace("{SQL} Retrieved "+records.size()+" "+modelClass.getSimpleName()+" "+(records.size()==1?"record ":"records ")+"("+(System.currentTimeMillis()-start)+"ms)"+(StringUtils.isBlank(query.toString()) ? "." : ": "+query.toString())); }

        results.addAll(records);

        // A short page has to be the last one, so no second query is needed: the count is the
        // offset plus the rows fetched. For example, offset 50, limit 25 and 10 rows give 60. A
        // full page instead runs a row count over the expression alone, without limit or offset,
        // and sets more. More is set for any full page, without checking whether rows exist beyond
        // it.
        if (!query.hasLimit() || records.size() < query.getLimit()) {
            results.setCount(query.hasOffset() ? records.size() + query.getOffset() : records.size() );
        } else {
            Long countStart = System.currentTimeMillis();
            Query countQuery = query.hasExpression() ? new Query(query.getExpression()) : new Query();
            Criteria countCriteria = HibernateQualificationParser.buildCriteria(session,modelClass,countQuery);
            countCriteria.setProjection(Projections.rowCount());
            Long count = (Long)countCriteria.uniqueResult();
            results.setCount(count.intValue());
            results.setMore(true);
            if (logger.isTraceEnabled()) { logger.trace("{SQL} Retrieved count of "+results.count()+" "+modelClass.getSimpleName()+" "+(results.count()==1?"record ":"records ")+"("+(System.currentTimeMillis()-countStart)+"ms)"+(countQuery.getExpression() == null ? "." : ": "+countQuery.getExpression().toString())); }
        }
        
        return results;
    }
    
    public RecordList<Task> statelessRetrieveTasks(Query query) throws AdapterException {
        Long start = System.currentTimeMillis();
        // Initialize basic elements
        RecordList<Task> results = new RecordList<Task>();

        // A stateless session bypasses the thread's session and its first-level cache. It is
        // closed in finally, so the returned tasks and triggers are detached.
        StatelessSession session = sessionFactory.openStatelessSession();

        try {
            // Retrieve the detail and summary result and add these results to the
            // record list that will be returned.
            Criteria criteria = HibernateQualificationParser.buildCriteria(session, Task.class, query);

            List<Task> records;
            // Logs the adapter query
            BaseListener.startAdapterQuery();
            try {
                records = criteria.list();
            } finally {
                // Logs the adapter query
                BaseListener.endAdapterQuery();
            }

            if (logger.isTraceEnabled()) { logger.trace("{SQL} Retrieved "+records.size()+" "+Task.class.getSimpleName()+" "+(records.size()==1?"record ":"records ")+"("+(System.currentTimeMillis()-start)+"ms)"+(StringUtils.isBlank(query.toString()) ? "." : ": "+query.toString())); }

            results.addAll(records);

            // Tests >= where genericRetrieveMultiple tests <, but covers the same cases. Unlike
            // that method, it never sets the more flag.
            if (query.hasLimit() && records.size() >= query.getLimit()) {
                Long countStart = System.currentTimeMillis();
                Query countQuery = query.hasExpression() ? new Query(query.getExpression()) : new Query();
                Criteria countCriteria = HibernateQualificationParser.buildCriteria(session, Task.class, countQuery);
                countCriteria.setProjection(Projections.rowCount());
                Long count = (Long)countCriteria.uniqueResult();
                results.setCount(count.intValue());
                if (logger.isTraceEnabled()) { logger.trace("{SQL} Retrieved count of " + results.count() + " " + Task.class + " " + (results.count() == 1 ? "record " : "records ") + "(" + (System.currentTimeMillis() - countStart) + "ms)" + (countQuery.getExpression() == null ? "." : ": " + countQuery.getExpression().toString())); }
            } else {
                results.setCount(query.hasOffset() ? records.size() + query.getOffset() : records.size() );
            }

            // Load the branch head triggers, retrieving each trigger only once
            Map<Long, Trigger> retrievedTriggers = new HashMap<>();
            // Replaces each task's branch head with a trigger fetched explicitly through the
            // stateless session. The map fetches each distinct id only once, so ten tasks sharing
            // two branch heads cost two lookups and share two Trigger instances. An id with no row
            // is remembered as null and sets the task's branch head to null.
            for (Task task : results) {
                if (task.getBranchHeadTrigger() != null) {
                    Long branchHeadTriggerId = task.getBranchHeadTrigger().getId();
                    if (!retrievedTriggers.containsKey(branchHeadTriggerId)) {
                        Trigger branchHeadTrigger = (Trigger) session.get(Trigger.class, branchHeadTriggerId);
                        retrievedTriggers.put(branchHeadTriggerId, branchHeadTrigger);
                    }
                    task.setBranchHeadTrigger(retrievedTriggers.get(branchHeadTriggerId));
                }
            }
        } finally {
            session.close();
        }

        return results;
    }
        
    /*
     * This method handles saving database record entities from the various 
     * singular or plural save methods.  Because of the way the save methods are
     * used, it is important for identity validation to occur in this method.
     */
    public <T extends BaseModel> void genericSave(BaseModel... models) throws AdapterException {
        // A null or empty array returns before the identity check, so saving nothing never fails.
        if (models == null || models.length == 0) {
            // Perform no action
        } else {
            // Ensure an identity has been set for this adapter
            if (this.identity == null) {
                throw new AdapterException("Attempting to save record with null Identity.");
            } else if (StringUtils.isBlank(this.identity.getId())) {
                throw new AdapterException("Attempting to save record with blank Identity id.");
            }

            Session session = this.getSession();

            // Add the identity id to the thread local for the event listeners.
            BaseListener.setIdentityIdThreadLocal(getIdentityId());
            try {

                // Time how long each iteration takes such that we can pull out slow transactions in the log:
                long transactionMetricStarted = System.currentTimeMillis();
                // Per-model timings, kept in insertion order, cover only validation and
                // saveOrUpdate. They are logged after the commit, so only saves that actually
                // committed appear in the slow-transaction log.
                Map<BaseModel,Long> transactionSteps = new LinkedHashMap<>();

                // Start new transaction
                session.beginTransaction();

                // Loop through each of the entities
                for (BaseModel model : models) {
                    long modelMetricStarted = System.currentTimeMillis();
                    // A null entry aborts the whole batch through the AdapterException handler
                    // below, which rolls back everything saved so far in this transaction.
                    if (model == null) {
                        throw new AdapterException("Attempting to save a null record.");
                    } else {
                        try {
                            // Self-validating models are checked against this adapter before they
                            // reach the session. A RecordValidationException stops the batch.
                            if (model instanceof AdapterValidatableModel) {
                                ((AdapterValidatableModel)model).validate(this);
                            }

                            // Null out the updated_at timestamp before saving.
                            model.setUpdatedAt(null);

                            session.saveOrUpdate(model);
                        } catch (RecordValidationException e) {
                            // Attempt to rollback the transaction
                            try {
                                session.getTransaction().rollback();
                            } catch(Exception rbe) {
                                logger.error("Unable to rollback transaction.",rbe);
                            }

                            // After the rollback, the record's base-model violations are appended
                            // to the exception's list, so the caller sees both kinds of errors
                            // together.
                            e.getRecordConstraintViolations().addAll(BaseModel.getBaseViolations(model));

                            // Rethrow the record validation exception such that the stack
                            // trace contains a complete list of validation errors.
                            throw e;
                        }
                        finally
                        {
                            //  Store metric Details
                            transactionSteps.put(model, System.currentTimeMillis() - modelMetricStarted);
                        }
                    }
                }

                // Attempt to commit the transaction
                session.getTransaction().commit();
                session.flush();

                // Once the transaction is committed, we know these results are accurate, so, let us post the transacted items to the logs
                for (Map.Entry<BaseModel,Long> entry : transactionSteps.entrySet()) {
                    // Logs only saves whose own step took at least SLOW_TRANSACTION_THRESHOLD
                    // milliseconds. Commit time is not included in those figures.
                    logSlowTransaction(entry.getKey(),entry.getValue());
                }

                // Logging
                if (logger.isTraceEnabled()) {
                    logger.trace("{SQL} Saved " + models.length + ((models.length == 1 ? " record " : " records ")) + "(" + (System.currentTimeMillis() - transactionMetricStarted) + "ms).");
                    // Next, populate overall log with more details
                    for (BaseModel model : models) {
                        // A commit index of 0 is read as a newly created record, the same rule
                        // logSlowTransaction uses.
                        logger.trace("{SQL} * " + (model.getCommitIndex().equals(0L)?"Created ":"Updated ") + org.hibernate.Hibernate.getClass(model).getSimpleName() + " #" + model.getId());
                    }
                }
            } catch(AdapterException e) {
                try {
                    // Rolls back only while the transaction is still active. The session is then
                    // cleared, and the AdapterException is rethrown without wrapping.
                    if (session.getTransaction().isActive()) {
                        session.getTransaction().rollback();
                    }
                } catch(Exception rbe) {
                    logger.error("Unable to rollback transaction.",rbe);
                }
                logger.trace("{TaskAdapter} caught AdapterException, clearing session");
                // Clearing the session detaches every entity it held, including objects the caller
                // loaded before this save. Those objects have to be reloaded before they are used
                // with this session again.
                session.clear();
                // If this is a record validation exception, just rethrow the
                // exception such that the exception is not wrapped.
                throw e;
            } catch(ConstraintViolationException e) {
                try {
                    session.getTransaction().rollback();
                } catch(Exception rbe) {
                    logger.error("Unable to rollback transaction.",rbe);
                }
                // One of the models contains an invalid field value, so we are
                // building an record validation exception and throwing it.
                logger.trace("{TaskAdapter} caught ConstraintViolationException, clearing session");
                session.clear();
                // A bean validation failure is reported through the first violation's root bean
                // class. The full violation set stays reachable through the wrapped exception.
                ConstraintViolation violation = (ConstraintViolation)e.getConstraintViolations().iterator().next();
                throw new RecordValidationException(violation.getRootBeanClass(),e);
            } catch(org.hibernate.exception.ConstraintViolationException e) {
                try {
                    session.getTransaction().rollback();
                } catch(Exception rbe) {
                    logger.error("Unable to rollback transaction.",rbe);
                }
                // One of the models contains a non-unique value where it should
                // be unique.  It is necessary to loop through the models and
                // determine which model is violating the uniqueness constraint,
                // once we know such a model we can throw the exception.
                BaseModel violatingModel = null;
                List<String> uniquenessViolation = null;
                // A database constraint failure does not say which record caused it. Each model's
                // unique constraints are therefore rechecked in a separate session, and the first
                // model with a conflict is reported with its constraint's column labels. When no
                // conflict is found, a generic AdapterException wraps the failure.
                violationLoop: for (BaseModel model : models) {
                    uniquenessViolation = getUniquenessViolation(model);
                    if (uniquenessViolation != null) {
                        violatingModel = model;
                        break violationLoop;
                    }
                }
                logger.trace("{TaskAdapter} caught ConstraintViolationException, clearing session");
                session.clear();
                if (uniquenessViolation == null) {
                    throw new AdapterException("Unable to save "+(models.length == 1 ? "record" : "records")+".",e);    
                } else {
                    throw new UniquenessViolationException(violatingModel.getClass(),uniquenessViolation,e);
                }
            } catch(StaleObjectStateException e) {
                try {
                    session.getTransaction().rollback();
                } catch(Exception rbe) {
                    logger.error("Unable to rollback transaction.",rbe);
                }
                // One of the models has a stale object, in order to provide more
                // information to the end user
                BaseModel staleModel = null;
                try {
                    // Find the model that has a reference to the stale object
                    for (BaseModel model : models) {
                        String entityName = org.hibernate.Hibernate.getClass(model).getName();
                        // Finds the saved model whose class name and id match the stale entity. If
                        // none matches, the AdapterException raised below is caught just after and
                        // rewrapped as a generic save failure.
                        if (e.getEntityName().equals(entityName) && e.getIdentifier().equals(model.getId())) {
                            staleModel = model;
                            break;
                        }
                    }
                    if (staleModel == null) {
                        throw new AdapterException("Unable to determine stale model instance for "+e.getEntityName()+" #"+e.getIdentifier(),e);    
                    }
                } catch(AdapterException adapterException) {
                    throw new AdapterException("Unable to save "+(models.length == 1 ? "record" : "records")+".",adapterException);
                }

                // Captures the class, id and updatedAt before the refresh, because refresh
                // overwrites the model's fields with the database's current values.
                Class staleModelClass = org.hibernate.Hibernate.getClass(staleModel);
                Long staleModelId = staleModel.getId();
                Date staleModelUpdatedAt = staleModel.getUpdatedAt();

                // Update our session to match the database's version
                session.refresh(staleModel);

                logger.trace("{TaskAdapter} caught StaleObjectStateException, clearing session");
                // Clearing detaches the refreshed model, which the StaleRecordException then
                // carries together with the values captured before the refresh.
                session.clear();

                // Throw the stale record exception such that we have a nice
                // stack trace and the stale record information to expose to
                // the user.
                throw new StaleRecordException(staleModelClass,staleModelId,staleModelUpdatedAt,staleModel,e);
            } catch(Exception e) {
                // Attempt to rollback the transaction
                try {
                    // Any other failure rolls back, clears the session, and is wrapped in an
                    // AdapterException whose message says record or records depending on the batch
                    // size.
                    session.getTransaction().rollback();
                } catch(Exception rbe) {
                    logger.error("Unable to rollback transaction.",rbe);
                }
                logger.trace("{TaskAdapter} caught Exception, clearing session");
                session.clear();
                throw new AdapterException("Unable to save "+(models.length == 1 ? "record" : "records")+".",e);
            } finally {
                // Remove the identity id from the thread local.
                BaseListener.removeIdentityIdThreadLocal();
            }

        }
    }


    /*---------------------------------------------------------------------------------------------
     * HIBERNATE JSON METHODS
     *-------------------------------------------------------------------------------------------*/
    
    public <T extends BaseModel> T jsonHydrate(Class<T> modelClass, Map<String,Object> modelJson) {
        T result;
		try {
			// Creates the instance through the public no-argument constructor. Any reflection
			// failure becomes an unchecked exception naming the class.
			result = modelClass.newInstance();
		} catch (Exception e) {
			throw new RuntimeException("Unable to create new instance for: "+modelClass.getName(),e);
		}
        jsonHydrate(result,modelJson);
        return result;
    }
    
    public void jsonHydrate(BaseModel entity, Map<String,Object> modelJson) {
        // Merges the map into the entity's current values and writes them all at once through the
        // entity persister. The identifier is not among the mapped property names, so an id in the
        // map is not applied. Needs a thread session to resolve the persister and the association
        // proxies.
        Object[] values = buildValueArray(Hibernate.getClass(entity),entity,modelJson);
        SessionImplementor sessionImplementor = (SessionImplementor) this.getSession();
        EntityPersister persister = sessionImplementor.getEntityPersister(Hibernate.getClass(entity).getName(),entity);
        persister.setPropertyValues(entity,values);
    }
    
    public Map<String,Object> jsonRetrieve(Class<? extends BaseModel> modelClass, Long id) throws AdapterException {
        // Looks up by the model's id field, so at most one map comes back, or null when no row
        // matches.
        return jsonRetrieveSingle(
            modelClass,
            BaseModel.getField(modelClass, "id").equalTo(id));
    }
    
	public Map<String,Object> jsonRetrieveSingle(Class<? extends BaseModel> modelClass, Expression expression) throws AdapterException {
        Map<String,Object> result = null;
        RecordList<Map<String,Object>> results = jsonRetrieveMultiple(
            modelClass,
            new Query(expression, Clause.limit(2)));
        
        // Same contract as genericRetrieveSingle: null for no match and an exception for several,
        // with the query limited to two rows.
        if (results.size() == 1) {
            result = results.get(0);
        } else if (results.size() > 1) {
            throw new AdapterException("Mutiple results found for single \""+modelClass.getSimpleName()+"\" query: "+expression.toString());
        }
        
        return result;
    }

    public RecordList<Map<String,Object>> jsonRetrieveMultiple(Class<? extends BaseModel> modelClass, Query query) throws AdapterException {
        Long start = System.currentTimeMillis();
        RecordList<Map<String,Object>> results = new RecordList<Map<String,Object>>();
        Session session = this.getSession();

        // The built query may return plain entities, or Object arrays whose first element is the
        // entity followed by extra selected values. toJsonObject handles both shapes.
        org.hibernate.Query hqlQuery = HibernateQualificationParser.buildQuery(session, modelClass, query);

        List<Object> rows;
        // Logs the adapter query
        BaseListener.startAdapterQuery();
        try {
            rows = hqlQuery.list();
        } finally {
            // Logs the adapter query
            BaseListener.endAdapterQuery();
        }

        if (logger.isTraceEnabled()) { logger.trace("{SQL} Retrieved "+rows.size()+" "+modelClass.getSimpleName()+" "+(rows.size()==1?"record ":"records ")+"("+(System.currentTimeMillis()-start)+"ms)"+(StringUtils.isBlank(query.toString()) ? "." : ": "+query.toString())); }

        // Counts the same way as genericRetrieveMultiple, using genericCount over the expression
        // for a full page, but never sets a more flag.
        if (!query.hasLimit() || rows.size() < query.getLimit()) {
            results.setCount(query.hasOffset() ? rows.size() + query.getOffset() : rows.size());
        } else {
            results.setCount(genericCount(modelClass,query.getExpression()));
        }

        // toJsonObject pairs element i of an array row with name i of this list. The names must
        // therefore follow the order of the columns the built query selects: "this" for the
        // entity, then one "this.<path>" entry per dotted field path.
        List<String> columnNames = new ArrayList<String>();
        columnNames.add("this");
        it_fields: for (Field field : BaseModel.getFields(modelClass).values()) {
            if (field.getPropertyPath().contains(".")) {
                columnNames.add("this."+field.getPropertyPath());
            }
        }
        for (Object row : rows) {
            results.add(toJsonObject(columnNames,row));
        }

        return results;
    }
    
    /**
     * Converts each entity with related fields included, keeping the list order.
     */
    public ArrayList<Object> toJsonObject(List<? extends BaseModel> entities) {
        ArrayList<Object> results = new ArrayList<Object>();
        for (BaseModel entity : entities) {
            results.add(toJsonObject(entity));
        }
        return results;
    }
    
    public TreeMap<String,Object> toJsonObject(BaseModel entity) {
        return toJsonObject(entity,true);
    }
    
    public TreeMap<String,Object> toJsonObject(BaseModel entity, boolean includeRelatedFields) {
        // Builds a map sorted by key that holds the id, every non-collection property and, when
        // requested, the values reached through dotted field paths.
        TreeMap<String,Object> result = new TreeMap<String,Object>();
        
        // Obtain the entity properties and related metadata
        Class<? extends BaseModel> modelClass = org.hibernate.Hibernate.getClass(entity);
        // Reads names, types and values from the factory's metadata for the entity's real class,
        // so a proxy is described as the class it stands for.
        ClassMetadata metadata = getSessionFactory().getClassMetadata(modelClass);
        String[] propertyNames = metadata.getPropertyNames();
        Type[] propertyTypes = metadata.getPropertyTypes();
        Object[] propertyValues = metadata.getPropertyValues(entity);
        
        // Loop through the properties and build the map of values
        Object associatedEntityId;
        Map<String,Object> associatedEntity;
        result.put("id",entity.getId());
        properties: for (int i=0;i<propertyValues.length;i++) {
            // Leaves out collection properties entirely. A many-to-one becomes a nested map that
            // holds only the related id, which is null when the association is null.
            if (!propertyTypes[i].isCollectionType()) {
                if (propertyTypes[i].isEntityType()) {
                    associatedEntityId = propertyValues[i] == null ? null : ((BaseModel)propertyValues[i]).getId();
                    if (result.get(propertyNames[i]) == null) { result.put(propertyNames[i],new TreeMap<String,Object>()); }
                    associatedEntity = (Map<String,Object>)result.get(propertyNames[i]);
                    associatedEntity.put("id", associatedEntityId);
                } else {
                    // Integer is tested before Number, so Integers are widened to Long while other
                    // numbers pass through unchanged. Dates, including subclasses such as
                    // java.sql.Timestamp, become strings in the UTC pattern below. Any other type
                    // throws.
                    if (propertyValues[i] instanceof Integer) {
                        result.put(propertyNames[i], Long.valueOf(((Integer)propertyValues[i])));
                    } else if (propertyValues[i] == null || propertyValues[i] instanceof Boolean || propertyValues[i] instanceof String || propertyValues[i] instanceof Number) {
                        result.put(propertyNames[i], propertyValues[i]);
                    } else if (propertyValues[i] instanceof java.util.Date) {
                        // Creates a new formatter for each value, set to UTC, with the Z appended
                        // as literal text.
                        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                        String value = formatter.format((java.util.Date) propertyValues[i]);
                        result.put(propertyNames[i], value);
                    } else {
                        throw new RuntimeException("Unknown "+entity.getClass().getName()+"#"+propertyNames[i]+" type: "+propertyValues[i].getClass());
                    }
                }
            }
        }
        
        // For a path such as a.b.c, walks a and then b through class metadata, creates the nested
        // maps result.a and result.a.b, and stores c's value there. If a value along the way is
        // null, the key at that depth is set to null instead, replacing any nested id map written
        // above. Values here are stored raw, without the Integer or date conversion applied above.
        if (includeRelatedFields) {
            // Loop through the fields and add any associated entity properties
            it_fields: for (Field field : BaseModel.getFields(modelClass).values()) {
                // Identify if this is a related entity field
                if (field.getPropertyPath().contains(".")) {
                    // Tokenize the properties for this field and initialize variables
                    List<String> propertyParts = Arrays.asList(field.getPropertyPath().split("\\."));
                    String currentProperty = propertyParts.get(0);
                    Map<String,Object> currentResultObject = result;
                    Object currentValue = entity;
                    // Loop through the properties find the current property value and result object
                    it_propertyParts: for (int pathIndex=0;pathIndex<(propertyParts.size()-1);pathIndex++) {
                        currentValue = getSessionFactory().getClassMetadata(org.hibernate.Hibernate.getClass(currentValue)).getPropertyValue(currentValue, currentProperty);
                        if (currentValue == null) { break it_propertyParts; }
                        // Identify if there is a result object for this depth
                        if (currentResultObject.get(currentProperty) == null) { currentResultObject.put(currentProperty,new TreeMap<String,Object>()); } 
                        currentResultObject = (Map<String,Object>)currentResultObject.get(currentProperty);
                        currentProperty = propertyParts.get(pathIndex+1);
                    }

                    // Set the current property value
                    if (currentValue == null) {
                        currentResultObject.put(currentProperty, null);
                    } else {
                        ClassMetadata modelMetadata;
                        modelMetadata = getSessionFactory().getClassMetadata(org.hibernate.Hibernate.getClass(currentValue));
                        // Reads the identifier separately because it is not one of the class's
                        // mapped property names.
                        if (currentProperty.equals(modelMetadata.getIdentifierPropertyName())) {
                            currentResultObject.put(currentProperty, modelMetadata.getIdentifier(currentValue,(SessionImpl)getSession()));
                        } else {
                            currentResultObject.put(currentProperty, modelMetadata.getPropertyValue(currentValue,currentProperty));
                        }
                    }
                }
            }
        }
        
        return result;
    }
    
    public TreeMap<String,Object> toJsonObject(List<String> columnNames,Object row) {
        return toJsonObject(columnNames,row,false);
    }
    
    public TreeMap<String,Object> toJsonObject(List<String> columnNames,Object row,boolean includeRelatedFields) {
        TreeMap<String,Object> result;
        
        // An entity row is converted directly. For an array row, the first element is converted
        // without related fields, then each extra column is placed by its dotted name with the
        // leading "this" skipped. For example, "this.sourceRoot.name" becomes
        // result.sourceRoot.name.
        if (row instanceof BaseModel) {
            result = toJsonObject((BaseModel)row,includeRelatedFields);
        } else {
            Object[] resultSet = (Object[])row;
            result = toJsonObject((BaseModel)resultSet[0],false);
            columns: for (int columnIndex=1;columnIndex<columnNames.size();columnIndex++) {
                List<String> propertyParts = Arrays.asList(columnNames.get(columnIndex).split("\\."));
                Map<String,Object> parent = result;
                // Starts at index 1 to skip "this" and stops before the last part, which becomes
                // the key set below.
                propertyLoop: for (int pathIndex=1;pathIndex<propertyParts.size()-1;pathIndex++) {
                    // Loop through the properties finding the related record
                    if (parent.get(propertyParts.get(pathIndex)) == null) { parent.put(propertyParts.get(pathIndex),new TreeMap<String,Object>()); } 
                    parent = (Map<String,Object>)parent.get(propertyParts.get(pathIndex));
                }
                // Set the associated field
                parent.put(propertyParts.get(propertyParts.size()-1), resultSet[columnIndex]);
            }
        }
        
        return result;
    }
    
    /*---------------------------------------------------------------------------------------------
     * HELPER METHODS
     *-------------------------------------------------------------------------------------------*/
    
    private Object[] buildValueArray(Class modelClass, BaseModel entity, Map<String,Object> properties) {
        // Returns one value per mapped property, in the metadata's property order, as
        // setPropertyValues expects. A simple property takes the map's value whenever its key is
        // present, even a null value. A many-to-one reads the nested map's id: a non-null id loads
        // a proxy, a null id clears the association, and a missing map or id key keeps the current
        // value. Collections keep their current value.
        List<Object> results = new ArrayList<Object>();
        ClassMetadata metadata = getSessionFactory().getClassMetadata(modelClass);
        for (String propertyName : metadata.getPropertyNames()) {
            Type propertyType = metadata.getPropertyType(propertyName);
            Object value = metadata.getPropertyValue(entity, propertyName);
            if (!propertyType.isAssociationType()) {
                if (properties.containsKey(propertyName)) { value = properties.get(propertyName); }
            } else if (propertyType.isEntityType()) {
                Map<String,Object> parentEntity = (Map<String,Object>)properties.get(propertyName);
                if (parentEntity != null && parentEntity.containsKey("id")) {
                    Object id = parentEntity.get("id");
                    if (id != null) {
                        // The id goes through toString, so both 42 and "42" load id 42. Any
                        // non-numeric text throws NumberFormatException.
                        Long entityId = Long.valueOf(id.toString());
                        value = getSession().load(propertyType.getReturnedClass(), entityId);
                    } else {
                        value = null;
                    }
                }
            }
            if (value != null) {
                // Parses date strings with the pattern that toJsonObject writes. Integer and Long
                // properties convert whatever Number arrives, for example a Long 5 into an Integer
                // 5. A non-Number value for those properties throws ClassCastException.
                if (propertyType.getReturnedClass() == java.util.Date.class && value instanceof String) {
                    try {
                        value = DateUtils.parseDate((String)value,"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                    } catch(Exception e) {
                        throw new RuntimeException("Unable to parse date: "+value,e);
                    }
                } else if (propertyType.getReturnedClass() == Integer.class) {
                    value = ((Number)value).intValue();
                } else if (propertyType.getReturnedClass() == Long.class) {
                    value = ((Number)value).longValue();
                }
            }
            results.add(value);
        }
        return results.toArray(new Object[results.size()]);        
    }
    
    private <T extends BaseModel> List<String> getUniquenessViolation(T model) {
        // Finds the first unique constraint on the model's @Table annotation whose columns a
        // stored row already matches, and returns that constraint's column labels. Returns null
        // when no constraint matches or the check itself fails.
        List<String> result = null;
        Class modelClass = Hibernate.getClass(model);

        // Obtain the table annotation for the model class
        Table annotation = (Table)modelClass.getAnnotation(Table.class);
        // Column names come from the entity persister, which maps each property to its table
        // columns.
        AbstractEntityPersister metadata = (AbstractEntityPersister)sessionFactory.getClassMetadata(modelClass);

        // Iterate through all of the property names and store the column names
        // mapped to the familiar label.  This will be used to provide pretty
        // labels in the exception the user will see.
        Map<String,String> columnNamesToPropertyLabels = new LinkedHashMap<String,String>();
        // Gives each single-column property's column a display label. The label is the field named
        // after the property, otherwise the field for its .id path, otherwise the bare property
        // name. Properties spanning several columns get no label.
        for (String propertyName : metadata.getPropertyNames()) {
            String[] columnNames = metadata.getPropertyColumnNames(propertyName);
            if (columnNames.length == 1) {
                Field field = BaseModel.getField(modelClass, propertyName);
                if (field != null) {
                    columnNamesToPropertyLabels.put(columnNames[0],field.getName());
                } else {
                    field = BaseModel.getField(modelClass, propertyName+".id");
                    if (field != null) {
                        columnNamesToPropertyLabels.put(columnNames[0],field.getName());
                    } else {
                        columnNamesToPropertyLabels.put(columnNames[0],propertyName);
                    }
                }
            }
        }

        // Use a separate session so the current thread's session is left
        // untouched.
        Session session = getSessionFactory().openSession();
        try {
            session.beginTransaction();
            // Iterate through all of the property names and column that are
            // just one column and store in a map that maps column names to the
            // loaded values stored in the model.
            Map<String,Object> values = new LinkedHashMap<String,Object>();
            // Values are keyed by column name and read from the model in memory, so the check
            // compares the values being saved, not the ones stored for this record.
            for (String propertyName : metadata.getPropertyNames()) {
                String[] columnNames = metadata.getPropertyColumnNames(propertyName);
                if (columnNames.length == 1) {
                    values.put(columnNames[0], metadata.getPropertyValue(model, propertyName));
                }
            }
            
            // Loop through all of the unique constraints
            constraintLoop: for (UniqueConstraint constraint : annotation.uniqueConstraints()) {
                // Builds one count query per constraint. Null values become IS NULL tests, because
                // an equality test never matches null, and other columns become parameters named
                // after the column. For example, a constraint on code and parent_id with parent_id
                // null yields SELECT count(*) FROM <table> WHERE code = :code AND parent_id IS
                // NULL.
                List<String> criterions = new ArrayList<String>();
                for (String columnName : constraint.columnNames()) {
                    if (values.get(columnName) == null) {
                        criterions.add(columnName+" IS NULL");
                    } else {
                        criterions.add(columnName+" = :"+columnName);
                    }
                }

                String expression = "SELECT count(*) FROM "+annotation.name()+" WHERE "+StringUtils.join(criterions," AND ");
                System.out.println(expression);
                SQLQuery query = session.createSQLQuery(expression);
                for (String columnName : constraint.columnNames()) {
                    // A constraint column that is not a single-column property throws here. The
                    // catch below only logs it, so no conflict is reported for that constraint or
                    // any constraint after it.
                    if (!values.containsKey(columnName)) {
                        throw new RuntimeException("Unknown column name: "+columnName);
                    } else if (values.get(columnName) != null) {
                        // Binds only the non-null values, matching the placeholders created above.
                        query.setParameter(columnName,values.get(columnName));
                    }
                }
                
                // This model violates the current unique constraints and
                // therefore is violating the uniqueness of tha table.
                if (((Number)query.uniqueResult()).doubleValue() > 0) {
                    // The first constraint with any matching row wins, and its labels are returned
                    // in the constraint's column order.
                    result = new ArrayList<String>();
                    for (String columnName : constraint.columnNames()) {
                        result.add(columnNamesToPropertyLabels.get(columnName));
                    }
                    break constraintLoop;
                }
            }
            
            session.getTransaction().commit();
        } catch(Exception e) {
            // Logs and swallows any failure during the check, so genericSave still throws,
            // reporting a generic save failure when no conflict was identified.
            logger.warn("Encountered SQL exception checking for uniqueness violations.",e);
        } finally {
            session.close();
        }
        
        // Leave the "Deactivated At" column out of the reported violation.
        if (result != null) {
            result.remove("Deactivated At");
        }
        
        return result;
    }
    
    public Map<String,Integer> countMissingTreeXmlReferencesByType() throws AdapterException {
        // Counts, per definition type, the distinct definition ids that active trees' XML
        // references, that are not integrated, and that match neither a task handler nor an active
        // tree with the same definition id. The left joins with IS NULL filters keep only
        // references that have no such match. The handler join ignores handler status.
        Map<String,Integer> results = new TreeMap<String,Integer>();

        StringBuilder query = new StringBuilder()
            .append("SELECT ")

            // References
            .append("reference.Definition_Type as definitionType, ")
            
            // Counts
            .append("count(DISTINCT reference.Definition_Id) as referenceCount ")

            // Tables
            .append("FROM Tree_Xml_References reference ")
            .append("INNER JOIN Trees associatedTree ")
                .append("ON reference.Tree_Xml_Id = associatedTree.Tree_Xml_Id ")
                .append("AND associatedTree.Active = :treeIsActive ")
            .append("LEFT OUTER JOIN Task_Handlers handler ")
                .append("ON reference.Definition_Id = handler.Definition_Id ")
            .append("LEFT OUTER JOIN Trees routine ")
                .append("ON reference.Definition_Id = routine.Definition_Id ")
                .append("AND routine.Active = :routineIsActive ")

            // Filters
            .append("WHERE reference.Is_Integrated = :isIntegrated ")
            .append("AND routine.Definition_Id IS NULL ")
            .append("AND handler.Definition_Id IS NULL ")
    
            // Grouping
            .append("GROUP BY reference.Definition_Type");
        
        long start = System.currentTimeMillis();
        // Binds both Active flags to true and Is_Integrated to false. Each count comes back as a
        // BigInteger and is read as an int below.
        List<Object[]> rows = getSession().createSQLQuery(query.toString())
            .addScalar("definitionType", StandardBasicTypes.STRING)
            .addScalar("referenceCount", StandardBasicTypes.BIG_INTEGER)
            .setParameter("treeIsActive", true)
            .setParameter("routineIsActive", true)
            .setParameter("isIntegrated", false)
            .list();

        if (logger.isTraceEnabled()) {
            long duration = System.currentTimeMillis()-start;
            logger.trace("Counted missing tree xml references ("+duration+"ms)");
        }

        // Maps each definition type to its count. Handler and Routine are then added as 0 when
        // absent, so three missing handlers and no missing routines yield {Handler=3, Routine=0}.
        for (Object[] row : rows) {
            String definitionType = (String)row[0];
            Integer missingCount = ((Number)row[1]).intValue();
            results.put(definitionType, missingCount);
        }
        
        // Make sure there are both Handler and Routine, even if missing
        if (results.get("Handler") == null) { results.put("Handler", 0); }
        if (results.get("Routine") == null) { results.put("Routine", 0); }

        return results;
    }
    
    public ArrayList<Map<String,Object>> retrieveMissingTreeXmlReferencesByTree(Tree tree) {
        // Lists every unresolved, non-integrated reference in one tree's XML, one entry per
        // reference row with its type, definition id and node count. It uses the same anti-join as
        // countMissingTreeXmlReferencesByType. The tree must have tree XML, because that XML's id
        // is bound as a parameter.
        ArrayList<Map<String,Object>> results = new ArrayList<Map<String,Object>>();

        // Define the query
        StringBuilder query = new StringBuilder()
            // Select
            .append("SELECT ")
            // References
            .append("reference.Definition_Type as definitionType, ")
            .append("reference.Definition_Id as definitionId, ")
            .append("reference.Count_Column as definitionCount ")
            // Tables
            .append("FROM Tree_Xml_References reference ")
            .append("INNER JOIN Trees associatedTree ")
            .append("ON reference.Tree_Xml_Id = associatedTree.Tree_Xml_Id ")
            .append("AND associatedTree.Active = :treeIsActive ")
            .append("LEFT OUTER JOIN Trees routine ")
            .append("ON reference.Definition_Id = routine.Definition_Id ")
            .append("AND routine.Active = :routineIsActive ")
            .append("LEFT OUTER JOIN Task_Handlers handler ")
            .append("ON reference.Definition_Id = handler.Definition_Id ")
            // Filter
            .append("WHERE reference.Tree_Xml_Id = :treeXmlId ")
            .append("AND reference.Is_Integrated = :isIntegrated ")
            .append("AND routine.Definition_Id IS NULL ")
            .append("AND handler.Definition_Id IS NULL ");

        // Execute the query
        long start = System.currentTimeMillis();
        List<Object[]> rows = getSession()
            .createSQLQuery(query.toString())
            .addScalar("definitionType",StandardBasicTypes.STRING)
            .addScalar("definitionId",StandardBasicTypes.STRING)
            .addScalar("definitionCount",StandardBasicTypes.BIG_INTEGER)
            // Filter Values
            .setParameter("isIntegrated", false)
            .setParameter("treeIsActive", true)
            .setParameter("routineIsActive", true)
            .setParameter("treeXmlId", tree.getTreeXml().getId())
            .list();
        
        if (logger.isTraceEnabled()) {
            long duration = System.currentTimeMillis()-start;
            logger.trace("Retrieved all of the missing references for the \""+tree.getTitle()+"\" "+tree.getType()+" ("+duration+"ms)");
        }

        for (Object[] row : rows) {
            Map<String,Object> result = new LinkedHashMap<String,Object>();
            result.put("type",row[0]);
            result.put("definitionId",(String)row[1]);
            result.put("nodeCount", ((Number)row[2]).intValue());
            results.add(result);
        }

        return results;
    }
    
    public ArrayList<Map<String,Object>> retrieveMissingTreeXmlReferencesByType(String definitionType) {
        // Groups the unresolved references of one definition type by definition id. treeCount
        // counts distinct trees of type Tree that share the referencing XML, and routineCount
        // counts distinct global or local routines that share it. nodeCount sums Count_Column over
        // the joined rows. Counting a column the left join left null adds nothing, so an id used
        // only by routines gets treeCount 0.
        ArrayList<Map<String,Object>> results = new ArrayList<Map<String,Object>>();

        // Define the query
        StringBuilder query = new StringBuilder()
            // Select
            .append("SELECT ")
            // References
            .append("reference.Definition_Id as definitionId, ")
            // Counts
            .append("count(DISTINCT referencingTree.id) as treeCount, ")
            .append("count(DISTINCT referencingRoutine.id) as routineCount, ")
            .append("sum(reference.Count_Column) as nodeCount ")
            // Tables
            .append("FROM Tree_Xml_References reference ")
            .append("INNER JOIN Trees associatedTree ")
                .append("ON reference.Tree_Xml_Id = associatedTree.Tree_Xml_Id ")
                .append("AND associatedTree.Active = :treeIsActive ")
            .append("LEFT OUTER JOIN Task_Handlers handler ")
                .append("ON reference.Definition_Id = handler.Definition_Id ")
            .append("LEFT OUTER JOIN Trees routine ")
                .append("ON reference.Definition_Id = routine.Definition_Id ")
                .append("AND routine.Active = :routineIsActive ")
            .append("LEFT OUTER JOIN Trees referencingTree ")
                .append("ON reference.Tree_Xml_Id = referencingTree.Tree_Xml_Id ")
                .append("AND referencingTree.Type_Column = :treeType ")
            .append("LEFT OUTER JOIN Trees referencingRoutine ")
                .append("ON reference.Tree_Xml_Id = referencingRoutine.Tree_Xml_Id ")
                .append("AND (")
                .append("referencingRoutine.Type_Column = :globalRoutineType OR ")
                .append("referencingRoutine.Type_Column = :localRoutineType")
                .append(") ")
            // Filter
            .append("WHERE reference.Definition_Type = :definitionType ")
            .append("AND reference.Is_Integrated = :isIntegrated ")
            .append("AND routine.Definition_Id IS NULL ")
            .append("AND handler.Definition_Id IS NULL ")
            // Grouping
            .append("GROUP BY reference.Definition_Id");

        // Execute the query
        long start = System.currentTimeMillis();
        // The tree type is bound to Tree and the routine types to Global Routine and Local
        // Routine, so any other tree type counts toward neither column.
        List<Object[]> rows = getSession()
            .createSQLQuery(query.toString())
            // Selected Columns
            .addScalar("definitionId",StandardBasicTypes.STRING)
            .addScalar("treeCount",StandardBasicTypes.BIG_INTEGER)
            .addScalar("routineCount",StandardBasicTypes.BIG_INTEGER)
            .addScalar("nodeCount",StandardBasicTypes.BIG_INTEGER)
            // Filter Values
            .setParameter("treeIsActive", true)
            .setParameter("routineIsActive", true)
            .setParameter("definitionType", definitionType)
            .setParameter("isIntegrated", false)
            // Other
            .setParameter("treeType", "Tree")
            .setParameter("globalRoutineType", "Global Routine")
            .setParameter("localRoutineType", "Local Routine")
            .list();
        
        if (logger.isTraceEnabled()) {
            long duration = System.currentTimeMillis()-start;
            logger.trace("Retrieved all missing "+definitionType+"s ("+duration+"ms)");
        }

        for (Object[] row : rows) {
            Map<String,Object> result = new LinkedHashMap<String,Object>();
            result.put("definitionId",(String)row[0]);
            result.put("treeCount",((Number)row[1]).intValue());
            result.put("routineCount",((Number)row[2]).intValue());
            // The summed node count is returned under totalNodeCount, not nodeCount.
            result.put("totalNodeCount", ((Number)row[3]).intValue());
            results.add(result);
        }

        return results;
    }
    
    public ArrayList<Map<String,Object>> retrieveTreeXmlReferenceUsage(String definitionId) {
        // Lists where a definition id is used: every active tree in an active source root whose
        // XML references it, whether or not the definition exists, ordered by type, source, group
        // and name.
        ArrayList<Map<String,Object>> results = new ArrayList<Map<String,Object>>();

        // Define the query
        StringBuilder query = new StringBuilder()
            // Select
            .append("SELECT ")
            // References
            .append("associatedTree.Type_Column as treeType, ")
            .append("associatedSource.Name as source, ")
            .append("associatedTree.Source_Group as sourceGroup, ")
            .append("associatedTree.Name as name, ")
            .append("associatedTree.Id as id, ")
            .append("associatedTree.Updated_At as updatedAt, ")
            .append("associatedTree.Definition_Id as definitionId, ")
            // Counts
            .append("reference.Count_Column as nodeCount ")
            // Tables
            .append("FROM Tree_Xml_References reference ")
            .append("INNER JOIN Trees associatedTree ")
                .append("ON reference.Tree_Xml_Id = associatedTree.Tree_Xml_Id ")
                .append("AND associatedTree.Active = :treeIsActive ")
            .append("INNER JOIN Source_Roots associatedSource ")
                .append("ON associatedTree.Source_Root_Id = associatedSource.Id ")
                .append("AND associatedSource.Active = :sourceIsActive ")
            // Filter
            .append("WHERE reference.Definition_Id = :definitionId ")
            // Ordering
            .append("ORDER BY treeType, source, sourceGroup, name");

        // Execute the query
        long start = System.currentTimeMillis();
        // The order of the addScalar calls fixes each row array's layout. definitionId, declared
        // last here, is therefore read from index 7, even though it sits earlier in the select
        // list.
        List<Object[]> rows = getSession()
            .createSQLQuery(query.toString())
            // Selected Columns
            .addScalar("treeType",StandardBasicTypes.STRING)
            .addScalar("source",StandardBasicTypes.STRING)
            .addScalar("sourceGroup",StandardBasicTypes.STRING)
            .addScalar("name",StandardBasicTypes.STRING)
            .addScalar("id",StandardBasicTypes.INTEGER)
            .addScalar("updatedAt",StandardBasicTypes.TIMESTAMP)
            .addScalar("nodeCount",StandardBasicTypes.BIG_INTEGER)
            .addScalar("definitionId",StandardBasicTypes.STRING)
            // Filter Values
            .setParameter("treeIsActive", true)
            .setParameter("sourceIsActive", true)
            .setParameter("definitionId", definitionId)
            .list();
        
        if (logger.isTraceEnabled()) {
            long duration = System.currentTimeMillis()-start;
            logger.trace("Retrieved usage of \""+definitionId+"\" ("+duration+"ms)");
        }

        // One UTC formatter serves every row of this call and writes updatedAt in the same pattern
        // toJsonObject uses.
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (Object[] row : rows) {
            Map<String,Object> result = new LinkedHashMap<String,Object>();
            result.put("type",row[0]);
            result.put("source",row[1]);
            result.put("group",row[2]);
            result.put("name",row[3]);
            // definitionId is added only when present, so trees without one omit the key.
            if (row[7] != null) {
                result.put("definitionId", (String)row[7]);
            }
            result.put("id", ((Number)row[4]).longValue());
            // Global routines are titled by name alone. Every other tree type gets the title
            // Tree.getTitle builds from source, group and name.
            if ("Global Routine".equals((String)row[0])) {
                result.put("title", (String)row[3]);
            } else {
                result.put("title", Tree.getTitle((String)row[1],(String)row[2],(String)row[3]));
            }
            result.put("updatedAt",formatter.format(row[5]));
            result.put("nodeCount", ((Number)row[6]).intValue());
            results.add(result);
        }

        return results;
    }

    /*---------------------------------------------------------------------------------------------
     * LOGGING METHODS
     *-------------------------------------------------------------------------------------------*/

    private void logSlowTransaction(BaseModel model,long duration)
    {
        // Logs nothing below the threshold. At or above it, the action is creation for a commit
        // index of 0 and update otherwise. With the default 1000ms, an update of Group #7 that
        // took 1200ms logs "Group update over 1.0 second: Group 7 updated in 1200ms."
        if (duration >= SLOW_TRANSACTION_THRESHOLD) {
            String actionName = model.getCommitIndex().equals(0L)?"creation":"update";
            String actionPastTense = "creation".equals(actionName)?"created":"updated";
            Class modelClass = org.hibernate.Hibernate.getClass(model);

            // Tasks and triggers are described by run id, record id, node name and node id, and
            // locks by run id, lock id and node id.
            if (modelClass.equals(com.norlelio.task.models.Task.class)) {
                com.norlelio.task.models.Task task = (com.norlelio.task.models.Task)model;
                logger.info("Task {} over {}: Run {} task {} for the {} (\"{}\") node {} in {}ms.",
                    actionName,
                    getSlowTransactionLabel(),
                    task.getExecution().getId(),
                    task.getId(),
                    task.getNodeName(),
                    task.getNodeId(),
                    actionPastTense,
                    duration);
            } else if (modelClass.equals(com.norlelio.task.models.TaskLock.class)) {
                com.norlelio.task.models.TaskLock lock = (com.norlelio.task.models.TaskLock)model;
                logger.info("Lock {} over {}: Run {} lock {} for the {} node {} in {}ms.",
                    actionName,
                    getSlowTransactionLabel(),
                    lock.getExecutionId(),
                    lock.getId(),
                    lock.getNodeId(),
                    actionPastTense,
                    duration);
            } else if (modelClass.equals(com.norlelio.task.models.Trigger.class)) {
                com.norlelio.task.models.Trigger trigger = (com.norlelio.task.models.Trigger)model;
                logger.info("Trigger {} over {}: Run {} trigger {} for the {} (\"{}\") node {} in {}ms.",
                    actionName,
                    getSlowTransactionLabel(),
                    trigger.getExecution().getId(),
                    trigger.getId(),
                    trigger.getNodeName(),
                    trigger.getNodeId(),
                    actionPastTense,
                    duration);
            } else {
                // Other models use their simple class name, except that Execution is logged as Run
                // and a class named Exception as Error.
                String className = modelClass.getSimpleName();
                // Log executions as runs and exceptions as errors.
                if ("Execution".equals(className)) {
                    className = "Run";
                } else if ("Exception".equals(className)) {
                    className = "Error";
                }
                logger.info("{} {} over {}: {} {} {} in {}ms.",
                    className,
                    actionName,
                    getSlowTransactionLabel(),
                    className,
                    model.getId(),
                    actionPastTense,
                    duration);
            }
        }
    }
}
