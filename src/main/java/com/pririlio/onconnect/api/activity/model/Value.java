package com.pririlio.onconnect.api.activity.model;

/**
 * One summary value of a server activity, kept as the text the server sent.
 */
public class Value {

    /**
     * The summary values the app reads. toString() gives the id attribute of the server's
     * VALUE element (the value ids of ProtocolUtils).
     */
    public enum Id {
        /**
         * The ids are matched as text against the VALUE element's id attribute; changing one stops
         * that value from being found.
         */
        DISTANCE("5"), CAL("23"), TIME("24"), AVG("9");

        private final String mServerId;

        Id(String serverId) {
            mServerId = serverId;
        }

        @Override
        public String toString() {
            return mServerId;
        }
    }

    private Id mId;
    /**
     * Kept as text; callers convert it, e.g. through UIUtils, or show it as is for kcal.
     */
    private String mValue;

    public Value() {
    }

    public Id getId() {
        return mId;
    }

    public void setId(Id id) {
        mId = id;
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
    }
}
