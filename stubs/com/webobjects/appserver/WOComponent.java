/*
 * Stand-in for WebObjects' WOComponent, written from this project's callers: a page, which
 * becomes its context's current component.
 */
package com.webobjects.appserver;

public class WOComponent extends WOElement {

    public WOComponent(WOContext context) {
        context.component = this;
    }

}
