/*
 * Wraps one content view in a FrameLayout with loading, failure and empty overlays, and each state
 * change shows one of the four and hides the rest. Callers report each of loadingCount expected
 * results through toSuccess, toFailure or toEmpty, and the view stays on loading until the last
 * one arrives. At that point a stored failure beats content, and an earlier success beats empty.
 * After that, each further report switches straight to its own state until reset() starts a new
 * round. When the parent does not fix both dimensions, onMeasure sizes every visible child to the
 * content's measured size.
 */
package com.solrodor.racingcourier.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.solrodor.racingcourier.R;

/**
 * 内容对加载的遮盖
 */
public class LoadingView extends FrameLayout {

	private View loading = null;
	private View failure = null;
	private View empty = null;
	private View content = null;
	/**
	 * Failure callback kept while results are still outstanding; non-null means the round will end
	 * on the failure overlay.
	 */
	private Runnable retry;
	private int loadingCount;
	/**
	 * Reports so far in this round; it is clamped to loadingCount once the round ends, so later
	 * calls take the "greater than" branches.
	 */
	private int curLoadingCount = 0;
	/**
	 * Set only by a success that arrives before the last result, so a final empty report can still
	 * show content.
	 */
	private boolean success = false;

	public LoadingView(Context context) {
		super(context);
	}

	public LoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LoadingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@SuppressLint("NewApi")
	public LoadingView(Context context, AttributeSet attrs, int defStyle,
			int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}

	public LoadingView(Context context, int contentId) {
		this(context, contentId, 1);
	}

	public LoadingView(Context context, View view) {
		this(context, view, 1);
	}

	public LoadingView(Context context, int contentId, int loadingCount) {
		this(context, LayoutInflater.from(context).inflate(contentId, null),
				loadingCount);
	}

	/**
	 * A count of zero or less is rejected because the round could never finish.
	 */
	public LoadingView(Context context, View view, int loadingCount) {
		super(context);
		if (loadingCount <= 0)
			throw new IllegalArgumentException("loadingCount <= 0");

		loading = LayoutInflater.from(context).inflate(R.layout.loading, null);
		failure = LayoutInflater.from(context).inflate(R.layout.failure, null);
		empty = LayoutInflater.from(context).inflate(R.layout.empty, null);
		content = view;
		this.loadingCount = loadingCount;
		// All four views are added, but only loading stays visible.
		addView(loading);
		addView(failure);
		addView(empty);
		addView(view);

		failure.setVisibility(GONE);
		empty.setVisibility(GONE);
		content.setVisibility(GONE);
	}

	public void setContentView(Context context, int contentId) {
		setContentView(context,
				LayoutInflater.from(context).inflate(contentId, null));
	}

	/**
	 * The XML constructors leave the overlays null, so a view built that way needs this call
	 * before any state method runs. The expected count is set to 1.
	 */
	public void setContentView(Context context, View content) {
		loading = LayoutInflater.from(context).inflate(R.layout.loading, null);
		failure = LayoutInflater.from(context).inflate(R.layout.failure, null);
		empty = LayoutInflater.from(context).inflate(R.layout.empty, null);
		this.content = content;
		loadingCount = 1;

		addView(loading);
		addView(failure);
		addView(empty);
		addView(content);

		failure.setVisibility(GONE);
		empty.setVisibility(GONE);
		content.setVisibility(GONE);

		invalidate();
	}

	/**
	 * 给当前加载添加一个计数
	 */
	public void toSuccess() {
		curLoadingCount++;
		// A report after the round ended shows content at once. With loadingCount 1, a second
		// toSuccess makes the count 2, which is clamped back to 1.
		if (curLoadingCount > loadingCount) {
			curLoadingCount = loadingCount;
			loading.setVisibility(GONE);
			failure.setVisibility(GONE);
			empty.setVisibility(GONE);
			content.setVisibility(VISIBLE);
		} else if (curLoadingCount == loadingCount) {
			if (retry == null) {
				loading.setVisibility(GONE);
				failure.setVisibility(GONE);
				empty.setVisibility(GONE);
				content.setVisibility(VISIBLE);
			} else {
				// toFailure increments again past loadingCount, so it takes its showing branch.
				toFailure(retry);
			}
		} else {
			success = true;
		}
	}

