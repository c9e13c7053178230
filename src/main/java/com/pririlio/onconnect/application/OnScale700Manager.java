package com.pririlio.onconnect.application;

import com.pririlio.onconnect.api.GProfil;
import com.pririlio.onconnect.api.activity.model.Weight;

import java.util.List;
import java.util.Map;

/**
 * Keeps what was last read from the scale: the weights waiting to be posted (null when there
 * are none) and its eight profile slots, keyed "01" to "08".
 */
public class OnScale700Manager {

    private static OnScale700Manager sInstance;

    private List<Weight> mWeights;
    private Map<String, GProfil> mProfils;

    private OnScale700Manager() {
    }

    /**
     * synchronized so that first calls from two threads share one instance.
     */
    public static synchronized OnScale700Manager getInstance() {
        if (sInstance == null) {
            sInstance = new OnScale700Manager();
        }
        return sInstance;
    }

    /**
     * null means no weights are waiting, so check for null before iterating.
     */
    public List<Weight> getWeights() {
        return mWeights;
    }

    public void setWeights(List<Weight> weights) {
        mWeights = weights;
    }

    public Map<String, GProfil> getProfils() {
        // null until setProfils has been called.
        return mProfils;
    }

    public void setProfils(Map<String, GProfil> profils) {
        mProfils = profils;
    }
}
