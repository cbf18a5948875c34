/*
 * Emits a blocking script tag for a bundled JavaScript file. The tag's URL goes through
 * XRequestHandler's route and carries the file's last-modified stamp, so a changed stamp gives the
 * browser a new URL. appendToResponse resolves the "filename" binding in the "framework" bundle,
 * which defaults to "app". It takes the stamp from the static cache, or computes it once from the
 * file or its URL, then builds the URL and prefixes the optional "cdn" binding. The stamp segment
 * only varies the URL; the handler ignores it when serving.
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
import er.extensions.components.ERXDynamicElement;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class XJavaScript extends ERXDynamicElement  {

    public XJavaScript(String name, NSDictionary<String, WOAssociation> associations, WOElement template) {
        super(name, associations, template);
    }

    public XJavaScript(String name, NSDictionary<String, WOAssociation> associations, NSMutableArray<WOElement> children) {
        super(name, associations, children);
    }

    /**
     * Maps "framework/filename" to a yyyyMMddHHmmss stamp. The map is static, so every instance
     * and every request share it. Nothing in this class removes entries, so each key's stamp is
     * computed once per process.
     */
    public static final NSMutableDictionary<String, String> resourcesDateCache = new NSMutableDictionary<>();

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
            // On the first lookup for a key, the file's own modification time is used when the URL
            // maps to a local path. Otherwise, for example for a resource packed in a jar, the
            // time comes from the URL connection.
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
            // With prefix "/cgi-bin/WebObjects/App.woa", stamp S, framework "app" and filename
            // "js/main.js", this gives "/cgi-bin/WebObjects/App.woa/xsr-bundle/S/app/js/main.js".
            // XRequestHandler splits that back into framework and path.
            String resourceURL = context.request().applicationURLPrefix() + "/" + XRequestHandler.handlerKey + "/" + dateStamp + "/" + framework + "/" + filename;
            // The cdn value is prepended exactly as bound, so it has to supply scheme and host
            // with no trailing slash.
            if (cdn != null)
                resourceURL = cdn + resourceURL;
            String resource = "<script src=\"" + resourceURL + "\" type=\"text/javascript\"></script>";
            response.appendContentString(resource);
        } else {
            log.error("pathURLForResourceNamed(" + filename + ", " + framework + ", null) is null");
        }
        // Any child elements render after the script tag.
        super.appendToResponse(response, context);
    }

}
