/*
 * Stand-in for Project Wonder's ERXResponseRewriter, written from this project's callers: a
 * registry, per context, of the resources a page has added, and insertion before "</head>".
 */
package er.extensions.appserver;

import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ERXResponseRewriter {

    /** Where the head's closing tag is missing, Inline writes the content at the current end. */
    public enum TagMissingBehavior {
        Inline
    }

    private static final Pattern headEnd = Pattern.compile("</head>", Pattern.CASE_INSENSITIVE);
    private static final Map<WOContext, Set<String>> resourcesAddedToHead = Collections.synchronizedMap(new WeakHashMap<>());

    public static boolean isResourceAddedToHead(WOContext context, String frameworkName, String resourceName) {
        Set<String> added = resourcesAddedToHead.get(context);
        return added != null && added.contains(frameworkName + "/" + resourceName);
    }

    public static void resourceAddedToHead(WOContext context, String frameworkName, String resourceName) {
        resourcesAddedToHead.computeIfAbsent(context, key -> new HashSet<>()).add(frameworkName + "/" + resourceName);
    }

    public static boolean insertInResponseBeforeHead(WOResponse response, WOContext context, String content, TagMissingBehavior tagMissingBehavior) {
        String html = response.contentString();
        Matcher head = headEnd.matcher(html);
        if (head.find())
            response.setContent(html.substring(0, head.start()) + content + html.substring(head.start()));
        else
            response.appendContentString(content);
        return true;
    }

}
