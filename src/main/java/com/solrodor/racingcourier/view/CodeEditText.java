/*
 * Shows a fixed number of digit slots, drawn as boxes or underlines, and keeps the typed digits in
 * its own list instead of the EditText text. Digit, delete and enter keys reach MyKeyListener,
 * either directly or as key events sent from MyInputConnection. The listener adds or removes
 * entries in mInputCodes, calls invalidate(), and may report the finished code through
 * InputCallBack. onMeasure sets the slot size mEachSize, and onDraw reads it together with
 * mInputCodes to paint slots, digits or dots. The slot size therefore depends on the last measure
 * pass.
 */
package com.solrodor.racingcourier.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.solrodor.racingcourier.R;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * 一个自定义验证码输入框
 */
public class CodeEditText extends AppCompatEditText {

    private Paint mTextPaint;//输入字符画笔
    private Paint mBorderPaint; //选中或未选中框的画笔
    private int mCodeCount;//总验证码个数
    private int mTextSize;//字符大小
    private int mTextColor;//字符颜色
    private int mTextFocusColor; //选中字符颜色
    private int mBorderColor;//边框颜色
    private int mBorderFocusColor;//选中边框颜色
    private int mGapSize;     //每个验证码输入框间距
    private boolean mShowCode;//是否显示明文
    /**
     * Stays null until setDefaultType is called, so onDraw falls into its line branch by default
     * and only draws boxes once PANE is set.
     */
    private DefaultType mDefaultType;//默认验证码样式：直线或面板
    /**
     * Starts at 30dp and is replaced in onMeasure whenever a dimension is derived from the other,
     * so drawing follows the measured slot size rather than the default.
     */
    private int mEachSize;    //验证码输入框大小
    /**
     * Holds one string per entered digit, in entry order. Its size is the count of filled slots,
     * and the key listener keeps it from exceeding mCodeCount.
     */
    private List<String> mInputCodes;//输入的验证码值
    private InputMethodManager mInputMethodManager;//输入法管理器
    public enum DefaultType {
        LINE, PANE
    }
    private static final int DEFAULT_EACH_CODE_WIDTH_DP = 30;//每个验证码输入框大小默认为30dp
    private static final int DEFAULT_TEXT_SIZE = 14;//字符默认大小
    private static final int DEFAULT_CODE_COUNT = 6;//验证码总数默认为6
    private InputCallBack mInputCallBack; //监听回调接口
    private boolean isAutoCallBack; //输入完成是否自动回调，默认为false

    public CodeEditText(Context context) {
        super(context);
        init(null);
    }

    public CodeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public CodeEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    /**
     * 初始化默认属性
     *
     * @param attributeSet
     */
    void init(AttributeSet attributeSet) {
        //光标不可见
        setCursorVisible(false);
        float mDensity = getResources().getDisplayMetrics().density;
        //获取焦点
        setFocusable(true);
        setFocusableInTouchMode(true);
        mInputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        mInputCodes = new LinkedList<>();

        //获取布局中属性的值
        if (attributeSet != null) {
            // The attributes are read by position in the styleable array, so indexes 0 to 7 must
            // match the declaration order of the CodeEditText attributes.
            TypedArray typedArray = getContext().obtainStyledAttributes(attributeSet, R.styleable.CodeEditText);
            mBorderColor = typedArray.getColor(1, Color.LTGRAY);//默认浅灰色
            mBorderFocusColor = typedArray.getColor(2, Color.LTGRAY);
            mTextColor = typedArray.getColor(4, Color.LTGRAY);
            mTextFocusColor = typedArray.getColor(5, Color.LTGRAY);
            mShowCode = typedArray.getBoolean(3, false);
            mCodeCount = typedArray.getInt(0, DEFAULT_CODE_COUNT);
            mTextSize = typedArray.getDimensionPixelSize(6, (int) (DEFAULT_TEXT_SIZE * mDensity));
            mGapSize = typedArray.getDimensionPixelSize(7, 0);
            typedArray.recycle();
        }else {
            // Without XML attributes the text size and gap stay 0 and plain text stays off, so
            // only dots are drawn and the slots touch.
            mBorderColor = Color.LTGRAY;
            mBorderFocusColor = Color.LTGRAY;
            mTextColor = Color.LTGRAY;
            mTextFocusColor = Color.LTGRAY;
            mCodeCount = DEFAULT_CODE_COUNT;
        }
        mEachSize = (int) (DEFAULT_EACH_CODE_WIDTH_DP * mDensity);
        //选中时和未选中时的框
        mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBorderPaint.setStrokeWidth(1 * mDensity);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setColor(mBorderColor);

        //输入的验证码点
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setStrokeWidth(3);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setColor(mTextColor);
        // Every key goes through this listener, which consumes it, so the EditText's own text is
        // never edited by keys.
        setOnKeyListener(new MyKeyListener());
    }

