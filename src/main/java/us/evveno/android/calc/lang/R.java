package us.evveno.android.calc.lang;

public final class R {

    public static final class raw {
        public static final int help = 2131230720;
        public static final int help_css = 2131230721;
        public static final int kbd_map4 = 2131230722;
        public static final int likebox = 2131230724;
        public static final int likebox2 = 2131230725;
    }
}
