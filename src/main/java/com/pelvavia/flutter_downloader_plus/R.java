package com.pelvavia.flutter_downloader_plus;

public final class R {
    private R() {}

    public static final class xml {
        public static int       file_paths              = 0x7f120006;

        private xml() {}
    }
}
