/*
 * Stand-in for WebObjects' WORequest, written from this project's callers: an HTTP method and a
 * URI with its query string.
 */
package com.webobjects.appserver;

public class WORequest {

    private final String method;
    private final String uri;

    public WORequest(String method, String uri) {
        this.method = method;
        this.uri = uri;
    }

    public String method() {
        return method;
    }

    public String uri() {
        return uri;
    }

    /** The URI up to its application segment, such as "/cgi-bin/WebObjects/Example.woa", or "". */
    public String applicationURLPrefix() {
        int end = uri.indexOf(".woa");
        return end < 0 ? "" : uri.substring(0, end + 4);
    }

}
