// Stand-in for Google UMP's ConsentDebugSettings: keeps the hashed test device ids.
package com.google.android.ump;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ConsentDebugSettings {
    final List<String> testDeviceHashedIds = new ArrayList<>();

    public static class Builder {
        private final ConsentDebugSettings settings = new ConsentDebugSettings();

        public Builder(Context context) {
        }

        public Builder addTestDeviceHashedId(String hashedId) {
            settings.testDeviceHashedIds.add(hashedId);
            return this;
        }

        public ConsentDebugSettings build() {
            return settings;
        }
    }
}
