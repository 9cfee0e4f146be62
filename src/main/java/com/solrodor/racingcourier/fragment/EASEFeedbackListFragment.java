/*
 * Shows the user's feedback tickets as a paged list, with buttons to write new feedback or open an
 * online service chat. loadData asks TicketManager for page mCurPageNo of PER_PAGE_COUNT tickets.
 * Its callback moves to the UI thread, parses the JSON and replaces or extends mTicketEntitys. On
 * the first successful load it also sets up pull-to-refresh, scroll paging, the adapter and item
 * clicks. Pull-to-refresh, the "NOTIFY_REFRESH_FEEDBACK" refresh type and the retry runnables all
 * set or keep mCurPageNo and then call loadData again. isLoading keeps the scroll listener from
 * starting a second request, and a footer is kept only while the last page came back full.
 */
package com.solrodor.racingcourier.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.hyphenate.helpdesk.callback.ValueCallBack;
import com.hyphenate.helpdesk.domain.TicketEntity;
import com.hyphenate.helpdesk.domain.TicketListResponse;
import com.hyphenate.helpdesk.manager.TicketManager;
import com.hyphenate.helpdesk.util.ISO8601DateFormat;
import com.solrodor.racingcourier.EASEChatActivity;
import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.utility.DateUtils;
import com.solrodor.racingcourier.view.LoadingFooterView;
import com.solrodor.racingcourier.view.LoadingView;

import java.util.List;
import java.util.Map;

import xcoding.commons.ui.RefreshTypeCallback;
import xcoding.commons.ui.ToastManager;
import xcoding.commons.ui.adapterview.DataProcessor;
import xcoding.commons.ui.adapterview.GenericAdapter;
import xcoding.commons.ui.adapterview.OnPageScrollListener;
import xcoding.commons.util.LogManager;

/**
 * 环信意见和建议
 */
