/*
 * Draws the texts as a wheel around mSelected, shifted by mOffset, the pixels dragged so far.
 * During a drag the selection steps a row whenever the offset passes half a row, and each step is
 * reported through selecting. On release the offset is cleared, so the selected row settles in the
 * middle, and endSelect reports it.
 */
package com.solrodor.racingcourier.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * A scroll wheel over a list of texts: the selected one sits in the middle row, dragging moves the
 * list, and releasing settles on the nearest row. The id reported to the listener is the index
 * into the list given to setData.
 */
public class AddressPickerWheelView extends View {

    private static final int VISIBLE_ROWS = 5;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ArrayList<String> mData = new ArrayList<>();
    private int mSelected;
    private float mOffset;
    private float mLastY;
    private OnSelectListener mOnSelectListener;

    public AddressPickerWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.mOnSelectListener = listener;
    }

    /**
     * Keeps a reference to the given list rather than a copy and goes back to the first item;
     * mOffset is left as it is.
     */
    public void setData(ArrayList<String> data) {
        mData = data;
        mSelected = 0;
        invalidate();
    }

    public void setDefault(int index) {
        if (index >= 0 && index < mData.size()) {
            mSelected = index;
            mOffset = 0;
            invalidate();
        }
    }

    /**
     * Null on an empty list, where mSelected stays 0.
     */
    public String getSelectedText() {
        return mData.isEmpty() ? null : mData.get(mSelected);
    }

    private float rowHeight() {
        return getHeight() > 0 ? getHeight() / (float) VISIBLE_ROWS : mPaint.getTextSize() * 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is two text sizes per row for five rows, so at this height rowHeight() is
        // textSize * 2: 32px text gives 64px rows and 320px in all.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                (int) (mPaint.getTextSize() * 2 * VISIBLE_ROWS));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float row = rowHeight();
        for (int i = 0; i < mData.size(); i++) {
            // Item i sits (i - mSelected) rows from the centre plus the drag. Items more than one
            // row outside the view are skipped, and the baseline is lowered by a third of the text
            // size so the glyphs sit near y.
            float y = getHeight() / 2f + (i - mSelected) * row + mOffset;
            if (y < -row || y > getHeight() + row) {
                continue;
            }
            mPaint.setColor(i == mSelected ? Color.BLACK : Color.GRAY);
            canvas.drawText(mData.get(i), getWidth() / 2f, y + mPaint.getTextSize() / 3, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                mOffset += event.getY() - mLastY;
                mLastY = event.getY();
                // Dragging up makes mOffset negative and moved positive: with 64px rows, a 40px
                // drag up gives round(0.625) = 1, so the next item is chosen and the offset
                // becomes -40 + 64 = 24. Where the clamp holds the index at either end, the offset
                // is kept.
                int moved = Math.round(-mOffset / rowHeight());
                if (moved != 0) {
                    int target = Math.max(0, Math.min(mData.size() - 1, mSelected + moved));
                    mOffset += (target - mSelected) * rowHeight();
                    mSelected = target;
                    if (mOnSelectListener != null && !mData.isEmpty()) {
                        mOnSelectListener.selecting(mSelected, mData.get(mSelected));
                    }
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Snaps the list to the selected row, which the moves above kept within half a row
                // of the finger.
                mOffset = 0;
                invalidate();
                if (mOnSelectListener != null && !mData.isEmpty()) {
                    mOnSelectListener.endSelect(mSelected, mData.get(mSelected));
                }
                break;
        }
        return true;
    }

    public interface OnSelectListener {
        void endSelect(int id, String text);

        void selecting(int id, String text);
    }
}
