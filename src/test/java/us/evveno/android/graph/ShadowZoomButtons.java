package us.evveno.android.graph;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.view.View;
import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowZoomButtonsController;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's own shadow of ZoomButtonsController skips the framework constructor, so the zoom
 * buttons the table views lay out are missing; this one runs it (robolectric.properties names it).
 */
@Implements(ZoomButtonsController.class)
public class ShadowZoomButtons extends ShadowZoomButtonsController {
    @RealObject
    private ZoomButtonsController realObject;

    @Implementation
    protected void __constructor__(View ownerView) {
        reflector(ZoomButtonsReflector.class, realObject).__constructor__(ownerView);
    }

    @ForType(ZoomButtonsController.class)
    interface ZoomButtonsReflector {
        @Direct
        void __constructor__(View ownerView);
    }
}
