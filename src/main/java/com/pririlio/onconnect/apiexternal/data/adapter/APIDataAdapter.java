package com.pririlio.onconnect.apiexternal.data.adapter;

import com.pririlio.onconnect.apiexternal.data.model.APIActivity;

/**
 * Converts an external data object of type T into an APIActivity.
 */
public interface APIDataAdapter<T> {

    /**
     * Adapt the data in an APIActivity
     * @param data The data to be adapted
     * @return The APIActivity object
     */
    public APIActivity toAPIActivity(T data);
}
