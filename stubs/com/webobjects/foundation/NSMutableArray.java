/*
 * Stand-in for WebObjects' NSMutableArray, written from this project's callers.
 */
package com.webobjects.foundation;

public class NSMutableArray<E> extends NSArray<E> {
}
