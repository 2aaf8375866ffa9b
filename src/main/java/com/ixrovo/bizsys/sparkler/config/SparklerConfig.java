package com.ixrovo.bizsys.sparkler.config;

import com.ixrovo.bizsys.sparkler.client.HttpProxyTrustedTicketClientImpl;
import com.ixrovo.bizsys.sparkler.client.TrustedTicketClient;
import com.ixrovo.bizsys.sparkler.client.TrustedTicketClientImpl;
import com.ixrovo.bizsys.sparkler.domain.DefaultEmbedSettings;
import com.ixrovo.bizsys.sparkler.domain.ProxyConfig;
import com.ixrovo.bizsys.sparkler.utils.SparklerUtils;
import com.ixrovo.bizsys.sparkler.web.EmbeddedServer;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.annotation.PostConstruct;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.velocity.app.VelocityEngine;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.context.annotation.aspectj.EnableSpringConfigured;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

/**
 * Main configuration class for Sparkler.
 *
 * This class will automatically scan all spring beans in com.ixrovo.bizsys.sparkler and used to define browsable resources.
 *
 */
@Configuration
@EnableWebMvc
@EnableSpringConfigured
@ComponentScan("com.ixrovo.bizsys.sparkler")
@Profile("sparkler")
public class SparklerConfig extends WebMvcConfigurerAdapter {
    private static final Logger logger = Logger.getLogger(SparklerConfig.class);

    /**
     * Chooses the environment source once, in this order: a Jetty properties file, then Heroku
     * variables, then the JNDI naming context.
     */
    public SparklerConfig () {
        // Initialize Enviroment variables.
        //There sources, in this order
        //- Embeded Jetty file
        //- Heroku variables
        //- Tomcat Native naming context (sparkler.xml)
        try {
            if (EmbeddedServer.getPropertiesFilename() != null) {
                SparklerEnv.init(new JettyMapper());
            } else if (System.getenv("sparkler.sfdc.consumersecret".toUpperCase().replace('.', '_')) !=null) {
                SparklerEnv.init(new HerokuMapper());
            } else {
                SparklerEnv.init(new TomcatMapper(new InitialContext()));
            }
        } catch (NoInitialContextException e) {
            logger.error("Unable to load environment variables. Make sure Heroku environment variables are set.");
            throw new RuntimeException(e);
        } catch (NamingException n) {
            logger.error("Unable to load Tomcat environment variables. Make sure sparkler.xml file is present.");
            throw new RuntimeException(n);
        }
    }

    /**
     * One time initialization of application. Will be called after construction reading in any application configs.
     */
    @PostConstruct
    public void init() {
        // Sets logging.
        // Application logger
        String appLevel = StringUtils.trimToNull(SparklerEnv.getString("sparkler.log.level"));
        // Level.toLevel falls back to DEBUG for an unknown name, so a misspelt level enables debug
        // logging.
        if (StringUtils.isNotEmpty(appLevel)) {
            if (logger.isInfoEnabled()) logger.info("Setting LOG_LEVEL to " + appLevel);
            // Applies only to loggers under com.ixrovo; the root logger is set separately below.
            Logger.getLogger("com.ixrovo").setLevel(Level.toLevel(appLevel));
        }

        // Root logger
        String rootLevel = StringUtils.trimToNull(SparklerEnv.getString("sparkler.log.rootlevel"));
        if (StringUtils.isNotBlank(rootLevel)) {
            if (logger.isInfoEnabled()) logger.info("Setting ROOT_LOG_LEVEL to " + rootLevel);
            Logger.getRootLogger().setLevel(Level.toLevel(rootLevel));
        }

        // The whole environment is logged, with the secrets it holds masked.
        logger.info("ENV=" + SparklerEnv.getString());
    }

