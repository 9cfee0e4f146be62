package com.solrodor.racingcourier.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

/**
 * A submit button with a progress state: 0 is idle (its own text), 100 is complete, anything
 * between is a request in flight, shown as an ellipsis in indeterminate mode or as a percentage.
 * Returning to idle or reaching complete is reported to the animation callback. While touches are
 * blocked the button ignores them.
 */
public class CircularProgressButton extends Button {

    public static final int IDLE_STATE_PROGRESS = 0;
    public static final int SUCCESS_STATE_PROGRESS = 100;

    private int mProgress;
    private boolean mIndeterminateProgressMode;
    private boolean mBlockTouch;
    private CharSequence mIdleText;
    private AnimationCallback mAnimationCallback;

    public CircularProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIndeterminateProgressMode(boolean indeterminateProgressMode) {
        mIndeterminateProgressMode = indeterminateProgressMode;
    }

    public void setAnimationCallback(AnimationCallback callback) {
        mAnimationCallback = callback;
    }

    public int getProgress() {
        return mProgress;
    }

    public boolean isProcessing() {
        return mProgress > IDLE_STATE_PROGRESS && mProgress < SUCCESS_STATE_PROGRESS;
    }

    public void setProgress(int progress) {
        boolean wasProcessing = isProcessing();
        mProgress = progress;
        if (isProcessing()) {
            if (!wasProcessing) {
                mIdleText = getText();
            }
            super.setText(mIndeterminateProgressMode ? "…" : progress + "%", BufferType.NORMAL);
            return;
        }
        if (wasProcessing) {
            super.setText(mIdleText, BufferType.NORMAL);
        }
        if (mAnimationCallback != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (mProgress == IDLE_STATE_PROGRESS) {
                        mAnimationCallback.idleAnimationEnd();
                    } else if (mProgress >= SUCCESS_STATE_PROGRESS) {
                        mAnimationCallback.completeAnimationEnd();
                    }
                }
            });
        }
    }

    /**
     * Text set while a request is in flight is kept for when the button returns to idle.
     */
    @Override
    public void setText(CharSequence text, BufferType type) {
        if (isProcessing()) {
            mIdleText = text;
        } else {
            super.setText(text, type);
        }
    }

    public void blockTouch() {
        mBlockTouch = true;
    }

    public void unblockTouch() {
        mBlockTouch = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mBlockTouch || super.onTouchEvent(event);
    }

    public interface AnimationCallback {
        void idleAnimationEnd();

        void completeAnimationEnd();
    }
}
