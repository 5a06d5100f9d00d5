package us.evveno.android.graph;

import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Main custom view that displays 2D graphs. This view is also responsible for handling touch events
 * and scheduling animation updates.
 */
public class Graph2DView extends GraphView {
  private GraphData graphModel;

  private boolean autoScaleDirty;
  private int angleHandlePos;

  private boolean collectXIntercepts;
  private boolean collectYIntercepts;
  private boolean dedupeMarkers;

  private long baseOffset;
  private float scaleX3;
  private float scaleY3;
  private float scaleX2;

  private int downX, downY;

  private long downTime;

  private static final int MESSAGE_AUTOFIT = 1;

  private float lineTolerance;

  private boolean highlightXMarker;

  private boolean highlightYMarker;
  private boolean polarMode;
  private int activePointer;

  private GraphRenderer renderer;

  private boolean enabled = true;
  private GraphSettings settings2 = new GraphSettings();

  /**
   * Handler used for scheduling animation updates on the UI thread.
   */
  private final Handler messageHandler = new Handler() {
    // Stops the animation and redraws only if the renderer still has an update pending; otherwise
    // the message does nothing.
    @Override
    public void handleMessage(Message message) {
      switch (message.what) {
        case MESSAGE_AUTOFIT:
          if (renderer.isUpdatePending()) {
            renderer.setAnimating(false);
            renderer.stopAnimation();
            invalidate();
          }
          break;
      }
    }
  };

  private final class GestureHandler extends GestureDetector.SimpleOnGestureListener {
    boolean showPressed;
    boolean wasAnimating;

    /**
     * The checks run in order (X intercepts, Y intercepts, auto-scale), and the first hit returns,
     * so one tap triggers at most one action.
     */
    protected void handleTap(MotionEvent ev) {
      int x = (int)ev.getX();
      int y = (int)ev.getY();
      if (collectXIntercepts) {
        long position = getZeroX();
        // Example: zero X at 200, downTime 3 and scaleX3 40 place the intercept line at 320.
        float interceptLocation = position + downTime * scaleX3;
        // A tap within lineTolerance of the zero line turns intercept collection off and resets
        // its offset.
        if (Math.abs(position - x) <= lineTolerance) {
          collectXIntercepts = false;
          downTime = 0;
          invalidate();
          return;
        }
        if (Math.abs(interceptLocation - x) <= lineTolerance) {
          dedupeMarkers = !dedupeMarkers;
          // Markers are recomputed only when dedupe is switched on.
          if (dedupeMarkers) updateMarkers(graphModel);
          invalidate();
          return;
        }
      }
      if (collectYIntercepts) {
        long position = getZeroY();
        float interceptLocation = position + baseOffset * scaleY3;
        if (Math.abs(position - y) <= lineTolerance) {
          collectYIntercepts = false;
          baseOffset = 0;
          invalidate();
          return;
        }
        if (Math.abs(interceptLocation - y) <= lineTolerance) {
          dedupeMarkers = !dedupeMarkers;
          if (dedupeMarkers) updateMarkers(graphModel);
          invalidate();
          return;
        }
      }
      if (autoScaleDirty) {
        long position = getZeroX();
        // Only counts when the tap is near the zero Y line and to the right of zero X.
        if (Math.abs(getZeroY() - y) <= lineTolerance && x > position) {
          autoScaleDirty = false;
          angleHandlePos = 0;
          invalidate();
          return;
        }
        if (findMarkerAt(x, y) != 0) {
          dedupeMarkers = !dedupeMarkers;
          if (dedupeMarkers) updateMarkers(graphModel);
          invalidate();
          return;
        }
      }
      if (!highlightXMarker
          && !highlightYMarker
          && enabled
          && activePointer == 0
          && settings2.isTapEnabled(polarMode)
          && !renderer.isAnimating()
          && !wasAnimating) {
        // a plain tap triggers no further action
      }
    }

    @Override
    public boolean onDoubleTap(MotionEvent ev) {
      resetView();
      return true;
    }

    @Override
    public boolean onDown(MotionEvent ev) {
      downX = (int)ev.getX();
      downY = (int)ev.getY();
      showPressed = false;
      if (renderer.isAnimating()) {
        // Records that this touch interrupted an animation, so the gesture can tell it apart from
        // a tap on a still graph.
        wasAnimating = true;
        renderer.setAnimating(false);
        renderer.stopAnimation();
        // Drops any queued autofit so it cannot fire after the touch has already stopped the
        // animation.
        messageHandler.removeMessages(MESSAGE_AUTOFIT);
        invalidate();
      } else {
        wasAnimating = false;
      }
      return false;
    }

    @Override
    public void onShowPress(MotionEvent ev) {
      showPressed = true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent ev) {
      handleTap(ev);
      return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent ev) {
      // A quick tap can end before the press delay, so the pressed state is set here as well.
      if (!showPressed)
        onShowPress(ev);
      return false;
    }
  }
}
