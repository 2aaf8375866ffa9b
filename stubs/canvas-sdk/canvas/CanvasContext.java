/*
 * Stand-in for the Salesforce Canvas Java SDK: the envelope's context.
 */
package canvas;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Maps only user and environment; the SDK's context also carries the organization and links.
 */
public class CanvasContext {

    @JsonProperty("user")
    private CanvasUserContext userContext;

    @JsonProperty("environment")
    private CanvasEnvironmentContext environmentContext;

    public CanvasUserContext getUserContext() {
        return userContext;
    }

    public CanvasEnvironmentContext getEnvironmentContext() {
        return environmentContext;
    }
}
