/*
 * Stand-in for WebObjects' WORequestHandler, written from this project's callers: answers the
 * requests that the application hands it.
 */
package com.webobjects.appserver;

public abstract class WORequestHandler {

    public abstract WOResponse handleRequest(WORequest request);

}
