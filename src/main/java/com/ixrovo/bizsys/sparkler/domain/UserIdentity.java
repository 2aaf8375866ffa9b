/*
 * Holds a user name, site id and timestamp string, which SparklerUtils writes out as JSON for
 * signing and reads back when verifying. The no-argument constructor leaves all three null.
 */
package com.ixrovo.bizsys.sparkler.domain;

public class UserIdentity {

    private final String userName;

    private final String timestamp;

    private final String siteId;

    public UserIdentity() {

        this.userName = null;
        this.timestamp = null;
        this.siteId = null;
    }

    public UserIdentity(String userName, String siteId, String timestamp) {

        this.userName = userName;
        this.siteId = siteId;
        this.timestamp = timestamp;
    }

    public String getUserName() {

        return this.userName;
    }

    public String getSiteId() {

        return this.siteId;
    }

    public String getTimestamp() {

        return this.timestamp;
    }
}
