/*
 * Stand-in for SlidingUpPanelLayout (com.sothree.slidinguppanel), written from MainActivity's calls:
 * the served versions keep smoothToBottom() protected and setPanelStateInternal() private, and
 * MainActivity calls both. A ViewGroup of two children: the first is the content, the second the
 * panel, which slides up over it. Collapsed, the panel shows its android:minHeight (68dp without
 * one) at the bottom and the content ends above that; expanded, all of the panel shows; anchored,
 * it stops at the anchor point's share of the way from collapsed to expanded; hidden, it is below
 * the bottom edge. The panel is dragged by touch (not while expanded, where its own content
 * scrolls) and moved by setPanelState, animated; while it moves the state is DRAGGING. The content
 * it uncovers is shaded with the covered fade colour in proportion to how far up it is, and a tap
 * on the content then goes to the fade click listener.
 */
package com.sothree.slidinguppanel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SlidingUpPanelLayout extends ViewGroup {
    private static final int DEFAULT_PANEL_HEIGHT_DP = 68;
    private static final int DEFAULT_FADE_COLOR = 0x99000000;
    private static final long SLIDE_DURATION_MS = 300;

    public enum PanelState {
        EXPANDED, COLLAPSED, ANCHORED, HIDDEN, DRAGGING
    }

    /** Told of every move of the panel and of every change of its state. */
    public interface PanelSlideListener {
        void onPanelSlide(View panel, float slideOffset);

        void onPanelStateChanged(View panel, PanelState previousState, PanelState newState);
    }

    private final List<PanelSlideListener> slideListeners = new CopyOnWriteArrayList<PanelSlideListener>();
    private final Paint fadePaint = new Paint();
    private final int touchSlop;
    private final int defaultPanelHeight;
    private PanelState slideState = PanelState.COLLAPSED;
    /** 0 collapsed, 1 expanded, below 0 on the way to hidden */
    private float slideOffset;
    private float anchorPoint = 1f;
    private int coveredFadeColor = DEFAULT_FADE_COLOR;
    private OnClickListener fadeOnClickListener;
    /** Until laid out, states are taken without moving anything. */
    private boolean firstLayout = true;
    private ValueAnimator slideAnimator;
    private boolean dragging;
    private float downX;
    private float downY;
    private float dragStartY;
    private float dragStartOffset;

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        defaultPanelHeight = (int) (DEFAULT_PANEL_HEIGHT_DP * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public PanelState getPanelState() {
        return slideState;
    }

    /** Moves the panel to state, animated once laid out; ignored during a touch drag. */
    public void setPanelState(PanelState state) {
        if (state == null || state == PanelState.DRAGGING) {
            throw new IllegalArgumentException("Panel state cannot be null or DRAGGING.");
        }
        if (dragging) {
            return;
        }
        stopSliding();
        if (state == slideState) {
            return;
        }
        if (firstLayout) {
            setPanelStateInternal(state);
        } else {
            smoothSlideTo(offsetOf(state));
        }
    }

    /** Puts the panel in state at once, without animation; null and DRAGGING are ignored. */
    public void setPanelStateInternal(PanelState state) {
        if (state == null || state == PanelState.DRAGGING) {
            return;
        }
        stopSliding();
        if (!firstLayout) {
            setSlideOffset(offsetOf(state));
        }
        changeState(state);
    }

    /** Slides the panel down to collapsed. */
    public void smoothToBottom() {
        smoothSlideTo(0f);
    }

    public float getAnchorPoint() {
        return anchorPoint;
    }

    /** Where ANCHORED stops, as a share in (0, 1] of the way from collapsed to expanded. */
    public void setAnchorPoint(float anchorPoint) {
        if (anchorPoint > 0f && anchorPoint <= 1f) {
            this.anchorPoint = anchorPoint;
            if (slideState == PanelState.ANCHORED && !firstLayout) {
                setSlideOffset(anchorPoint);
            }
        }
    }

    public int getCoveredFadeColor() {
        return coveredFadeColor;
    }

    public void setCoveredFadeColor(int color) {
        coveredFadeColor = color;
        invalidate();
    }

    public void setFadeOnClickListener(OnClickListener listener) {
        fadeOnClickListener = listener;
    }

    public void addPanelSlideListener(PanelSlideListener listener) {
        slideListeners.add(listener);
    }

    private View panel() {
        return getChildAt(1);
    }

    /** How much of the panel shows when collapsed. */
    private int collapsedHeight() {
        int minimum = panel().getMinimumHeight();
        return Math.min(minimum > 0 ? minimum : defaultPanelHeight, panel().getMeasuredHeight());
    }

    private int slideRange() {
        return Math.max(panel().getMeasuredHeight() - collapsedHeight(), 1);
    }

    private int panelTop(float offset) {
        return getMeasuredHeight() - collapsedHeight() - (int) (offset * slideRange());
    }

    private float offsetOf(PanelState state) {
        switch (state) {
            case EXPANDED:
                return 1f;
            case ANCHORED:
                return anchorPoint;
            case HIDDEN:
                return -(float) collapsedHeight() / slideRange();
            default:
                return 0f;
        }
    }

    private static PanelState stateAt(float offset) {
        if (offset >= 1f) {
            return PanelState.EXPANDED;
        } else if (offset == 0f) {
            return PanelState.COLLAPSED;
        } else if (offset < 0f) {
            return PanelState.HIDDEN;
        }
        return PanelState.ANCHORED;
    }

    private void setSlideOffset(float offset) {
        slideOffset = offset;
        View panel = panel();
        panel.offsetTopAndBottom(panelTop(offset) - panel.getTop());
        invalidate();
        for (PanelSlideListener listener : slideListeners) {
            listener.onPanelSlide(panel, offset);
        }
    }

    private void changeState(PanelState state) {
        if (state == slideState) {
            return;
        }
        PanelState previous = slideState;
        slideState = state;
        if (previous == PanelState.HIDDEN || state == PanelState.HIDDEN) {
            requestLayout();
        }
        for (PanelSlideListener listener : slideListeners) {
            listener.onPanelStateChanged(panel(), previous, state);
        }
    }

    private void smoothSlideTo(final float target) {
        stopSliding();
        if (firstLayout) {
            setPanelStateInternal(stateAt(target));
            return;
        }
        if (target == slideOffset) {
            changeState(stateAt(target));
            return;
        }
        changeState(PanelState.DRAGGING);
        slideAnimator = ValueAnimator.ofFloat(slideOffset, target).setDuration(SLIDE_DURATION_MS);
        slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setSlideOffset((Float) animation.getAnimatedValue());
            }
        });
        slideAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                slideAnimator = null;
                setSlideOffset(target);
                changeState(stateAt(target));
            }
        });
        slideAnimator.start();
    }

    /** Stops a running slide where it is; the state stays DRAGGING. */
    private void stopSliding() {
        if (slideAnimator != null) {
            slideAnimator.removeAllListeners();
            slideAnimator.removeAllUpdateListeners();
            slideAnimator.cancel();
            slideAnimator = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (slideAnimator != null) {
            slideAnimator.end();
        }
        firstLayout = true;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (getChildCount() != 2) {
            throw new IllegalStateException("SlidingUpPanelLayout needs two children: the content and the panel");
        }
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        View panel = panel();
        panel.measure(childWidth, getChildMeasureSpec(MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY), 0,
                panel.getLayoutParams().height));
        boolean panelAway = slideState == PanelState.HIDDEN || panel.getVisibility() == GONE;
        int contentHeight = panelAway ? height : height - collapsedHeight();
        getChildAt(0).measure(childWidth, MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (slideState != PanelState.DRAGGING) {
            slideOffset = offsetOf(slideState);
        }
        firstLayout = false;
        View content = getChildAt(0);
        content.layout(0, 0, content.getMeasuredWidth(), content.getMeasuredHeight());
        View panel = panel();
        int top = panelTop(slideOffset);
        panel.layout(0, top, panel.getMeasuredWidth(), top + panel.getMeasuredHeight());
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean more = super.drawChild(canvas, child, drawingTime);
        View panel = panel();
        int baseAlpha = coveredFadeColor >>> 24;
        if (child != panel && panel.getVisibility() == VISIBLE && slideOffset > 0f && baseAlpha > 0) {
            fadePaint.setColor((int) (baseAlpha * slideOffset) << 24 | coveredFadeColor & 0xffffff);
            canvas.drawRect(child.getLeft(), child.getTop(), child.getRight(),
                    Math.min(child.getBottom(), panel.getTop()), fadePaint);
        }
        return more;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return track(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return track(ev) || ev.getActionMasked() == MotionEvent.ACTION_DOWN && (canDrag(ev.getY()) || onFade(ev.getY()));
    }

    private boolean canDrag(float y) {
        return panel().getVisibility() == VISIBLE && slideState != PanelState.HIDDEN
                && slideState != PanelState.EXPANDED && y >= panel().getTop();
    }

    private boolean onFade(float y) {
        return fadeOnClickListener != null && slideOffset > 0f && panel().getVisibility() == VISIBLE
                && y < panel().getTop();
    }

    /** Follows a gesture; true from the moment it drags the panel or taps the shaded content. */
    private boolean track(MotionEvent ev) {
        float x = ev.getX();
        float y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                dragging = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                float dy = Math.abs(y - downY);
                if (!dragging && canDrag(downY) && dy > touchSlop && dy > Math.abs(x - downX)) {
                    stopSliding();
                    dragging = true;
                    dragStartY = y;
                    dragStartOffset = slideOffset;
                    changeState(PanelState.DRAGGING);
                }
                if (dragging) {
                    setSlideOffset(Math.min(1f, Math.max(0f, dragStartOffset + (dragStartY - y) / slideRange())));
                }
                return dragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    smoothSlideTo(releaseOffset());
                    return true;
                }
                if (ev.getActionMasked() == MotionEvent.ACTION_UP && onFade(downY)
                        && Math.abs(x - downX) <= touchSlop && Math.abs(y - downY) <= touchSlop) {
                    playSoundEffect(SoundEffectConstants.CLICK);
                    fadeOnClickListener.onClick(this);
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /** Where a released drag settles: the nearest of collapsed, the anchor point and expanded. */
    private float releaseOffset() {
        if (slideOffset >= (1f + anchorPoint) / 2f) {
            return 1f;
        } else if (slideOffset >= anchorPoint / 2f) {
            return anchorPoint;
        }
        return 0f;
    }
}
