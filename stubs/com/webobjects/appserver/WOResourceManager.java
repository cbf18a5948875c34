/*
 * Stand-in for WebObjects' WOResourceManager, written from this project's callers. It looks
 * resources up on the class path: the application's own ("app") under WebServerResources/,
 * another framework's under <framework>.framework/WebServerResources/, in a folder or a jar.
 */
package com.webobjects.appserver;

import com.webobjects.foundation.NSArray;

import java.net.URL;

public class WOResourceManager {

    /** The resource's URL, or null where the framework has no such file. */
    public URL pathURLForResourceNamed(String name, String framework, NSArray<String> languages) {
        String folder = "app".equals(framework) ? "" : framework + ".framework/";
        return Thread.currentThread().getContextClassLoader().getResource(folder + "WebServerResources/" + name);
    }

}
