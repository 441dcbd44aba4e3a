package com.jalvovio.mainlib.webview;

public final class R {
    private R() {}

    public static final class id {
        public static final int closeButton = 2131361988;
        public static final int titleLayout = 2131362592;
        public static final int titleTextView = 2131362593;
        public static final int webview = 2131362622;

        private id() {}
    }

    public static final class layout {
        public static final int web_view_activity = 2131558629;

        private layout() {}
    }
}
