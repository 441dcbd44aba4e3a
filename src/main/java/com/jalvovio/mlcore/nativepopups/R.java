package com.jalvovio.mlcore.nativepopups;

public final class R {
    private R() {
    }

    public static final class id {
        public static final int editText = 2131362049;
        public static final int textView = 2131362578;

        private id() {
        }
    }

    public static final class layout {
        public static final int input_alert_view = 2131558478;

        private layout() {
        }
    }
}
