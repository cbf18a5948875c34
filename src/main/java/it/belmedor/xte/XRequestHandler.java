/*
 * Serves bundle resources at URIs of the form ".../xsr-bundle/<stamp>/<framework>/<path>", which
 * XJavaScript, XLoadJS and XStyleSheet write. handleRequest accepts only GET and cuts the URI from
 * the handler key onward. It splits the rest on "/", skips the stamp, and resolves the remaining
 * path in the named framework through the resource manager. The file is returned with a MIME type
 * chosen from its extension and long-lived cache headers. Any other method, a path that is too
 * short, an unresolved resource or one outside a WebServerResources folder ends in a 404.
 */
package it.belmedor.xte;

import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WORequestHandler;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSData;

import er.extensions.appserver.ERXApplication;
import er.extensions.appserver.ERXResponse;
import er.extensions.foundation.ERXFileUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.log4j.Logger;

public class XRequestHandler extends WORequestHandler {

    /**
     * This is the path segment all three elements write and the one searched for in incoming URIs,
     * so changing it here changes both sides.
     */
    public static final String handlerKey = "xsr-bundle";
    private static final Logger log = Logger.getLogger(XRequestHandler.class);

    @Override
    public WOResponse handleRequest(WORequest request) {
        if ("GET".equalsIgnoreCase(request.method())) {
            String uri = request.uri();
            // The first occurrence is used so that name begins at the handler key and nothing
            // before it is parsed.
            int start = uri.indexOf(handlerKey + "/");
            if (start < 0)
                return new ERXResponse(404);
            log.debug(uri + ".lastIndexOf(" + handlerKey + " + \"/\") = " + uri.lastIndexOf(handlerKey + "/"));
            log.debug(uri + ".indexOf(" + handlerKey + " + \"/\") = " + uri.indexOf(handlerKey + "/"));
            // Any query string is dropped, so "main.js?v=2" resolves as "main.js".
            String name = uri.substring(start).split("\\?")[0];
            log.debug("uri " + uri);
            log.debug("name " + name);
            log.debug("identifierBundle " + handlerKey);
            // For example, "xsr-bundle/S/app/js/main.js" splits into
            // ["xsr-bundle","S","app","js","main.js"]. Index 1, the stamp, is never read.
            String[] tokens = name.split("/");
            if (tokens == null) {
                return null;
            }
            log.debug("bundle request for");
            if (tokens.length > 1) {
                String identifier = tokens[0];
                log.debug("identifier " + identifier);
                // A valid path needs at least four tokens: the key, the stamp, the framework and
                // one path segment.
                if (tokens.length > 3) {
                    String framework = tokens[2];
                    log.debug("framework " + framework);
                    String path = "";
                    // Segments from index 3 onward are rejoined with "/", so nested paths such as
                    // "js/lib/x.js" resolve whole.
                    for (int i = 3; i < tokens.length; i++) {
                        String segment = tokens[i];
                        path = path + (path.length() > 0 ? "/" : "") + segment;
                    }
                    log.debug("path " + path);
                    String lastPathComponent = tokens[tokens.length - 1];
                    log.debug("lastPathComponent " + lastPathComponent);
                    URL resource = ERXApplication.erxApplication().resourceManager().pathURLForResourceNamed(path, framework, null);
                    // Only web server resources are served: no ".." segment may lead out of them.
                    if (resource != null && (("/" + path + "/").contains("/../") || !resource.getPath().contains("/WebServerResources/")))
                        resource = null;
                    if (resource != null) {
                        log.debug("resource " + resource);
                        File file = new File(resource.getPath());
                        InputStream stream = null;
                        if (file.exists()) {
                            try {
                                stream = new FileInputStream(file);
                            } catch (IOException e) {
                                log.error("resource " + resource);
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                stream = resource.openStream();
                                log.debug("Reading url resource");
                            } catch (IOException e) {
                                log.error("resource " + resource);
                                e.printStackTrace();
                            }
                        }
                        try {
                            ERXResponse response = new ERXResponse(200);
                            // The body is built from the resource URL itself and held in memory in
                            // full.
                            NSData data = new NSData(resource);
                            response.setContent(data);
                            // The type comes from the extension of the last segment. Only
                            // application/javascript gets an explicit utf-8 charset appended.
                            String mime = xextensions.mimeType(ERXFileUtilities.fileExtension(lastPathComponent));
                            if (mime.equalsIgnoreCase("application/javascript"))
                                mime += "; charset=utf-8";
                            // WOResponse.setHeader takes the value first and the header name
                            // second.
                            response.setHeader(mime,"Content-Type");
                            response.setHeader("inline; filename=\"" + lastPathComponent + "\"", "content-disposition");
                            // Immutable public caching relies on the stamp in the URL: a new stamp
                            // makes a new URL, which clients fetch again.
                            response.setHeader("no-transform, public, immutable", "Cache-Control");
                            return response;
                        } catch (IOException e) {
                            log.error("resource " + resource);
                            e.printStackTrace();
                        } finally {
                            try {
                                if (stream != null) {
                                    stream.close();
                                    stream = null;
                                }
                            } catch (IOException e) {
                                log.error("resource " + resource);
                                e.printStackTrace();
                            }
                        }
                    } else {
                        log.error("pathURLForResourceNamed " + path + " " + framework);
                    }
                }
            }
        }
        // This 404 is also reached when reading the resource throws, since that catch block does
        // not return.
        return new ERXResponse(404);
    }

}
