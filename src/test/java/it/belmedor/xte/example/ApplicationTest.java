/*
 * Renders the example's main page through dispatchRequest, collects every stamped "app" URL the
 * page writes, and requests each one from the same application, expecting status 200 and the exact
 * bytes of the file under example/WebServerResources.
 */
package it.belmedor.xte.example;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class ApplicationTest {

    @Test
    void eachUrlOnThePageIsServedWithItsFile() throws IOException {
        Application application = new Application();
        String page = application.dispatchRequest(new WORequest("GET", "/cgi-bin/WebObjects/Example.woa")).contentString();
        // Matches URLs in src, href or an xLoadJS call: group 1 is the whole path, group 2 the
        // file's name after "app/".
        Matcher url = Pattern.compile("(?:src=\"|href=\"|xLoadJS\\(')(/cgi-bin/WebObjects/Example\\.woa/xsr-bundle/\\d{14}/app/([^\"']+))").matcher(page);
        Set<String> served = new TreeSet<>();
        while (url.find()) {
            WOResponse response = application.dispatchRequest(new WORequest("GET", url.group(1)));
            assertEquals(200, response.status(), url.group(1));
            // Path.of resolves against the working directory, so the test must run from the
            // project's root.
            assertArrayEquals(Files.readAllBytes(Path.of("example/WebServerResources", url.group(2))), response.content().bytes(), url.group(1));
            served.add(url.group(2));
        }
        assertEquals(Set.of("async.js", "lib/nested.js", "main.css", "main.js", "plain.css"), served);
    }

}
