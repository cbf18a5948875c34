/*
 * Stand-in for WebObjects' WOContext, written from this project's callers: one request's
 * rendering, with its request and current component.
 */
package com.webobjects.appserver;

public class WOContext {

    private final WORequest request;
    WOComponent component;

    public WOContext(WORequest request) {
        this.request = request;
    }

    public WOComponent component() {
        return component;
    }

    public WORequest request() {
        return request;
    }

}
