package com.soltefen.mobile.network;

/**
 * One HTTP request with its response, as a network interceptor hands it to the recorder.
 */
public class HttpExchange {

    private final String url;
    private final HttpPayload request;
    private final HttpPayload response;

    public HttpExchange(String url, HttpPayload request, HttpPayload response) {
        this.url = url;
        this.request = request;
        this.response = response;
    }

    /**
     * The url's raw query, between '?' and any '#'; null when there is none.
     */
    public String getQueryString() {
        if (url == null) {
            return null;
        }
        int q = url.indexOf('?');
        if (q < 0) {
            return null;
        }
        int hash = url.indexOf('#', q);
        return url.substring(q + 1, hash < 0 ? url.length() : hash);
    }

    public HttpPayload getRequest() {
        return request;
    }

    public HttpPayload getResponse() {
        return response;
    }
}
