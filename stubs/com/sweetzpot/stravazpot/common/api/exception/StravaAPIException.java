// Stand-in for the stravazpot Strava client, which no registry serves: the error every failed
// call throws.
package com.sweetzpot.stravazpot.common.api.exception;

/**
 * A request that failed: a status outside 2xx, a network failure or an answer that does not parse.
 */
public class StravaAPIException extends RuntimeException {

    public StravaAPIException(String message, Throwable cause) {
        super(message, cause);
    }
}
