package com.ixrovo.bizsys.sparkler.domain;

/**
 * The page made for an embed request: the embed page or an error page.
 */
public class EmbedResponse {

    private final String view;

    public EmbedResponse(String view) {
        this.view = view;
    }

    /**
     * This is false only when the response was built with a null view.
     */
    public boolean hasView() {
        return view != null;
    }

    public String getView() {
        return view;
    }

    @Override
    public String toString() {
        return "EmbedResponse [view=" + view + "]";
    }
}
