/*
 * Supplies a platform's settings as a name-keyed map and converts Sparkler names to native ones.
 */
package com.ixrovo.bizsys.sparkler.config;

import java.util.Map;

public interface EnvironmentMapper {

    public Map<String, Object> getEnvironment();

    public String getEnvironmentType();

    public String getNativeEnvironmentVariableName(String sparklerVariablename);
}
