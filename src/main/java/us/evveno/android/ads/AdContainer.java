package us.evveno.android.ads;

/**
 * An ad area of a screen, told its screen's lifecycle.
 */
public interface AdContainer {
    void onCreate();

    void onStart();

    void onResume();

    void onPause();

    void onDestroy();
}