    /**
     * 测量View大小
     *
     * @param widthMeasureSpec  宽度
     * @param heightMeasureSpec 高度
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measureWidth = measureWidth(widthMeasureSpec);
        int measureHeight = measureHeight(heightMeasureSpec);
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Example with 6 slots, a 10px gap and a fixed 40px height: the width becomes 6*40 + 10*5
        // = 290 and each slot is 40px.
        if (measureWidth == -1) {//未指定宽度
            if (measureHeight != -1) {//指定高度，调整宽度
                measureWidth = mCodeCount * measureHeight + mGapSize * (mCodeCount - 1);
                mEachSize = measureHeight;
            } else {
                measureWidth = mEachSize * mCodeCount + mGapSize * (mCodeCount - 1);
                measureHeight = mEachSize;
            }
        } else if (measureHeight == -1) {//未指定高度
            // Example with a fixed 300px width, 6 slots and a 10px gap: (300 - 50) / 6 = 41 after
            // integer division, which becomes both the height and the slot size.
            measureHeight = (measureWidth - mGapSize * (mCodeCount - 1)) / mCodeCount;
            mEachSize = measureHeight;
        }
        //实际宽高取父布局给定值与自动计算值中的较小值
        setMeasuredDimension(Math.min(measureWidth, parentWidth), Math.min(measureHeight, parentHeight));
    }

    /**
     * 测量宽度
     *
     * @param widthMeasureSpec
     * @return 根据布局中设置的宽度值确定测量宽度，AT_MOST模式时，设置为测量宽度为-1
     */
    private int measureWidth(int widthMeasureSpec) {
        int measureWidth;
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        if (mode == MeasureSpec.AT_MOST) {   //wrap_content时为AT_MOST，宽度按内容自动计算
            // -1 marks the dimension as free, so onMeasure derives it from the other one or from
            // mEachSize.
            measureWidth = -1;
        } else {
            measureWidth = widthSize;
        }
        return measureWidth;
    }

    /**
     * 测量高度
     *
     * @param heightMeasureSpec
     * @return 根据布局中设置高度确定测量高度，AT_MOST模式时，设置为测量高度为-1
     */
    private int measureHeight(int heightMeasureSpec) {
        int measureHeight;
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        if (mode == MeasureSpec.AT_MOST) {
            measureHeight = -1;
        } else {
            measureHeight = heightSize;
        }
        return measureHeight;
    }

    /**
     * 根据不同状态绘制
     *
     * @param color 颜色值
     */
    private void switchTextColor(int color) {
        mTextPaint.setColor(color);
    }

    private void switchBorderColor(int color) {
        mBorderPaint.setColor(color);
    }

