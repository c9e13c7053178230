package com.pririlio.onconnect.apiexternal.data.builder;

import com.pririlio.onconnect.apiexternal.data.adapter.APIDataAdapter;

/**
 * Holds the adapter used by builders; it stays null when the no-argument constructor is used.
 */
public abstract class APIDataBuilderBase {

    /*    Attributes    */
    // The data adapter to get the proper data of the requested APIActivity implementation to display
    private APIDataAdapter mAdapter;

    /*     CONSTRUCTORS    */
    public APIDataBuilderBase(){}

    /**
     * The adapter is stored as a raw type, so its generic input type is not checked.
     */
    public APIDataBuilderBase(APIDataAdapter adapter){
        this.mAdapter = adapter;
    }

    /**
     * Getter for the adapter attribute
     * @return The adapter
     */
    public APIDataAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Setter for the adapter attribute
     * @param adapter The adapter
     */
    public void setAdapter(APIDataAdapter adapter) {
        // Replaces the adapter; later builds use the new one.
        this.mAdapter = adapter;
    }
}
