package com.jalvovio.android.apprating;

public final class R {
    private R() {
    }

    public static final class id {
        public static final int ratingBar = 2131362473;
        public static final int textView = 2131362578;

        private id() {
        }
    }

    public static final class layout {
        public static final int app_rating_activity = 2131558430;

        private layout() {
        }
    }
}
