package com.pririlio.onconnect.apiexternal.data.converter;

/**
 * Lifecycle contract: init() with the raw data first, then get() the result, then clean() to
 * release it.
 */
public interface APIDataConverter<T> {

    /**
     * Initialize the process of creating the converted object
     * @param data Data to be initialized
     * @throws Exception in case of exception
     */
    void init(String data) throws Exception;

    /**
     * Get the converted object
     * @return The converted object
     * @throws Exception In case of exception
     */
    T get() throws Exception;

    /**
     * Clean the results
     * @throws Exception In case of exception
     */
    void clean() throws Exception;
}
