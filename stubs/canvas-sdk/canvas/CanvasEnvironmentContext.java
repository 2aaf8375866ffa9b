/*
 * Stand-in for the Salesforce Canvas Java SDK: where the app is shown and the parameters that the
 * Salesforce page sets.
 */
package canvas;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Maps only locationUrl and parameters; the SDK's class has more, such as dimensions and version.
 */
public class CanvasEnvironmentContext {

    @JsonProperty
    private String locationUrl;

    @JsonProperty
    private Map<String, Object> parameters;

    public String getLocationUrl() {
        return locationUrl;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }
}
