package us.evveno.android.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import us.evveno.android.common.R;

/**
 * Displays a hidden overlay that can be scrolled up.
 * 
 */
public class DrawerView extends LinearLayoutCompat {
	
	/**
	 * The listener will get notified when the drawer starts opening/closing.
	 * 
	 * @see #setDrawerListener(DrawerListener)
	 */
	public interface DrawerListener {
		
		/**
		 * Done when drawer is closed/opened/scrolled
		 */
		void onDrawerScrolled(int bottombarPosition, int visibleTopHeight);
		
		void onDrawerStateChanged(boolean closed);
	}
	
	/**
	 * closed is true while the keyboard is hidden. openDrawer sets it false and closeDrawer sets it
	 * true.
	 */
	private boolean closed = true;
	
	private boolean dragging;
	private boolean horizontal = false;
	
	private int downX;
	private int downY;
	
	private DrawerListener drawerListener;
	
	private GestureDetector gestureDetector;

	public DrawerView(Context context) {
		super(context);
		initGestureDetector();
	}

	public DrawerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initGestureDetector();
	}

	public DrawerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initGestureDetector();
	}
	
	protected void initGestureDetector() {
		gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// A tap shows the keyboard when hidden and hides it otherwise.
				if (DrawerView.this.closed) {
					openDrawer(true);
				} else {
					closeDrawer();
				}
				return true;
			}
			
		});
		horizontal = false;
	}

	public void openDrawer(boolean animate) {
		closed = false;
		// The keyboard is made visible before measuring, but it is not laid out yet. So heights
		// below may not include it.
		setKeyboardHidden(closed);
		
		ViewGroup drawerContainer = getDrawerContainer();
		
		// move the drawer to position
		if (animate) {
			// Only the animated path resets the scroll. A drag calls with false so its offset is
			// kept.
			drawerContainer.scrollTo(0, 0);
		}
		
		// let the listeners know that drawer animation is starting
		if (drawerListener != null) {
			drawerListener.onDrawerStateChanged(closed);
			if (animate && ! horizontal) {
				int drawerHeight = drawerContainer.getHeight();
				int visibleHeight = getHeight();
				int visibility = getVisibility();
				// calculate the keyboard height
				int keyboardHeight;
				// the container is already taller than this view
				if (drawerHeight - visibleHeight > 6
						&& (visibleHeight > 6 
						|| visibility == View.GONE)) {
					keyboardHeight = drawerHeight - visibleHeight;
				} else {
					View keyboardView = getDrawerContainer().findViewById(R.id.keyboardLayout);
					keyboardView.measure(MeasureSpec.makeMeasureSpec(drawerContainer.getWidth(), 
							MeasureSpec.EXACTLY), 0);
					keyboardHeight = drawerHeight + keyboardView.getMeasuredHeight();
					if (visibleHeight > 6 || visibility == View.GONE) {
						keyboardHeight -= visibleHeight;
					} else {
						// Specs of 0 are UNSPECIFIED, which yields the bar's natural height when
						// it is collapsed but visible.
						measure(0, 0);
						visibleHeight = getMeasuredHeight();
					}
				}
				drawerListener.onDrawerScrolled(keyboardHeight, visibleHeight);
			}
		}
	}
	
	public void closeDrawer() {
		closed = true;
		
		// The listener hears the closed heights before the keyboard is hidden and the scroll
		// reset. A GONE drawer reports 0, 0.
		if (drawerListener != null) {
			int drawerHeight;
			if (getVisibility() == View.GONE) {
				drawerListener.onDrawerScrolled(0, 0);
			} else {
				// Before the first layout the measured height is 0, so it is measured
				// unconstrained.
				drawerHeight = getMeasuredHeight();
				if (drawerHeight == 0) {
					measure(0, 0);
					drawerHeight = getMeasuredHeight();
				}
				drawerListener.onDrawerScrolled(0, drawerHeight);
			}
			drawerListener.onDrawerStateChanged(closed);
		}
		
		setKeyboardHidden(closed);
		
		getDrawerContainer().scrollTo(0, 0);
	}

	/**
	 * Set the keyboard visibility.
	 */
	protected void setKeyboardHidden(boolean hidden) {
		View keyboardView = getDrawerContainer().findViewById(R.id.keyboardLayout);
		if (keyboardView != null) {
			keyboardView.setVisibility(hidden ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Hide the drawer.
	 */
	public void hideDrawer() {
		// Closing first lets the listener see the closed state. 0, 0 is then reported for the GONE
		// view.
		if (getVisibility() != View.GONE) {
			if (! closed) {
				closeDrawer();
			}
			setVisibility(View.GONE);
			if (drawerListener != null) {
				drawerListener.onDrawerScrolled(0, 0);
			}
		}
	}

	/**
	 * Show the drawer, if it's hidden.
	 */
	public void showDrawer() {
		// Only acts from GONE. closeDrawer then reports the bar's height.
		if (getVisibility() == View.GONE) {
			setVisibility(View.VISIBLE);
			closeDrawer();
		}
	}
	
	/**
	 * @return True while the keyboard of the drawer is hidden.
	 */
	public boolean isClosed() {
		return closed;
	}
	
	/**
	 * @return The parent container that gets scrolled.
	 */
	protected ViewGroup getDrawerContainer() {
		// The parent must be a ViewGroup. It is the parent that scrolls, not this view.
		return (ViewGroup) getParent();
	}

	/**
	 * @return the drawerListener
	 */
	public DrawerListener getDrawerListener() {
		return drawerListener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Reapplies the current state so the reported heights match the new size.
		if (closed) {
			closeDrawer();
		} else {
			openDrawer(true);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Raw screen coordinates are used because scrolling the container moves this view under
		// the finger.
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		int x = (int) event.getRawX();
		int y = (int) event.getRawY();
		
		// Taps are consumed here. Down events still reach the drag logic, since the detector's
		// onDown returns false.
		if (gestureDetector.onTouchEvent(event)) {
			return true;
		}
		
		ViewGroup drawerContainer = getDrawerContainer();
		int dw = drawerContainer.getWidth();
		int dh = drawerContainer.getHeight();
		int dx = drawerContainer.getScrollX();
		int dy = drawerContainer.getScrollY();
		
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			downX = x;
			downY = y;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (horizontal) {
				if (dragging) {
					// dragging
					if (-dx < dw * 0.85) {
						// return to full form
						openDrawer(true);
					} else {
						// return to closed
						closeDrawer();
					}
				} else {
					if (! closed) {
						// closing
						if (-dx < dw * 0.15) {
							// return to full form
							openDrawer(true);
						} else {
							// go to closed
							closeDrawer();
						}
					}
				}
			} else {
				// Scroll offsets are negative while content is pushed down. After an upward drag
				// the drawer opens unless more than 85% of the container height is still scrolled
				// away. After a downward drag it closes once more than 15% is.
				if (dragging) {
					// dragging
					if (-dy < dh * 0.85) {
						// return to full form
						openDrawer(true);
					} else {
						// return to closed
						closeDrawer();
					}
				} else {
					// Releasing without an upward drag while closed changes nothing.
					if (! closed) {
						// closing
						if (-dy < dh * 0.15) {
							// return to full form
							openDrawer(true);
						} else {
							// go to closed
							closeDrawer();
						}
					}
				}
			}
			
			break;
		case MotionEvent.ACTION_MOVE:
			int moveX;
			int moveY;

			if (horizontal) {
				moveX = downX - x;
				if (moveX > 0) {
					dragging = true;
					if (closed) {
						int moveWidth = ((View)getDrawerContainer().getParent()).getWidth() - getWidth();
						if (moveWidth <= 0) {
							moveWidth = ((View)getDrawerContainer().getParent().getParent()).getWidth() - getWidth();
						}
						drawerContainer.scrollTo(-moveWidth, 0);
						dx = -moveWidth;
						
						openDrawer(false);
					}
					if (dx < 0) {
						int dlx = Math.min(moveX, -dx);
						drawerContainer.scrollBy(dlx, 0);
						downX -= dlx;
					}
				} else if (moveX < 0 && ! closed) {
					dragging = false;
					// closing
					int moveWidth = dw - getWidth();
					if (moveX > -dx - moveWidth) {
						drawerContainer.scrollBy(moveX, 0);
						downX -= moveX;
					} else {
						closeDrawer();
						downY += moveWidth + dx;
					}
				}
			} else {
				moveY = downY - y;
				if (moveY > 0) {
					dragging = true;
					// On the first upward move while closed, the container is scrolled down by the
					// keyboard height so the keyboard starts out of view. openDrawer(false) keeps
					// that offset.
					if (closed) {
						// find how big the keyboard is
						View keyboardView = drawerContainer.findViewById(R.id.keyboardLayout);
						int kbHeight = keyboardView.getHeight();
						
						// layout hasn't been made yet so just use the one from measure
						if (kbHeight == 0) {
							keyboardView.measure(MeasureSpec.makeMeasureSpec(dw, MeasureSpec.EXACTLY), 0);
							kbHeight = keyboardView.getMeasuredHeight();
						}
						// The container height does not include the keyboard until the next
						// layout.
						dh += kbHeight;
						
						// adjust scrolling for keyboard
						if (kbHeight > 0) {
							drawerContainer.scrollTo(0, -kbHeight);
							dy = -kbHeight;
						}
						
						openDrawer(false);
					}
					if (dy < 0) {
						// only drag to top of bar
						int dly = Math.min(moveY, -dy);
						drawerContainer.scrollBy(0, dly);
						downY -= dly;
						if (drawerListener != null) {
							int visibleHeight = getHeight();
							int drawerHeight = dly + (dy + dh) - visibleHeight;
							// Only positive heights are reported.
							if (drawerHeight > 0) {
								drawerListener.onDrawerScrolled(drawerHeight, visibleHeight);
							}
						}
					}
				} else if (moveY < 0 && ! closed) {
					// only drag to bottom of bar
					dragging = false;
					// moveHeight is the container height minus the bar. Dragging past it closes
					// the drawer instead of scrolling further.
					int moveHeight = dh - getHeight();
					if (moveY > -dy - moveHeight) {
						drawerContainer.scrollBy(0, moveY);
						downY -= moveY;
						if (drawerListener != null) {
							int drawerHeight = drawerContainer.getScrollY() + moveHeight;
							int visibleHeight = getHeight();
							drawerListener.onDrawerScrolled(drawerHeight, visibleHeight);
						}
					} else {
						closeDrawer();
						downY += moveHeight + dy;
					}
				}
			}
			
			// Move events are always consumed. Other actions also reach the superclass.
			return true;
		default:
			break;
		}
		return super.onTouchEvent(event);
	}

	public void setDrawerListener(DrawerListener drawerListener) {
		this.drawerListener = drawerListener;
	}
}
