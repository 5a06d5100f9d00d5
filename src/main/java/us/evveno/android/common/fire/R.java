package us.evveno.android.common.fire;

public final class R {

    public static final class raw {
        public static final int library = 2131230723;
    }
}
