/*
 * Layout helpers for ad views: turns the banner position codes into Gravity flags, converts
 * between dp and pixels using the system display density, and reads display-cutout safe insets. It
 * also reads a US privacy string from default shared preferences and falls back to a fixed
 * default.
 */
package com.jalvovio.android.admobmediation;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;

@SuppressWarnings({ "unused", "DuplicatedCode" })
public class MLAdmobUtils {
  // Fields are package-private and the constructor is private, so only GetSafeInsets builds these
  // and other classes in the package read them. Every side starts at 0.
  public static class Insets {
    int top;
    int bottom;
    int left;
    int right;
    private Insets() {
      top = 0;
      bottom = 0;
      left = 0;
      right = 0;
    }
  }
  
  /**
   * Finds the correct ad position code, and returns a corresponding Gravity constant.
   */
  public static int GetLayoutGravityForPositionCode(int adPosition) {
    int gravity;
    // Example: code 5 maps to BOTTOM | RIGHT. The named constants must differ from the literals 2
    // to 6, or the switch would not compile.
    switch (adPosition) {
      case AMLAdmobBanner.POSITION_TOP:
        gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        break;
      // The custom position and code 2 share the top-left gravity.
      case AMLAdmobBanner.POSITION_CUSTOM: // default, top left
      case 2:
        gravity = Gravity.TOP | Gravity.LEFT;
        break;
      case 3: // top right
        gravity = Gravity.TOP | Gravity.RIGHT;
        break;
      case AMLAdmobBanner.POSITION_BOTTOM:
        gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        break;
      case 4: // bottom left
        gravity = Gravity.BOTTOM | Gravity.LEFT;
        break;
      case 5: // bottom right
        gravity = Gravity.BOTTOM | Gravity.RIGHT;
        break;
      case 6: // center
        gravity = Gravity.CENTER;
        break;
      default:
        // Any code not listed here throws instead of falling back to a default.
        throw new IllegalArgumentException("Attempted to position ad with invalid ad position.");
    }
    return gravity;
  }
  
  private static float convertPixelsToDp(float pixel) {
    return pixel / Resources.getSystem().getDisplayMetrics().density;
  }
  // Uses system-wide density, so at density 2.75, 100 dp becomes 275 px.
  static float ConvertDpToPixel(float dp) {
    return dp * Resources.getSystem().getDisplayMetrics().density;
  }
  
  public static Insets GetSafeInsets(Activity activity) {
      Insets insets = new Insets();
      // Returns all-zero insets before API 28, when there is no window or root insets yet, or when
      // the display has no cutout.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
          return insets;
      }
      final Window window = activity.getWindow();
      if (window == null) {
          return insets;
      }
      final View decor = window.getDecorView();
      final WindowInsets windowInsets = decor.getRootWindowInsets();
      if (windowInsets == null) {
          return insets;
      }
      DisplayCutout displayCutout = windowInsets.getDisplayCutout();
      if (displayCutout == null) {
          return insets;
      }
      insets.top = displayCutout.getSafeInsetTop();
      insets.left = displayCutout.getSafeInsetLeft();
      insets.bottom = displayCutout.getSafeInsetBottom();
      insets.right = displayCutout.getSafeInsetRight();
      return insets;
  }
  
  public static String GetCCPAString(Activity activity) {
    // The same default is returned when the key is missing or reading preferences throws.
    String result = "1YNN";
    try {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
      result = prefs.getString("IABUSPrivacy_String", "1YNN");
    } catch (Exception e) {
  
    }
    return result;
  }
}
