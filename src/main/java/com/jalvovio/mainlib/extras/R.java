package com.jalvovio.mainlib.extras;

public final class R {
    private R() {
    }

    public static final class raw {
        public static final int charles = 2131820547;

        private raw() {
        }
    }

    public static final class xml {
        public static final int filepaths = 2132082689;
        public static final int network_security_config = 2132082693;

        private xml() {
        }
    }
}
