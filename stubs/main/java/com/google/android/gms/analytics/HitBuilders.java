// Stands in for Google's HitBuilders (play-services-analytics), which is not available here.
// Only the builders and members the app calls; a hit is a map of measurement protocol parameters.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            final Map<String, String> hit = new HashMap<>();
            hit.put("&t", "screenview");
            return hit;
        }
    }

    public static class EventBuilder {
    }

    public static class ExceptionBuilder {
        private final Map<String, String> mParams = new HashMap<>();

        public ExceptionBuilder setDescription(String description) {
            mParams.put("&exd", description);
            return this;
        }

        public ExceptionBuilder setFatal(boolean fatal) {
            mParams.put("&exf", fatal ? "1" : "0");
            return this;
        }

        public Map<String, String> build() {
            final Map<String, String> hit = new HashMap<>(mParams);
            hit.put("&t", "exception");
            return hit;
        }
    }
}
