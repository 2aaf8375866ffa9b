/*
 * Lists every binding directly under java:comp/env and returns them keyed by lower-cased name,
 * plus sparkler.app.environment set to Tomcat. A naming failure is logged and rethrown unchecked,
 * so SparklerEnv.init fails rather than starting with no settings. Native names equal setting
 * names, so error messages name the entry as bound.
 */
package com.ixrovo.bizsys.sparkler.config;

import java.util.HashMap;
import java.util.Map;

import javax.naming.Binding;
import javax.naming.InitialContext;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * Reads settings from the JNDI environment entries under java:comp/env, such as the Environment
 * elements of a Tomcat context file. Values keep the types the entries declare.
 */
public class TomcatMapper implements EnvironmentMapper {
    public static final String TOMCAT_NAME = "Tomcat";
    private static final String ENVIRONMENT_CONTEXT = "java:comp/env";
    private static final Logger logger = Logger.getLogger(TomcatMapper.class);

    private final InitialContext context;

    public TomcatMapper(InitialContext context) {
        this.context = context;
    }

    @Override
    public Map<String, Object> getEnvironment() {
        Map<String, Object> environment = new HashMap<String, Object>();
        try {
            NamingEnumeration<Binding> bindings = context.listBindings(ENVIRONMENT_CONTEXT);
            while (bindings.hasMore()) {
                Binding binding = bindings.next();
                // Lower-casing lets an entry bound as Sparkler.Tableau.Port match the lower-case
                // keys SparklerEnv looks up; names differing only in case overwrite each other.
                environment.put(binding.getName().toLowerCase(), binding.getObject());
            }
        } catch (NamingException e) {
            logger.error("Exception loading Tomcat environment entries under " + ENVIRONMENT_CONTEXT + " at startup.", e);
            throw new RuntimeException(e);
        }
        // Put after the loop, so it overrides a bound entry of the same name.
        environment.put("sparkler.app.environment", getEnvironmentType());
        return environment;
    }

    @Override
    public String getEnvironmentType() {
        return TOMCAT_NAME;
    }

    @Override
    public String getNativeEnvironmentVariableName(String sparklerVariablename) {
        // Entries are named as the settings are.
        return sparklerVariablename;
    }
}
