/*
 * Shows a horizontal strip of workspace icons numbered from 1, with the selected icon tinted and
 * arrows drawn when some icons are scrolled out of view. Once inflation ends, the single child
 * container is set up: each icon becomes clickable and tinted grey, icons past maxWorkspaces are
 * hidden, and workspace 1 is selected. A click maps the icon to its 1-based number and goes
 * through setSelected, which retints, scrolls and notifies the listener. onMeasure fits the view
 * to whole icon pages within a third of the screen width and stores pageWidth and viewportWidth,
 * which scrollToWorkspace and onDraw read, so both rely on a measure pass having run.
 */
package us.evveno.android.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import us.evveno.android.common.R;

public class WorkspaceSwitchView extends HorizontalScrollView implements View.OnClickListener {
    
    /**
     * Receives the 1-based number of the selected workspace; setSelected calls it every time, even
     * when the selection did not change.
     */
    public interface WorkspaceChangeListener {
        void onWorkspaceSelected(int which);
    }
    private ViewGroup container;
    
    /**
     * Number of whole icon pages the measured width holds; onDraw compares it with maxWorkspaces
     * to decide whether arrows are needed.
     */
    private int visibleCount = 3;
    /**
     * Children at index maxWorkspaces and above are GONE, and valid selections run from 1 to
     * maxWorkspaces.
     */
    private int maxWorkspaces = 3;
    /**
     * Measured width of the first icon, used as the width of every icon.
     */
    private int pageWidth;
    /**
     * Measured width minus horizontal padding.
     */
    private int viewportWidth;
    private PorterDuffColorFilter selectedFilter;
    private PorterDuffColorFilter unselectedFilter;

    private Drawable arrowLeft;
    private Drawable arrowRight;
    /**
     * 1-based selected workspace; 0 until the first setSelected call.
     */
    private int selected;
    
    private WorkspaceChangeListener workspaceChangeListener;

    public WorkspaceSwitchView(Context context) {
        super(context);
        initResources(context);
    }

