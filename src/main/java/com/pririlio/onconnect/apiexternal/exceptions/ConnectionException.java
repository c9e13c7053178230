package com.pririlio.onconnect.apiexternal.exceptions;

/**
 * Reports a failed connection, token check or transfer to an external API through ExternalAPI.OnConnectionListener.
 */
public class ConnectionException extends Exception {

    /**
     * Only a message is kept, and no cause is attached.
     */
    public ConnectionException(String message) {
        super(message);
    }
}