	/**
	 * 把当前状态变为重试状态
	 */
	public void toFailure(final Runnable retry) {
		if (retry == null) {
			throw new NullPointerException("retry == null");
		}
		curLoadingCount++;
		// A failure that is the last result shows at once, since failure wins over any earlier
		// outcome.
		if (curLoadingCount >= loadingCount) {
			curLoadingCount = loadingCount;
			Button retryBtn = (Button) failure
					.findViewById(R.id.loadingview_retry);
			retryBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					retry.run();
				}
			});
			loading.setVisibility(GONE);
			failure.setVisibility(VISIBLE);
			empty.setVisibility(GONE);
			content.setVisibility(GONE);
		} else {
			// A later failure replaces an earlier callback, so the retry button runs the newest
			// one.
			this.retry = retry;
		}
	}

	public void toEmpty(final Runnable refresh) {
		toEmpty(null, refresh);
	}

	public void toEmpty(String hitString, final Runnable refresh) {
		curLoadingCount++;
		if (curLoadingCount > loadingCount) {
			curLoadingCount = loadingCount;
			empty.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					refresh.run();
				}
			});
			loading.setVisibility(GONE);
			failure.setVisibility(GONE);
			empty.setVisibility(VISIBLE);
			content.setVisibility(GONE);
		} else if (curLoadingCount == loadingCount) {
			if (retry == null) {
				// With loadingCount 2, toSuccess sets success and the count to 1. toEmpty then
				// makes the count 2, and the recursive toSuccess pushes it to 3, clamps it to 2
				// and shows content.
				if (success) {
					toSuccess();
				} else {
					empty.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							refresh.run();
						}
					});
					loading.setVisibility(GONE);
					failure.setVisibility(GONE);
					empty.setVisibility(VISIBLE);
					content.setVisibility(GONE);
				}
			} else {
				toFailure(retry);
			}
		}
	}

	/**
	 * 判断内容是否正在显示
	 */
	public boolean isContentShowing() {
		return content != null && content.getVisibility() == VISIBLE;
	}

	/**
	 * 重置加载状态重新加载数据
	 */
	public void reset() {
		failure.setVisibility(GONE);
		empty.setVisibility(GONE);
		content.setVisibility(GONE);
		loading.setVisibility(VISIBLE);
		// Resetting the count is what lets the next reports be held back again until the new round
		// completes.
		curLoadingCount = 0;
		success = false;
		retry = null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 获取测量模式
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		if (widthMode == MeasureSpec.EXACTLY
				&& heightMode == MeasureSpec.EXACTLY) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else if (content != null) {
			Integer width = null;
			Integer height = null;
			int widthSize = MeasureSpec.getSize(widthMeasureSpec);
			int heightSize = MeasureSpec.getSize(heightMeasureSpec);

			// 计算content的measureSpec
			int widthContentMeasureSpec = widthMeasureSpec;
			int heightContentMeasureSpec = heightMeasureSpec;
			// UNSPECIFIED is passed through unchanged. Other modes keep their mode but have the
			// padding removed from the size.
			if (widthMode != MeasureSpec.UNSPECIFIED) {
				if (widthMode == MeasureSpec.EXACTLY) {
					width = widthSize;
				}
				widthContentMeasureSpec = MeasureSpec
						.makeMeasureSpec(widthSize - getPaddingLeft()
								- getPaddingRight(), widthMode);
			}
			if (heightMode != MeasureSpec.UNSPECIFIED) {
				if (heightMode == MeasureSpec.EXACTLY) {
					height = heightSize;
				}
				heightContentMeasureSpec = MeasureSpec
						.makeMeasureSpec(heightSize - getPaddingTop()
								- getPaddingBottom(), heightMode);
			}
			// 测量content
			content.measure(widthContentMeasureSpec, heightContentMeasureSpec);
			// Content is measured even while hidden, so the overlays take its size. For AT_MOST
			// 500 with 10 px padding on each side and content 200 wide, the width is min(220, 500)
			// = 220.
			if (width == null) {
				width = content.getMeasuredWidth() + getPaddingLeft()
						+ getPaddingRight();
				width = Math.max(width, getSuggestedMinimumWidth());

				if (widthMode == MeasureSpec.AT_MOST) {
					width = Math.min(width, widthSize);
				}

			}
			if (height == null) {
				height = content.getMeasuredHeight() + getPaddingTop()
						+ getPaddingBottom();
				height = Math.max(height, getSuggestedMinimumHeight());

				if (heightMode == MeasureSpec.AT_MOST) {
					height = Math.min(height, heightSize);
				}

			}
			// Every visible child, the active overlay included, is forced to exactly the inner
			// size, 200 in that example.
			int toChildWidthSpec = MeasureSpec.makeMeasureSpec(width
					- getPaddingLeft() - getPaddingRight(),
					MeasureSpec.EXACTLY);
			int toChildHeightSpec = MeasureSpec.makeMeasureSpec(height
					- getPaddingTop() - getPaddingBottom(),
					MeasureSpec.EXACTLY);
			for (int i = 0; i < getChildCount(); i++) {
				final View child = getChildAt(i);
				if (child.getVisibility() != GONE) {
					child.measure(toChildWidthSpec, toChildHeightSpec);
				}
			}
			setMeasuredDimension(width, height);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

	}
}
