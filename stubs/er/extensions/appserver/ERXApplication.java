/*
 * Stand-in for Project Wonder's ERXApplication and for the part of the WebObjects host that this
 * project needs, written from its callers: the running application, its resource manager and its
 * request handlers, and a small HTTP listener on the loopback address, its port the WOPort
 * setting, in the manner of WebObjects' direct-connect adaptor.
 */
package er.extensions.appserver;

import com.sun.net.httpserver.HttpServer;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WORequestHandler;
import com.webobjects.appserver.WOResourceManager;
import com.webobjects.appserver.WOResponse;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

public class ERXApplication {

    private static ERXApplication application;
    private final WOResourceManager resourceManager = new WOResourceManager();
    private final Map<String, WORequestHandler> requestHandlers = new HashMap<>();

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

    public void registerRequestHandler(WORequestHandler handler, String key) {
        requestHandlers.put(key, handler);
    }

    /** The application's page; this one is empty. */
    public WOComponent pageWithName(String name, WOContext context) {
        return new WOComponent(context);
    }

    /**
     * Hands the request to the handler whose key follows the application's URL prefix, or else
     * renders the page "Main" into a new context.
     */
    public WOResponse dispatchRequest(WORequest request) {
        String key = request.uri().substring(request.applicationURLPrefix().length()).replaceFirst("^/?([^/?]*).*", "$1");
        WORequestHandler handler = requestHandlers.get(key);
        if (handler != null)
            return handler.handleRequest(request);
        WOContext context = new WOContext(request);
        WOResponse response = new ERXResponse(200);
        response.setHeader("text/html; charset=utf-8", "Content-Type");
        pageWithName("Main", context).appendToResponse(response, context);
        return response;
    }

    /** Starts the application and answers HTTP requests on the loopback address, port WOPort. */
    public static void main(String[] argv, Class<? extends ERXApplication> applicationClass) throws Exception {
        ERXApplication application = applicationClass.getDeclaredConstructor().newInstance();
        int port = Integer.getInteger("WOPort", 55555);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            WOResponse response = application.dispatchRequest(new WORequest(exchange.getRequestMethod(), exchange.getRequestURI().toString()));
            response.headers().forEach(exchange.getResponseHeaders()::set);
            byte[] content = response.content().bytes();
            exchange.sendResponseHeaders(response.status(), content.length > 0 ? content.length : -1);
            exchange.getResponseBody().write(content);
            exchange.close();
        });
        server.start();
        System.out.println("http://localhost:" + port + "/cgi-bin/WebObjects/" + applicationClass.getSimpleName() + ".woa");
    }

}
