/*
 * Wraps a FrameLayout around a delegate AdContainer and passes each lifecycle call (create, start,
 * resume, pause, destroy) on to it. The view has no ad logic of its own. Until a delegate is set,
 * or after it is set to null, every lifecycle call does nothing.
 */
package us.evveno.android.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdContainerView extends FrameLayout implements AdContainer {

    private AdContainer adContainer;

    public AdContainerView(Context context) {
        super(context);
    }

    public AdContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdContainerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AdContainer getAdContainer() {
        return adContainer;
    }

    @Override
    public void onCreate() {
        if (adContainer != null) {
            adContainer.onCreate();
        }
    }

    @Override
    public void onDestroy() {
        if (adContainer != null) {
            adContainer.onDestroy();
        }
    }

    @Override
    public void onPause() {
        if (adContainer != null) {
            adContainer.onPause();
        }
    }

    @Override
    public void onResume() {
        if (adContainer != null) {
            adContainer.onResume();
        }
    }

    @Override
    public void onStart() {
        if (adContainer != null) {
            adContainer.onStart();
        }
    }

    /**
     * Swaps the delegate without calling any lifecycle method on the old or new one, so the caller
     * must bring a new delegate up to the current state itself.
     */
    public void setAdContainer(AdContainer adContainer) {
        this.adContainer = adContainer;
    }
}
