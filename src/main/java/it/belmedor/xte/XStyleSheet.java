/*
 * Emits a stylesheet link for a bundled CSS file, using the same stamped xsr-bundle URL scheme as
 * XJavaScript. With usePreload true, the default, it writes a rel="preload" link that turns into a
 * stylesheet when loaded, plus a noscript fallback. It also makes sure the preload polyfill script
 * is inserted once ahead of the page's closing head tag. With usePreload false it writes a plain
 * stylesheet link. If the resource cannot be resolved, nothing is written and nothing is logged.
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

public class XStyleSheet extends ERXDynamicElement  {

    public XStyleSheet(String name, NSDictionary<String, WOAssociation> associations, WOElement template) {
        super(name, associations, template);
    }

    public XStyleSheet(String name, NSDictionary<String, WOAssociation> associations, NSMutableArray<WOElement> children) {
        super(name, associations, children);
    }

    /**
     * Static map of "framework/filename" to stamp, separate from the script elements' caches. It
     * is filled on first use and not cleared in this class.
     */
    public static final NSMutableDictionary<String, String> resourcesDateCache = new NSMutableDictionary<>();

    /**
     * Inline script installed as the global loadCSS. When the browser lacks link preload support,
     * it finds links with rel="preload" and as="style" and switches them to applied stylesheets.
     */
    public static final String preload = "!function(t){\"use strict\";t.loadCSS||(t.loadCSS=function(){});var e=loadCSS.relpreload={};if(e.support=function(){var e;try{e=t.document.createElement(\"link\").relList.supports(\"preload\")}catch(t){e=!1}return function(){return e}}(),e.bindMediaToggle=function(t){function e(){t.addEventListener?t.removeEventListener(\"load\",e):t.attachEvent&&t.detachEvent(\"onload\",e),t.setAttribute(\"onload\",null),t.media=a}var a=t.media||\"all\";t.addEventListener?t.addEventListener(\"load\",e):t.attachEvent&&t.attachEvent(\"onload\",e),setTimeout(function(){t.rel=\"stylesheet\",t.media=\"only x\"}),setTimeout(e,3e3)},e.poly=function(){if(!e.support())for(var a=t.document.getElementsByTagName(\"link\"),n=0;n<a.length;n++){var o=a[n];\"preload\"!==o.rel||\"style\"!==o.getAttribute(\"as\")||o.getAttribute(\"data-loadcss\")||(o.setAttribute(\"data-loadcss\",!0),e.bindMediaToggle(o))}},!e.support()){e.poly();var a=t.setInterval(e.poly,500);t.addEventListener?t.addEventListener(\"load\",function(){e.poly(),t.clearInterval(a)}):t.attachEvent&&t.attachEvent(\"onload\",function(){e.poly(),t.clearInterval(a)})}\"undefined\"!=typeof exports?exports.loadCSS=loadCSS:t.loadCSS=loadCSS}(\"undefined\"!=typeof global?global:this);";

    @Override
    public void appendToResponse(final WOResponse response, final WOContext context) {
        WOComponent component = context.component();
        String cdn = stringValueForBinding("cdn", component);
        String filename = stringValueForBinding("filename", component);
        String framework = stringValueForBinding("framework", component);
        if (framework == null)
            framework = "app";
        URL resourceLocation = ERXApplication.application().resourceManager().pathURLForResourceNamed(filename, framework, null);
        // When the binding is absent, the preload path is taken.
        boolean usePreload = booleanValueForBinding("usePreload", true, component);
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
            String resourceURL = context.request().applicationURLPrefix() + "/" + XRequestHandler.handlerKey + "/" + dateStamp + "/" + framework + "/" + filename;
            if (cdn != null)
                resourceURL = cdn + resourceURL;
            // This markup is built before the branch but used only on the preload path. The onload
            // swap applies the CSS once it has downloaded, without blocking render. The noscript
            // copy covers clients with scripts off.
            String resource = "<link rel=\"preload\" href=\"" + resourceURL + "\" as=\"style\" onload=\"this.rel='stylesheet'\" /><noscript><link rel=\"stylesheet\" type=\"text/css\" href=\"" + resourceURL + "\" media=\"all\" /></noscript>";
            if (usePreload) {
                String scriptName = this.getClass().getName();
                // The registry key is the framework plus this class name, so within one context
                // the polyfill is added once per framework. It does not collide with XLoadJS's
                // loader entry.
                if (!ERXResponseRewriter.isResourceAddedToHead(context, framework, scriptName)) {
                    final String js = "<script type=\"text/javascript\">\n" + preload + "\n</script>";
                    // The script is placed ahead of the head's closing tag in the content written
                    // so far. With the Inline behaviour, a page without that tag gets it inline at
                    // the current position instead.
                    boolean inserted = ERXResponseRewriter.insertInResponseBeforeHead(response, context, js,
                            ERXResponseRewriter.TagMissingBehavior.Inline);
                    // The registration is recorded only when insertion succeeded, so if it fails,
                    // the next XStyleSheet in the context tries again.
                    if (inserted && scriptName!=null) {
                        ERXResponseRewriter.resourceAddedToHead(context, framework, scriptName);
                    }
                }
                response.appendContentString(resource);
            }
            else {
                // This plain link is render-blocking and needs no script.
                response.appendContentString("<link rel=\"stylesheet\" type=\"text/css\" href=\"" + resourceURL + "\" media=\"all\" />");
            }
        }
        // Any child elements render after the link markup.
        super.appendToResponse(response, context);
    }

}
