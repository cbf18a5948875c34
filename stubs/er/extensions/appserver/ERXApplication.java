/*
 * Stand-in for Project Wonder's ERXApplication, written from this project's callers: the running
 * application and its resource manager.
 */
package er.extensions.appserver;

import com.webobjects.appserver.WOResourceManager;

public class ERXApplication {

    private static ERXApplication application;
    private final WOResourceManager resourceManager = new WOResourceManager();

    public ERXApplication() {
        application = this;
    }

    public static ERXApplication application() {
        return application;
    }

    public static ERXApplication erxApplication() {
        return application;
    }

    public WOResourceManager resourceManager() {
        return resourceManager;
    }

}
