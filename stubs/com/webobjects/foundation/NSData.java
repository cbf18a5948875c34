/*
 * Stand-in for WebObjects' NSData, written from this project's callers: bytes held in memory.
 */
package com.webobjects.foundation;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class NSData {

    private final byte[] bytes;

    public NSData(byte[] bytes) {
        this.bytes = bytes;
    }

    /** Reads everything the URL gives. */
    public NSData(URL url) throws IOException {
        try (InputStream stream = url.openStream()) {
            bytes = stream.readAllBytes();
        }
    }

    public byte[] bytes() {
        return bytes;
    }

}
