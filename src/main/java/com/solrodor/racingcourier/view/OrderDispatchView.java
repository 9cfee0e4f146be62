/*
 * Shows a dispatched trip offer as a black horizontal strip whose height is animated open and
 * shut, with a circular countdown that the user taps to reject the offer. While attached to a
 * window, the view listens to the OrderDispatchManager singleton. onOrderDispatch stores the trip
 * and animates the strip in only while resumed, onRequesting shows a blocking progress dialog, and
 * a success, or a failure once counting has stopped, closes the strip through done(). Countdown
 * progress and remaining time are read from the manager each time the ring is restarted, so the
 * ring picks up where the manager is after a pause or a visibility change. At most one layout
 * animator and one label animator are held, and each is cancelled and stripped of listeners before
 * it is replaced.
 */
package com.solrodor.racingcourier.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrodor.racingcourier.FragmentBaseActivity;
import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.json.wrapper.BDispatchTripsWrapper;
import com.solrodor.racingcourier.manager.NetManager;
import com.solrodor.racingcourier.manager.OrderDispatchManager;

import xcoding.commons.ui.ToastManager;
import xcoding.commons.ui.dialog.DialogManager;
import xcoding.commons.util.CommonUtilities;
import xcoding.commons.util.LogManager;
import xcoding.commons.util.MathUtilities;
import xcoding.commons.util.StringUtilities;

/**
 * 派单使用的View
 *
 * 操作完成后隐藏
 */
public class OrderDispatchView extends LinearLayout implements OrderDispatchManager.OrderDispatchActionListener {

	public final static Class<OrderDispatchView> LOG_TAG = OrderDispatchView.class;

	/**
	 * Set by resume() and cleared by pause(). While false, onOrderDispatch stores the trip without
	 * showing it, so resume() can show it later.
	 */
	private boolean isResumed;

	/**
	 * The last trip received. resume() shows it again without animation if the manager is still
	 * counting.
	 */
	private BDispatchTripsWrapper mBDispatchTripsWrapper;

	private Context mContext;

	///////////////////////////////////////////////////
	// view

	private TextView mTvProductType; // 产品类型
	private TextView mTvIncreaseDistance; // 公里数
	private TextView mTvIncome; // 收入
	private TextView mTvDefaultAction; // 默认操作
	private CircularProgressBar mProgressBar; // 进度
	private TextView mTvAction; // 拒单按钮

	//////////////////////////////////////////////////
	// data

	private int mOrderDispatchLayoutHeight; // 派单View的高度

	///////////////////////////////////////////////////
	// Animator

	private ObjectAnimator mOaActionViewAnim;
	private ValueAnimator mVaOrderDispatchLayoutAnim;

	/////////////////////////////////////////////////////
	// Dialog

	private Dialog mRequestingProgressDialog;

	public OrderDispatchView(Context context) {
		this(context, null);
	}