    /**
     * Defines the velocity engine.
     */
    @Bean(name = "velocityEngine")
    public VelocityEngine velocityEngine() {
        Properties props = new Properties();
        // Pull velocity templates from classpath
        props.put("resource.loader", "class");
        // Templates are loaded from the classpath, not the file system.
        props.put("class.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
        // Hook up to Log4j logger
        props.put("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.Log4JLogChute");
        // Velocity logs through this class's logger, so its output follows the com.ixrovo level set
        // in init().
        props.put("runtime.log.logsystem.log4j.logger", logger.getName());
        VelocityEngine velocityEngine = new VelocityEngine();
        velocityEngine.init(props);
        return velocityEngine;
    }

    /**
     * Sets the default embed settings.
     */
    @Bean(name = "defaultSettings")
    public DefaultEmbedSettings defaultSettings() {
        DefaultEmbedSettings settings = new DefaultEmbedSettings();
        if (logger.isInfoEnabled()) logger.info(settings);
        return settings;
    }

    /**
     * Returns a map of all org mappings
     */
    @Bean(name = "orgMappings")
    public Map<String, String> orgMappings() {
        Map<String, String> orgMappings = SparklerUtils.createOrgMappings();

        if (logger.isInfoEnabled()) {
            StringBuilder sb = new StringBuilder("Org Mappings:");
            for (String key:orgMappings.keySet()) {
                sb.append("\n\t").append(key).append('=').append(SparklerUtils.getMaskedValue(orgMappings.get(key)));
            }
            logger.info(sb.toString());
        }
        return orgMappings;
    }

    /**
     * The trusted ticket client. Will pick the right implementation
     * based on whether HTTP proxy settings are available.
     */
    @Bean(name = "trustedTicketClient", initMethod = "init", destroyMethod = "destroy")
    public TrustedTicketClient trustedTicketClient() {
        String proxyHost = SparklerEnv.getString("sparkler.proxy.host");
        if (logger.isInfoEnabled()) logger.info("PROXY HOST=" + proxyHost);

        // Only a null host selects the direct client. An empty string still selects the proxy
        // client.
        if (proxyHost == null) {
            if (logger.isDebugEnabled()) logger.debug("Using default trusted auth client");
            return new TrustedTicketClientImpl();
        } else {
            // Port and issecure are read only when a proxy host is present; getInt and getBoolean
            // behave as SparklerEnv defines for missing keys.
            ProxyConfig config = new ProxyConfig(SparklerEnv.getString("sparkler.proxy.host"),
                    SparklerEnv.getBoolean("sparkler.proxy.issecure"),
                    SparklerEnv.getInt("sparkler.proxy.port"),
                    SparklerEnv.getString("sparkler.proxy.username"),
                    SparklerEnv.getString("sparkler.proxy.password"));
            // The config is logged and may include the proxy password, depending on its toString.
            if (logger.isDebugEnabled()) logger.debug("HTTPS PROXY info. " + config);

            // Spring calls init() and destroy() on the client through the bean's initMethod and
            // destroyMethod.
            return new HttpProxyTrustedTicketClientImpl(config);
        }
    }

    /**
     * Registers the various resource handlers with Spring
     */
    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        // 31556926 seconds is about 365.24 days.
        final int cachePeriod = 31556926; // cache one year before reusing cache
        registry.addResourceHandler("/images/**").addResourceLocations("/images/").setCachePeriod(cachePeriod);
        registry.addResourceHandler("/scripts/**").addResourceLocations("/scripts/").setCachePeriod(cachePeriod);
        registry.addResourceHandler("/sdk/**").addResourceLocations("/sdk/").setCachePeriod(cachePeriod);
    }

    /**
     * Overrides the default message converters to prevent text from being turned into JSON text.
     */
    @Override
    public void configureMessageConverters(List<HttpMessageConverter<?>> converters) {
        StringHttpMessageConverter stringConverter = new StringHttpMessageConverter();
        // Strings are written as text/plain, or as text/html below, and never turned into JSON
        // strings.
        stringConverter.setSupportedMediaTypes(Arrays.asList(MediaType.TEXT_PLAIN));
        converters.add(stringConverter);

        StringHttpMessageConverter htmlConverter = new StringHttpMessageConverter();
        htmlConverter.setSupportedMediaTypes(Arrays.asList(MediaType.TEXT_HTML));
        converters.add(htmlConverter);
    }

}