    public WorkspaceSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initResources(context);
    }
    
    /**
     * Icon `which` spans [(which-1)*pageWidth, which*pageWidth); the view scrolls only when that
     * span lies fully outside the visible range, and then scrolls to one page before the icon so
     * its left neighbour stays visible. Example: pageWidth 100, viewportWidth 300, scrollX 0,
     * which 5: left 400 >= 300, so scrollTo(300) shows icons 4 to 6. HorizontalScrollView clamps
     * the target, so which 1 gives scroll 0.
     */
    protected void scrollToWorkspace(int which) {
        // A width of 0 means no layout yet; onLayout repeats the scroll for the selection once
        // laid out.
        if (getWidth() != 0) {
            int scrollX = getScrollX();
            int left = (which - 1) * pageWidth;
            if (pageWidth * which <= scrollX || left >= scrollX + viewportWidth) {
                scrollTo(left - pageWidth, 0);
            }
        }
    }
    
    /**
     * Expects the scroll view's only child to be a ViewGroup holding only ImageViews; the casts
     * fail otherwise.
     */
    protected void setUpWorkspaces() {
        container = (ViewGroup) getChildAt(0);
        int childCount = container.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = container.getChildAt(i);
            child.setOnClickListener(this);
            ((ImageView) child).setColorFilter(unselectedFilter);
            if (i >= maxWorkspaces) {
                child.setVisibility(GONE);
            }
        }
        // selected is still 0 here, so no earlier icon is retinted.
        setSelected(1);
    }
    
    protected void initResources(Context context) {
        Resources resources = context.getResources();
        int iconColor = ContextCompat.getColor(context, R.color.colorIcon);
        selectedFilter = new PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        // SRC_IN replaces each icon pixel's colour while keeping its alpha, giving a single flat
        // tint.
        unselectedFilter = new PorterDuffColorFilter(0xffe0e0e0, PorterDuff.Mode.SRC_IN);
        arrowLeft = android.support.v4.content.res.ResourcesCompat.getDrawable(resources, R.drawable.sym_arrow_left, null);
        arrowRight = android.support.v4.content.res.ResourcesCompat.getDrawable(resources, R.drawable.sym_arrow_right, null);
    }

    /**
     * Converts the 1-based workspace number to a 0-based child index.
     */
    protected View getWorkspaceView(int which) {
        return container.getChildAt(which - 1);
    }
    
    public int getMaxWorkspaces() {
        return maxWorkspaces;
    }

    public int getSelected() {
        return selected;
    }

    public WorkspaceChangeListener getWorkspaceChangeListener() {
        return workspaceChangeListener;
    }

    @Override
    public void onClick(View v) {
        // indexOfChild gives -1 for a view that is not a child, which becomes 0 and is rejected;
        // clicking the selected icon does nothing, so no listener call happens.
        int idx = container.indexOfChild(v) + 1;
        if (idx > 0 && selected != idx) {
            setSelected(idx);
        }
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (maxWorkspaces > visibleCount) {
            int height = arrowLeft.getIntrinsicHeight();
            int width = arrowLeft.getIntrinsicWidth();
            int scroll = getScrollX();
            canvas.save();
            // Shifting by the scroll offset keeps the arrows at the visible edges instead of
            // moving with the content; the arrows are centred vertically.
            canvas.translate(scroll, (getHeight() - height) / 2);
            if (scroll > 0) {
                arrowLeft.setBounds(0, 0, width, height);
                arrowLeft.draw(canvas);
            }
            // The largest scroll is pageWidth*maxWorkspaces - viewportWidth. Example: 5 icons of
            // 100 and viewport 300 give 200, so at scroll 200 the right arrow is hidden.
            if (scroll < pageWidth * maxWorkspaces - viewportWidth) {
                // This shift adds to the earlier one, so the right arrow lands at the right edge
                // of the visible area.
                canvas.translate(getWidth() - width, 0);
                arrowRight.setBounds(0, 0, width, height);
                arrowRight.draw(canvas);
            }
            canvas.restore();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The icons exist only once inflation ends, so they are set up here.
        setUpWorkspaces();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Repeats the scroll for the current selection now that the width is known.
        if (selected > 0) {
            scrollToWorkspace(selected);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The strip is capped at one third of the screen width in pixels.
        int maxWidth = getContext().getResources().getDisplayMetrics().widthPixels / 3;
        pageWidth = container.getChildAt(0).getMeasuredWidth();
        // As many pages as fit in maxWidth, at least 3, at most maxWorkspaces. Example: screen
        // 1080 gives maxWidth 360; pageWidth 100 gives 3, so visibleCount is min(maxWorkspaces,
        // 3).
        visibleCount = Math.min(maxWorkspaces, Math.max(3, maxWidth / pageWidth));
        int width = visibleCount * pageWidth + getPaddingLeft() + getPaddingRight();
        // With hidden icons, a quarter page more shows part of the next icon, still capped at
        // maxWidth. Example: 300 + 25 = 325 <= 360.
        if (width < maxWidth && visibleCount < maxWorkspaces) {
            // make it wider: maybe page + sliver
            width = Math.min(width + pageWidth / 4, maxWidth);
        }
        viewportWidth = width - getPaddingLeft() - getPaddingRight();
        // The width is resolved against the parent's spec; the height is kept from
        // super.onMeasure.
        setMeasuredDimension(ViewCompat.resolveSizeAndState(width, widthMeasureSpec, 0),
                ViewCompat.getMeasuredHeightAndState(this));
    }

    /**
     * Shows the first `number` icons and hides the rest; the current selection is left as is, even
     * if it is now greater than number.
     */
    public void setMaxWorkspaces(int number) {
        if (maxWorkspaces != number) {
            maxWorkspaces = number;
            // Before inflation ends there is no container; setUpWorkspaces applies maxWorkspaces
            // itself later.
            if (container != null) {
                int childCount = container.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View child = container.getChildAt(i);
                    if (i >= number) {
                        child.setVisibility(GONE);
                    } else {
                        child.setVisibility(VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * The old icon is untinted only when both old and new numbers are in range. An out-of-range
     * `which` changes nothing but still notifies the listener with the current selection; e.g.
     * with max 3, setSelected(4) reports the old number.
     */
    public void setSelected(int which) {
        if (selected > 0 && selected <= maxWorkspaces && which > 0 && which <= maxWorkspaces) {
            ImageView oldIcon = (ImageView) getWorkspaceView(selected);
            oldIcon.setColorFilter(unselectedFilter);
        }
        if (which > 0 && which <= maxWorkspaces) {
            ImageView icon = (ImageView) getWorkspaceView(which);
            icon.setColorFilter(selectedFilter);
            scrollToWorkspace(which);
            selected = which;
        }
        if (workspaceChangeListener != null) {
            workspaceChangeListener.onWorkspaceSelected(selected);
        }
    }

    public void setWorkspaceChangeListener(WorkspaceChangeListener workspaceChangeListener) {
        this.workspaceChangeListener = workspaceChangeListener;
    }

}
