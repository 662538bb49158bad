package uts.sdk.modules.rmbCdsLocator;

public final class R {
    private R() {}

    public static final class xml {
        public static int rmb_cds_locator_paths = 0x7f120003;

        private xml() {}
    }
}
