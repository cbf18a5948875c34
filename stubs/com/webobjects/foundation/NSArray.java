/*
 * Stand-in for WebObjects' NSArray, written from this project's callers: an ordered list.
 */
package com.webobjects.foundation;

import java.util.ArrayList;

public class NSArray<E> extends ArrayList<E> {
}
