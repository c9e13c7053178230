// Stand-in for the Google Analytics SDK, which no registry serves: its builders make the hit maps
// that the stand-in Tracker keeps.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Builders of hits. A built hit is a map with "hitType" ("screenview", "timing" or "event") and
 * one entry per value set: "category", "action", "label", "variable", "value" (a long as text) and
 * "dimension&lt;index&gt;".
 */
public class HitBuilders {

    /**
     * Collects the values of one hit.
     */
    public static class HitBuilder<T extends HitBuilder<T>> {

        private final Map<String, String> mHit = new HashMap<>();

        HitBuilder(String hitType) {
            // The real SDK keys hits by parameter names such as "&t" and "&ec". This stub uses
            // plain words instead.
            mHit.put("hitType", hitType);
        }

        @SuppressWarnings("unchecked")
        T set(String key, String value) {
            mHit.put(key, value);
            return (T) this;
        }

        public Map<String, String> build() {
            return new HashMap<>(mHit);
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {

        public ScreenViewBuilder() {
            super("screenview");
        }
    }

    public static class TimingBuilder extends HitBuilder<TimingBuilder> {

        public TimingBuilder() {
            super("timing");
        }

        public TimingBuilder setCategory(String category) {
            return set("category", category);
        }

        public TimingBuilder setVariable(String variable) {
            return set("variable", variable);
        }

        /**
         * The timing in milliseconds.
         */
        public TimingBuilder setValue(long value) {
            return set("value", String.valueOf(value));
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {

        public EventBuilder() {
            super("event");
        }

        public EventBuilder setCategory(String category) {
            return set("category", category);
        }

        public EventBuilder setAction(String action) {
            return set("action", action);
        }

        public EventBuilder setLabel(String label) {
            return set("label", label);
        }

        public EventBuilder setValue(long value) {
            return set("value", String.valueOf(value));
        }

        /**
         * Kept under "dimension" followed by the index, e.g. "dimension1".
         */
        public EventBuilder setCustomDimension(int index, String dimension) {
            return set("dimension" + index, dimension);
        }
    }
}