    /**
     * 当其获得或失去焦点时窗口化调用此方法
     *
     * @param hasWindowFocus 是否有焦点
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (!hasWindowFocus) {
            // Hides the soft keyboard whenever the window loses focus, for example when a dialog
            // or another activity covers it.
            mInputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }

    /**
     * 绘制验证码输入框（边框或横线）和验证码值
     *
     * @param canvas 画布
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int mHeight = getHeight();
        // Example: with an 80px slot the indent is 20px, so the line for slot 0 runs from x=20 to
        // x=60.
        int mTagetHeight = mEachSize / 4;//line模式时，横线两端的缩进
        int codeCount = mInputCodes.size();//已输入的验证码的个数
        boolean isFocus = isFocused();
        if (mDefaultType == DefaultType.PANE) {//pane模式(绘制矩形框)
            for (int i = 0; i < mCodeCount; i++) {
                if (isFocus) {
                    // Highlights the next empty slot. Once all slots are full, it highlights the
                    // last slot instead. For example, with 6 slots and 2 digits slot 2 is
                    // highlighted, and with 6 digits slot 5 is.
                    if (i == codeCount  || codeCount == mCodeCount && i == codeCount - 1) {
                        switchBorderColor(mBorderFocusColor);
                    } else {
                        switchBorderColor(mBorderColor);
                    }
                } else {
                    switchBorderColor(mBorderColor);
                }
                // Slot i spans x from (size+gap)*i to (size+gap)*i+size and is centred vertically
                // with height mEachSize, so slot 1 with an 80px size and a 10px gap spans 90 to
                // 170.
                canvas.drawRect((mEachSize + mGapSize) * i, (mHeight - mEachSize) / 2, (i + 1) * mEachSize + mGapSize * i, (mHeight + mEachSize) / 2, mBorderPaint);
            }
        } else {                //line模式（绘制横线）
            for (int i = 0; i < mCodeCount; i++) {
                if (isFocus) {
                    if (i == codeCount || codeCount == mCodeCount && i == mCodeCount - 1) {
                        switchBorderColor(mBorderFocusColor);
                    } else {
                        switchBorderColor(mBorderColor);
                    }
                } else {
                    switchBorderColor(mBorderColor);
                }
                // Draws underlines only for empty slots, so a filled slot shows just its digit or
                // dot.
                if (i > codeCount - 1) {
                    canvas.drawLine((mEachSize + mGapSize) * i + mTagetHeight, mHeight / 2, (i + 1) * mEachSize + mGapSize * i - mTagetHeight, mHeight / 2, mBorderPaint);
                }
            }
        }
        //绘制已输入的验证码
        for (int i = 0; i < codeCount; i++) {
            if (isFocus) {
                // Because i stays below codeCount here, only the last digit takes the focus
                // colour, and only when every slot is filled.
                if (i == codeCount  || codeCount == mCodeCount && i == mCodeCount - 1) {
                    switchTextColor(mTextFocusColor);
                } else {
                    switchTextColor(mTextColor);
                }
            } else {
                switchTextColor(mTextColor);
            }

            if (mShowCode) {//显示明文
                mTextPaint.setTextSize(mTextSize);
                // Centres the text on the slot midpoint (i+0.5)*size + i*gap. For example, slot 1
                // with a 90px size and a 10px gap centres at 145, minus half the text width.
                float mPosX = (float) ((i + 0.5) * mEachSize + i * mGapSize - mTextPaint.measureText(mInputCodes.get(i) + "") / 2);
                // ascent is negative, so subtracting half of descent+ascent from the mid-height
                // moves the baseline down enough to centre the glyphs vertically.
                int mPosY = (int) (canvas.getHeight() / 2 - ((mTextPaint.descent() + mTextPaint.ascent()) / 2f));// 文字baseline起始点
                canvas.drawText(mInputCodes.get(i) + "", mPosX, mPosY, mTextPaint);
            } else { //显示暗文
                // The masked dot is sized from the slot, for example radius 15 for a 90px slot.
                int mRadius = mEachSize / 6;//暗文半径
                float mPosX = (float) ((i + 0.5) * mEachSize + i * mGapSize);
                float mPosY = (float) (mHeight / 2);
                canvas.drawCircle(mPosX, mPosY, mRadius, mTextPaint);
            }

        }
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        outAttrs.inputType = InputType.TYPE_CLASS_NUMBER;//弹出数字键盘
        outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE;//键盘完成字样
        // fullEditor false gives a plain connection, and its backspace handling is turned into key
        // events below.
        return new MyInputConnection(this, false);
    }

    /**
     * 获取用户输入完成回调
     *
     * @param inputCallBack
     */
    public void setInputCallBack(InputCallBack inputCallBack) {
        this.mInputCallBack = inputCallBack;
    }

    /**
     * 设置验证码
     * @param codes 要设置的验证码，一般用于第一次打开时展示在输入框内
     */
    public void setCodes(String codes){
        if (!TextUtils.isEmpty(codes)){
            // The string is split into pieces, each stored as one slot entry, and the view is
            // redrawn. This does not go through the key listener, so no completion callback fires.
            // Empty or null input leaves the current digits untouched.
            String[] coArr = codes.split("");
            mInputCodes = new LinkedList<>(Arrays.asList(coArr));
            invalidate();
        }
    }

