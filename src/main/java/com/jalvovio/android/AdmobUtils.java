/*
 * Builds a device identifier by hashing the current Unity activity's Android ID with MD5 and
 * writing the digest as uppercase hexadecimal.
 */
package com.jalvovio.android;

import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AdmobUtils {
    public static String md5(String text) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        digest.update(text.getBytes());
        byte[] messageDigest = digest.digest();
        StringBuilder hexString = new StringBuilder();
        for (int i = 0; i < messageDigest.length; i++) {
            // Masking with 0xFF turns the signed byte into 0..255, so -1 prints as FF, and %02X
            // pads values such as 5 to 05, which gives 32 characters for the 16 digest bytes.
            hexString.append(String.format("%02X", 0xFF & messageDigest[i]));
        }
        return hexString.toString();
    }

    public static String getTestDeviceId() throws Exception
    {
        String testDeviceId = md5(Settings.Secure.getString(UnityPlayer.currentActivity.getContentResolver(),
                Settings.Secure.ANDROID_ID));
        return testDeviceId.toUpperCase();
    }
}
