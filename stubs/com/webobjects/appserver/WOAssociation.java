/*
 * Stand-in for WebObjects' WOAssociation, written from this project's callers: the value of one
 * binding in a component. This one holds a constant.
 */
package com.webobjects.appserver;

public class WOAssociation {

    private final Object value;

    private WOAssociation(Object value) {
        this.value = value;
    }

    public static WOAssociation associationWithValue(Object value) {
        return new WOAssociation(value);
    }

    public Object valueInComponent(WOComponent component) {
        return value;
    }

}