	public OrderDispatchView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public OrderDispatchView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, 0);

		this.mContext = context;

		init();
	}

	private void init() {

		setOrientation(HORIZONTAL);
		setBackgroundColor(Color.BLACK);
		setGravity(Gravity.CENTER_VERTICAL);
		int dimen8 = CommonUtilities.dip2px(mContext, 8.0f);
		setPadding(0, dimen8, 0, dimen8);

		// Inflates the child layout straight into this LinearLayout, so the orientation, gravity
		// and padding set above apply to the inflated children.
		inflate(mContext, R.layout.view_order_dispatch, this);

		mTvProductType = (TextView)findViewById(R.id.product_type);
		mTvIncreaseDistance = (TextView)findViewById(R.id.increase_distance);
		mTvIncome = (TextView)findViewById(R.id.income);
		mTvDefaultAction = (TextView)findViewById(R.id.default_action);
		mProgressBar = (CircularProgressBar)findViewById(R.id.progressbar);
		// Tapping the countdown ring only asks the manager to reject. The outcome comes back later
		// through onRequesting and onRequestSuccess or onRequestFailure.
		mProgressBar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				OrderDispatchManager.getInstance().requestReject();
			}
		});
		mTvAction = (TextView)findViewById(R.id.action);

		mOrderDispatchLayoutHeight = getResources().getDimensionPixelOffset(R.dimen.order_dispatch_view_height);
	}

	/**
	 * 隐藏
	 */
	public void hide() {
		LogManager.logW(LOG_TAG, "-----hide");

		// Cancels any running open animation first, so its end handler cannot re-enable the strip
		// or restart the ring after the collapse has begun.
		releaseEntrietyLayoutAnim();

		setEnabled(false);

		// Collapses from the current height rather than the full height. A hide during a
		// half-finished open therefore shrinks from wherever the strip is down to 0 over 200 ms.
		mVaOrderDispatchLayoutAnim = createEntiretyLayoutAnim(this, getHeight(), 0);
		mVaOrderDispatchLayoutAnim.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationCancel(Animator animation) {
				super.onAnimationCancel(animation);

				// A cancelled collapse still ends GONE with its animations released, so the strip
				// is not left showing.
				setVisibility(GONE);

				stopAndReleaseAnim();
			}

			@Override
			public void onAnimationEnd(Animator animation) {

				// Hiding the label here makes the next show() find it not VISIBLE and replay its
				// slide-in.
				mTvDefaultAction.setVisibility(INVISIBLE);
				setVisibility(GONE);

				stopAndReleaseAnim();
			}
		});
		mVaOrderDispatchLayoutAnim.start();

	}

	/**
	 * 直接隐藏
	 */
	public void hideImmediately() {
		LogManager.logW(LOG_TAG, "-----hideImmediately");

		setEnabled(false);

		mTvDefaultAction.setVisibility(INVISIBLE);
		// Sets the layout height to 0 as well as GONE, matching the state an animated hide()
		// leaves behind.
		changeHeight(0);
		setVisibility(GONE);

		stopAndReleaseAnim();
	}

	/**
	 * 显示
	 */
	public void show(BDispatchTripsWrapper bDispatchTripsWrapper) {
		LogManager.logW(LOG_TAG, "-----show");

		// Stored before display so that resume() can show the same trip again.
		mBDispatchTripsWrapper = bDispatchTripsWrapper;

		fillData(bDispatchTripsWrapper);

		// Replaces any running open or collapse. The new animation starts at the current height,
		// so reversing direction mid-way has no jump, e.g. from 0 up to
		// mOrderDispatchLayoutHeight.
		releaseEntrietyLayoutAnim();

		setVisibility(VISIBLE);
		mVaOrderDispatchLayoutAnim = createEntiretyLayoutAnim(this, getHeight(), mOrderDispatchLayoutHeight);
		mVaOrderDispatchLayoutAnim.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				setEnabled(true);
				// The accept label slides in only when it is not already shown. It stays VISIBLE
				// until hide() or hideImmediately() hides it.
				if (mTvDefaultAction.getVisibility() != VISIBLE) {
					// 默认操作显示
					releaseActionViewAnim();

					// Starts half the label's width to the right and slides to its resting
					// position (translation 0) while fading in.
					mOaActionViewAnim = createActionViewAnim(mTvDefaultAction, mTvDefaultAction.getWidth() / 2, 0);
					mOaActionViewAnim.start();
				}

				// The strip may have been hidden while it was opening. The ring restarts from the
				// manager's progress and remaining time only if the strip is still visible.
				if (getVisibility() == VISIBLE) {
					mProgressBar.setProgress(OrderDispatchManager.getInstance().getCurProgress());
					mProgressBar.start(1, OrderDispatchManager.getInstance().getLeftTime());
				}
			}
		});
		mVaOrderDispatchLayoutAnim.start();

	}

	/**
	 * 直接显示
	 */
	public void showImmediately(BDispatchTripsWrapper bDispatchTripsWrapper) {
		LogManager.logW(LOG_TAG, "-----showImmediately");

		// Jumps straight to the open state with no animation. resume() uses this to restore the
		// strip after the host comes back.
		setVisibility(VISIBLE);
		changeHeight(mOrderDispatchLayoutHeight);
		fillData(bDispatchTripsWrapper);
		mTvDefaultAction.setVisibility(VISIBLE);

		mProgressBar.setProgress(OrderDispatchManager.getInstance().getCurProgress());
		mProgressBar.start(1.0f, OrderDispatchManager.getInstance().getLeftTime());
	}

	private void changeHeight(int height) {
		// Needs existing layout params, so the view must already be in a parent.
		ViewGroup.LayoutParams layoutParams = getLayoutParams();
		layoutParams.height = height;
		setLayoutParams(layoutParams);
	}

	private void fillData(BDispatchTripsWrapper bDispatchTripsWrapper) {
		// A null trip leaves the previous texts in place.
		if (bDispatchTripsWrapper != null) {
			// isFromDw() takes priority over product_type. "JISUDA" gets its own label, and any
			// other type, null included, falls back to the third label.
			if (bDispatchTripsWrapper.summary.isFromDw()) {
				mTvProductType.setText(R.string.order_dispatch_product_type_dawang);
			} else if ("JISUDA".equals(bDispatchTripsWrapper.summary.product_type)) {
				mTvProductType.setText(R.string.order_dispatch_product_type_jisuda);
			} else {
				mTvProductType.setText(R.string.order_dispatch_product_type_kuaisuda);
			}
			
			// Replaces the "{0}" placeholder in the resource string with the distance rounded to 2
			// places. The income below is filled the same way.
			mTvIncreaseDistance.setText(StringUtilities.replaceWords(getResources().getString(R.string.orderdispatchview_increase_distance), "{0}", MathUtilities.round(bDispatchTripsWrapper.summary.increased_distance.floatValue(), 2)));
			
			mTvIncome.setText(StringUtilities.replaceWordsAll(getResources().getString(R.string.orderdispatchview_income), "{0}", MathUtilities.round(bDispatchTripsWrapper.summary.fare.total.doubleValue(), 2)));

			mTvDefaultAction.setText(R.string.orderdispatchview_default_accept);
			mTvAction.setText(R.string.orderdispatchview_action_reject);

		}

	}

	private ValueAnimator createEntiretyLayoutAnim(final View view, int startValue, int endValue) {

		// Each update writes the animated integer straight into the target's layout height, so
		// every frame triggers a relayout. The run takes 200 ms and speeds up towards the end.
		final ValueAnimator valueAnimator = ValueAnimator.ofInt(startValue, endValue);
		valueAnimator.setDuration(200);
		valueAnimator.setInterpolator(new AccelerateInterpolator());
		valueAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationCancel(Animator animation) {
				super.onAnimationCancel(animation);
				// Removing every listener on cancel keeps the end handlers added by show() and
				// hide() from treating a cancelled animation as a finished one.
				valueAnimator.removeAllListeners();
			}
		});
		valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// 获取动画数值然后改变真正的view高
				int animatedValue = (Integer)animation.getAnimatedValue();
				ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
				layoutParams.height = animatedValue;
				view.setLayoutParams(layoutParams);
			}
		});
		return valueAnimator;
	}

	private ObjectAnimator createActionViewAnim(final View view, float startX, float endX) {
		// Slides translationX from startX to endX over 300 ms. The update listener also ties alpha
		// to the animated fraction, so the view fades from 0 to 1 as it moves.
		final ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, startX, endX);
		objectAnimator.setDuration(300);
		objectAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationCancel(Animator animation) {
				super.onAnimationCancel(animation);
				objectAnimator.removeAllListeners();
			}

			@Override
			public void onAnimationStart(Animator animation) {
				// Setting alpha to 0 before making the view visible avoids a frame drawn at full
				// opacity.
				view.setAlpha(0);
				view.setVisibility(VISIBLE);
			}
			
		});
		objectAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				view.setTranslationX((Float)animation.getAnimatedValue());
				view.setAlpha(animation.getAnimatedFraction());
			}
		});
		return objectAnimator;
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);

		// Runs for visibility changes of this view or an ancestor. Becoming visible resumes the
		// ring from the manager only while it is counting, and any other visibility stops the
		// ring.
		if (visibility == VISIBLE) {
			if (OrderDispatchManager.getInstance().isCounting() && mProgressBar != null) {
				mProgressBar.setProgress(OrderDispatchManager.getInstance().getCurProgress());
				mProgressBar.start(1.0f, OrderDispatchManager.getInstance().getLeftTime());
			}
		} else {
			if (mProgressBar != null) {
				mProgressBar.cancel();
			}
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Registration is tied to the window. Each callback below also returns early when the view
		// is not attached.
		OrderDispatchManager.getInstance().addOrderDispatchActionListener(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		stopAndReleaseAnim();

		OrderDispatchManager.getInstance().removeOrderDispatchActionListener(this);

		dismissProgressDialog();
		// Dropping the dialog reference makes a later showProgressDialog() after re-attachment
		// build a new one.
		mRequestingProgressDialog = null;
	}

	public void resume() {

		isResumed = true;

		// Shows the strip again only when a trip was received and the manager is still counting.
		if (mBDispatchTripsWrapper != null && OrderDispatchManager.getInstance().isCounting()) {
			showImmediately(mBDispatchTripsWrapper);
		}
	}

	public void pause() {
		isResumed = false;

		// The ring stays stopped until resume() or a visibility change restarts it from the
		// manager's state.
		if (mProgressBar != null) {
			mProgressBar.cancel();
		}
	}

	/**
	 * 停止并释放动画
	 */
	public void stopAndReleaseAnim() {
		if (mProgressBar != null) {
			mProgressBar.cancel();
		}
		
		releaseActionViewAnim();
		releaseEntrietyLayoutAnim();
	}

	private void releaseEntrietyLayoutAnim() {

		if (mVaOrderDispatchLayoutAnim != null) {
			ValueAnimator anim = mVaOrderDispatchLayoutAnim;
			// The field is cleared before cancel() because the cancel handler in hide() calls
			// stopAndReleaseAnim(). With the field already null, that nested call does not touch
			// this animator again.
			mVaOrderDispatchLayoutAnim = null;
			anim.cancel();
			anim.removeAllListeners();
			anim.removeAllUpdateListeners();
		}
	}

	private void releaseActionViewAnim() {

		if (mOaActionViewAnim != null) {
			mOaActionViewAnim.cancel();
			mOaActionViewAnim.removeAllListeners();
			mOaActionViewAnim.removeAllUpdateListeners();
			mOaActionViewAnim = null;
		}
	}

	private void done() {
		LogManager.logW(LOG_TAG, "-----done");

		// If the strip is already hidden, it snaps to the collapsed state directly. Otherwise it
		// collapses with the hide() animation.
		mProgressBar.cancel();

		if (getVisibility() != VISIBLE) {

			changeHeight(0);
			setVisibility(GONE);

			stopAndReleaseAnim();
		} else {
			hide();
		}
	}

	private void showProgressDialog() {

		// Built once and reused. Later calls only show it again if it has been dismissed.
		if (mRequestingProgressDialog == null) {
			mRequestingProgressDialog = DialogManager.showProgressDialog(mContext, null, getResources().getString(R.string.orderdispatchview_please_wait), null, null, false, true);
		}

		if (!mRequestingProgressDialog.isShowing()) {
			mRequestingProgressDialog.show();
		}

	}

	private void dismissProgressDialog() {
		if (mRequestingProgressDialog != null && mRequestingProgressDialog.isShowing()) {
			mRequestingProgressDialog.dismiss();
		}
	}

	/**
	 * Callback
	 */

	@Override
	public void onCounterTictac(long leftTimeMillis) {
		if (!ViewCompat.isAttachedToWindow(this)) {
			return;
		}

		if (getVisibility() == VISIBLE) {
			// Each tick only refreshes the ring from the manager's progress. The leftTimeMillis
			// argument is not used.
			mProgressBar.setProgress(OrderDispatchManager.getInstance().getCurProgress());
		}
	}

	@Override
	public void onRequesting(int actionType) {
		if (!ViewCompat.isAttachedToWindow(this)) {
			return;
		}

		showProgressDialog();
	}

	@Override
	public void onOrderDispatch(BDispatchTripsWrapper bDispatchTripsWrapper) {
		if (!ViewCompat.isAttachedToWindow(this)) {
			return;
		}

		// The host activity is told about the offer even while paused. Only the display waits for
		// isResumed.
		handleBeforeShow();

		mBDispatchTripsWrapper = bDispatchTripsWrapper;

		if (isResumed) {
			show(bDispatchTripsWrapper);
		}
	}

	/**
	 * 展示前处理
	 */
	private void handleBeforeShow() {

		if (mContext instanceof FragmentBaseActivity) {
			((FragmentBaseActivity)mContext).handleBeforeShowOrderDispatchView();
		}
	}

	@Override
	public void onRequestSuccess(int actionType) {
		if (!ViewCompat.isAttachedToWindow(this)) {
			return;
		}

		dismissProgressDialog();

		done();

	}

	@Override
	public void onRequestFailure(int actionType, NetManager.NetError netError) {
		if (!ViewCompat.isAttachedToWindow(this)) {
			return;
		}

		dismissProgressDialog();

		ToastManager.showLong(mContext, netError.toString());

		// While the manager is still counting, the strip stays open after the failure toast. Once
		// counting has stopped, it closes.
		if (!OrderDispatchManager.getInstance().isCounting()) {
			done();
		}
	}
}
