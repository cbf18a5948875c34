/*
 * Puts test resources on the class path before any test runs: files under WebServerResources in a
 * temporary folder, a jar holding a file of the framework "Lib", and a file outside
 * WebServerResources. All of these go on the thread's context class loader, which the stub
 * resource manager searches. Element tests compare exact HTML with strings built by url, call and
 * preloadLink, which take their stamp from each file's modification time. Handler tests call
 * XRequestHandler directly and check the status, bytes and headers.
 */
package it.belmedor.xte;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.webobjects.appserver.WOAssociation;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOElement;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSMutableDictionary;

import er.extensions.appserver.ERXApplication;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The three elements and the handler, on files that the application finds on its class path. */
class XteTest {

    /**
     * Every URL in these tests starts with the application prefix of the request made in
     * context(), then the handler's segment; the 14-digit stamp and the framework follow.
     */
    static final String prefix = "/cgi-bin/WebObjects/T.woa/xsr-bundle/";
    /**
     * The wrappers the elements are expected to write: the XStyleSheet.preload script sits between
     * newlines inside its tag, while the loader script has none.
     */
    static final String polyfill = "<script type=\"text/javascript\">\n" + XStyleSheet.preload + "\n</script>";
    static final String loader = "<script type=\"text/javascript\">" + XLoadJS.loadjs + "</script>";

    @TempDir
    static Path root;
    static ClassLoader original;

