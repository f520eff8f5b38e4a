package com.caltarix.cascade.load.client;

/**
 * One response of the Load Traffic Controller reply: the response text and the id of the
 * request it accepted.
 */
public class Response {

    private String text;
    private String responseId;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getResponseId() {
        return responseId;
    }

    public void setResponseId(String responseId) {
        this.responseId = responseId;
    }

    /**
     * The controller answers "success" for every request it accepted.
     */
    public boolean isSuccessful() {
        return "success".equalsIgnoreCase(text);
    }
}
