/*
 * Builds the settings map from process environment variables. Each name such as
 * SPARKLER_PROXY_PORT becomes sparkler.proxy.port, and each value is typed as Integer, then
 * Boolean, then String.
 */
package com.ixrovo.bizsys.sparkler.config;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.BooleanUtils;

public class HerokuMapper implements EnvironmentMapper {
    public static final String HEROKU_NAME = "Heroku";

    @Override
    public Map<String, Object> getEnvironment() {
        Map<String, Object> environment = new HashMap<String, Object>();
        Map<String, String> systemEnvironment = System.getenv();

        for (String key : systemEnvironment.keySet()) {
            String stringValue = systemEnvironment.get(key);
            String sparklerKey = key.toLowerCase().replace('_', '.');
            try {
                // A value such as 8080 becomes Integer 8080; a parse failure falls through to the
                // boolean check.
                environment.put(sparklerKey, Integer.parseInt(stringValue));
            } catch (NumberFormatException e) {
                // BooleanUtils yields null for words it does not read as true or false, and those
                // values stay Strings.
                Boolean booleanValue = BooleanUtils.toBooleanObject(stringValue);
                if (booleanValue != null) {
                    environment.put(sparklerKey, booleanValue);
                } else {
                    environment.put(sparklerKey, stringValue);
                }
            }
        }
        // Put after the loop, so it overrides any SPARKLER_APP_ENVIRONMENT variable.
        environment.put("sparkler.app.environment", getEnvironmentType());
        return environment;
    }

    @Override
    public String getEnvironmentType() {
        return HEROKU_NAME;
    }

    @Override
    public String getNativeEnvironmentVariableName(String sparklerVariablename) {
        // Reverses the key mapping, so sparkler.proxy.host becomes SPARKLER_PROXY_HOST.
        return sparklerVariablename.toUpperCase().replace(".", "_");
    }
}