    @BeforeAll
    static void resources() throws IOException {
        // Each file holds its own name in a comment, so comparing bytes tells the files apart;
        // css/deep/n.css needs its folders created first.
        for (String name : new String[] { "a.js", "b.js", "s.css", "stamp.css", "css/deep/n.css" }) {
            Path file = root.resolve("WebServerResources/" + name);
            Files.createDirectories(file.getParent());
            Files.writeString(file, "/* " + name + " */");
        }
        // Sits at the class path root, outside WebServerResources, so the last test can show that
        // "app/../Properties" is refused.
        Files.writeString(root.resolve("Properties"), "password=secret");
        Path jar = root.resolve("lib.jar");
        // The stub resource manager looks up framework "Lib" under
        // Lib.framework/WebServerResources, so "js/lib.js" resolves to this entry.
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new JarEntry("Lib.framework/WebServerResources/js/lib.js"));
            out.write("var lib;".getBytes());
        }
        original = Thread.currentThread().getContextClassLoader();
        URL[] path = { root.toUri().toURL(), jar.toUri().toURL() };
        // This must happen before any lookup, because the stub WOResourceManager resolves every
        // resource through the context class loader; the original loader stays its parent.
        Thread.currentThread().setContextClassLoader(new URLClassLoader(path, original));
        // The stub constructor makes this instance the one ERXApplication.application() returns;
        // no handler is registered on it.
        new ERXApplication();
    }

    @AfterAll
    static void restore() {
        Thread.currentThread().setContextClassLoader(original);
    }

    /**
     * Names and values alternate, as in bindings("filename", "s.css", "usePreload", false); an odd
     * count throws ArrayIndexOutOfBoundsException.
     */
    static NSMutableDictionary<String, WOAssociation> bindings(Object... pairs) {
        NSMutableDictionary<String, WOAssociation> bindings = new NSMutableDictionary<>();
        for (int i = 0; i < pairs.length; i += 2)
            bindings.setObjectForKey(WOAssociation.associationWithValue(pairs[i + 1]), (String) pairs[i]);
        return bindings;
    }

    static WOElement child() {
        return new WOElement() {
            @Override
            public void appendToResponse(WOResponse response, WOContext context) {
                response.appendContentString("<i>child</i>");
            }
        };
    }

    /**
     * The request URI's part up to ".woa" matches prefix, and the new component becomes the
     * context's current component, in which bindings are read.
     */
    static WOContext context() {
        WOContext context = new WOContext(new WORequest("GET", "/cgi-bin/WebObjects/T.woa/wo/1"));
        new WOComponent(context);
        return context;
    }

    /**
     * All elements share one context and one response, so a later element can see what an earlier
     * one registered.
     */
    static String render(WOContext context, WOElement... elements) {
        WOResponse response = new WOResponse();
        for (WOElement element : elements)
            element.appendToResponse(response, context);
        return response.contentString();
    }

    static File file(String name) {
        return root.resolve("WebServerResources/" + name).toFile();
    }

    /**
     * Formats the file's modification time in the JVM's default time zone, so the stamp is always
     * 14 digits, from the year down to the second.
     */
    static String url(String name) {
        return prefix + new SimpleDateFormat("yyyyMMddHHmmss").format(file(name).lastModified()) + "/app/" + name;
    }

    static XLoadJS loadJS(Object... bindings) {
        return new XLoadJS("XLoadJS", bindings(bindings), (WOElement) null);
    }

    static XStyleSheet styleSheet(Object... bindings) {
        return new XStyleSheet("XStyleSheet", bindings(bindings), (WOElement) null);
    }

    static String call(String name) {
        return "<script type=\"text/javascript\">xLoadJS('" + url(name) + "');</script>";
    }

    static String preloadLink(String name) {
        return "<link rel=\"preload\" href=\"" + url(name) + "\" as=\"style\" onload=\"this.rel='stylesheet'\" /><noscript><link rel=\"stylesheet\" type=\"text/css\" href=\"" + url(name) + "\" media=\"all\" /></noscript>";
    }

    /**
     * The stamp is fixed and unrelated to the files' times, so these tests pass only if the
     * handler finds the file from the path after the stamp.
     */
    static WOResponse get(String path) {
        return new XRequestHandler().handleRequest(new WORequest("GET", prefix + "20260101000000/" + path));
    }

    /**
     * The limit -1 keeps trailing empty strings, so a match at the very end still counts:
     * count("xax", "x") splits into "", "a", "" and returns 2.
     */
    static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    void javaScriptWritesItsStampedScriptThenItsChildren() {
        String html = render(context(), new XJavaScript("XJavaScript", bindings("filename", "a.js"), child()));
        assertEquals("<script src=\"" + url("a.js") + "\" type=\"text/javascript\"></script><i>child</i>", html);
    }

    @Test
    void stampIsTheFilesTimeAndKeptPerKey() {
        String first = render(context(), styleSheet("filename", "stamp.css", "usePreload", false));
        assertTrue(first.contains(url("stamp.css")), first);
        // Moves the file back one day (86,400,000 ms). The second render must still equal the
        // first, so the stamp is kept per key rather than read again.
        file("stamp.css").setLastModified(file("stamp.css").lastModified() - 86_400_000L);
        assertEquals(first, render(context(), styleSheet("filename", "stamp.css", "usePreload", false)));
    }

    @Test
    void cdnAndFrameworkGoIntoTheUrl() {
        // The CDN address goes in front of the prefix and "Lib" replaces "app"; the stamp is
        // matched by a pattern, because url() builds only "app" URLs.
        String html = render(context(), new XJavaScript("XJavaScript", bindings("filename", "js/lib.js", "framework", "Lib", "cdn", "https://cdn.example.com"), (WOElement) null));
        assertTrue(html.matches("<script src=\"https://cdn\\.example\\.com" + prefix + "\\d{14}/Lib/js/lib\\.js\" type=\"text/javascript\"></script>"), html);
    }

    @Test
    void loadJSWritesItsLoaderOnceThenACallPerElement() {
        assertEquals(loader + call("a.js") + call("b.js"), render(context(), loadJS("filename", "a.js"), loadJS("filename", "b.js")));
    }

    @Test
    void loadJSWritesItsLoaderAgainForAnotherFrameworkOrContext() {
        // A file of another framework in the same context writes the loader a second time, while a
        // fresh context starts with no loader written.
        assertEquals(2, count(render(context(), loadJS("filename", "a.js"), loadJS("filename", "js/lib.js", "framework", "Lib")), XLoadJS.loadjs));
        assertEquals(1, count(render(context(), loadJS("filename", "a.js")), XLoadJS.loadjs));
    }

    @Test
    void styleSheetPreloadsAndPutsItsPolyfillOnceBeforeTheHead() {
        WOContext context = context();
        WOResponse response = new WOResponse();
        response.appendContentString("<html><head><title>t</title></head><body>");
        // With no usePreload binding, preloading is the default. The polyfill goes before
        // "</head>" once for both stylesheets, while each link is appended at the end.
        styleSheet("filename", "s.css").appendToResponse(response, context);
        styleSheet("filename", "s.css", "usePreload", true).appendToResponse(response, context);
        assertEquals("<html><head><title>t</title>" + polyfill + "</head><body>" + preloadLink("s.css") + preloadLink("s.css"), response.contentString());
    }

    @Test
    void styleSheetPutsItsPolyfillInlineWithoutAHeadAndWritesAPlainLinkWithoutPreload() {
        // With no "</head>" in the response, the polyfill is written at the current end, just
        // ahead of the first link.
        String html = render(context(), styleSheet("filename", "s.css"), styleSheet("filename", "css/deep/n.css", "usePreload", false));
        assertEquals(polyfill + preloadLink("s.css") + "<link rel=\"stylesheet\" type=\"text/css\" href=\"" + url("css/deep/n.css") + "\" media=\"all\" />", html);
    }

    @Test
    void anUnresolvedFileWritesNothingButTheChildren() {
        // All three elements share one bindings dictionary; none finds the file, so each writes
        // only its child.
        NSMutableDictionary<String, WOAssociation> missing = bindings("filename", "missing.js");
        String html = render(context(), new XJavaScript("XJavaScript", missing, child()), new XLoadJS("XLoadJS", missing, child()), new XStyleSheet("XStyleSheet", missing, child()));
        assertEquals("<i>child</i><i>child</i><i>child</i>", html);
    }

    @Test
    void handlerServesTheFileWithItsHeaders() throws IOException {
        WOResponse response = get("app/a.js");
        assertEquals(200, response.status());
        assertArrayEquals(Files.readAllBytes(file("a.js").toPath()), response.content().bytes());
        // JavaScript gets a charset on its Content-Type, while the nested stylesheet test below
        // expects plain "text/css".
        assertEquals("application/javascript; charset=utf-8", response.headers().get("Content-Type"));
        assertEquals("inline; filename=\"a.js\"", response.headers().get("content-disposition"));
        assertEquals("no-transform, public, immutable", response.headers().get("Cache-Control"));
    }

    @Test
    void handlerResolvesANestedStyleSheet() throws IOException {
        WOResponse response = get("app/css/deep/n.css");
        assertArrayEquals(Files.readAllBytes(file("css/deep/n.css").toPath()), response.content().bytes());
        assertEquals("text/css", response.headers().get("Content-Type"));
    }

    @Test
    void handlerDropsTheQueryString() throws IOException {
        // The query string is dropped before the lookup, so the name in content-disposition is
        // "a.js" rather than "a.js?v=2".
        WOResponse response = get("app/a.js?v=2");
        assertArrayEquals(Files.readAllBytes(file("a.js").toPath()), response.content().bytes());
        assertEquals("application/javascript; charset=utf-8", response.headers().get("Content-Type"));
        assertEquals("inline; filename=\"a.js\"", response.headers().get("content-disposition"));
    }

    @Test
    void handlerServesAFileInsideAJar() {
        WOResponse response = get("Lib/js/lib.js");
        assertEquals(200, response.status());
        assertEquals("var lib;", new String(response.content().bytes()));
    }

    @Test
    void handlerAnswers404ToAnotherMethodAShortPathAnUnknownFileOrOneOutsideWebServerResources() {
        // Four cases: a POST, a path that ends at the framework with no file, a file that does not
        // exist, and a path that climbs out of WebServerResources.
        XRequestHandler handler = new XRequestHandler();
        assertEquals(404, handler.handleRequest(new WORequest("POST", prefix + "1/app/a.js")).status());
        assertEquals(404, handler.handleRequest(new WORequest("GET", prefix + "1/app")).status());
        assertEquals(404, get("app/missing.js").status());
        assertEquals(404, get("app/../Properties").status());
    }

}
