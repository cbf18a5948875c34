/*
 * Stand-in for WebObjects' WOResponse, written from this project's callers: a status, headers and
 * content, kept as bytes.
 */
package com.webobjects.appserver;

import com.webobjects.foundation.NSData;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

public class WOResponse {

    private int status = 200;
    private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final ByteArrayOutputStream content = new ByteArrayOutputStream();

    public int status() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /** The value comes first, the header's name second. */
    public void setHeader(String value, String name) {
        headers.put(name, value);
    }

    /**
     * This stub keeps one string per header name, unlike WebObjects' WOMessage, whose headers()
     * maps each name to an NSArray of values.
     */
    public Map<String, String> headers() {
        return headers;
    }

    public void appendContentString(String string) {
        content.writeBytes(string.getBytes(StandardCharsets.UTF_8));
    }

    public void setContent(String string) {
        content.reset();
        appendContentString(string);
    }

    public void setContent(NSData data) {
        content.reset();
        content.writeBytes(data.bytes());
    }

    public String contentString() {
        return content.toString(StandardCharsets.UTF_8);
    }

    public NSData content() {
        return new NSData(content.toByteArray());
    }

}
