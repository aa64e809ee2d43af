/*
 * Builds one Hibernate SessionFactory from a configuration file plus optional overriding
 * properties, then hands out TaskAdapters that share that configuration and factory, one per
 * caller Identity. The steps run in a fixed order. A bootstrap registry carrying BaseIntegrator is
 * created, the file is loaded, the overrides are applied, a standard registry is built from the
 * final properties, and the factory is built from that registry.
 */
package com.norlelio.task.adapters;

import com.norlelio.core.v1.authentication.Identity;

import java.util.Map;

import org.hibernate.SessionFactory;
import org.hibernate.boot.registry.BootstrapServiceRegistry;
import org.hibernate.boot.registry.BootstrapServiceRegistryBuilder;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.cfg.Configuration;
import org.hibernate.service.ServiceRegistry;

public class TaskAdapterFactory {
    
    private Configuration hibernateConfiguration;
    private SessionFactory sessionFactory;
    
    public TaskAdapterFactory(String configurationFile) {
        // A null map means the settings in the file are used unchanged.
        this(configurationFile, null);
    }
    
    public TaskAdapterFactory(String configurationFile, Map<String, String> configurationProperties) {
        BootstrapServiceRegistry bootstrapServiceRegistry = new BootstrapServiceRegistryBuilder()
            .with(new BaseIntegrator())
            .build();
        
        hibernateConfiguration = new Configuration().configure(configurationFile);
        if (configurationProperties != null) {
            // These are applied after configure(), so an entry here replaces the value of the same
            // key from the file.
            for (Map.Entry<String, String> entry : configurationProperties.entrySet()) {
                hibernateConfiguration.setProperty(entry.getKey(), entry.getValue());
            }
        }
        
        // The registry reads the configuration's properties after the overrides, so overridden
        // connection settings reach the built factory.
        ServiceRegistry serviceRegistry = new StandardServiceRegistryBuilder(bootstrapServiceRegistry)
            .applySettings(hibernateConfiguration.getProperties())
            .build();
        
        sessionFactory = hibernateConfiguration.buildSessionFactory(serviceRegistry);
    }

    public TaskAdapter getAdapter(Identity identity) {
        // Each call makes a new adapter, but all adapters share the single SessionFactory built in
        // the constructor.
        return new TaskAdapter(hibernateConfiguration, sessionFactory, identity);
    }
}
