/*
 * Builds the settings map from the properties file that EmbeddedServer names. Each key is
 * lowercased and each value kept as a String, with no Integer or Boolean typing. A missing or
 * unreadable file is logged and rethrown as RuntimeException. Native names are the Sparkler names
 * unchanged.
 */
package com.ixrovo.bizsys.sparkler.config;

import com.ixrovo.bizsys.sparkler.web.EmbeddedServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class JettyMapper implements EnvironmentMapper {
    public static final String JETTY_NAME = "Jetty";
    private static final Logger logger = Logger.getLogger(JettyMapper.class);


    @Override
    public Map<String, Object> getEnvironment() {
        HashMap<String, Object> environment  = new HashMap<String, Object>();

        try {
            Properties properties = getProperties(EmbeddedServer.getPropertiesFilename());
            for (Object key : properties.keySet()) {
                // Because keys are lowercased, SPARKLER.LOG.LEVEL and sparkler.log.level land on
                // the same entry, and whichever is read later wins.
                environment.put(key.toString().toLowerCase(), properties.getProperty(key.toString()));
            }
            // Set after the file's entries, so it overrides any sparkler.app.environment given in
            // the file.
            environment.put("sparkler.app.environment", getEnvironmentType());
        } catch (FileNotFoundException e) {
            logger.error("Sparkler jetty properties file not found: " + EmbeddedServer.getPropertiesFilename(), e);
            throw new RuntimeException(e);
        } catch (IOException e) {
            logger.error("Exception loading Jetty environment variables at startup.",e);
            throw new RuntimeException(e);
        }
        return environment;
    }

    @Override
    public String getEnvironmentType() {
        return JETTY_NAME;
    }

    @Override
    public String getNativeEnvironmentVariableName(String sparklerVariablename) {
        return sparklerVariablename;
    }

    private Properties getProperties(String fileName) throws FileNotFoundException, IOException {
        Properties properties = new Properties();
        File propertiesFile = new File(fileName);
        // Checked first, so a missing file gives a FileNotFoundException that names the file.
        if (propertiesFile.exists()) {
            // FileReader decodes with the platform default charset; try-with-resources closes it
            // even when load throws.
            try (FileReader reader = new FileReader(propertiesFile)) {
                properties.load(reader);
            }
        } else {
            throw new FileNotFoundException(fileName + " not found.");
        }
        return properties;
    }
}
