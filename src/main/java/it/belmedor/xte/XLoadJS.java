/*
 * Loads a bundled JavaScript file asynchronously instead of through a blocking tag, using the same
 * stamped URL as XJavaScript. It writes an inline call to xLoadJS, which the loadjs script
 * defines. That loader script is written inline only once per request context and framework. This
 * is tracked through ERXResponseRewriter's added-resource registry under this class's name. Every
 * element still writes its own xLoadJS call, so several files on one page share one loader.
 */
package it.belmedor.xte;

import com.webobjects.appserver.WOAssociation;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOElement;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import er.extensions.appserver.ERXApplication;
import er.extensions.appserver.ERXResponseRewriter;
import er.extensions.components.ERXDynamicElement;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class XLoadJS extends ERXDynamicElement  {

    public XLoadJS(String name, NSDictionary<String, WOAssociation> associations, WOElement template) {
        super(name, associations, template);
    }

    public XLoadJS(String name, NSDictionary<String, WOAssociation> associations, NSMutableArray<WOElement> children) {
        super(name, associations, children);
    }

    /**
     * Separate from XJavaScript's cache but shaped the same: static, keyed "framework/filename" to
     * the stamp, and never cleared in this class. A file used by both elements gets its stamp
     * computed once in each.
     */
    public static final NSMutableDictionary<String, String> resourcesDateCache = new NSMutableDictionary<>();

    /**
     * Inline script that defines a global xLoadJS(url, callback). The function creates a script
     * element marked async and inserts it before the document's first script. If the callback is a
     * function, it becomes the element's onload.
     */
    public static final String loadjs = "!function(e){const t=function(t,n){\"use strict\";var o=e.document.getElementsByTagName(\"script\")[0],c=e.document.createElement(\"script\");return c.src=t,c.async=!0,o.parentNode.insertBefore(c,o),n&&\"function\"==typeof n&&(c.onload=n),c};\"undefined\"!=typeof module?module.exports=t:e.xLoadJS=t}(\"undefined\"!=typeof global?global:this);";

    @Override
    public void appendToResponse(final WOResponse response, final WOContext context) {
        WOComponent component = context.component();
        String cdn = stringValueForBinding("cdn", component);
        String filename = stringValueForBinding("filename", component);
        String framework = stringValueForBinding("framework", component);
        if (framework == null)
            framework = "app";
        URL resourceLocation = ERXApplication.application().resourceManager().pathURLForResourceNamed(filename, framework, null);
        if (resourceLocation != null) {
            String dateStamp = resourcesDateCache.objectForKey(framework + "/" + filename);
            // The stamp is computed once per key, from the local file when it exists or from the
            // URL connection otherwise, and cached unless that failed.
            if (dateStamp == null) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                File file = new File(resourceLocation.getPath());
                if (file.exists())
                    dateStamp = sdf.format(file.lastModified());
                else {
                    try {
                        dateStamp = sdf.format(new Date(resourceLocation.openConnection().getLastModified()));
                        log.debug("File not exists " + dateStamp);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (dateStamp != null)
                    resourcesDateCache.setObjectForKey(dateStamp, framework + "/" + filename);
            }
            // The URL has the same form as in XJavaScript: request prefix, "xsr-bundle", stamp,
            // framework, then filename, optionally behind the cdn value.
            String resourceURL = context.request().applicationURLPrefix() + "/" + XRequestHandler.handlerKey + "/" + dateStamp + "/" + framework + "/" + filename;
            if (cdn != null)
                resourceURL = cdn + resourceURL;
            String scriptName = this.getClass().getName();
            // The registry key is the framework plus this class name. Repeats for the same
            // framework in one context skip the loader, while an element for another framework
            // writes it again. The loader is appended at the element's own position before the
            // call below, so xLoadJS is defined when that call runs.
            if (!ERXResponseRewriter.isResourceAddedToHead(context, framework, scriptName)) {
                final String js = "<script type=\"text/javascript\">" + loadjs + "</script>";
                response.appendContentString(js);
                if (scriptName!=null) {
                    ERXResponseRewriter.resourceAddedToHead(context, framework, scriptName);
                }
            }
            // Each element emits its own call, so files load in parallel and may finish in any
            // order.
            String resource = "<script type=\"text/javascript\">xLoadJS('" + resourceURL + "');</script>";
            response.appendContentString(resource);
        } else {
            log.error("pathURLForResourceNamed(" + filename + ", " + framework + ", null) is null");
        }
        // Any child elements render after the loader call.
        super.appendToResponse(response, context);
    }

}
