package com.pririlio.onconnect.apiexternal.data.builder;

import com.pririlio.onconnect.apiexternal.data.model.APIActivity;

/**
 * Turns an APIActivity into the string form a target API expects.
 */
public interface APIDataBuilder {

    /**
     * Build the data string
     * @param activity The activity to be displayed
     * @return A string of the data
     * @throws Exception If error
     */
    String buildData(APIActivity activity) throws Exception;
}
