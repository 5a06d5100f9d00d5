/*
 * Draws a keyboard layout into an off-screen bitmap and turns touches into key output for a
 * KeyboardActionListener. Touches pass from onTouchEvent to handleTouch, which hit-tests with
 * getClosestKey and tracks press, slide and multi-tap state. It also posts delayed messages to
 * KeyboardHandler for the key preview, auto-repeat and the long-press popup, and sendKey emits
 * text or key codes. invalidateKey and invalidateAll grow dirtyRect, drawKeyboard repaints that
 * area into bufferBitmap, and onDraw copies the bitmap to the screen. A long press can open a
 * nested KeyboardView in a PopupWindow; while it shows, the parent's touches go to it through
 * handlePopupTouch. setKeyboard and setOnKeyboardActionListener must be called before touches
 * arrive, because the touch path dereferences keyboard, keys and the listener.
 */
package us.evveno.android.keyboard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.BoringLayout;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class KeyboardView extends View
{

	/**
	 * Delay before message 4 tries to open a long-press popup: three quarters of the system
	 * long-press timeout, e.g. 375 ms when the timeout is 500 ms.
	 */
	private static final int KEY_HOLD_DELAY = (int)(.75 * ViewConfiguration.getLongPressTimeout());
	/**
	 * Delay before message 5 highlights and activates an open popup: four system long-press
	 * timeouts, e.g. 2000 ms when the timeout is 500 ms.
	 */
	private static final int POPUP_ACTIVATE_DELAY = ViewConfiguration.getLongPressTimeout() * 4;
	/**
	 * Size of nearestKeyDistances, so it caps how many key codes the sorted insertion in
	 * getClosestKey can hold.
	 */
	private static int NEAREST_KEY_COUNT = 12;
	
	/**
	 * Read only by showPopup placement in showPreview; while false the preview is placed above the
	 * pressed key instead of at a fixed horizontal centre.
	 */
	private boolean popupCentered = false;
	private boolean previewEnabled = true;
	/**
	 * Added to the y position of both the preview popup and the long-press popup, so positive
	 * values move them down toward the key.
	 */
	private int previewOffset;
	private int previewHeight;
	/**
	 * Height used for the preview popup and for capping single-row popups; setKeyboard copies
	 * previewHeight into it.
	 */
	private int keyHeight;
	private PopupWindow previewPopup;
	private TextView previewText;
	private int previewTextSize;
	/**
	 * Window position of this view plus the window offset, computed on the first preview only
	 * while it is null and reused afterwards.
	 */
	private int[] popupLocation;
	private PopupWindow popupWindow;
	private View popupContent;
	/**
	 * Keyboard view inside popupContent; it is looked up again each time showPopupKeyboard reuses
	 * a cached popup.
	 */
	private KeyboardView popupKeyboardView;
	/**
	 * View the preview popup is anchored to; this view by default, the parent keyboard when this
	 * view lives inside a popup.
	 */
	private KeyboardView popupParent;
	private boolean popupShowing;
	/**
	 * Set together by message 5; popupActive is cleared when the finger leaves the popup keys or
	 * moves to another key, and a release with both set only clears popupActive without sending a
	 * key.
	 */
	private boolean popupHighlighted, popupActive;
	/**
	 * Inflated popup contents keyed by popupKeyboardId followed by the key's outputText; cleared
	 * whenever a layout is attached or buffers are released.
	 */
	private Map<String, View> popupCache;
	private int popupLayout;
    private Drawable keyBackground;
    /**
     * Index of the key drawn in pressed state, or NOT_A_KEY; only setCurrentKey changes it so
     * press and release stay paired.
     */
    private int currentKeyIndex = -1;
    /**
     * Added to every touch y before hit-testing, and three times over in handlePopupTouch before
     * the popup is highlighted.
     */
    private int verticalCorrection;
    private int keyTextSize;
    private int keyTextColor;
    private int hintTextSize;
    private int hintTextColor;
    /**
     * Theme dim amount used as the alpha of the overlay drawn over the keys while a popup shows.
     */
    private float popupDimAmount;
    private int shadowColor;
    private float shadowRadius;
	private Paint paint;
	/**
	 * Padding of keyBackground, used to centre labels and icons and to place hints inside each
	 * key.
	 */
	private Rect keyPadding;
	private GestureDetector gestureDetector;
	/**
	 * Selects the lower key alphas in drawKeyboard.
	 */
	private boolean darkKeyboard;

	/** Whether the keyboard bitmap needs to be redrawn before it's blitted. **/
	private boolean needsRedraw;

	/** Whether the keyboard can be resized by scrolling. **/ 
	private boolean resizeKeyboard;
	
	/** The keyboard bitmap for faster updates */
	private Bitmap bufferBitmap;

	/** The canvas for the above mutable keyboard bitmap */
	private Canvas bufferCanvas;

	/** The dirty region in the keyboard bitmap */
	private Rect dirtyRect = new Rect();
	
	/** The keyboard bitmap is dirty and requires a full redraw */
	private boolean bufferDirty;
			
	/**
	 * Receives the delayed messages 1 to 5; cancelKeyMessages removes all of them except message
	 * 2.
	 */
	private Handler handler;

	/**
	 * Dispatches the view's timed actions by message code, reaching into the view's private state
	 * directly.
	 */
	static protected class KeyboardHandler extends Handler
	{
	 
	    private KeyboardView keyboardView;
	 
	    public KeyboardHandler(KeyboardView keyboardView) {
	        this.keyboardView = keyboardView;
	    }
	 
	    @Override	    
	    public void handleMessage(Message msg)
	    {
	        // Codes: 1 shows the preview for arg1, 2 hides the preview text, 3 repeats a held key,
	        // 4 opens a long-press popup, 5 highlights the open popup.
	        switch (msg.what) 
	        {
	        case 1:
        			keyboardView.showPreview(msg.arg1);
	            break;
	        case 2:
	            keyboardView.previewText.setVisibility(View.INVISIBLE);
	            break;
	        case 3:
	            // fireLongPressKey returns true each time, so message 3 re-posts itself every 50
	            // ms until cancelKeyMessages removes it, giving auto-repeat.
	            if (keyboardView.fireLongPressKey()) 
	            	sendMessageDelayed(Message.obtain(this, 3), 50);
	            break;
	        case 4:
	            // Message 5 is posted only when a popup keyboard opened for a non-modifier key;
	            // modifier keys are switched in place and need no activation.
	            if (keyboardView.showPopupFromLongPress((MotionEvent) msg.obj)) 
	            	sendMessageDelayed(obtainMessage(5), POPUP_ACTIVATE_DELAY);
	            break;
	        case 5:
	            keyboardView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
	            keyboardView.popupHighlighted = true;
	            keyboardView.popupActive = true;
	            // Marks the popup background active so the user sees that the popup is now armed.
	            keyboardView.popupContent.getBackground().setState(ACTIVE_STATE_SET);
	            keyboardView.popupContent.invalidate();
	            break;
	        }
	    }
	}
	
    private Map<String, Drawable> keyDrawables;
	/**
	 * State sets passed to Drawable.setState to switch popup and preview backgrounds between
	 * looks.
	 */
	private static final int[] ACTIVE_STATE_SET = { android.R.attr.state_active };
	private static final int[] LONG_PRESSABLE_STATE_SET = { android.R.attr.state_long_pressable };
	
	/** Listener for virtual keyboard events. */
	private KeyboardActionListener onKeyboardActionListener;

	/**
	 * Background alphas for key styles in drawKeyboard; 255 is fully opaque, and
	 * DARK_WHITE_KEY_ALPHA keeps white keys slightly translucent on a dark keyboard.
	 */
	private static final int WHITE_KEY_ALPHA = 255;
	private static final int BLUE_KEY_ALPHA = 255;
	private static final int DARK_WHITE_KEY_ALPHA = 224;
	/**
	 * Written by each handleTouch call; true while the current event stream was synthesized from a
	 * pointer-count change, and onFling and onScroll then ignore the gesture.
	 */
	private boolean multiTouch;

	/** Clip bounds of the buffer canvas */
	private Rect clipBounds = new Rect(0, 0, 0, 0);

	public KeyboardView(Context context, AttributeSet attrs) 
	{
		// Delegates with defStyle 0, so only the Widget_KeyboardView default style supplies
		// missing values.
		this(context, attrs, 0);
	}

	public KeyboardView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		handler = new KeyboardHandler(this);
		// Only attributes present in the resolved style are visited below, so a field whose
		// attribute is absent keeps its Java default of zero rather than the fallback passed to
		// the getter.
		TypedArray a = context.obtainStyledAttributes(attrs, KeyboardIds.StyleableIds.KeyboardView, 0, android.R.style.Widget_KeyboardView);
		LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		int count = a.getIndexCount();

		int previewLayout = 0;

		for (int i = 0; i < count; i++) 
		{
			int attr = a.getIndex(i);

			if (attr == KeyboardIds.StyleableIds.KeyboardView_keyBackground) 
			{
				keyBackground = a.getDrawable(attr);
			} 
			else if (attr == KeyboardIds.StyleableIds.KeyboardView_verticalCorrection) 
			{
				verticalCorrection = a.getDimensionPixelOffset(attr, 0);
			}
			else if (attr == KeyboardIds.StyleableIds.KeyboardView_keyPreviewLayout) 
			{
				previewLayout = a.getResourceId(attr, 0);
			} 
			else if (attr == KeyboardIds.StyleableIds.KeyboardView_keyPreviewOffset) 
			{
				previewOffset = a.getDimensionPixelOffset(attr, 0);
			} 
			else if (attr == KeyboardIds.StyleableIds.KeyboardView_keyPreviewHeight) 
			{
				previewHeight = a.getDimensionPixelSize(attr, 80);
			} 
			else if (attr == KeyboardIds.StyleableIds.KeyboardView_keyTextSize) 
			{
				keyTextSize = a.getDimensionPixelSize(attr, 18);
			} 
			else if (attr == KeyboardIds.StyleableIds.KeyboardView_keyTextColor) 
			{
				keyTextColor = a.getColor(attr, 0xFF000000);
			} 
			else if (attr == KeyboardIds.StyleableIds.KeyboardView_hintTextSize) 
			{
				hintTextSize = a.getDimensionPixelSize(attr, 12);
			}
			else if (attr == KeyboardIds.StyleableIds.KeyboardView_hintTextColor) 
			{
				hintTextColor = a.getColor(attr, 0xFF000000);
			}
			else if (attr == KeyboardIds.StyleableIds.KeyboardView_popupLayout) 
			{
				popupLayout = a.getResourceId(attr, 0);
			} 
			else if (attr == KeyboardIds.StyleableIds.KeyboardView_shadowColor) 
			{
				shadowColor = a.getColor(attr, 0);
			} 
			else if (attr == KeyboardIds.StyleableIds.KeyboardView_shadowRadius) 
			{
				shadowRadius = a.getFloat(attr, 0f);
			}
		}

		a.recycle();
		
		// Reads the theme's backgroundDimAmount, falling back to 0.5, for the popup dim overlay.
		TypedArray a2 = getContext().obtainStyledAttributes(new int[]
		{
			android.R.attr.backgroundDimAmount
		});

		popupDimAmount = a2.getFloat(0, 0.5f);
		a2.recycle();

		previewPopup = new PopupWindow(context);

		// Without a preview layout the preview popup has no content, so previews are switched off.
		if (previewLayout != 0) 
		{
			previewText = (TextView) inflate.inflate(previewLayout, null);
			previewTextSize = (int)previewText.getTextSize();
			previewPopup.setContentView(previewText);
			previewPopup.setBackgroundDrawable(null);
			previewText.setLayoutParams(new ViewGroup.LayoutParams( 
				ViewGroup.LayoutParams.WRAP_CONTENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT)); 
		} 
		else 
		{
			previewEnabled = false;
		}
		
		// The preview never takes touches, so touches over it still reach the keyboard.
		previewPopup.setTouchable(false);

		popupWindow = new PopupWindow(context);
		
		popupWindow.setBackgroundDrawable(null);
		
		// A popup keyboard later replaces this through setPopupParent so its preview is anchored
		// to the parent.
		popupParent = this;
		
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(0);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setAlpha(255);

		keyPadding = new Rect(0, 0, 0, 0);
		popupCache = new HashMap<String, View>();
		// Requires keyBackground to have been supplied by the style; its padding becomes the label
		// inset for every key.
		keyBackground.getPadding(keyPadding);

		displayMetrics = getResources().getDisplayMetrics();
		// Minimum fling speed in px/s, doubled and scaled by density; e.g. 50 with density 2 gives
		// 200.
		flingVelocityMin = (int) (ViewConfiguration.getMinimumFlingVelocity() * displayMetrics.density * 2);
		velocityCheckEnabled = true;
		
		resetRepeatState();

		initGestureDetector();
		
        Resources r = getContext().getResources();
        // keyStyles and keyDrawables are parallel resource arrays: the style name at index i maps
        // to the drawable at the same index, so keyDrawables must be at least as long.
        TypedArray keystyles = r.obtainTypedArray(KeyboardIds.KeyIds.keyStyles);
        TypedArray keydraws = r.obtainTypedArray(KeyboardIds.KeyIds.keyDrawables);
    	keyDrawables = new HashMap<String, Drawable>();
    	
        for (int i = 0; i < keystyles.length(); ++i)
        {
            String style = keystyles.getString(i);
            Drawable drawable = keydraws.getDrawable(i);
            keyDrawables.put(style, drawable);
        }
        
        keystyles.recycle();
        keydraws.recycle();
        
        final double touchSlopMulFactor = 1.5; 
        // Slop used by handlePopupTouch to restart popup activation, two thirds of the scaled
        // touch slop; e.g. 24 px becomes 16 px.
        touchSlop = (int)(ViewConfiguration.get(getContext()).getScaledTouchSlop() / touchSlopMulFactor);

	}

    /**
     * Array copy of the layout's key list; every key index in this class, including
     * currentKeyIndex, refers to it.
     */
    private Key[] keys;
    /**
     * Squared distance limit for proximity matching, so it compares directly with
     * Key.distanceSquared.
     */
    private int proximityThreshold;
    /**
     * Static, so layouts are shared by every KeyboardView, including popup views, under keys built
     * in loadKeyboard.
     */
    private static Map<String, KeyboardLayout> keyboardCache = new HashMap<String, KeyboardLayout>();
    private int keyboardMode;
	private KeyboardLayout keyboard;
	private int[] nearestKeyDistances = new int[NEAREST_KEY_COUNT];
	/**
	 * Filled with NOT_A_KEY on each release.
	 */
	private int[] pointerKeyIndices = new int[12]; 
	
    /**
     * Returns the key under (x, y) or, when important is set and no key contains the point, the
     * nearest qualifying key. When nearestKeys is given it is filled with the codes of qualifying
     * keys sorted by squared distance. Only keys from keyboard.getNearbyKeys are tested, so the
     * layout must be attached.
     */
    private int getClosestKey(int x, int y, int[] nearestKeys, boolean important)
    {
    	Key[] keys = this.keys;
        int minKey = -1;   
        // Starts just above the threshold so only keys closer than proximityThreshold can become
        // minKey.
        int minDistance = proximityThreshold + 1;
        
        // Resets the sorted distance list so earlier calls don't leak entries.
        Arrays.fill(nearestKeyDistances, Integer.MAX_VALUE);
        
        int[] keyNearby = keyboard.getNearbyKeys(x, y);
        int keyNearbyCount = keyNearby.length;
        int closestKey = -1;

        for (int i = 0; i < keyNearbyCount; i++)
        {
            Key key = keys[keyNearby[i]];
            int distance = 0;
            // A containing key is remembered even if it fails the filter below, so closestKey can
            // be a key whose code is 32 or lower.
            boolean isInside = key.isInside(x, y);

            if (isInside)
                closestKey = keyNearby[i];
            
            // A key qualifies when it contains the point, or when proximity correction is on and
            // its squared distance is under the threshold, and its first code is above 32. With
            // correction off the distance stays 0, so the first containing key keeps minKey.
            if (((proximityCorrection && (distance = key.distanceSquared(x, y)) < proximityThreshold) || isInside) && key.codes[0] > 32)
            {
                // Find insertion point
                final int nCodes = key.codes.length;
                
                if (distance < minDistance)
                {
                    minDistance = distance;
                    minKey = keyNearby[i];
                }
                
                if (nearestKeys != null) 
                {
                    for (int j = 0; j < nearestKeyDistances.length; j++)
                    {
                        if (nearestKeyDistances[j] > distance)
                        {
                        	// Shifts the tail right by nCodes and drops the last nCodes entries;
                        	// e.g. with 12 slots, j = 3 and two codes, entries 3 to 9 move to 5 to
                        	// 11.
                        	int keyCount = nearestKeyDistances.length - j - nCodes;
                        	System.arraycopy(nearestKeyDistances, j, nearestKeyDistances, j + nCodes,  keyCount);
                            System.arraycopy(nearestKeys, j, nearestKeys, j + nCodes, nearestKeys.length - j - nCodes);

                            for (int k = 0; k < nCodes; k++)
                            {
                                nearestKeys[j + k] = key.codes[k];
                                nearestKeyDistances[j + k] = distance;
                            }
                            
                            break;
                        }
                    }
                }
            }
        }
        
        // With important set, falls back to the nearest in-range key only when no key contains the
        // point; otherwise the last containing key in the nearby list wins.
        return (important && closestKey == -1) ? minKey : closestKey;
    }
    
    /**
     * While the layout's active flag is on, labels shorter than three characters that start with a
     * lower-case letter are upper-cased with Locale.US, so "ab" becomes "AB" and "sin" stays as it
     * is.
     */
    private CharSequence adjustCase(CharSequence label) 
    {
    	if (keyboard.getActive() && label != null && label.length() < 3 && Character.isLowerCase(label.charAt(0)))
    	{
    		return label.toString().toUpperCase(Locale.US);
		}
    	
    	return label;
    }    
    
    public boolean isShifted()
    {
    	if (keyboard != null)
    		return keyboard.getActive();
    	
    	return false;
    }
    
    /**
     * Updates the shift state of the keyboard and redraws it when the state changed.
     */
    public boolean setShiftState(boolean shifted)
    {
        // Returns true and redraws everything only when the layout reports that its active state
        // actually changed.
        if (keyboard != null)
        {
            if (keyboard.setActive(shifted))
            {
            	invalidateAll();
                
            	return true;
            }
        }
        
        return false;
    }
    
    /**
     * Emits the key: keys with outputText go to onText, others send their first code to onKey.
     * Then it records the key and time for updateRepeat and plays the click and haptic feedback.
     * Out-of-range indices and NOT_A_KEY are ignored.
     */
    private void sendKey(int keyIndex, float x, float y, long eventTime) 
    {
        if (keyIndex != NOT_A_KEY && keyIndex < keys.length)
        {
            Key key = keys[keyIndex];                        
            String text = key.outputText;
            
            if (text != null)
            {
            	String after = key.afterText;
            	
                // For a multi-tap key in a running sequence, repeatCount picks the variant; -1
                // marks the first tap and becomes 0. E.g. three variants and repeatCount 4 select
                // index 1.
                if (repeating && key.multiTapKeys != null)
                {
                	if (repeatCount == -1)
                		repeatCount = 0;
                    
                    int index = repeatCount % key.multiTapKeys.size();
                    Key mkey = key.multiTapKeys.get(index);
                    String mtext = (String)adjustCase(mkey.outputText);
                    after = mkey.afterText;
                    // The selection point is the case-adjusted text before afterText is appended;
                    // outputText "ab" with afterText "cd" sends "abcd" with sel 2.
                    int nsel = mtext.length();
                    
                    if (after != null)
                    	mtext += after;
                    
                    // The third argument is true from the second tap of a multi-tap sequence
                    // onward.
                    onKeyboardActionListener.onText(mtext, nsel, repeatCount > 0);
                }
                else
                {
                	String stext = (String)adjustCase(text);
                    int nsel = stext.length(); 

                    if (after != null)
                    	stext += after;
                    
                    onKeyboardActionListener.onText(stext, nsel, false);
                }
                
                // Text keys clear the highlight, while code keys highlight their own code.
                onKeyboardActionListener.onKeyHighlight(NOT_A_KEY);
            }
            else
            {
                int code = key.codes[0];
                
                onKeyboardActionListener.onKey(code, null);
                onKeyboardActionListener.onKeyHighlight(code);
            }

            // repeatKeyIndex and lastSentTime form the 800 ms window that updateRepeat checks on
            // the next press.
            repeatKeyIndex = keyIndex;
            
            lastSentTime = eventTime;
            
            playSoundEffect(SoundEffectConstants.CLICK);
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
    }
    
    /**
     * For multi-tap keys, a press on the same key within 800 ms of the last send advances
     * repeatCount; otherwise repeatCount becomes -1 so sendKey starts at variant 0. E.g. last send
     * at 1000 ms: a press at 1500 advances, one at 1900 restarts. For other keys the repeat state
     * is reset only outside that window or on a different key.
     */
    private void updateRepeat(long eventTime, int keyIndex) 
    {	
        if (keyIndex != NOT_A_KEY) 
        {
            if (keys[keyIndex].multiTapKeys != null)
            {
            	repeating = true;
            	
                if (eventTime < lastSentTime + 800 && keyIndex == repeatKeyIndex)
                	repeatCount++;
                else
                	repeatCount = -1;
            }
            else if (eventTime > lastSentTime + 800 || keyIndex != repeatKeyIndex)
            	resetRepeatState();
        }
    }    

    /**
     * Sets proximityThreshold to the square of 1.4 times the average of min(width, height) plus
     * gap over all keys. E.g. 40 keys each contributing 60 + 10 give an average of 70, then 98,
     * then 9604.
     */
    private void computeProximityThreshold(KeyboardLayout keyboard)
    {
        Key[] keys = this.keys;
        
        if (keyboard == null || keys == null)
        	return;
        
        int length = keys.length;
        int dimensionSum = 0;
        
        for (int i = 0; i < length; i++)
        {
            Key key = keys[i];
            dimensionSum += Math.min(key.width, key.height) + key.gap;
        }
        
        // Leaves the previous threshold when there are no keys, which avoids dividing by zero, or
        // when the sum is negative.
        if (dimensionSum < 0 || length == 0)
        	return;
        
        proximityThreshold = (int)(dimensionSum * 1.4f / length);
        proximityThreshold *= proximityThreshold; // Square it for comparison
    }
    
    /**
     * Runs from message 4. It returns true only when a popup opened for a non-modifier key, so
     * message 5 is scheduled only then. Any success sets longPressHandled, so the coming release
     * sends nothing and later events go to the popup.
     */
    private boolean showPopupFromLongPress(MotionEvent me)
    {
    	boolean done = false;
    	
    	if (popupLayout == 0)
    		return false;
    	
    	if (pressedKeyIndex >= 0 && pressedKeyIndex < keys.length)
    	{
            Key popupKey = keys[pressedKeyIndex];
            boolean result = showPopupKeyboard(popupKey);
            
            done = result && !popupKey.modifier;
            
            if (result)
            {
                longPressHandled = true;
                setCurrentKey(NOT_A_KEY);
            }
    	}
    	
    	return done;
    }
    
    private float lastPointerX;
    private float lastPointerY;
    private int lastPointerCount = 1;
    
    /**
     * Turns multi-pointer input into a single stream. When the count drops to one, a synthetic
     * DOWN is sent at the remaining pointer, followed by the real event if it is an UP. When the
     * count grows, a synthetic UP is sent at the last single-pointer position. While several
     * pointers stay down, events are consumed unhandled.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent me)
    {
        boolean result = false;
        final int pointerCount = me.getPointerCount();
        final int index = me.getAction();
        final long eventTime = me.getEventTime();
        
        if (pointerCount != lastPointerCount)
        {
            if (pointerCount == 1)
            {
                // Synthetic events come from MotionEvent.obtain and are recycled right after use,
                // so handleTouch must not keep them.
                MotionEvent translated = MotionEvent.obtain(eventTime, eventTime, MotionEvent.ACTION_DOWN, me.getX(), me.getY(), me.getMetaState());
                result = handleTouch(translated, false);
                translated.recycle();
                
                if (index == MotionEvent.ACTION_UP)
                {
                    result = handleTouch(me, true);
                }
            }
            else
            {
                MotionEvent translated = MotionEvent.obtain(eventTime, eventTime, MotionEvent.ACTION_UP, lastPointerX, lastPointerY, me.getMetaState());
                result = handleTouch(translated, true);
                translated.recycle();
            }
        }
        else
        {
            if (pointerCount == 1)
            {
                result = handleTouch(me, false);
                // Only steady single-pointer events update the position that the synthetic UP uses
                // later.
                lastPointerX = me.getX();
                lastPointerY = me.getY();
            }
            else
            {
                result = true;
            }
        }
        
        lastPointerCount = pointerCount;
        
        return result;
    }
    
    private TouchVelocityTracker velocityTracker = new TouchVelocityTracker();
    private int touchSlop;
    
    private boolean handleTouch(MotionEvent me, boolean multiTouch)
    {
    	// Converts to keyboard coordinates: padding is removed and verticalCorrection is added
    	// before hit-testing.
    	int xc = (int)me.getX() - getPaddingLeft();
        int yc = (int)me.getY() + verticalCorrection - getPaddingTop();
        int action = me.getAction();
        long eventTime = me.getEventTime();
		int index = getClosestKey(xc, yc, null, true);
        this.multiTouch = multiTouch;

        // Each new gesture starts the velocity history fresh, so onFling measures only this
        // stroke.
        if (action == MotionEvent.ACTION_DOWN)
        	velocityTracker.clear();

        velocityTracker.addMovement(me);
        
        // After a long press, events go to the popup. A fresh DOWN is the exception, taking the
        // normal path unless the popup is highlighted, and so is CANCEL. If no popup is showing,
        // such events are dropped, e.g. after a switch key until the next DOWN.
        if (longPressHandled && (action != MotionEvent.ACTION_DOWN || popupHighlighted) && action != MotionEvent.ACTION_CANCEL)
        {
            // A long press has occurred or is occuring
            if (popupShowing)
            {
                lastX = xc;
                lastY = yc;
                
                handlePopupTouch(me, action, eventTime);
            }
        }
        else
        {
            // The gesture detector sees each event first; when it consumes one as a fling or
            // scroll, the pressed key is released and pending timers are cleared.
            if (gestureDetector.onTouchEvent(me))
            {
                // Gesture was interpreted, mark key as no longer pressed
            	setCurrentKey(NOT_A_KEY);
            	cancelKeyMessages();
            }
            else if (! popupShowing || action == MotionEvent.ACTION_CANCEL)
            {
                switch (action) {
                case MotionEvent.ACTION_DOWN: 
                    // Presses are ignored while a resize scroll is in progress; the scroll ends on
                    // UP or CANCEL.
                    if (! scrolling)
                    {
                        longPressHandled = false;
                        downX = xc;
                        downY = yc;
                        // The slide start is the position credited if the release is later
                        // corrected back to this key.
                        slideStartX = downX;
                        slideStartY = downY;
                        previousPressDuration = 0;
                        currentPressDuration = 0;
                        previousKeyIndex = NOT_A_KEY;
                        pressedKeyIndex = index;
                        downKeyIndex = index;
                        pressTime = me.getEventTime();
                        lastEventTime = pressTime;
                        
                        updateRepeat(eventTime, index);

                        onKeyboardActionListener.onKeyPress(index != NOT_A_KEY ? keys[index].codes[0] : 0);
                        
                        // Repeatable keys send once now and again from message 3 after 400 ms and
                        // every 50 ms after that; longPressKeyIndex marks that a repeat is running
                        // so the release sends nothing more.
                        if (pressedKeyIndex >= 0 && keys[pressedKeyIndex].repeatable)
                        {
                            longPressKeyIndex = pressedKeyIndex;
                            
                            Message msg = handler.obtainMessage(3);
                            handler.sendMessageDelayed(msg, 400);
                            
                            fireLongPressKey();

                            if (longPressHandled)
                            {
                                longPressKeyIndex = NOT_A_KEY;

                            	break;
            				}
                        }
                        
                        if (pressedKeyIndex != NOT_A_KEY) 
                        {
                        	// Switch keys act on press; longPressHandled then keeps the moves and
                        	// release of this touch from sending again.
                        	if (keys[pressedKeyIndex].switchKey) 
                        	{
                                sendKey(pressedKeyIndex, xc, yc, eventTime);
                                
                                longPressHandled = true;
                                pressedKeyIndex = NOT_A_KEY;
                                
                                break;
            				} 
                        	else 
                        	{
                                // Schedules the long-press popup; message 4 is removed on release,
                                // cancel or key change.
                                Message msg = handler.obtainMessage(4, me);
                                handler.sendMessageDelayed(msg, KEY_HOLD_DELAY);
                                // Stops ancestors from intercepting the rest of the gesture once a
                                // key is held.
                                getParent().requestDisallowInterceptTouchEvent(true);
            				}
                        }
                        
                        // Inside a popup without previews, a new press clears a highlighted parent
                        // popup's background state.
                        if (! previewEnabled && popupParent.popupHighlighted)
                        {
                        	ViewGroup parent = (ViewGroup)getParent();
                            parent.getBackground().setState(EMPTY_STATE_SET);
                            parent.invalidate();
                            
                            popupParent.popupHighlighted = false;
                        }
                        
                        setCurrentKey(index);
                    }

                    break;
                // Moves update the pressed key: the first key reached is adopted, staying on it
                // accumulates press time, and reaching a new key saves the old one as the slide
                // candidate. The slide is recorded only when no auto-repeat is running.
                case MotionEvent.ACTION_MOVE:
                    if (! scrolling)
                    {
                    	boolean continueLongPress = false;
                    	
                        if (index != NOT_A_KEY)
                        {
                            if (pressedKeyIndex == NOT_A_KEY) 
                            {
                                pressedKeyIndex = index;
                                currentPressDuration = eventTime - pressTime;
                            } 
                            else if (index == pressedKeyIndex) 
                            {
                                currentPressDuration += eventTime - lastEventTime;
                                continueLongPress = true;
                            } 
                            else if (longPressKeyIndex == NOT_A_KEY) 
                            {
                            	resetRepeatState();
                                previousKeyIndex = pressedKeyIndex;
                                slideStartX = lastX;
                                slideStartY = lastY;
                                previousPressDuration = currentPressDuration + eventTime - lastEventTime;
                                pressedKeyIndex = index;
                                currentPressDuration = 0;
                            }
                        }
                        
                        // Without previews, leaving the keys upward sets longPressHandled, so
                        // later events take the popup path.
                        if (! previewEnabled)
                            longPressHandled = (index == NOT_A_KEY && yc < 0);
                        
                        // The hold timer restarts whenever the finger is not continuing on the
                        // same key, so a popup needs a full KEY_HOLD_DELAY on one key.
                        if (! continueLongPress)
                        {
                            handler.removeMessages(4);
                            
                            if (index != NOT_A_KEY)
                            {
                                Message msg = handler.obtainMessage(4, me);
                                handler.sendMessageDelayed(msg, KEY_HOLD_DELAY);
                            }
                        }

                        setCurrentKey(pressedKeyIndex);

                        lastEventTime = eventTime;
                    }
                    
                    break;
                // On release the time spent on the final key is totalled, and a key change is
                // recorded like a slide.
                case MotionEvent.ACTION_UP:
                	cancelKeyMessages();

                	if (index == pressedKeyIndex)
                	{
                		currentPressDuration += eventTime - lastEventTime;
                	}
                	else 
                	{
                        resetRepeatState();
                        previousKeyIndex = pressedKeyIndex;
                        previousPressDuration = currentPressDuration + eventTime - lastEventTime;
                        pressedKeyIndex = index;
                        currentPressDuration = 0;
                	}
                	
        			final int pressThreshold = 70;
        			
                	// Slide correction: if the finger was on the final key for less than 70 ms and
                	// for less time than on the previous key, the previous key is sent at its
                	// slide-start point. E.g. 200 ms on one key then 40 ms on its neighbour sends
                	// the first key.
                	if (currentPressDuration < previousPressDuration && currentPressDuration < pressThreshold && previousKeyIndex != NOT_A_KEY)
                	{
                		pressedKeyIndex = previousKeyIndex;
                		xc = slideStartX;
                		yc = slideStartY;
                	}
                	
                    setCurrentKey(NOT_A_KEY);
                    Arrays.fill(pointerKeyIndices, NOT_A_KEY);
                    
                    // Ending a resize scroll lets the layout settle its edges and forces a full
                    // buffer redraw instead of sending a key.
                    if (scrolling)
                    {
                        scrolling = false;
                        keyboard.adjustEdges();
                        bufferDirty = true;
                        invalidate();
                    }
                    else if (longPressKeyIndex == NOT_A_KEY && ! popupShowing && ! longPressHandled)
                    {
                        sendKey(pressedKeyIndex, xc, yc, eventTime);
                    }
                    
                    invalidateKey(index);
                    
                    longPressKeyIndex = NOT_A_KEY;
                    break;
                // Cancel ends any scroll, closes the popup and sets longPressHandled so stray
                // events before the next DOWN are ignored.
                case MotionEvent.ACTION_CANCEL:
                    if (scrolling)
                    {
                        scrolling = false;
                        keyboard.adjustEdges();
                        bufferDirty = true;
                        invalidate();
                    }
                    
                    cancelKeyMessages();
                    dismissPopupKeyboard();
                    
                    longPressHandled = true;
                    
                    setCurrentKey(NOT_A_KEY);
                    invalidateKey(pressedKeyIndex);

                    break;
                }
                
                // Stored even for ignored events; they become slide-start points and the popup
                // slop reference.
                lastX = xc;
                lastY = yc;
            }
        }
        
        // Every event is reported as consumed, so the view keeps receiving the rest of the
        // gesture.
        return true;
    }
    
    private int popupX;
    private int popupY;
    private int screenY;

    /**
     * Returns the label to preview: the current multi-tap variant during a sequence, otherwise the
     * key's own label, both case-adjusted.
     */
    private CharSequence getKeyLabel(Key key)
    {
        CharSequence label;
        
        if (repeating && key.multiTapKeys != null)
        {
            int index = repeatCount % key.multiTapKeys.size();
            
            // repeatCount is -1 before the first tap of a sequence, and -1 % n is -1 in Java, so
            // it is clamped to the first variant.
            if (index < 0)
            	index = 0;
                        
            label = key.multiTapKeys.get(index).label;
            
            label = adjustCase(label);
        }
        else
        {
        	label = adjustCase(key.label);
        }

        return label;
    }
    
    
    /**
     * Moves the pressed look from the old key to index, redrawing both. A sticky modifier flips
     * its checked flag when released. With previews on, it also schedules showing or hiding the
     * preview.
     */
    private void setCurrentKey(int index)
    {
        int oldKey = currentKeyIndex;
        currentKeyIndex = index;
        Key[] keys = this.keys;
        
        if (oldKey != currentKeyIndex)
        {
	        // The bounds check guards an index left from an earlier, larger layout.
	        if (oldKey != NOT_A_KEY && keys.length > oldKey)
	        {
	        	keys[oldKey].release(currentKeyIndex == NOT_A_KEY);
                if (keys[oldKey].modifier && keys[oldKey].sticky)
                {
                	keys[oldKey].checked = !keys[oldKey].checked;
                }
                invalidateKey(oldKey);
	        }
		  
	        if (currentKeyIndex != NOT_A_KEY && keys.length > currentKeyIndex) 
	        {
	        	
	        	Key key = keys[currentKeyIndex];
	        	key.press();
	        	invalidateKey(currentKeyIndex);
	        }
        }
        	
        if (oldKey != currentKeyIndex && previewEnabled)
        {
            handler.removeMessages(1);
            
            // Leaving all keys hides the preview text after 70 ms (message 2), unless another key
            // is pressed first.
            if (previewPopup.isShowing() && index == NOT_A_KEY)
            	handler.sendMessageDelayed(handler.obtainMessage(2), 70);

            if (index != NOT_A_KEY)
            {
                // If key changed and preview is on ...
                if (previewPopup.isShowing() && previewText.getVisibility() == VISIBLE) 
                {
                    showPreview(index);
                } 
                else 
                {
                    handler.sendMessageDelayed(handler.obtainMessage(1, index, 0), 70);
                }
            }
        }
    }
    
    /**
     * Fills the preview text view with the key's icon or label, sizes it and shows or moves the
     * preview popup above the key. Keys with an icon show previewIcon when present; keys without
     * one rely on label being non-null.
     */
    private void showPreview(int keyIndex) 
    {
        Key[] keys = this.keys;

        if (keyIndex >= 0 && keyIndex < keys.length)
        {
	        Key key = keys[keyIndex];
	        
	        if (key.icon != null)
	        {
	            Drawable prevDrawable = (key.previewIcon != null) ? key.previewIcon : key.icon;

	            if (key.scaled)
	            {
	            	int h = prevDrawable.getIntrinsicHeight();
	            	// Scaled icons are resized to previewTextSize height; e.g. a 48 px icon with
	            	// 24 px text gets factor 0.5 and becomes 24 px tall.
	            	float sf = (float)previewTextSize / h;
	
					prevDrawable.setBounds(0, 0, (int)(prevDrawable.getIntrinsicWidth() * sf), (int)(h * sf));
	
	                // The bottom padding places the drawable roughly in the middle of a
	                // keyHeight-tall popup: (keyHeight minus drawable height) / 2.
	                previewText.setPadding(previewText.getPaddingLeft(),
	                        previewText.getPaddingTop(),
	                        previewText.getPaddingRight(),
	                        (keyHeight - previewTextSize) / 2);
	            }
	            else
	            {
	                previewText.setPadding(previewText.getPaddingLeft(),
	                        previewText.getPaddingTop(),
	                        previewText.getPaddingRight(),
	                        (keyHeight - prevDrawable.getIntrinsicHeight()) / 2);
	            }
	
	        	previewText.setCompoundDrawables(null, null, null, prevDrawable);
	        	previewText.setText(null);
	        } 
	        else 
	        {
                previewText.setPadding(previewText.getPaddingLeft(),
                        previewText.getPaddingTop(),
                        previewText.getPaddingRight(),
                        previewText.getPaddingTop());
                previewText.setCompoundDrawables(null, null, null, null);
                previewText.setText(getKeyLabel(key));
                
	            // Single-code keys with labels longer than seven characters use the smaller key
	            // text size in bold so the label fits.
	            if (key.label.length() > 7 && key.codes.length < 2)
                {
                	previewText.setTextSize(TypedValue.COMPLEX_UNIT_PX, keyTextSize);
                    previewText.setTypeface(Typeface.DEFAULT_BOLD);
                } 
                else 
                {
                	previewText.setTextSize(TypedValue.COMPLEX_UNIT_PX, previewTextSize);
                    previewText.setTypeface(Typeface.DEFAULT);
                }
	            
	            
	        }
	        
        	// Measuring unconstrained gives the text's natural size before the popup width is
        	// chosen.
        	previewText.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 
            		MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)); 
            
            int keyWidth = key.getAbsoluteWidth();
            // The popup is at least as wide as the key plus the text view's horizontal padding.
            int popupWidth = Math.max(previewText.getMeasuredWidth(), keyWidth) + previewText.getPaddingLeft() + previewText.getPaddingRight();
            int popupHeight = keyHeight;
            ViewGroup.LayoutParams lp = previewText.getLayoutParams(); 
            
            if (lp != null) 
            { 
            	lp.width = popupWidth; 
            	lp.height = popupHeight; 
            } 

            if (! popupCentered)
            {
                // Aligns the text with the key's left edge and puts the popup bottom at the key
                // top, shifted by previewOffset.
                popupX = key.getAbsoluteLeft() - previewText.getPaddingLeft() + getPaddingLeft();
                popupY = (key.top - popupHeight + previewOffset);
            } 
            else 
            {
            	final int centerX = 160;
                popupX = centerX - previewText.getMeasuredWidth() / 2;
                popupY = -previewText.getMeasuredHeight();
            }

            handler.removeMessages(2);

            // The window position is computed once and reused; the window offset then current is
            // folded in.
            if (popupLocation == null)
            {
            	popupLocation = new int[2];
                getLocationInWindow(popupLocation);
                popupLocation[0] += windowOffsetX;
                popupLocation[1] += windowOffsetY;
                
                int[] screenLocation = new int[2];
                getLocationOnScreen(screenLocation); 
                screenY = screenLocation[1];
            }

            // Keys that own a popup keyboard get the long-pressable background state as a visual
            // cue.
            previewText.getBackground().setState(key.popupKeyboardId != 0 ? LONG_PRESSABLE_STATE_SET : EMPTY_STATE_SET);
            
            popupX += popupLocation[0];
            popupY += popupLocation[1];
            
            // If the preview would start above the screen, it drops by its height onto the key row
            // and moves sideways by 2.5 key widths toward the centre; e.g. 40 px keys shift it 100
            // px.
            if (popupY + screenY < 0)
            {
                if (key.getAbsoluteLeft() + keyWidth <= getWidth() / 2)
                    popupX += (int)(keyWidth * 2.5);
                else
                    popupX -= (int)(keyWidth * 2.5);
                
                popupY += popupHeight;
            }

            // An open preview is moved in place; otherwise it is sized and shown anchored to
            // popupParent.
            if (previewPopup.isShowing())
                previewPopup.update(popupX, popupY, popupWidth, popupHeight, true);
            else 
            {
                previewPopup.setWidth(popupWidth);
                previewPopup.setHeight(popupHeight);
                previewPopup.showAtLocation(popupParent, Gravity.NO_GRAVITY, popupX, popupY);
            }
            
            previewText.setVisibility(VISIBLE);
        }
    }

    private int windowOffsetX;
    private int windowOffsetY;
    
    /**
     * Stores the popup window's position for this view's previews and closes any preview now
     * showing; popupLocation takes the offsets only when it is next computed.
     */
    public void setWindowOffset(int x, int y)
    {
        windowOffsetX = x;
        windowOffsetY = y;
        
        if (previewPopup.isShowing())
        	previewPopup.dismiss();
    }
    
    private void initGestureDetector()
    {
        gestureDetector = new GestureDetector(getContext(), new KeyboardGestureListener());
        // Long presses are timed by messages 3 and 4 instead, so the detector only reports flings
        // and scrolls.
        gestureDetector.setIsLongpressEnabled(false);
    }

    /**
     * Key named by the last invalidateKey; drawKeyboard can then repaint only that key when the
     * clip fits it.
     */
    private Key dirtyKey;

    /**
     * Repaints the dirty part of bufferBitmap: every key, or only dirtyKey when the clip lies
     * within it, plus a dim overlay while a popup shows. It then clears the dirty state. The
     * bitmap is rebuilt when missing, or when marked dirty with a size that no longer matches the
     * view.
     */
    private void drawKeyboard()
    {
        if (bufferBitmap == null || bufferDirty) 
        {
        	// createBitmap rejects zero sizes, so at least 1x1 is allocated before the view is
        	// laid out.
        	if (bufferBitmap == null || (bufferDirty && (bufferBitmap.getWidth() != getWidth() || bufferBitmap.getHeight() != getHeight())))
            {
                bufferBitmap =  Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
                
                // Density 0 means no density, so the bitmap is drawn pixel for pixel without
                // scaling.
                bufferBitmap.setDensity(0);
                bufferCanvas = new Canvas(bufferBitmap);
            }
        	
            // A new or dirty buffer needs a full repaint, so the whole view is added to dirtyRect.
            invalidateAll();
            bufferDirty = false;
        }
        
        Canvas canvas = bufferCanvas;
        
        // Clipping to dirtyRect confines both the clear and the key drawing to the invalidated
        // area.
        canvas.clipRect(dirtyRect, Region.Op.REPLACE);

        if (keyboard != null) 
        {
        	Paint paint = this.paint;
	        Drawable keyBackground = this.keyBackground;
	        Rect clipRegion = this.clipBounds;
	        Rect padding = keyPadding;
	        final int paddingLeft = getPaddingLeft();
	        final int paddingTop = getPaddingTop();
	        Key[] keys = this.keys;
	        Key dirtyKey = this.dirtyKey;
	        boolean drawSingleKey = false;
	        paint.setColor(keyTextColor);
	        
	        // Single-key mode applies when the clip lies within dirtyKey's rectangle widened by
	        // one pixel on each side.
	        if (dirtyKey != null && canvas.getClipBounds(clipRegion))
	        {
	            // Is clipRegion completely contained within the dirty key?
	            int x = dirtyKey.getAbsoluteLeft() + paddingLeft;
	            int y = dirtyKey.top + paddingTop;
	            drawSingleKey = (x - 1 <= clipRegion.left && x + dirtyKey.getAbsoluteWidth() + 1 >= clipRegion.right
	                    && y - 1 <= clipRegion.top && y + dirtyKey.height + 1 >= clipRegion.bottom);
	        }
	        
	        // Clears the clipped area to transparent so translucent key backgrounds don't build up
	        // over repaints.
	        canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
	        final int keyCount = keys.length; 
	        
	        for (int i = 0; i < keyCount; ++i)
	        {
	            Key key = keys[i];

	            if (drawSingleKey && dirtyKey != key)
	                continue;
	            
	            int[] drawableState = key.getCurrentState();
	            // Each key's textStyle picks a background from the style map built in the
	            // constructor; unknown styles fall back to keyBackground.
	            Drawable drawable = keyDrawables.get(key.textStyle);
	            
	            if (drawable == null)
	            {
	            	drawable = this.keyBackground;
	            }
	            
	            drawable.setState(drawableState);	                
	            
	            boolean whiteKey = "white".equals(key.textStyle);
	            
	            // A dark keyboard makes non-white keys mostly transparent (96 of 255) and white
	            // keys slightly translucent; light keyboards draw each style opaque.
	            if (darkKeyboard)
	            {
	            	if (whiteKey)
	            	{
	            		drawable.setAlpha(DARK_WHITE_KEY_ALPHA);
	            	}
	            	else
	            	{
	                	drawable.setAlpha(96);
	            	}
	            }
	            else
	            {
	            	if (whiteKey)
	            	{
	            		drawable.setAlpha(WHITE_KEY_ALPHA);
	            	}
	            	else if ("blue".equals(key.textStyle))
	            	{
	                	drawable.setAlpha(BLUE_KEY_ALPHA);
	            	}
	            	else
	            	{
	                	drawable.setAlpha(255);            		
	            	}
	            }
	            
	            
	            Rect bounds = drawable.getBounds();
	             
	            int kw = key.getAbsoluteWidth();
	            // Bounds are reset only when the key size changed, since drawables may be shared
	            // between keys.
	            if (kw != bounds.right || key.height != bounds.bottom) 
	            	drawable.setBounds(0, 0, kw, key.height);
	            
	            int tx = key.getAbsoluteLeft() + paddingLeft; 
	            int ty = key.top + paddingTop;
	            
            	// Drawing below happens in key-local coordinates; the translation is undone at the
            	// end of the loop.
            	canvas.translate(tx, ty);
	            
	            drawable.draw(canvas);
	            
	            CharSequence label = key.label == null ? null : adjustCase(key.label);

	            if (label != null)
	            {
	                // A positive key.textSize scales the base size; e.g. 0.8 with 40 px gives 32
	                // px.
	                if (key.textSize > 0)
	                {
	                	paint.setTextSize(keyTextSize * key.textSize);
	                }
	                else
	                {
		                paint.setTextSize(keyTextSize);
	                }
	                
	                if (previewEnabled)
	                {
		                paint.setTypeface(Typeface.DEFAULT);
	                }
	                else
	                {
		                paint.setTypeface(Typeface.DEFAULT);
	                }

	                // White keys get black text when pressed or when the layout is not focusable;
	                // other keys use keyTextColor.
	                if (whiteKey && (key.pressed || !keyboard.focusable))
	                {
	                	paint.setColor(0xff000000);
	                }
	                else
	                {
		                paint.setColor(keyTextColor);
	                }
	                
	                paint.setShadowLayer(shadowRadius, 0, 0, shadowColor);

	                // Draw label
	                if (label instanceof String) 
		            {
		            	float labelX = (padding.left + kw - padding.right) / 2;
		                // Vertically centres the baseline in the padded area; e.g. height 100,
		                // padding 10 and 10, text 40, descent 10 give 10 + (80 + 30) / 2 = 65.
		                float labelY = padding.top + (key.height - padding.top - padding.bottom + paint.getTextSize() - paint.descent()) / 2;
		                canvas.drawText((String)label, labelX, labelY, paint);
		            }
	                else 
	                {
	                    // Non-String labels are laid out once and cached in key.hintLayout; a
	                    // label change needs that cache cleared.
	                    if (key.hintLayout == null)
	                    {
	                    	TextPaint keyTextPaint = new TextPaint(paint);
	    	                keyTextPaint.setTextAlign(Paint.Align.LEFT);

	    	                // Draw assuming a short string
	    	                BoringLayout.Metrics metrics = BoringLayout.isBoring(label, keyTextPaint);
	    	                
	    	                // Single-line labels use a BoringLayout; others use a StaticLayout
	    	                // twice the key width.
	    	                if (metrics != null)
	    	                    key.hintLayout = new BoringLayout(label, keyTextPaint, 0, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, metrics, false);
	    	                else
	    	                    key.hintLayout = new StaticLayout(label, keyTextPaint, kw * 2, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
	                    }
	                        
                    	float labelX = (padding.left + kw - padding.right) / 2;
	                    
                    	if (key.hintLayout instanceof StaticLayout)
                    	{
                    		// The StaticLayout is 2·kw wide and centred, so shifting left by kw/2
                    		// puts its centre at the key's centre; e.g. kw 80 puts the centre at
                    		// 80, shifted to 40.
                    		labelX = -kw / 2;
                    	}
                    	
	    	            float labelY = (paint.getTextSize() - paint.descent() + paint.ascent() + (key.height + padding.top - padding.bottom - key.hintLayout.getLineBaseline(0))) / 2;
	    	            canvas.translate(labelX, labelY);
	    	            key.hintLayout.draw(canvas);
	    	            canvas.translate(-labelX, -labelY);
	                }     

	                // The shadow applies only to labels, so it is removed before icons and hints.
	                paint.setShadowLayer(0, 0, 0, 0);
	            }
	            else if (key.icon != null)
	            {
            		int iconWidth = key.icon.getIntrinsicWidth();
            		int iconHeight = key.icon.getIntrinsicHeight();

            		if (key.scaled)
            		{
                		// Scaled icons are fitted to keyTextSize height with the aspect ratio
                		// kept; e.g. a 60x30 icon with 20 px text becomes 40x20.
                		float sf = (float)keyTextSize / iconHeight;
                		
            			iconWidth = (int)(iconWidth * sf);
            			iconHeight = (int)(iconHeight * sf);
            		}

	                // Centres the icon within the key's padded area.
	                final float iconX = (kw - padding.left - padding.right - iconWidth) / 2 + padding.left;
		            final float iconY = (key.height - padding.top - padding.bottom - iconHeight) / 2 + padding.top;
	                
	            	canvas.translate(iconX, iconY);
	                key.icon.setBounds(0, 0, iconWidth, iconHeight);
	                key.icon.draw(canvas);
	                canvas.translate(-iconX, -iconY);
	            }

	            CharSequence hint = key.hint;

	            if (hint != null)
	            {
	                paint.setTextSize(hintTextSize);
	                paint.setTypeface(Typeface.DEFAULT);
	                
	                if (whiteKey)
	                {
	                	paint.setColor(0xcc000000);
	                }
	                else
	                {
		                paint.setColor(hintTextColor);
	                }
	               
	                // Hints are anchored to the key's top-right inner corner.
	                final int textX = kw - padding.right;
	                
	                if (hint instanceof String)
	                {
	            		// Puts the baseline one text height below the top padding, less the
	            		// descent, so the hint sits in the corner.
	            		final float textY = padding.top + (paint.getTextSize() - paint.descent());
		                paint.setTextAlign(Paint.Align.RIGHT);
	                    canvas.drawText((String)hint, textX, textY, paint);
	                }
	                else
	                {
	            		final float textY = padding.top;
		                paint.setTextAlign(Paint.Align.LEFT);
	                	
	                    // Styled hints are laid out once and cached in key.labelLayout.
	                    if (key.labelLayout == null)
	                    {
	                    	TextPaint keyTextPaint = new TextPaint(paint);

	                        // Draw assuming a short string
	                        BoringLayout.Metrics metrics = BoringLayout.isBoring(hint, keyTextPaint);
	                        
	                        if (metrics != null) 
	                            key.labelLayout = new BoringLayout(hint, keyTextPaint, 0, Layout.Alignment.ALIGN_OPPOSITE, 1.0f, 0.0f, metrics, false);
	                        else 
	                            key.labelLayout = new StaticLayout(hint, keyTextPaint, 0, Layout.Alignment.ALIGN_OPPOSITE, 1.0f, 0.0f, false);   	                    		                    	
	                    }
	                    
	                    canvas.translate(textX, textY);
	                    key.labelLayout.draw(canvas);
	                    canvas.translate(-textX, -textY);	                
	                }

	                // Restores centre alignment, which the String label path relies on for the
	                // next key.
	                paint.setTextAlign(Paint.Align.CENTER);
	            }
	            
	            canvas.translate(-tx, -ty);
	        }

	        this.dirtyKey = null;
	        
	        if (popupShowing)
	        {
	        	// The dim colour is black with alpha popupDimAmount·255; e.g. 0.5 gives 127, so
	        	// 0x7F000000.
	        	paint.setColor(((int)(popupDimAmount * 255.0f)) << 24);
	        	canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
	        }
	
	        // The dirty state is cleared only when a layout is attached, so without one the next
	        // draw repaints again.
	        needsRedraw = false;
	        dirtyRect.setEmpty();
        }
    }
    
    private int flingVelocityMin;
    private boolean velocityCheckEnabled;
    /**
     * Index of the key the touch currently counts as pressed, which may differ from the key under
     * the finger after slide correction.
     */
    private int pressedKeyIndex = -1;
    private int downKeyIndex = -1;
    private boolean longPressHandled;
    /**
     * previousPressDuration, currentPressDuration, previousKeyIndex and slideStartX/Y hold the
     * slide-correction data read on ACTION_UP.
     */
    private long previousPressDuration;
    private long currentPressDuration;
    private int previousKeyIndex;
    private int slideStartX;
    private int slideStartY;
    private long pressTime;
    private long lastEventTime;
    private int repeatKeyIndex;
    private int repeatCount;
    private long lastSentTime;
    private boolean repeating;
    private int lastX;
    private int lastY;
    /**
     * Key whose auto-repeat is running, or -1; while set, slides aren't recorded and release sends
     * nothing.
     */
    private int longPressKeyIndex = -1;
    private DisplayMetrics displayMetrics;
	private int[] windowLocation;
	private int popupOffsetX;
	private int popupOffsetY;
	private int downX, downY;
    
    /**
     * Sends pressedKeyIndex at the top-left of the repeating key. The event time passed is
     * lastSentTime, so repeats leave it unchanged. It needs longPressKeyIndex to be a valid index.
     */
    private boolean fireLongPressKey()
    {
    	Key key = keys[longPressKeyIndex];

    	sendKey(pressedKeyIndex, key.getAbsoluteLeft(), key.top, lastSentTime);
    	
    	return true;
    }    
    
    /**
     * Removes pending preview-show, repeat, popup and activation messages; a pending preview hide
     * (message 2) is kept so the preview still disappears.
     */
    private void cancelKeyMessages()
    {
        handler.removeMessages(3);
        handler.removeMessages(1);
        handler.removeMessages(4);
        handler.removeMessages(5);
    }
    
    /**
     * Closes an open popup, clears its highlight and active flags and any pending activation, and
     * redraws to remove the dim overlay.
     */
    private void dismissPopupKeyboard()
    {
        if (popupWindow.isShowing())
        {
            handler.removeMessages(5);
            popupWindow.dismiss();
            popupShowing = false;
            popupHighlighted = false;            
            popupActive = false;
            invalidateAll();
        }
    }
    
    /**
     * lastSentTime -1 places the next press outside any 800 ms window, so multi-tap starts fresh.
     */
    private void resetRepeatState()
    {
        repeatKeyIndex = NOT_A_KEY;
        repeatCount = 0;
        lastSentTime = -1;
        repeating = false;
    }
    
    /**
     * Returns a layout for the mode from the shared static cache, keyed by mode, view width,
     * height and orientation. Before the view has a width, a default-sized layout is built and
     * cached under its own getTotalHeight and getMaxWidth values. Each returned layout gets the
     * current resize setting.
     */
    protected KeyboardLayout loadKeyboard(int keyboardMode, Resources resources) 
    {
        String key = keyboardMode + ":" + getWidth() + ":" + getHeight() + ":" + resources.getConfiguration().orientation;
        KeyboardLayout keyboard = keyboardCache.get(key);
        
        if (keyboard == null)
        {
            if (getWidth() == 0)
            {
                keyboard = new KeyboardLayout(resources, keyboardMode);
                key = keyboardMode + ":" + keyboard.getTotalHeight() + ":" + keyboard.getMaxWidth() + ":" + resources.getConfiguration().orientation; 
            }
            else
            {                
                keyboard = new KeyboardLayout(resources, keyboardMode, 0, getWidth(), getHeight());
            }

            keyboardCache.put(key, keyboard);
            
            Log.i("View", "Loaded keyboard: " + key);
        }
        else
        {
            Log.i("View", "Cached keyboard: " + key);
        }
        
        // Applied to cached layouts too, since another view may have changed their resize state.
        keyboard.onActiveChanged(resizeKeyboard);
        
        return keyboard;
    }    
    
	/**
	 * Attaches a keyboard layout to this view and re-lays out the view.
	 * 
	 * @see KeyboardLayout
	 * @see #getKeyboard()
	 */
	public void setKeyboard(KeyboardLayout keyboard)
    {
        // Releases the pressed key and stops pending timers before the old key array is replaced,
        // so no message refers to stale indices.
        if (this.keyboard != null)
        	setCurrentKey(NOT_A_KEY);
        
        cancelKeyMessages();

        this.keyboard = keyboard;

        List<Key> keyList = keyboard.getKeys();
        
        keys = (Key[])keyList.toArray(new Key[keyList.size()]);
        shiftKeys = keyboard.getExtraKeys();

        Key checkedKey = null;
        
        // Extra keys act like radio buttons: if none is checked, the first one is checked.
        for (Key k : shiftKeys)
        {
        	if (k.checked)
        		checkedKey = k;
        }
        
        // Make sure one of the keys is checked
        if (checkedKey == null && shiftKeys.size() > 0)
        	shiftKeys.get(0).checked = true;
        
        // Requests layout and a full buffer repaint, since key positions and size may have
        // changed.
        requestLayout();
        bufferDirty = true;
        invalidateAll();
        
        computeProximityThreshold(keyboard);
        
        popupCache.clear();
        // Events before the next DOWN are ignored, so a gesture that spans a layout switch sends
        // nothing.
        longPressHandled = true;
        // The preview popup takes its height from the configured preview height rather than from a
        // key's height.
        keyHeight = previewHeight;
    }
	
	public KeyboardLayout getKeyboard()
    {
        return keyboard;
    }
	
    protected KeyboardActionListener getOnKeyboardActionListener()
    {
        return onKeyboardActionListener;
    }
	
	private static final int NOT_A_KEY = -1;	

	/**
	 * Loads the layout for the mode, cached when possible, and attaches it; onSizeChanged calls it
	 * again to reload for a new size.
	 */
	public void setKeyboardMode(int keyboardMode)
    {
        this.keyboardMode = keyboardMode;
        setKeyboard(loadKeyboard(keyboardMode, getContext().getResources()));
    }
	
	/**
	 * Dismisses the popups and releases the bitmap buffer and the popup cache.
	 */
	public void releaseBuffers()
	{
        if (previewPopup.isShowing())
        	previewPopup.dismiss();
        
        cancelKeyMessages();
        dismissPopupKeyboard();

		bufferBitmap = null;
		bufferCanvas = null;
        popupCache.clear();
	}
	
    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        releaseBuffers();
    }    
    
    @Override
    public void onDraw(Canvas canvas) 
    {
        super.onDraw(canvas);
        
        // Repaints the buffer only when something is dirty, then draws the whole bitmap at the
        // origin.
        if (needsRedraw || bufferBitmap == null || bufferDirty)
        	drawKeyboard();
        
        canvas.drawBitmap(bufferBitmap, 0, 0, null);
    }  
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
	    // Without a layout only the padding is measured.
	    if (keyboard == null)
            setMeasuredDimension(getPaddingLeft() + getPaddingRight(), getPaddingTop() + getPaddingBottom());
        else 
        {
            int width = MeasureSpec.getMode(widthMeasureSpec);
            int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);

            // Unless the width is exact, the desired width is the layout's getTotalHeight() plus
            // horizontal padding, capped by the spec size under AT_MOST.
            if (width != MeasureSpec.EXACTLY) 
            {
                int desiredWidth = keyboard.getTotalHeight() + getPaddingLeft() + getPaddingRight();
                
                width = MeasureSpec.getMode(widthMeasureSpec);
                
                if (width == MeasureSpec.AT_MOST)
                	measuredWidth = Math.min(desiredWidth, measuredWidth);
                else
                	measuredWidth = desiredWidth;
            }

            int height = MeasureSpec.getMode(heightMeasureSpec);
            int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
            
            // The desired height is the layout's getMaxWidth() plus vertical padding, handled the
            // same way.
            if (height != MeasureSpec.EXACTLY)
            {
                int desiredHeight = keyboard.getMaxWidth() + getPaddingTop() + getPaddingBottom();
                
                height = MeasureSpec.getMode(heightMeasureSpec);
                
                if (height == MeasureSpec.AT_MOST) 
                	measuredHeight = Math.min(desiredHeight, measuredHeight);
                else 
                	measuredHeight = desiredHeight;
            }

            setMeasuredDimension(measuredWidth, measuredHeight);
        }
	}  
    
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // Dropping the bitmap makes drawKeyboard allocate one at the new size.
        super.onSizeChanged(w, h, oldw, oldh);
        
        // Release the buffer, if any and it will be reallocated on the next draw
        bufferBitmap = null;
        
        Log.i("KeyboardView", "My size: " + w + ":" + h + ":" + oldw + ":" + oldh);
        
        // A mode-loaded layout whose stored dimensions don't match the new size is reloaded, which
        // uses or fills the cache entry for that size.
        if (keyboardMode != 0 && (keyboard.getTotalHeight() != w || keyboard.getMaxWidth() != h || keyboard.getMaxWidth() > h))
        {                	
        	setKeyboardMode(keyboardMode);
        }
    }   
    
    private boolean scrolling;
	
	/**
	 * Turns flings into swipe callbacks and scrolls into layout resizing; both are skipped for
	 * synthesized multi-touch streams.
	 */
	private final class KeyboardGestureListener extends GestureDetector.SimpleOnGestureListener
	{
		
		@Override
		public boolean onFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY)
		{
			final float absX = Math.abs(velocityX);
			final float absY = Math.abs(velocityY);
			final float deltaX = me2.getX() - me1.getX();
			final float deltaY = me2.getY() - me1.getY();
			// A swipe must travel a quarter of the width horizontally or half the height
			// vertically.
			final int travelX = getWidth() / 4;
			final int travelY = getHeight() / 2;
			boolean swipeTriggered = false;

			// Tracker velocity is computed in px/s to match the detector's velocities.
			if (! multiTouch && ! scrolling)
		    {

				velocityTracker.computeCurrentVelocity(1000);
				final float endingVelocityX = velocityTracker.getXVelocity();
				final float endingVelocityY = velocityTracker.getYVelocity();

				// Each direction needs speed above flingVelocityMin, a dominant axis and enough
				// travel; a down swipe needs its vertical speed to be more than twice the
				// horizontal one.
				if (velocityX > flingVelocityMin && absY < absX && deltaX > travelX)
				{
					// If the finger slowed to under a quarter of the fling speed by the end, the
					// stroke counts as a key press rather than a swipe; e.g. velocity 2000 with an
					// ending velocity of 400 is below 500.
					if (velocityCheckEnabled && endingVelocityX < velocityX / 4)
					{
						swipeTriggered = true;
					}
					else
					{
						swipeRight();
						return true;
					}
				}
				else if (velocityX < -flingVelocityMin && absY < absX && deltaX < -travelX)
				{
					if (velocityCheckEnabled && endingVelocityX > velocityX / 4)
					{
						swipeTriggered = true;
					}
					else
					{
						swipeLeft();
						return true;
					}
				}
				else if (velocityY < -flingVelocityMin && absX < absY && deltaY < -travelY)
				{
					if (velocityCheckEnabled && endingVelocityY > velocityY / 4)
					{
						swipeTriggered = true;
					}
					else
					{
						swipeUp();
						return true;
					}
				}
				else if (velocityY > flingVelocityMin && absX < absY / 2 && deltaY > travelY)
				{
					if (velocityCheckEnabled && endingVelocityY < velocityY / 4)
					{
						swipeTriggered = true;     					
					}
					else
					{
						swipeDown();
						return true;
					}
				}
			}
			
			if (swipeTriggered)
			{
				// The key under the DOWN point is sent at the DOWN position, and false is
				// returned.
				sendKey(downKeyIndex, downX, downY, me1.getEventTime());
			}

			return false;
		}

		/**
		 * While resizing is enabled, horizontal scrolls are handed to the layout by a method
		 * chosen from which side panels it has. scrolling then blocks key presses until UP or
		 * CANCEL, and the buffer is redrawn whenever the layout accepts the scroll.
		 */
		@Override
		public boolean onScroll(MotionEvent me1, MotionEvent me2, float distanceX, float distanceY)
		{
			boolean scrollTriggered = false;
			
			if (! multiTouch && resizeKeyboard)
			{				
				if (keyboard.hasLeftPanel && keyboard.hasRightPanel)
				{
					scrollTriggered = keyboard.canOvershoot(distanceX);
					scrolling = true;
				}
				else if (keyboard.hasLeftPanel)
				{
					scrollTriggered = keyboard.applyScroll(distanceX);
					scrolling = true;
				}
				else if (keyboard.hasRightPanel)
				{
					scrollTriggered = keyboard.canScrollBy(distanceX);
					scrolling = true;
				}
				
				if (scrollTriggered)
				{
					bufferDirty = true;
					invalidate();
				}
				
				// Returning scrolling makes handleTouch release the pressed key for the rest of
				// the scroll.
				return scrolling;
			}
			else
				return false;
		}
	}
	
	/**
	 * Receives key codes, text with a selection offset, highlight, press and release
	 * notifications, and four swipe directions.
	 */
	public interface KeyboardActionListener 
	{
		void onKey(int primaryCode, String output);
		void onText(String output, int sel, boolean backspaced);
		void onKeyHighlight(int keyCode);
		void onKeyPress(int keyCode);
		void onKeyRelease(int primaryCode);
		void onSwipeLeft();
		void onSwipeRight();
		void onSwipeDown();
		void onSwipeUp();
	}

	/**
	 * Maps a touch in this view's coordinates into the popup keyboard's coordinates and drives its
	 * selection. popupOffsetX/Y from showPopupKeyboard must still match the open popup.
	 */
	protected void handlePopupTouch(MotionEvent me, int action, long eventTime)
	{
		int popupX = (int)me.getX() - popupContent.getPaddingLeft() - popupOffsetX - popupContent.getPaddingRight();
		int popupY = (int)me.getY();
		
		if (popupHighlighted)
		{
			popupY += verticalCorrection;
		}
		else
		{
			// Before the popup is highlighted, the vertical correction is applied three times.
			popupY += verticalCorrection * 3;
		}
		
		popupY -= popupKeyboardView.getPaddingTop() + popupOffsetY;
		
		// Except on DOWN, touches below the popup are clamped to its last row so dragging down
		// still selects that row.
		if (popupY >= popupKeyboardView.keyboard.getMaxWidth() && action != MotionEvent.ACTION_DOWN)
			popupY = popupKeyboardView.keyboard.getMaxWidth() - 1;			

		if (action == MotionEvent.ACTION_UP)
		{
			// The first release after activation only clears popupActive and leaves the popup open
			// for a later tap.
			if (popupHighlighted && popupActive)
			{
				popupActive = false;
			}
			else if (popupKeyboardView.currentKeyIndex != NOT_A_KEY)
			{
				// The popup view's listener is a MyKeyboardActionListener, which forwards the key
				// and closes the popup.
				popupKeyboardView.sendKey(popupKeyboardView.currentKeyIndex, popupX, popupY, eventTime);
			}
			else
			{
				dismissPopupKeyboard();
			}
		}
		else if (action == MotionEvent.ACTION_MOVE)
		{
			// Leaving the popup keys or reaching another key disarms the popup until message 5
			// fires again.
			int index = popupKeyboardView.getClosestKey(popupX, popupY, null, true);
		
			if (index == NOT_A_KEY)
			{
				popupActive = false;
			}
			else
			{
				if (popupKeyboardView.pressedKeyIndex == NOT_A_KEY)
				{
					popupKeyboardView.pressedKeyIndex = index;
				}
				else if (index != popupKeyboardView.pressedKeyIndex)
				{
					popupActive = false;
					popupKeyboardView.pressedKeyIndex = index;
				}
			}
			
			// Moving more than touchSlop from the anchor restarts the activation delay and moves
			// the anchor, so activation needs the finger to stay still.
			if (Math.abs(lastX - downX) > touchSlop ||  Math.abs(lastY - downY) > touchSlop)
			{
				schedulePopupActivation();
				downX = lastX;
				downY = lastY;
			}
			
			popupKeyboardView.setCurrentKey(index);
		}
		else if (action == MotionEvent.ACTION_DOWN)
		{
			// On DOWN only a key actually containing the point is selected; no proximity fallback.
			int index = popupKeyboardView.getClosestKey(popupX, popupY, null, false);
			
			popupKeyboardView.setCurrentKey(index);
			
			schedulePopupActivation();
		}
	}
	
	/**
	 * Restarts the wait for message 5: a highlighted popup loses its highlight at once, otherwise
	 * any pending activation is removed first.
	 */
	protected void schedulePopupActivation()
	{
		if (popupHighlighted)
		{
			popupHighlighted = false;
			popupContent.getBackground().setState(EMPTY_STATE_SET);
			popupContent.invalidate();
		}
		else
		{
			handler.removeMessages(5);
		}
		
		Message msg = handler.obtainMessage(5);
		
		handler.sendMessageDelayed(msg, POPUP_ACTIVATE_DELAY);
	}
	
	/**
	 * Listener given to popup keyboards: forwards presses, keys, text and highlights to this
	 * view's listener, clicks, and closes the popup after a key or text. Release and swipes are
	 * ignored.
	 */
	private class MyKeyboardActionListener implements KeyboardActionListener
	{
		@Override
		public void onKeyPress(int primaryCode)
		{
			onKeyboardActionListener.onKeyPress(primaryCode);
		}

		@Override
		public void onKey(int primaryCode, String output)
		{
            onKeyboardActionListener.onKey(primaryCode, output);
			playSoundEffect(SoundEffectConstants.CLICK);
			dismissPopupKeyboard();
		}
		
		@Override
		public void onText(String output, int sel, boolean backspaced)
		{
            onKeyboardActionListener.onText(output, sel, backspaced);
			playSoundEffect(SoundEffectConstants.CLICK);
			dismissPopupKeyboard();
		}

		@Override
		public void onKeyRelease(int primaryCode)
		{
		}

		@Override
		public void onSwipeLeft()
		{
		}

		@Override
		public void onKeyHighlight(int primaryCode)
		{
            onKeyboardActionListener.onKeyHighlight(primaryCode);
		}
		
		@Override
		public void onSwipeRight()
		{
		}

		@Override
		public void onSwipeDown()
		{
		}

		@Override
		public void onSwipeUp()
		{
		}
	};
	
	private List<Key> shiftKeys;
	
	/**
	 * Relabels a trig key for normal or hyperbolic use; e.g. base "sin": direct gives label "sin",
	 * output "sin(", style "green", hint "arcsin"; otherwise "sinh", "sinh(", "teal", "arsinh".
	 */
	protected void setTrigKey(Key key, String base, boolean direct)
    {
        key.label = base + (direct ? "" : "h");
        key.outputText = base + (direct ? "" : "h") + "(";
        key.textStyle = direct ? "green" : "teal";
        key.hint = (direct ? "arc" : "ar") + key.label;
    }
	
	/**
	 * Returns true when the long press was handled. Keys with a popup keyboard id open it, cached
	 * per id and output text, aligned with the key and with the key under the finger pre-selected.
	 * Unchecked modifier keys instead become the checked extra key and switch the trig keys.
	 */
	protected boolean showPopupKeyboard(Key popupKey)
    {
		boolean result = false;
        int keyId = popupKey.popupKeyboardId;

        if (keyId != 0) 
        {
            String key = keyId + popupKey.outputText;
            popupContent = popupCache.get(key);
        	Context context = getContext();

			if (popupContent == null) 
			{
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				popupContent = inflater.inflate(popupLayout, null);

				popupKeyboardView = (KeyboardView) popupContent
						.findViewById(android.R.id.keyboardView);

				popupKeyboardView
						.setOnKeyboardActionListener(new MyKeyboardActionListener());

				KeyboardLayout keyboard;
				
				// Keys with popupCharacters get a layout built from those characters; others load
				// the layout resource at this view's size.
				if (popupKey.popupCharacters != null)
				{
					keyboard = new KeyboardLayout(context, keyId,
						popupKey.popupCharacters, -1, getPaddingLeft()
								+ getPaddingRight());
				}
				else
				{
                    Resources res = context.getResources();
                    
                    keyboard = new KeyboardLayout(res, keyId, 0, getWidth(), getHeight());
				}
				
				popupKeyboardView.setKeyboard(keyboard);
				popupKeyboardView.setPopupParent(this);
				
                // Multi-column popups may grow as tall as needed; single-row popups are capped at
                // keyHeight.
                if (keyboard.getMaxRowWidth() > 1)
                	popupContent.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),  MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                else
                	popupContent.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),  MeasureSpec.makeMeasureSpec(keyHeight, MeasureSpec.AT_MOST));

				popupCache.put(key, popupContent);
			} 
			else 
			{
				popupKeyboardView = (KeyboardView) popupContent
						.findViewById(android.R.id.keyboardView);
			}

			// The popup copies this view's haptic and sound settings each time it opens.
			popupKeyboardView.setHapticFeedbackEnabled(isHapticFeedbackEnabled());
			popupKeyboardView.setSoundEffectsEnabled(isSoundEffectsEnabled());

			// Cached after the first popup; later window moves are not picked up.
			if (windowLocation == null)
			{
				windowLocation = new int[2];
				getLocationInWindow(windowLocation);
			}

			// Aligns the popup's right edge with the key's right edge and its bottom with the
			// key's top plus previewOffset.
			popupOffsetX = getPaddingLeft() + popupKey.getAbsoluteLeft()
					+ popupKey.getAbsoluteWidth()
					- popupContent.getMeasuredWidth();
			popupOffsetY = popupKey.top + getPaddingTop()
					- popupContent.getMeasuredHeight() + previewOffset;

			int x = popupOffsetX + popupContent.getPaddingRight()
					+ windowLocation[0];
			final int y = popupOffsetY + windowLocation[1];

			// A popup past the left edge is pinned at x 0, and popupOffsetX is recomputed so
			// handlePopupTouch's conversion stays consistent.
			if (x < 0) 
			{
				x = 0;
				popupOffsetX = -popupContent.getPaddingRight()
						- windowLocation[0];
			}
			
			// Lets the popup's own previews position themselves relative to the popup window.
			popupKeyboardView.setWindowOffset(x, y);
			popupKeyboardView.setShiftState(isShifted());

			popupWindow.setContentView(popupContent);
			popupWindow.setWidth(popupContent.getMeasuredWidth());
			popupWindow.setHeight(popupContent.getMeasuredHeight());

			// Pass the location of the touch point
			int px = popupKey.getAbsoluteLeft() + popupKey.getAbsoluteWidth() / 2
					- popupContent.getPaddingLeft() - x;
			px += windowLocation[0];

			int py = popupKey.top + verticalCorrection - popupKeyboardView.getPaddingTop() - popupOffsetY;
			
			// Clamped to the last row, as in handlePopupTouch.
			if (py >= popupKeyboardView.keyboard.getMaxWidth())
				py = popupKeyboardView.keyboard.getMaxWidth() - 1;
			
			int index = popupKeyboardView.getClosestKey(px, py, null, true);
			
			if (index != NOT_A_KEY)
			{
				if (popupKeyboardView.pressedKeyIndex == NOT_A_KEY)
				{
					popupKeyboardView.pressedKeyIndex = index;
				}
				else if (index != popupKeyboardView.pressedKeyIndex)
				{
					popupKeyboardView.pressedKeyIndex = index;
				}
			}

			popupKeyboardView.setCurrentKey(index);
			
			popupWindow.showAtLocation(this, Gravity.NO_GRAVITY,
					x, y);
			// popupShowing routes later touches to handlePopupTouch and makes drawKeyboard dim the
			// keys.
			popupShowing = true;
			invalidateAll();
			result = true;
		} 
		else if (popupKey.modifier && ! popupKey.checked)
		{
        	for (Key modKey : shiftKeys)
        	{
        		if (modKey == popupKey)
        			modKey.checked = true;
        		else
        			modKey.checked = false;
        	}
        	
			// A modifier labelled "e" switches the trig keys to hyperbolic forms; any other
			// modifier switches them back.
			boolean sin = popupKey.label.equals("e") ? false : true;
			
	        for (Key k : keys)
	        {
	        	if (k.label == null) 
	        		continue; 
	        	
	        	if (k.label.toString().startsWith("sin"))
	        	{
        			setTrigKey(k, "sin", sin);
        			k.popupKeyboardId = sin ? KeyboardIds.LayoutIds.popup_sin : KeyboardIds.LayoutIds.popup_sinh;	
	        	}
	        	else if (k.label.toString().startsWith("cos"))
	        	{
        			setTrigKey(k, "cos", sin);
        			k.popupKeyboardId = sin ? KeyboardIds.LayoutIds.popup_cos : KeyboardIds.LayoutIds.popup_cosh;	        			
	        	}
	        	else if (k.label.toString().startsWith("tan"))
	        	{
        			setTrigKey(k, "tan", sin);
        			k.popupKeyboardId = sin ? KeyboardIds.LayoutIds.popup_tan : KeyboardIds.LayoutIds.popup_tanh;	       
	        	}
	        	else
	        	{
	        		continue;
	        	}
	        	
	            // Rewrites each multi-tap variant, which these keys must have. Going normal:
	            // "arsinh(" becomes "arcsin(" and "sinh(" becomes "sin(". Going hyperbolic:
	            // "arccos(" becomes "arcosh(" and "cos(" becomes "cosh(". Labels lose the "(".
	            for (Key k2 : k.multiTapKeys)
	            {
	            	int idx = k2.outputText.length() - 1;
	            	
	            	if (k2.outputText.charAt(idx) == '(')
	            		--idx;
	            	
	            	if (sin)
	            	{            		
		            	if (k2.outputText.charAt(idx) == 'h')
		            	{
		            		k2.outputText = k2.outputText.substring(0, idx);
		            		
		            		if (k2.outputText.charAt(0) == 'a' && k2.outputText.charAt(1) == 'r')
		            			k2.outputText = "arc" + k2.outputText.substring(2, k2.outputText.length());
		            		
		            		k2.label = k2.outputText;
		            		k2.outputText = k2.outputText + "(";
		            	}
	            	}
	            	else
	            	{
		            	if (k2.outputText.charAt(idx) != 'h')
		            	{
		            		k2.outputText = k2.outputText.substring(0, idx + 1) + "h";
		            		
		            		if (k2.outputText.charAt(0) == 'a' && k2.outputText.charAt(1) == 'r')
		            			k2.outputText = "ar" + k2.outputText.substring(3, k2.outputText.length());
		            		
		            		k2.label = k2.outputText;
		            		k2.outputText = k2.outputText + "(";
		            	}
		            }
	            }
	        }
			
			// The whole keyboard is redrawn because many labels and styles changed.
			invalidateAll();
			performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
	        result = true;
		}
        
        return result;
    }
	
    protected void swipeRight()
    {
        onKeyboardActionListener.onSwipeRight();
    }
    
    protected void swipeLeft()
    {
        onKeyboardActionListener.onSwipeLeft();
    }    
    
    protected void swipeUp()
    {
        onKeyboardActionListener.onSwipeUp();
    }
    
    protected void swipeDown()
    {
        onKeyboardActionListener.onSwipeDown();
    }
    
    public void setPopupParent(KeyboardView v)
    {
    	popupParent = v;
    }
    
    /**
     * Sets the {@link KeyboardActionListener} object that the key events are
     * sent to.
     */
    public void setOnKeyboardActionListener(KeyboardActionListener listener)
    {
        onKeyboardActionListener = listener;
    }
    
    /**
     * Adds the key's rectangle to dirtyRect, repaints the buffer at once, then invalidates only
     * that rectangle; invalid indices are ignored. The immediate repaint lets several key changes
     * in one event each reach the bitmap.
     */
    public void invalidateKey(int keyIndex)
    {
        if (keys == null || keyIndex < 0 || keyIndex >= keys.length) 
            return;
        
        final Key key = keys[keyIndex];
        
        dirtyKey = key;

    	int keyX = key.getAbsoluteLeft();
        int keyY = key.top;
        int keyW = key.getAbsoluteWidth();
        int keyH = key.height;
        
        dirtyRect.union(getPaddingLeft() + keyX, getPaddingTop() + keyY, getPaddingLeft() + keyX + keyW, getPaddingTop() + keyY + keyH);

        drawKeyboard();
        
        keyX = key.getAbsoluteLeft();
        keyY = key.top;
        keyW = key.getAbsoluteWidth();
        keyH = key.height;
        
        invalidate(getPaddingLeft() + keyX, getPaddingTop() + keyY, getPaddingLeft() + keyX + keyW, getPaddingTop() + keyY + keyH);
    }    
    
    
	/**
	 * Marks the whole view dirty; the buffer is repainted in the next onDraw.
	 */
	public void invalidateAll()
    {
        dirtyRect.union(0, 0, getWidth(), getHeight());
        needsRedraw = true;
        invalidate();
    }   	
	
	/**
	 * Keeps up to four recent touch samples for the fling check; a zero time marks the end of the
	 * valid samples.
	 */
	private static class TouchVelocityTracker
	{
		final float[] xs = new float[4];

		final float[] ys = new float[4];

		final long[] times = new long[4];

		float xVelocity;
		float yVelocity;
		
		/**
		 * Drops samples more than 200 ms older than the new one, or the oldest when all four slots
		 * are full, then appends. E.g. times 100, 250, 300 with a new 420: 100 is dropped, giving
		 * 250, 300, 420, and slot 3 is zeroed.
		 */
		private void addSample(float x, float y, long time)
		{
			int idx = -1;
			int i;
			
			final long[] times = this.times;
			
			for (i = 0; i < 4; i++)
			{
				if (times[i] == 0)
					break;
				else if (times[i] < time - 200L)
					idx = i;
			}
			
			int putIdx = i;
			
			if (putIdx == 4 && idx < 0)
				idx = 0;
			
			if (idx == putIdx)
				idx--;
			
			final float xs[] = this.xs;
			final float ys[] = this.ys;
			
			if (idx >= 0)
			{
				System.arraycopy(xs, idx + 1, xs, 0, 4 - idx - 1);
				System.arraycopy(ys, idx + 1, ys, 0, 4 - idx - 1);
				System.arraycopy(times, idx + 1, times, 0, 4 - idx - 1);
				putIdx -= idx + 1;
			}
			
			xs[putIdx] = x;
			ys[putIdx] = y;
			times[putIdx] = time;
			
			putIdx++;
			
			if (putIdx < 4)
				times[putIdx] = 0;
		}
		
		public void clear()
		{
			// Zeroing the first time marks the history empty, and addSample then starts at slot 0.
			this.times[0] = 0;
		}

		/**
		 * Computes the current velocity.
		 * 
		 * @param units The units you would like the velocity in. A value of 1
		 *              provides pixels per millisecond, 1000 provides pixels per
		 *              second, etc.
		 */
		public void computeCurrentVelocity(int units)
		{
			computeCurrentVelocity(units, Float.MAX_VALUE);
		}
		
		/**
		 * Computes the current velocity.
		 * 
		 * @param units       The units you would like the velocity in. A value of 1
		 *                    provides pixels per millisecond, 1000 provides pixels
		 *                    per second, etc.
		 * @param maxVelocity The maximum velocity that can be computed by this
		 *                    method. This value must be declared in the same unit as
		 *                    the units parameter. This value must be positive.
		 */
		public void computeCurrentVelocity(int units, float maxVelocity)
		{
			// Measures each later sample against the oldest and folds them into a running average
			// that halves older results; e.g. from (0, 1000 ms), (50, 1010) gives 5000 px/s and
			// (80, 1020) gives 4000, for 4500 in total.
			int i = 0;
			float vx = 0;
			float vy = 0;

			final float[] xs = this.xs;
			final float[] ys = this.ys;
			final long[] times = this.times;

			final float oldestX = xs[0];
			final float oldestY = ys[0];

			final long oldestTime = times[0];

			while (i < 4 && times[i] != 0)
			{
				i++;
			}

			for (int j = 1; j < i; j++)
			{
				final int dt = (int)(times[j] - oldestTime);

				// Samples at the same time as the oldest are skipped to avoid dividing by zero.
				if (dt == 0)
					continue;

				float dx = (xs[j] - oldestX) / dt * units;
				vx = (vx == 0) ? dx : (vx + dx) * .5f;

				float dy = (ys[j] - oldestY) / dt * units;
				vy = (vy == 0) ? dy : (vy + dy) * .5f;
			}

			// Clamps to ±maxVelocity while keeping the sign.
			xVelocity = vx < 0 ? Math.max(vx, -maxVelocity) : Math.min(vx, maxVelocity);
			yVelocity = vy < 0 ? Math.max(vy, -maxVelocity) : Math.min(vy, maxVelocity);
		}

		/**
		 * Adds movement information for a set of pointers.
		 * 
		 * @param event The MotionEvent.
		 */
		public void addMovement(MotionEvent event)
		{
			// Historical points are added first, in order, so the newest position ends last.
			long time = event.getEventTime();

			final int historySize = event.getHistorySize();

			for (int i = 0; i < historySize; i++)
			{
				addSample(event.getHistoricalX(i), event.getHistoricalY(i), event.getHistoricalEventTime(i));
			}

			addSample(event.getX(), event.getY(), time);
		}

		public float getXVelocity()
		{
			return xVelocity;
		}

		public float getYVelocity()
		{
			return yVelocity;
		}
	};
	
	/**
	 * Also applied immediately to the attached layout; loadKeyboard applies it to layouts loaded
	 * later.
	 */
	public void setResizeKeyboard(boolean resizeKeyboard)
    {
		this.resizeKeyboard = resizeKeyboard;
		
		if (keyboard != null)
		{
			keyboard.onActiveChanged(resizeKeyboard);
		}
	}

	public void setVerticalCorrection(int correction)
	{
		verticalCorrection = correction;
	}

	public void setPreviewEnabled(boolean previewEnabled)
    {
		this.previewEnabled = previewEnabled;
    }
	
	/**
	 * When enabled, a key near the touch point can be chosen even when the
	 * touch falls outside of it.
	 * @param enabled whether or not the proximity correction is enabled
	 */
	public void setProximityCorrectionEnabled(boolean enabled)
    {
		proximityCorrection = enabled;
	}

	private boolean proximityCorrection;

	/**
	 * Only marks the buffer dirty; the new alphas appear at the next draw, since no invalidate is
	 * requested here.
	 */
	public void setDarkKeyboard(boolean darkKeyboard)
	{
        if (darkKeyboard != this.darkKeyboard)
        {
        	this.darkKeyboard = darkKeyboard;
        	bufferDirty = true;
        }
	}

    @Override
    protected void onVisibilityChanged(View changedView, int visibility)
    {
        super.onVisibilityChanged(changedView, visibility);
        
        // Hiding the keyboard closes any popup so it doesn't stay on screen over other content.
        if (visibility != View.VISIBLE)
        {
            dismissPopupKeyboard();
        }
    }
}
