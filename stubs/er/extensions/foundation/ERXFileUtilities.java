/*
 * Stand-in for Project Wonder's ERXFileUtilities, written from this project's callers.
 */
package er.extensions.foundation;

public class ERXFileUtilities {

    /** The part of the name after its last dot, or "" where it has none. */
    public static String fileExtension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

}
