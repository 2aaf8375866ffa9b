/*
 * Parses the settings an EnvironmentMapper supplies into a static, sorted map and answers lookups
 * from it for the whole application. init drops keys without the sparkler. prefix and null values,
 * converts each key listed in DEFAULTS to its default's type, and records keys that fail
 * conversion as invalid. It then checks the required settings, some of them needed only when
 * trusted tickets or a proxy host are configured. getBoolean and getInt fall back to DEFAULTS when
 * a key is absent or was rejected. init assigns a new map and new lists, so each call replaces all
 * earlier state.
 */
package com.ixrovo.bizsys.sparkler.config;

import com.ixrovo.bizsys.sparkler.utils.SparklerUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.log4j.Logger;

/**
 * Holds the Sparkler settings, read once from an EnvironmentMapper. Only keys starting with
 * "sparkler." are kept. Typed settings are parsed at init; one that does not parse is listed as
 * invalid and read as its default.
 */
public class SparklerEnv {
    private static final Logger logger = Logger.getLogger(SparklerEnv.class);

    private static final String PREFIX = "sparkler.";

    /**
     * Typed settings and their defaults; the default's class is the setting's type.
     */
    private static final Map<String, Object> DEFAULTS = new HashMap<String, Object>();
    static {
        DEFAULTS.put("sparkler.sfdc.signedidentityskewseconds", 300);
        DEFAULTS.put("sparkler.tableau.usetrustedtickets", false);
        DEFAULTS.put("sparkler.tableau.port", 80);
        DEFAULTS.put("sparkler.tableau.issecure", false);
        DEFAULTS.put("sparkler.proxy.port", 80);
        DEFAULTS.put("sparkler.proxy.issecure", false);
        DEFAULTS.put("sparkler.app.statuspage", false);
    }

    /**
     * These are prefixes, not whole names: any key starting with one of them has its value masked
     * in the startup log and on the status page.
     */
    private static final List<String> MASKED_PARAMETERS = new ArrayList<String>();
    static {
        MASKED_PARAMETERS.add("sparkler.sfdc.consumersecret");
        MASKED_PARAMETERS.add("sparkler.proxy.password");
        MASKED_PARAMETERS.add("sparkler.sfdc.org.");
    }

    private static Map<String, Object> environment = new TreeMap<String, Object>();
    private static List<String> missingParameters = new ArrayList<String>();
    private static List<String> invalidParameters = new ArrayList<String>();

    public static void init(EnvironmentMapper mapper) {
        Map<String, Object> settings = new TreeMap<String, Object>();
        List<String> invalid = new ArrayList<String>();

        for (Map.Entry<String, Object> entry : mapper.getEnvironment().entrySet()) {
            String key = entry.getKey();
            // A null value is dropped as if unset, so a null typed key reads as its default and a
            // null required key is reported missing.
            if (!key.startsWith(PREFIX) || entry.getValue() == null) {
                continue;
            }
            Object value = entry.getValue();
            if (DEFAULTS.containsKey(key)) {
                // Example: " 8000 " for sparkler.tableau.port trims to Integer 8000; "eighty"
                // gives null, so the key is left out of settings and getInt later returns the
                // default 80.
                value = toType(value, DEFAULTS.get(key).getClass());
                if (value == null) {
                    logger.error("Invalid value for " + mapper.getNativeEnvironmentVariableName(key) + ": '"
                            + entry.getValue() + "' is not " + DEFAULTS.get(key).getClass().getSimpleName()
                            + ". Using the default " + DEFAULTS.get(key) + ".");
                    invalid.add(key);
                    continue;
                }
            }
            settings.put(key, value);
        }
        // Assigned before the required checks because requireSetting and getBoolean read
        // environment, not the local settings map.
        environment = settings;
        invalidParameters = invalid;

        List<String> missing = new ArrayList<String>();
        requireSetting(missing, "sparkler.sfdc.consumersecret");
        // getBoolean falls back to the default false, so the Tableau host is required only when
        // trusted tickets are switched on.
        if (getBoolean("sparkler.tableau.usetrustedtickets")) {
            requireSetting(missing, "sparkler.tableau.host");
        }
        // A proxy password or username set without a proxy host requires nothing more.
        if (environment.containsKey("sparkler.proxy.host")) {
            requireSetting(missing, "sparkler.proxy.username");
            requireSetting(missing, "sparkler.proxy.password");
        }
        missingParameters = missing;
        for (String key : missing) {
            logger.error("Missing required setting " + mapper.getNativeEnvironmentVariableName(key));
        }
    }

    private static void requireSetting(List<String> missing, String key) {
        if (!environment.containsKey(key)) {
            missing.add(key);
        }
    }

    /**
     * Converts a string or typed value to the given type, or returns null when it does not parse.
     */
    private static Object toType(Object value, Class<?> type) {
        // A value already of the target type, such as an Integer bound in JNDI, passes through;
        // any other non-string, such as Integer 1 for a Boolean key, fails.
        if (type.isInstance(value)) {
            return value;
        }
        if (!(value instanceof String)) {
            return null;
        }
        String text = ((String) value).trim();
        if (type == Boolean.class) {
            // BooleanUtils accepts words such as true/false, yes/no and on/off regardless of case
            // and returns null for other text, which marks the setting invalid.
            return BooleanUtils.toBooleanObject(text);
        }
        try {
            // Every typed default that is not Boolean is an Integer, so everything else is parsed
            // as an int; text out of int range also throws and becomes null.
            return Integer.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static String getString(String key) {
        Object value = environment.get(key);
        return value == null ? null : value.toString();
    }

    /**
     * The whole environment as one string, with the value of each masked parameter masked.
     */
    public static String getString() {
        // Copied so masking changes only the returned text, never the stored values.
        Map<String, Object> masked = new TreeMap<String, Object>(environment);
        for (String key : environment.keySet()) {
            if (isMaskedParameter(key)) {
                masked.put(key, SparklerUtils.getMaskedValue(getString(key)));
            }
        }
        return masked.toString();
    }

    public static boolean isMaskedParameter(String parameterName) {
        for (String maskedParameter : MASKED_PARAMETERS) {
            // Prefix match: every key under sparkler.sfdc.org. is masked, as is any key that
            // merely begins with sparkler.proxy.password.
            if (parameterName.startsWith(maskedParameter)) {
                return true;
            }
        }
        return false;
    }

    private static Object getValueOrDefault(String key) {
        // Values stored by init are never null, so containsKey and a null check agree here.
        return environment.containsKey(key) ? environment.get(key) : DEFAULTS.get(key);
    }

    public static boolean getBoolean(String key) {
        // Only Boolean TRUE counts; a key with no default and no value, or a key outside DEFAULTS
        // holding a string, reads false.
        return Boolean.TRUE.equals(getValueOrDefault(key));
    }

    public static int getInt(String key) {
        Object value = getValueOrDefault(key);
        // A key with no Integer value and no default, such as an unknown name, yields 0.
        return value instanceof Integer ? (Integer) value : 0;
    }

    public static Set<String> keySet() {
        return environment.keySet();
    }

    public static List<String> getMissingParameters() {
        return missingParameters;
    }

    public static List<String> getInvalidParameters() {
        return invalidParameters;
    }
}