    /**
     * 获取验证码
     * @return 返回已输入的验证码，为空字符串的时候即输入框为空
     */
    public String getCodes(){
        String codes = "";
        if (mInputCodes.isEmpty()) {
            codes = "";
        } else {
            StringBuffer stringBuffer = new StringBuffer();
            for (String bean : mInputCodes) {
                stringBuffer.append(bean);
            }
            codes = stringBuffer.toString();
        }
        return codes;
    }

    /**
     * 清除验证码
     */
    public void clearCodes(){
        // Clears the digits in place and redraws. The text of the underlying EditText is not
        // involved.
        mInputCodes.clear();
        invalidate();
    }

    /**
     * 获取验证码默认样式
     *
     * @return 返回验证码输入框默认样式
     */
    public DefaultType getDefaultType() {
        return mDefaultType;
    }

    /**
     * 设置验证码显示默认样式
     *
     * @param defaultType 验证码显示样式
     */
    public void setDefaultType(DefaultType defaultType) {
        this.mDefaultType = defaultType;
        invalidate();
    }

    /**
     * 是否已设置输入完成自动回调
     *
     * @return 是否输入完成自动回调
     */
    public boolean isAutoCallBack() {
        return isAutoCallBack;
    }

    /**
     * 设置输入完成自动回调
     *
     * @param isAutoCallBack true:自动回调
     */
    public void setAutoCallBack(boolean isAutoCallBack) {
        this.isAutoCallBack = isAutoCallBack;
    }

    /**
     * 获取总验证码数量值
     * @return 返回总验证码
     */
    public int getTotalCodeCount(){
        return mCodeCount;
    }

    /**
     * 输入验证码完毕回调接口
     */
    public interface InputCallBack {
        void onInputFinish(String code);
    }

    /**
     * 自定义输入法连接处理类
     */
    class MyInputConnection extends BaseInputConnection {
        public MyInputConnection(View targetView, boolean fullEditor) {
            super(targetView, fullEditor);
        }

        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            return super.commitText(text, newCursorPosition);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            // Rewrites a single-character backspace from the keyboard as a DEL key press and
            // release, so MyKeyListener removes the last digit. Other deletions keep the base
            // behaviour.
            if (beforeLength == 1 && afterLength == 0) {
                boolean flag = super.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                        && super.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
                return flag;
            }
            return super.deleteSurroundingText(beforeLength, afterLength);
        }
    }

    /**
     * 自定义按键监听器
     */
    class MyKeyListener implements OnKeyListener {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only key-down events change state, which keeps one press from being counted twice on
            // key-up.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                    if (mInputCodes.size() < mCodeCount) {
                        // Turns the key code into its digit by offsetting from KEYCODE_0, for
                        // example KEYCODE_5 becomes "5". Once all slots are full, further digits
                        // are dropped.
                        mInputCodes.add(keyCode - KeyEvent.KEYCODE_0 + "");
                        invalidate();
                        if (isAutoCallBack) {
                            // With auto callback on, the code is reported as soon as the last slot
                            // is filled, and the full-size check stops it firing again on later
                            // digits.
                            ensureFinishInput();
                        }
                    }
                } else if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (!mInputCodes.isEmpty()) {
                        mInputCodes.remove(mInputCodes.size() - 1);
                        invalidate();
                    }
                } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    // Enter reports the code only if every slot is filled, and it can report the
                    // same code again on each press.
                    ensureFinishInput();
                } else if (keyCode == KeyEvent.KEYCODE_BACK &&getContext()instanceof Activity) { //返回键
                    ((Activity) getContext()).onBackPressed();
                }
            }
            // Returning true consumes every key, including key-up and unlisted keys. This is why
            // the back key has to forward to the Activity by hand.
            return true;
        }

        /**
         * 确定结束输入
         */
        void ensureFinishInput(){
            // Reports only when exactly mCodeCount digits exist and a callback is set. Otherwise
            // the call does nothing.
            if (mInputCodes.size() == mCodeCount && mInputCallBack != null) {
                StringBuffer stringBuffer = new StringBuffer();
                for (String bean : mInputCodes) {
                    stringBuffer.append(bean);
                }
                mInputCallBack.onInputFinish(stringBuffer.toString());
            }
        }
    }
}
