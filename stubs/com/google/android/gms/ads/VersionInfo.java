// Stand-in for Google Mobile Ads' VersionInfo.
package com.google.android.gms.ads;

public record VersionInfo(int major, int minor, int micro) {
    @Override
    public String toString() {
        return major + "." + minor + "." + micro;
    }
}
