// Stand-in for Google UMP's ConsentRequestParameters: keeps what it is given.
package com.google.android.ump;

public class ConsentRequestParameters {
    boolean tagForUnderAgeOfConsent;
    ConsentDebugSettings debugSettings;

    @Override
    public String toString() {
        return "underAge=" + tagForUnderAgeOfConsent
                + " testDevices=" + (debugSettings == null ? "[]" : debugSettings.testDeviceHashedIds);
    }

    public static class Builder {
        private final ConsentRequestParameters params = new ConsentRequestParameters();

        public Builder setTagForUnderAgeOfConsent(boolean underAge) {
            params.tagForUnderAgeOfConsent = underAge;
            return this;
        }

        public Builder setConsentDebugSettings(ConsentDebugSettings debugSettings) {
            params.debugSettings = debugSettings;
            return this;
        }

        public ConsentRequestParameters build() {
            return params;
        }
    }
}
