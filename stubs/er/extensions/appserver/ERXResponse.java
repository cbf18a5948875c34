/*
 * Stand-in for Project Wonder's ERXResponse, written from this project's callers.
 */
package er.extensions.appserver;

import com.webobjects.appserver.WOResponse;

public class ERXResponse extends WOResponse {

    public ERXResponse(int status) {
        setStatus(status);
    }

}
