package backend;

import org.json.JSONObject;

/**
 * One endpoint: takes the request body and the caller (null on calls that need no token) and
 * returns the reply. Throwing {@link Fail} answers ERROR with its message.
 */
@FunctionalInterface
public interface Handler {

    JSONObject handle(JSONObject body, Session caller) throws Exception;
}
