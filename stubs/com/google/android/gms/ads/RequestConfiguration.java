// Stand-in for Google Mobile Ads' RequestConfiguration: keeps the test device ids.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

public class RequestConfiguration {
    final List<String> testDeviceIds = new ArrayList<>();

    public static class Builder {
        private final RequestConfiguration configuration = new RequestConfiguration();

        public Builder setTestDeviceIds(List<String> ids) {
            configuration.testDeviceIds.addAll(ids);
            return this;
        }

        public RequestConfiguration build() {
            return configuration;
        }
    }
}
