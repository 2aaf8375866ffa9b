/*
 * Checks SparklerEnv.init through the JNDI route: type conversion and fallback, which keys are
 * kept, and which required settings are reported missing. Each test binds its settings into a
 * freshly emptied naming context before init, so one test's keys do not reach the next.
 */
package com.ixrovo.bizsys.sparkler.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixrovo.bizsys.sparkler.TestSupport;
import com.ixrovo.bizsys.sparkler.web.StatusController;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

public class SparklerEnvTest {

    @Test
    public void typedSettingsThatDoNotParseAreInvalidAndReadAsTheirDefaults() throws Exception {
        // Covers each conversion case: padded digits parse, a word fails as an int, Integer 1
        // fails as a Boolean because only strings are parsed, and yes parses as true.
        TestSupport.useSettings("sparkler.sfdc.consumersecret", "s", "sparkler.tableau.port", " 8000 ",
            "sparkler.proxy.port", "eighty", "sparkler.tableau.issecure", 1, "sparkler.app.statuspage", "yes",
            "other.setting", "x");
        assertEquals(8000, SparklerEnv.getInt("sparkler.tableau.port"));
        assertEquals(80, SparklerEnv.getInt("sparkler.proxy.port"));
        assertEquals(300, SparklerEnv.getInt("sparkler.sfdc.signedidentityskewseconds"));
        assertFalse(SparklerEnv.getBoolean("sparkler.tableau.issecure"));
        assertTrue(SparklerEnv.getBoolean("sparkler.app.statuspage"));
        assertEquals(new HashSet<String>(Arrays.asList("sparkler.proxy.port", "sparkler.tableau.issecure")),
            new HashSet<String>(SparklerEnv.getInvalidParameters()));
        // Sorted by the TreeMap; other.setting lacks the prefix and both invalid keys are dropped,
        // while sparkler.app.environment comes from TomcatMapper.
        assertEquals(Arrays.asList("sparkler.app.environment", "sparkler.app.statuspage", "sparkler.sfdc.consumersecret",
            "sparkler.tableau.port"), Arrays.asList(SparklerEnv.keySet().toArray()));
        assertEquals(Collections.emptyList(), SparklerEnv.getMissingParameters());
    }

    @Test
    public void requiredSettingsFollowTrustedTicketsAndTheProxy() throws Exception {
        // Trusted tickets off and a password without a proxy host leave only the consumer secret
        // missing.
        TestSupport.useSettings("sparkler.tableau.usetrustedtickets", "false", "sparkler.proxy.password", "p");
        assertEquals(Arrays.asList("sparkler.sfdc.consumersecret"), SparklerEnv.getMissingParameters());
        TestSupport.useSettings("sparkler.tableau.usetrustedtickets", "true", "sparkler.proxy.host", "proxy");
        // Missing keys appear in the order init checks them.
        assertEquals(Arrays.asList("sparkler.sfdc.consumersecret", "sparkler.tableau.host", "sparkler.proxy.username",
            "sparkler.proxy.password"), SparklerEnv.getMissingParameters());
    }

    @Test
    public void theStatusPageIsOffUnlessEnabled() throws Exception {
        TestSupport.useSettings("sparkler.sfdc.consumersecret", "s");
        // sparkler.app.statuspage is unset, so its default false applies and the controller
        // returns its disabled message.
        assertEquals("Status page disabled. Set configuration parameter 'sparkler.app.statuspage' to 'true' to enable.",
            new StatusController().sparklerStatus(null));
    }
}
