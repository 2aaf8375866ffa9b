/*
 * Stand-in for the Salesforce Canvas Java SDK: the decoded envelope of a signed request.
 */
package canvas;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Maps only context; the SDK's request also has algorithm, client and issuedAt.
 */
public class CanvasRequest {

    @JsonProperty
    private CanvasContext context;

    public CanvasContext getContext() {
        return context;
    }
}
