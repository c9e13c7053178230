package com.pririlio.onconnect.apiexternal.exceptions;

/**
 * Thrown when APIDataConverterFile cannot write the data to a file (no extension set).
 */
public class DataConverterFileException extends Exception {

    /**
     * Only a message is kept, and no cause is attached.
     */
    public DataConverterFileException(String message) {
        super(message);
    }
}
