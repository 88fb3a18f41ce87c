package androidx.test.ext.junit.ktx;

public final class R {
    private R() {}

    public static final class style {
        private style() {}

        public static final int WhiteBackgroundDialogTheme = 2132017989;
        public static final int WhiteBackgroundTheme = 2132017990;
    }
}
