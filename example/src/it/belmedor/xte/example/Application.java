/*
 * The example application. It registers XRequestHandler under its key, so that the URLs which the
 * elements write are served, and its page, built in code, uses the three elements on the files in
 * example/WebServerResources.
 */
package it.belmedor.xte.example;

import com.webobjects.appserver.WOAssociation;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOElement;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSMutableDictionary;

import er.extensions.appserver.ERXApplication;

import it.belmedor.xte.XJavaScript;
import it.belmedor.xte.XLoadJS;
import it.belmedor.xte.XRequestHandler;
import it.belmedor.xte.XStyleSheet;

public class Application extends ERXApplication {

    public static void main(String[] argv) throws Exception {
        ERXApplication.main(argv, Application.class);
    }

    /** The page's elements, built once and shared by every request, as a parsed template is. */
    private final WOElement plain = new XStyleSheet("XStyleSheet", filename("plain.css", "usePreload", false), (WOElement) null);
    private final WOElement[] body = {
            new XStyleSheet("XStyleSheet", filename("main.css"), (WOElement) null),
            new XJavaScript("XJavaScript", filename("main.js"), (WOElement) null),
            new XLoadJS("XLoadJS", filename("async.js"), (WOElement) null),
            new XLoadJS("XLoadJS", filename("lib/nested.js"), (WOElement) null) };

    public Application() {
        registerRequestHandler(new XRequestHandler(), XRequestHandler.handlerKey);
    }

    @Override
    public WOComponent pageWithName(String name, WOContext context) {
        return new WOComponent(context) {
            @Override
            public void appendToResponse(WOResponse response, WOContext context) {
                response.appendContentString("<html><head><title>xte example</title>");
                plain.appendToResponse(response, context);
                response.appendContentString("</head><body><h1>xte example</h1><p>Each line below comes from a script; bold from plain.css, green from main.css.</p>");
                for (WOElement element : body)
                    element.appendToResponse(response, context);
                response.appendContentString("</body></html>");
            }
        };
    }

    /** Bindings in the "app" framework: the file's name, then other names and values. */
    private static NSMutableDictionary<String, WOAssociation> filename(String filename, Object... more) {
        NSMutableDictionary<String, WOAssociation> bindings = new NSMutableDictionary<>();
        bindings.setObjectForKey(WOAssociation.associationWithValue(filename), "filename");
        for (int i = 0; i < more.length; i += 2)
            bindings.setObjectForKey(WOAssociation.associationWithValue(more[i + 1]), (String) more[i]);
        return bindings;
    }

}