public class EASEFeedbackListFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Page size, and also the end-of-list test: a page with fewer than 15 tickets is treated as
	 * the last one and the footer is removed.
	 */
	private static final int		PER_PAGE_COUNT			= 15;							// 每页数量
	private TextView				mTvFeedback;                                            //意见反馈
	private TextView				mTvOnlineService;                                       //在线客服
	private LoadingView				mLoadingView;											// 加载布局
	/**
	 * Zero-based number of the next page to request. It only goes up after a page is merged, and
	 * is set back to 0 to reload from the start.
	 */
	private int						mCurPageNo				= 0;							// 当前页码
	private SwipeRefreshLayout		mPullRefresh			= null;							// 下拉刷新器
	private OnPageScrollListener	mListListener			= null;							// 列表滚动监听器
	private ListView				mListView				= null;							// 工单列表
	private LoadingFooterView		mListFooter				= null;							// 列表加载提示
	/**
	 * Set when a request starts and cleared when its response is handled; the paging scroll
	 * listener checks it before asking for more.
	 */
	private boolean 				isLoading;                                              //是否正在加载数据
	private GenericAdapter<TicketEntity> mListAdapter;
    /**
     * This list instance is handed to the adapter. Page 0 replaces it and later pages append to
     * it.
     */
    private List<TicketEntity> mTicketEntitys; //工单意见列表
    /**
     * One parser serves every row, for both new and reused views.
     */
    private ISO8601DateFormat mDateFormat = new ISO8601DateFormat();
	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setActionBarTitle(R.string.title_feedback);
		setShowActionBarBackBtn(true);
		RelativeLayout mRootView = (RelativeLayout) LayoutInflater.from(getActivity())
				.inflate(R.layout.fragment_feedbacklist, null);
		mTvFeedback = (TextView) mRootView.findViewById(R.id.tv_feedback_send);
		mTvFeedback.setOnClickListener(this);
		mTvOnlineService = (TextView) mRootView.findViewById(R.id.tv_online_service);
		mTvOnlineService.setOnClickListener(this);
		mLoadingView = (LoadingView) mRootView.findViewById(R.id.loadingview);
		// The list layout lives inside the LoadingView, and loadData later finds the list widgets
		// through it.
		mLoadingView.setContentView(getActivity(), R.layout.em_fragment_feedbacklist);
		// A recreated view starts again from the first page.
		mCurPageNo = 0;
		initView(inflater);
		return mRootView;
	}

    private void initView(final LayoutInflater inflater) {
        loadData(inflater);
    }

    private void loadData(final LayoutInflater inflater) {
	    isLoading = true;
	    String tenantId = "YOUR_TENANT_ID";
	    String serviceImNumber = "YOUR_SERVICE_IM_NUMBER";
        // Kept so the callback can tell whether mCurPageNo changed while the request was pending.
        // For example, page 2 is requested, then a pull-to-refresh sets mCurPageNo to 0, so the
        // page-2 response is dropped.
        final int pageNo = mCurPageNo;
        int pageSize = PER_PAGE_COUNT;
	    TicketManager.getInstance().getTickets(tenantId, serviceImNumber, pageNo, pageSize, new ValueCallBack<String>() {
            @Override
            public void onSuccess(final String value) {
                // All field and view updates from the callback are posted to the main thread.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A response for a page that is no longer the next one (the list was reset
                        // meanwhile) is dropped; the newer request clears isLoading.
                        if (pageNo != mCurPageNo) {
                            return;
                        }
                        isLoading = false;
                        try {
                            Gson gson = new Gson();
                            TicketListResponse ticketListResponse =  gson.fromJson(value, TicketListResponse.class);
                            List<TicketEntity> tickets = ticketListResponse.getEntities();
                            // Page 0 replaces the whole list; any later page appends its tickets
                            // after the ones already shown.
                            if (mCurPageNo == 0) {
                                mTicketEntitys = tickets;
                            }else {
                                mTicketEntitys.addAll(tickets);
                            }
                            // A null mListView means this is the first successful load since the
                            // view was created (onDestroyView nulls it), so the listeners and
                            // adapter are wired up only once.
                            if (mListView == null) {
                                mPullRefresh = (SwipeRefreshLayout) mLoadingView.findViewById(R.id.refresh_controller);
                                mListView = (ListView) mLoadingView.findViewById(R.id.ticket_list);
                                mPullRefresh.setColorSchemeResources(R.color.pull_refresh_rotate_1, R.color.pull_refresh_rotate_2, R.color.pull_refresh_rotate_3);
                                mPullRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

                                    @Override
                                    public void onRefresh() {
                                        mCurPageNo = 0;
                                        loadData(inflater);
                                    }
                                });
                                mListView.setOnScrollListener(mListListener = new OnPageScrollListener() {

                                    @Override
                                    public void onPageScrolled(AbsListView view) {
                                        // More is fetched only when no request is pending, a
                                        // footer exists (the last page was full) and the footer is
                                        // not showing a failure; after a failure the user must use
                                        // the footer's retry.
                                        if (!isLoading && mListFooter != null && !mListFooter.isFailure()){
                                            loadData(inflater);
                                        }
                                    }
                                });
                                // On older platform versions, ListView adds footer support to its
                                // adapter only if a footer exists when setAdapter is called. This
                                // throwaway footer makes sure the loading footer added later can
                                // appear.
                                View view = new View(getActivity());
                                mListView.addFooterView(view, null, false);
                                mListAdapter = new GenericAdapter<>(getActivity(), mTicketEntitys, createListDataProcessor(inflater));
                                mListView.setAdapter(mListAdapter);
                                mListView.removeFooterView(view);
                                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                                        // The footer is added as not selectable, so clicks come
                                        // only from ticket rows.
                                        TicketEntity ticketEntity = (TicketEntity) mListAdapter.getItem(position);
                                        Bundle bundle = new Bundle();
                                        bundle.putParcelable("ticket", ticketEntity);
                                        startFragment(EASEFeedbackDetailFragment.class,bundle);
                                    }
                                });
                            }else {
                                // On later loads the refresh spinner is stopped and the adapter is
                                // given the updated list.
                                mPullRefresh.setRefreshing(false);
                                mListAdapter.setData(mTicketEntitys);
                            }
                            // 列表页脚
                            if (tickets.size() < PER_PAGE_COUNT) {
                                // 删除掉页脚
                                if (mListFooter != null) {
                                    mListView.removeFooterView(mListFooter.getView());
                                    mListFooter = null;
                                }
                            } else {
                                // 添加页脚
                                if (mListFooter == null) {
                                    mListFooter = new LoadingFooterView(getActivity());
                                    View view = mListFooter.getView();
                                    view.setLayoutParams(new AbsListView.LayoutParams(
                                            ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelOffset(
                                            R.dimen.loading_footer_height)
                                    ));
                                    mListView.addFooterView(view, null, false);
                                }
                            }

                            // If the list is still empty after loading, the empty state is shown,
                            // and its retry reloads through refresh().
                            if (mTicketEntitys.isEmpty()) {
                                mLoadingView.toEmpty(new Runnable() {
                                    @Override
                                    public void run() {
                                        refresh();
                                    }
                                });
                            } else {
                                mLoadingView.toSuccess();
                            }


                            // The page number advances only after success, so a retry after a
                            // failure requests the same page again.
                            mCurPageNo++;
                        }catch (Exception e) {
                            e.printStackTrace();
                            // The view may have been destroyed before this runnable runs.
                            if (mLoadingView == null) {
                                return;
                            }
                            if (!mLoadingView.isContentShowing()) {
                                mLoadingView.toFailure(new Runnable() {
                                    @Override
                                    public void run() {
                                        refresh();
                                    }
                                });
                            } else if (mCurPageNo == 0) {
                                mPullRefresh.setRefreshing(false);
                            } else if (mListFooter != null) {
                                mListFooter.toFailure(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadData(inflater);
                                    }
                                });
                            }
                        }
                    }
                });
            }

            @Override
            public void onError(int error, final String errorMsg) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // isLoading is cleared before the destroyed-view check, so later loads are
                        // not blocked.
                        isLoading = false;
                        LogManager.logE(EASEFeedbackListFragment.class,errorMsg,null);
                        if (mLoadingView == null) {
                            return;
                        }
                        // 内容页已显示
                        if (mLoadingView.isContentShowing()) {
                            // 下拉刷新失败
                            if (mCurPageNo == 0) {
                                mPullRefresh.setRefreshing(false);
                                ToastManager.showLong(getActivity(), R.string.pull_refresh_failed);
                                // After a failed refresh, the scroll listener re-checks the
                                // current list position.
                                mListListener.checkOnPageScrolled(mListView);
                            } else {
                                // 更新页脚加载为失败
                                if (mListFooter != null) {
                                    mListFooter.toFailure(new Runnable() {

                                        @Override
                                        public void run() {
                                            loadData(inflater);
                                        }
                                    });
                                }
                            }
                        }
                        // 内容页加载失败
                        else {
                            mLoadingView.toFailure(new Runnable() {

                                @Override
                                public void run() {
                                    refresh();
                                }
                            });
                        }
                    }
                });
            }
        });
    }

	@SuppressLint("InflateParams")
	private DataProcessor<TicketEntity> createListDataProcessor(final LayoutInflater inflater) {
		// GenericAdapter calls onCreateView to build a new row and tag it with its views, and
		// onUpdateView to rebind a reused row through that tag.
		return new DataProcessor<TicketEntity>() {

			@Override
			public View onCreateView(Context context, int position, TicketEntity item) {
				View view = inflater.inflate(R.layout.em_feedback_list_item, null);
				TextView tvDate = (TextView) view.findViewById(R.id.date);
				TextView tvContent = (TextView) view.findViewById(R.id.content);
                try {
                    // created_at is parsed as ISO 8601 and formatted to minute precision; any
                    // failure shows "--" instead.
                    tvDate.setText(DateUtils.format(mDateFormat.parse(item.getCreated_at()), DateUtils.DateFormatType.YYYY_MM_DD_HH_MM));
                }catch (Exception e) {
                    e.printStackTrace();
                    tvDate.setText("--");
                }
                tvContent.setText(item.getSubject());
                view.setTag(new ViewHolder(tvDate, tvContent));
				return view;
			}

			@Override
			public void onUpdateView(Context context, int position, View convertView, TicketEntity item) {
                // The array order matches the ViewHolder constructor: date first, then content.
                View[] params = ((ViewHolder) convertView.getTag()).getParams();
                TextView tvDate = (TextView) params[0];
                TextView tvContent = (TextView) params[1];
                try {
                    tvDate.setText(DateUtils.format(mDateFormat.parse(item.getCreated_at()), DateUtils.DateFormatType.YYYY_MM_DD_HH_MM));
                }catch (Exception e) {
                    e.printStackTrace();
                    tvDate.setText("--");
                }
                tvContent.setText(item.getSubject());
			}
		};
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {//点击发送意见反馈
			case R.id.tv_feedback_send:
                startFragment(EASENewLeaveMessageFragment.class);
				break;
			case R.id.tv_online_service://点击在线客服
				Intent intent = new Intent(mActivity, EASEChatActivity.class);
				// Extra read by EASEChatActivity to choose the service account to chat with.
				intent.putExtra("extra_service_im_number", "YOUR_SERVICE_IM_NUMBER");
				startActivity(intent);
				break;
			default:
				break;
		}
	}

	@Override
	protected void bindRefreshTypes(Map<String, RefreshTypeCallback> binder) {
		// The new-feedback fragment sends this key after a ticket is created. The list goes back
		// to page 0 and the LoadingView returns to its initial state before reloading.
		binder.put("NOTIFY_REFRESH_FEEDBACK", new RefreshTypeCallback() {

			@Override
			public void onRefresh(Bundle extras) {
				mCurPageNo = 0;
				mLoadingView.reset();
				// The inflater from onCreateView is not stored, so a new one is built from the
				// context.
				loadData(LayoutInflater.from(getContext()));
			}
		});
		super.bindRefreshTypes(binder);
	}

	@Override
	public void onDestroyView() {
		// 释放资源
		mTvFeedback = null;
		mTvOnlineService = null;
		mLoadingView = null;
		mPullRefresh = null;
		mListView = null;
		mListFooter = null;
		super.onDestroyView();
	}

}
