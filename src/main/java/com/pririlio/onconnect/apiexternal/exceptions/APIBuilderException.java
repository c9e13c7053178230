package com.pririlio.onconnect.apiexternal.exceptions;

/**
 * Thrown when an APIBuilder lacks something the ExternalAPI needs (a Context, or the adapter before the data type).
 */
public class APIBuilderException extends Exception {

    /**
     * Only a message is kept, and no cause is attached.
     */
    public APIBuilderException(String message) {
        super(message);
    }
}
