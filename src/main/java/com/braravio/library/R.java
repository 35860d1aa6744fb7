package com.braravio.library;

public final class R {
    private R() {}

    public static final class drawable {
        public static final int ic_launcher = 2131231004;

        private drawable() {}
    }

    public static final class layout {
        public static final int main = 2131492989;

        private layout() {}
    }

    public static final class string {
        public static final int app_name = 2131820821;
        public static final int hello = 2131820969;

        private string() {}
    }

}
