/*
 * Stand-in for WebObjects' WOElement, written from this project's callers: a part of a page that
 * writes itself into the response.
 */
package com.webobjects.appserver;

public abstract class WOElement {

    public void appendToResponse(WOResponse response, WOContext context) {
    }

}
