/*
 * Stand-in for the Salesforce Canvas Java SDK: the Salesforce user of the request.
 */
package canvas;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Maps only userName and fullName; the SDK's user context has many more fields, such as email.
 */
public class CanvasUserContext {

    @JsonProperty
    private String userName;

    @JsonProperty
    private String fullName;

    public String getUserName() {
        return userName;
    }

    public String getFullName() {
        return fullName;
    }
}
