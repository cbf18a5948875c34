/*
 * Helpers for the framework's elements and handler. mimeType maps a file extension to the
 * Content-Type that XRequestHandler sends: the usual types of the files a web bundle holds, and a
 * generic binary type for anything else, so the result is never null.
 */
package it.belmedor.xte;

public class xextensions {

    public static String mimeType(String extension) {
        switch (extension == null ? "" : extension.toLowerCase()) {
            case "js": case "mjs": return "application/javascript";
            case "css": return "text/css";
            case "html": case "htm": return "text/html";
            case "json": case "map": return "application/json";
            case "xml": return "application/xml";
            case "txt": return "text/plain";
            case "svg": return "image/svg+xml";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "gif": return "image/gif";
            case "webp": return "image/webp";
            case "ico": return "image/x-icon";
            case "woff": return "font/woff";
            case "woff2": return "font/woff2";
            case "ttf": return "font/ttf";
            case "otf": return "font/otf";
            case "eot": return "application/vnd.ms-fontobject";
            default: return "application/octet-stream";
        }
    }

}
