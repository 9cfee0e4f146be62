/*
 * Runs the main screen: four tab fragments in a pager switched by radio buttons, a sliding-up
 * panel that shows HTML notification content in a WebView, a work-status switch that asks the
 * server to change the driver's status, and a banner plus status notification that show messaging
 * and GPS health. Health updates arrive through a Client bound to MessageService, both as replies
 * to queries sent once the connection opens and as messages the service pushes later. Notification
 * content comes from NotificationMessageManager callbacks. The WebView's page-finished handler
 * then decides the panel state. Panel changes that arrive while another tab is showing or the
 * activity is paused are saved in mCachePanelState, isNeedChangeState and
 * isNeedShowMsgChangeToast. They are applied later by onResume or by updateSlidingUpPanelStatus
 * when the home tab at index 0 is shown again.
 */
package com.solrodor.racingcourier;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebView.HitTestResult;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.solrodor.racingcourier.Const.SnackbarMessageType;
import com.solrodor.racingcourier.fragment.AccountFragment;
import com.solrodor.racingcourier.fragment.BaseFragment;
import com.solrodor.racingcourier.fragment.EarningFragment;
import com.solrodor.racingcourier.fragment.FragmentFactory;
import com.solrodor.racingcourier.fragment.InTripDetailFragment;
import com.solrodor.racingcourier.fragment.MapLocationFragment;
import com.solrodor.racingcourier.fragment.OrderSettingFragment;
import com.solrodor.racingcourier.fragment.RatingFragment;
import com.solrodor.racingcourier.json.OCoordinate;
import com.solrodor.racingcourier.json.ODriver;
import com.solrodor.racingcourier.json.ODriver.DriverStatusType;
import com.solrodor.racingcourier.json.ODriverEvent.DriverEventType;
import com.solrodor.racingcourier.json.ODriverEvent.DriverFromType;
import com.solrodor.racingcourier.json.OStatusNotification;
import com.solrodor.racingcourier.json.wrapper.BDriverWrapper;
import com.solrodor.racingcourier.json.wrapper.BNotificationMessageH5Wrapper;
import com.solrodor.racingcourier.json.wrapper.BNotificationMessageListWrapper;
import com.solrodor.racingcourier.loader.ChangeDriverStatusLoader;
import com.solrodor.racingcourier.manager.EaseSDKManager;
import com.solrodor.racingcourier.manager.NotificationMessageManager;
import com.solrodor.racingcourier.manager.NotificationMessageManager.INotificationMessageCallback;
import com.solrodor.racingcourier.manager.SPManager;
import com.solrodor.racingcourier.manager.StoreDataManager;
import com.solrodor.racingcourier.receiver.ScreenBroadcastReceiver;
import com.solrodor.racingcourier.service.MessageService;
import com.solrodor.racingcourier.utility.Utilities;
import com.solrodor.racingcourier.view.RedDotRadioButton;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelSlideListener;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xcoding.commons.ipc.Client;
import xcoding.commons.ipc.ClientInfo;
import xcoding.commons.ipc.ReplyCallback;
import xcoding.commons.ui.BaseLoaderCallbacks;
import xcoding.commons.ui.LoaderResult;
import xcoding.commons.ui.RefreshTypeCallback;
import xcoding.commons.ui.ToastManager;
import xcoding.commons.ui.dialog.DialogManager;
import xcoding.commons.ui.pageradapterview.TabPager;
import xcoding.commons.util.CommonUtilities;
import xcoding.commons.util.LogManager;

public class MainActivity extends BaseActivity {

    /**
     * Passed as the tag to every LogManager call in this class.
     */
    public final static Class<MainActivity> LOG_TAG = MainActivity.class;

    private TabPager mTabPagerMain = null; //第一层Tab
    /**
     * Fragments in tab order; position i matches the radio button tagged i and is what the pager
     * adapter returns for page i.
     */
    private List<BaseFragment> mListTabPagerFragments = null;
    private RadioButton mRbHome = null;
    private RedDotRadioButton mRbEarnings = null;
    private RadioButton mRbRatings = null;
    private RadioButton mRbAccount = null;
    private SwitchButton mSbWorkStatus = null;
    private TextView mTvWorkStatus;
    private ImageButton mIbScan = null; // Scan
    private TextView mStateView = null;
    /**
     * Holds the error flags behind the banner in mStateView; the Client callbacks set the flags
     * and then call refreshView.
     */
    private ActionState mStateObj = null;
    private Dialog mRequestingProgressDialog, mAuditedNotifyDialog, mLocationDisableDialog, mDispatchMessageDialog;

    private Handler mHandler;
    /**
     * Index of the selected tab; 0 is the home tab, the only tab on which the sliding panel is
     * shown.
     */
    private int mCurrentIndex; //当前TAB
    private NotificationMessageCallback mNotificationMessageCallback;
    
    private WebView mWebView;
    private SlidingUpPanelLayout mLayout;
    /**
     * Height in pixels (160dp) the panel shows when anchored; changeToAnchoredPanelState turns it
     * into an anchor fraction.
     */
    private int mFloatingHeight;
    
    /**
     * Last panel state other than HIDDEN seen on the home tab, so the panel can be restored after
     * a tab switch; it is set to HIDDEN when the notification content is empty and is null until
     * the first state is recorded.
     */
    private SlidingUpPanelLayout.PanelState mPrePanelState;
    /**
     * Pending panel state, ANCHORED or COLLAPSED, to apply once the home tab is visible and the
     * activity is resumed; it is only read while isNeedChangeState is true.
     */
    private SlidingUpPanelLayout.PanelState mCachePanelState;
    private boolean isNeedChangeState;
    /**
     * Set when a "messages changed" toast could not be shown; onResume or a return to the home tab
     * shows it and clears the flag.
     */
    private boolean isNeedShowMsgChangeToast;
    /**
     * True between onPause and onResume; while it is set, panel changes are deferred instead of
     * applied.
     */
    private boolean isActivityOnPausing;
    /**
     * need_pop from the latest H5 content; onPageFinished reads it to choose between
     * notifyMsgChange and a plain collapse.
     */
    private boolean isNeedPop;
    
    
	private View mMessageListActionBar;
    private View mDragView;
    /**
     * Background alpha (0-255) last applied to the drag view while sliding; it is reapplied when
     * the user comes back to the home tab.
     */
    private int mDragViewBgCurrentAlpha;
    
    private ScreenBroadcastReceiver mScreenBroadcastReceiver;
    
	private Intent mMessageIntent;
	/**
	 * Shared status-notification model; each update sets one field and reposts the whole object,
	 * so the other fields keep their last values.
	 */
	private OStatusNotification mOStatusNotification = new OStatusNotification();
	
    /**
     * Connection to MessageService; it is created and bound in onCreate and unbound in onDestroy.
     */
    private Client mClient;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Sets the fade transition for the activity's entry before the base class is created.
    	overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    	super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		RootApplication.getInstance().setTaskId(getTaskId());
		
		// init View
		initializeControls();

		// 启动消息队列服务
		initializeMessageService();
		
		// Creates mLayout, which onResume and onPause use, and triggers the first notification
		// content request.
		initializeNotificationMessageList();
		
		showAuditedNotifyDialogIfNecessary();
		
		// Registered here and unregistered in onDestroy.
		mScreenBroadcastReceiver = ScreenBroadcastReceiver.newInstance(this);
		mScreenBroadcastReceiver.register();
		//恢复距离行程
		mHandler = new Handler();
		restoreTrip();
		
        mClient = new Client(this) {

			@Override
			protected void onServiceDisconnected() {
			}

			@Override
			protected void onServiceConnected() {
				// When the connection opens, the service is asked for the MQTT state and then the
				// GPS state; each reply updates the banner and the status notification.
				Bundle msg;
				msg = new Bundle();
        		msg.putString("type", "mqtt");
				try {
					sendMessage(msg, new ReplyCallback() {
						@Override
						public void onReplyMessage(Bundle msg) {
							// A true result means the channel works, so the error flag is set to
							// its negation.
							boolean result = msg.getBoolean("result");
							mStateObj.mIsMqttError = ! result;
		        			mStateObj.refreshView(mStateView);
		        			
		        			mOStatusNotification.isCommunicationNetworkWork = !mStateObj.mIsMqttError;
		        			Utilities.showStatusNotification(mOStatusNotification);
						}
					}, 10000);
				} catch (RemoteException e) {
					LogManager.logE(MainActivity.class, "query mqtt state failed.", e);
				}
				
				msg = new Bundle();
        		msg.putString("type", "gps");
				try {
					sendMessage(msg, new ReplyCallback() {
						@Override
						public void onReplyMessage(Bundle msg) {
							boolean result = msg.getBoolean("result");
							mStateObj.mIsGPSError = ! result;
		        			mStateObj.refreshView(mStateView);
		        			
		        			mOStatusNotification.isGpsWork = !mStateObj.mIsGPSError;
		        			Utilities.showStatusNotification(mOStatusNotification);
						}
					}, 10000);
				} catch (RemoteException e) {
					LogManager.logE(MainActivity.class, "query location state failed.", e);
				}
			}

			@Override
			protected void onReceiveMessage(Bundle msg, String token) {
				String type = msg.getString("type");
				boolean result = msg.getBoolean("result");
				if("mqtt".equals(type)) {
					mStateObj.mIsMqttError = ! result;
        			mStateObj.refreshView(mStateView);
        			mOStatusNotification.isCommunicationNetworkWork = !mStateObj.mIsMqttError;
        			Utilities.showStatusNotification(mOStatusNotification);
				} else if("gps".equals(type)) {
    				mStateObj.mIsGPSError = ! result;
        			mStateObj.refreshView(mStateView);
        			mOStatusNotification.isGpsWork = !mStateObj.mIsGPSError;
        			Utilities.showStatusNotification(mOStatusNotification);
    			} else if("notify_notification_msg".equals(type)) {
    				NotificationMessageManager.getInstance().requestPageContent();      				
    			}
			}

			@Override
			protected ClientInfo onInitInfo() {
				// The client identifies itself with an empty info bundle.
				ClientInfo info = new ClientInfo(new Bundle());
				return info;
			}
        	
        };
		// Binds to the same MessageService that initializeMessageService has already started, so
		// the service runs before the bind.
		Intent intent = new Intent(this, MessageService.class);
		mClient.bindService(intent);
		
		// 登录Ease系统
    	EaseSDKManager.login();
	}
    
	private void showAuditedNotifyDialogIfNecessary() {
	}
	
    /**
     * Re-syncs the switch with the stored driver status, then applies any panel change or toast
     * that was deferred while paused, but only if the home tab is showing.
     */
    @Override
	protected void onResume() {
		super.onResume();
		
		restoreWorkStatus();
		isActivityOnPausing = false;
        if (isNeedChangeState && mCurrentIndex == 0) {
        	// Anchoring goes through changeToAnchoredPanelState so the anchor fraction and fade
        	// colour are set as well; a collapse needs only the state change.
        	if (mCachePanelState == PanelState.ANCHORED) {
        		changeToAnchoredPanelState();
        	} else if (mCachePanelState == PanelState.COLLAPSED) { 
        		mLayout.setPanelState(mCachePanelState);
        	}
        	
        	// The pending state is cleared once applied, so it runs only once.
        	mCachePanelState = null;
        	isNeedChangeState = false;
        } 
        
        if (isNeedShowMsgChangeToast && mCurrentIndex == 0) {
        	isNeedShowMsgChangeToast = false;
        	ToastManager.showShort(mActivity, R.string.text_notification_message_change);
        }
	}
    
	/**
	 * Records the visible panel state so that page loads during the pause can compare against it;
	 * HIDDEN is skipped so the last visible state is kept.
	 */
	@Override
	protected void onPause() {
		super.onPause();  
        
        isActivityOnPausing = true;
        if (mLayout.getPanelState() != PanelState.HIDDEN) {
        	mPrePanelState = mLayout.getPanelState();
        }
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

    /**
     * Wires the header buttons, the four tab radio buttons and the tab pager; the order of rbs and
     * of mListTabPagerFragments must match because the tag set on each button is used as the pager
     * index.
     */
    protected void initializeControls() {
    	// SwitchButton
        mSbWorkStatus = (SwitchButton) findViewById(R.id.work_status_switch);
        // The listener is a field initializer, so it already exists when onCreate reaches this
        // call.
        mSbWorkStatus.setOnCheckedChangeListener(sbWorkStatusCheckedChangeListener);
        mTvWorkStatus = (TextView) findViewById(R.id.work_status);
        
        // Order setting Button
        ImageButton ivGoToOrderSetting = (ImageButton) findViewById(R.id.order_dispatch_setting);
        ivGoToOrderSetting.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startFragment(OrderSettingFragment.class);
			}
		});
        
        mIbScan = (ImageButton)findViewById(R.id.scan);
        mIbScan.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				startActivity(new Intent(mActivity, ScanActivity.class));
			}
        	
        });
        
        mStateView = (TextView)findViewById(R.id.state_show);
        // The banner starts with every flag false, so refreshView would hide it until the service
        // reports an error.
        mStateObj = new ActionState();

        mRbHome = (RadioButton) findViewById(R.id.rbMainHome);
        mRbEarnings = (RedDotRadioButton) findViewById(R.id.rbMainEarnings);
        mRbRatings = (RadioButton) findViewById(R.id.rbMainRatings);
        mRbAccount = (RadioButton) findViewById(R.id.rbMainAccount);

        final RadioButton[] rbs = { mRbHome, mRbEarnings, mRbRatings, mRbAccount };
        // The home tab starts selected, matching mCurrentIndex's default of 0.
        rbs[0].setChecked(true);
        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View v) {
            	// While the panel is being dragged, tab taps are ignored, and every button other
            	// than the current tab is unchecked to undo the check the tap just made.
            	if (mLayout.getPanelState() == PanelState.DRAGGING) {
            		for (int i = 0; i < rbs.length; i++) {
                        if (i != mCurrentIndex) {
                            rbs[i].setChecked(false);
                        }
                    }
            		
            		return;
            	}
            	
                int index = (Integer) v.getTag();
                // Tapping the current tab does nothing.
                if (mCurrentIndex == index) {
                    return;
                }

                for (int i = 0; i < rbs.length; i++) {
                    rbs[i].setChecked(false);
                }
                if (v instanceof RadioButton) {
                	// The panel state is saved when leaving the home tab, so
                	// updateSlidingUpPanelStatus can restore it on return.
                	if (mCurrentIndex == 0) {
                		mPrePanelState = mLayout.getPanelState();
                	}
                	
                	// mCurrentIndex must be updated before the two update calls below, since both
                	// choose their branch from it.
                	mCurrentIndex = index;
                    ((RadioButton) v).setChecked(true);
                    
                    updateSlidingUpPanelStatus();
                    updateMsgListActionBarStatus();
                    
                    mTabPagerMain.setCurrentItem(index);
                    
                    // The scan button shows only on the last tab (index 3 with four fragments) and
                    // is hidden on the others.
                    if (index == mListTabPagerFragments.size() - 1) {
                    	mIbScan.setVisibility(View.VISIBLE);                   	
                    } else {
                    	mIbScan.setVisibility(View.GONE);
                    }
                }
            }
        };

        for (int i = 0; i < rbs.length; i++) {
            rbs[i].setTag(i);
            rbs[i].setOnClickListener(listener);
        }

        mListTabPagerFragments = new ArrayList<BaseFragment>();
        mListTabPagerFragments.add(FragmentFactory.createFragment(MapLocationFragment.class));
        mListTabPagerFragments.add(FragmentFactory.createFragment(EarningFragment.class));
        mListTabPagerFragments.add(FragmentFactory.createFragment(RatingFragment.class));
        mListTabPagerFragments.add(FragmentFactory.createFragment(AccountFragment.class));

        mTabPagerMain = (TabPager) findViewById(R.id.tabMainIndex); // 一级TAB
        mTabPagerMain.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int index) {
                return mListTabPagerFragments.get(index);
            }

            @Override
            public int getCount() {
                return mListTabPagerFragments.size();
            }
        });
        
        // The earnings tab red dot is decided from the stored driver when the controls are built,
        // and again on the bind-pay refresh event.
        checkIfBindSFPay();
    }
    
    /**
     * Sets up the notification panel: drag view size, the action bar that fades in while sliding,
     * tap-to-collapse handlers, the WebView and its loading rules, and then asks for the first
     * content.
     */
    private void initializeNotificationMessageList() {
    	mLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
    	// The panel stays hidden until non-empty content has loaded and onPageFinished sets a
    	// state.
    	mLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);

    	DisplayMetrics displayMetrics = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    	
    	final int height = displayMetrics.heightPixels;
    	final int width = displayMetrics.widthPixels;
    	
        mDragView = findViewById(R.id.dragView);
        mDragView.getBackground().setAlpha(0);
        ViewGroup.LayoutParams params = mDragView.getLayoutParams();
        int actionBarHeight = Utilities.getActionBarHeight(this);
        // The drag view fills the screen below the action bar and status bar, minus 60dp; for
        // example a 1920px screen with a 168px action bar, a 72px status bar and 60dp = 180px at
        // density 3 gives 1500px.
        params.height = height - actionBarHeight - Utilities.getStatusBarHeight(this) - CommonUtilities.dip2px(mActivity, 60.0f);
        
        mMessageListActionBar = findViewById(R.id.message_list_action_bar);
        final TextView messagelistActionBarTitle = (TextView) findViewById(R.id.message_list_action_bar_title);
        
        // The title moves 30dp right and 70dp up (negative Y) as the panel nears full expansion.
        final int actionBarTitleTargetX = CommonUtilities.dip2px(mActivity, 30);
        final int actionBarTitleTargetY = -CommonUtilities.dip2px(mActivity, 70);
        
        // The rect is in the action bar's own coordinates, full screen width and one action bar
        // high, matching the view-relative event.getX/getY.
        final Rect msgListActionBarHitRect = new Rect(0, 0, width, actionBarHeight);
        mMessageListActionBar.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean isConsume = false;
				// Touches inside the bar are consumed; if the panel is expanded or anchored it is
				// scrolled to the top and collapsed.
				if (msgListActionBarHitRect.contains((int)event.getX(), (int)event.getY())) {
					isConsume = true;
					
					if (mLayout.getPanelState() == PanelState.EXPANDED || mLayout.getPanelState() == PanelState.ANCHORED) {
						// reset to origin place
                        mWebView.scrollTo(0, 0);
						mLayout.setPanelState(PanelState.COLLAPSED);
					}
				}
				
		    	return isConsume;
			}
		});
        
        mLayout.addPanelSlideListener(new PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            	// Once a drag passes the anchor point from an anchored panel, whose fade is
            	// transparent, the covered area starts dimming to black.
            	if (slideOffset > mLayout.getAnchorPoint() && mLayout.getCoveredFadeColor() == color(android.R.color.transparent)) {
            		mLayout.setCoveredFadeColor(color(R.color.color_black));
            	}
            	
                // Below 45% open, or while anchored, the action bar is hidden and the drag
                // background stays transparent.
                if (slideOffset < 0.45 || mLayout.getPanelState() == PanelState.ANCHORED) {
                	mDragView.getBackground().setAlpha(0);
                	mMessageListActionBar.setVisibility(View.GONE);
                } else {
                	// Alpha rises from 0 at offset 0.45 and is capped at 1 from about 0.783 on;
                	// for example offset 0.6 gives 0.45, so the background alpha becomes 114.
                	float alpha = (float) ((slideOffset - 0.45) * 3);
                	if (alpha > 1.0f) {
                		alpha = 1.0f;
                	}
                	
                	mMessageListActionBar.setAlpha(alpha);
                	mMessageListActionBar.setVisibility(View.VISIBLE);
                	
                	mDragViewBgCurrentAlpha = (int) (255 * alpha);
                    mDragView.getBackground().setAlpha((int) (255 * alpha));
                    
                    // From offset 0.75 to 1 the factor (offset - 0.75) * 4 goes from 0 to 1; at
                    // 0.875 the title has moved half way, 15dp right and 35dp up.
                    if (slideOffset >= 0.75) {
                    	messagelistActionBarTitle.setTranslationX((float)(actionBarTitleTargetX * (slideOffset - 0.75) * 4));
                    	messagelistActionBarTitle.setTranslationY((float)(actionBarTitleTargetY * (slideOffset - 0.75) * 4));
                    }
                }
            }

            @Override
            public void onPanelStateChanged(View panel, PanelState previousState, PanelState newState) {
            	// A collapse resets the title and the black fade and puts the anchor back at 1.0,
            	// so a later drag goes to full expansion instead of stopping at the small anchor.
            	if (newState == PanelState.COLLAPSED) {
                	messagelistActionBarTitle.setTranslationX(0);
                	messagelistActionBarTitle.setTranslationY(0);
                	
                	mLayout.setCoveredFadeColor(color(R.color.color_black));
                	mLayout.setAnchorPoint(1.0f);
            	} else if (newState == PanelState.EXPANDED) {
    				mLayout.setCoveredFadeColor(color(R.color.color_black));
                	mLayout.setAnchorPoint(1.0f);
            	} else if (newState == PanelState.ANCHORED) {
        			// When anchored, the content behind the panel is not dimmed.
        			mLayout.setCoveredFadeColor(color(android.R.color.transparent));
            	}
            	
            	// Every visible state is recorded so tab switches and pauses can restore it.
            	if (mLayout.getPanelState() != PanelState.HIDDEN) {
            		mPrePanelState = mLayout.getPanelState();
            	}
            	
            	// reset to original place
            	mWebView.scrollTo(0, 0);
            }

        });
        
        // Tapping the faded area collapses an expanded or anchored panel.
        mLayout.setFadeOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	if (mLayout.getPanelState() == PanelState.EXPANDED || mLayout.getPanelState() == PanelState.ANCHORED) {
            		mWebView.scrollTo(0, 0);
            		mLayout.setPanelState(PanelState.COLLAPSED);
            	}
            }
        });
        
        // The auth header is built only when an access token is stored; without it, links load
        // with no extra headers.
        if(SPManager.getInstance().getAccessToken() != null) {
        	mWebHeaders = new HashMap<String, String>();
        	mWebHeaders.put("PushEnvelope-Device-Token", SPManager.getInstance().getAccessToken().access_token);
        }
        
        mWebView = (WebView) findViewById(R.id.message_webview);        
        // Zoom is off and wide viewport with overview mode fits the page width to the panel.
        mWebView.getSettings().setJavaScriptEnabled(true);  
        mWebView.getSettings().setBuiltInZoomControls(false);
        mWebView.getSettings().setSupportZoom(false);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.setWebViewClient(new WebViewClient() {        
        	@Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {  
                boolean consumes = true;
                HitTestResult hitTestResult = view.getHitTestResult(); 
 
                if(!TextUtils.isEmpty(url) && hitTestResult == null) {
                	if(mWebHeaders != null && !mWebHeaders.isEmpty()) { 
                		view.loadUrl(url, mWebHeaders);
                	} else {
                		view.loadUrl(url);
                	}
                } else if (hitTestResult != null && hitTestResult.getType() == 0) {  
                    consumes = false;
                } else {
                	// A tapped link opens only while the panel is open; in the collapsed panel the
                	// tap is consumed and nothing happens, and an anchored panel collapses after
                	// opening.
                	if (mLayout.getPanelState() != PanelState.COLLAPSED) {
                		Utilities.gotoPageByUrl(mActivity, url);
                		
                		if (mLayout.getPanelState() == PanelState.ANCHORED) {
                			mLayout.setPanelState(PanelState.COLLAPSED);
                		}
                	}
                }
                
                return consumes;  
            }  
            
            @Override  
            public void onPageFinished(WebView view, String url) {  
                super.onPageFinished(view, url);      
                
                // Content marked need_pop is brought to the user's notice through notifyMsgChange;
                // other content only makes sure the panel is at least collapsed.
                if (isNeedPop) {
                	// reset to origin place
                    mWebView.scrollTo(0, 0);
                	notifyMsgChange();
                } else {
                	if (mCurrentIndex == 0 && !isActivityOnPausing) {
                		// An expanded panel is left as is so a reader is not pulled down by a
                		// content refresh.
                		if (mLayout.getPanelState() != PanelState.EXPANDED) {
                			// reset to origin place
                            mWebView.scrollTo(0, 0);
                            
                			mLayout.setPanelState(PanelState.COLLAPSED);              			
                		}
                	} else {
                		// Off the home tab or while paused, the live state may be hidden, so the
                		// recorded state is checked and the collapse is deferred.
                		if (mPrePanelState != PanelState.EXPANDED) {
                			// reset to origin place
                            mWebView.scrollTo(0, 0);
                            
                    		mCachePanelState = PanelState.COLLAPSED;
                        	isNeedChangeState = true;
                		}
                	}
                } 
            }
        });
        
        // Sets the anchored panel height to 160dp.
        mFloatingHeight = CommonUtilities.dip2px(mActivity, 160.0f);
        
        // The callback is registered before the request so the response is not missed.
        registerNotificationMessageCallback();
        
        NotificationMessageManager.getInstance().requestPageContent();
    }
    
    /**
     * One callback instance is kept so onDestroy removes the same object that was added.
     */
    private void registerNotificationMessageCallback(){
    	if(mNotificationMessageCallback == null){
    		mNotificationMessageCallback = new NotificationMessageCallback();
    	}
    	NotificationMessageManager.getInstance().addCallback(mNotificationMessageCallback);
    }
    
    private void checkIfBindSFPay() {
    	ODriver mCurrentDriver = StoreDataManager.getInstance().getCurrentDriver(); 
    	// The red dot shows while the driver has no bound pay account; with no stored driver it is
    	// left unchanged.
    	if (mCurrentDriver != null) {
    		mRbEarnings.setShowRedDot(! mCurrentDriver.hasBindSFPay());
    	}
    }
    
    private class NotificationMessageCallback implements INotificationMessageCallback {

		@Override
		public void onLoadFailure(Exception error) {
			LogManager.logE(LOG_TAG, "------request notification messages error: " + error.toString());
		}

		@Override
		public void onLoadSuccess(
				BNotificationMessageListWrapper notificationmessage) {
		}

		@Override
		public void onLoadSuccess(BNotificationMessageH5Wrapper notificationmessage) {
			
			// Stored for onPageFinished, which runs after the content set below finishes loading.
			isNeedPop = notificationmessage.need_pop;
			LogManager.logW(LOG_TAG, "------notification message load success, isNeedPop: " + isNeedPop + "   content is empty: " + TextUtils.isEmpty(notificationmessage.content)
					+ "   checksum: " + notificationmessage.checksum);
			if (isNeedPop) {
            	// reset to origin place
                mWebView.scrollTo(0, 0);
			}
			
			// Non-empty content is only loaded here; the panel state is chosen when loading
			// finishes.
			if (! TextUtils.isEmpty(notificationmessage.content)) {
				setWebViewContent(notificationmessage.content);
			} else {
				// Empty content hides the panel; if it had been shown before (mPrePanelState
				// non-null), the user gets a "messages changed" toast now, or later when the home
				// tab is visible.
				if (mPrePanelState != null) {
					if (mCurrentIndex == 0 && !isActivityOnPausing) {
	        			ToastManager.showShort(mActivity, R.string.text_notification_message_change);
			        } else {
			        	isNeedShowMsgChangeToast = true;
			        }
				}
				
				setWebViewContent("");
				// Any deferred anchor or collapse is dropped, so a later resume cannot re-show the
				// emptied panel.
				isNeedChangeState = false;
				mDragViewBgCurrentAlpha = 0;
				mPrePanelState = PanelState.HIDDEN;
	            mLayout.setPanelState(PanelState.HIDDEN);
			}
		}   	
    }
    
    private HashMap<String, String> mWebHeaders;
    
    /**
     * Hides the WebView for empty HTML and loads the string as UTF-8 HTML with no base URL; on an
     * exception it reports it, clears history and the drawing cache and tries once more, and an
     * exception on that retry goes to the caller.
     */
    private void setWebViewContent(String htmlContent) {
    	// set content
        if (TextUtils.isEmpty(htmlContent)) {
        	mWebView.setVisibility(View.GONE);
        } else {
        	mWebView.setVisibility(View.VISIBLE);
        }
        
        try {
        	mWebView.loadDataWithBaseURL(null, htmlContent, "text/html", "utf-8", null);
        } catch (Exception e) {
        	LogManager.logE(LOG_TAG, "------setWebViewContent error: " + e);
        	CrashReport.postCatchedException(e);
        	
        	// clear the WebView state and load again
        	mWebView.clearHistory();
        	mWebView.destroyDrawingCache();
        	mWebView.loadDataWithBaseURL(null, htmlContent, "text/html", "utf-8", null);
        }
        
        // Colour 0 is fully transparent, so the panel background shows through the page.
        mWebView.setBackgroundColor(0);
    }
    
    /**
     * An expanded panel (recorded or live) only gets a toast because the content is already in
     * view; otherwise a panel that is not anchored is anchored now on the visible home tab or
     * marked for later, and an anchored panel is left alone.
     */
    private void notifyMsgChange() {
    	if (mPrePanelState == PanelState.EXPANDED || mLayout.getPanelState() == PanelState.EXPANDED) {
        	if (mCurrentIndex == 0 && ! isActivityOnPausing) {
        		ToastManager.showShort(mActivity, R.string.text_notification_message_change);
	        } else {
	        	isNeedShowMsgChangeToast = true;
	        }
        } else {
        	if (mPrePanelState != PanelState.ANCHORED && mLayout.getPanelState() != PanelState.ANCHORED) {
            	if (mCurrentIndex == 0 && ! isActivityOnPausing) {
            		changeToAnchoredPanelState();
    	        } else {
    	        	mCachePanelState = PanelState.ANCHORED;
    	        	isNeedChangeState = true;
    	        }
            }
        }
    }
        
    private int getPanelHeight() {
    	return mFloatingHeight;
    }
    
    /**
     * The anchor fraction is the panel height over the drag view height; for example 480px over
     * 1500px gives 0.32, so the anchored panel shows 480px.
     */
    private void changeToAnchoredPanelState() {
    	// The background is cleared and the fade made transparent so the anchored strip does not
    	// darken the screen behind it.
    	mDragView.getBackground().setAlpha(0);    
        float anchorPoint = (float) getPanelHeight() / mDragView.getHeight();
        
        mLayout.setCoveredFadeColor(color(android.R.color.transparent));
        mLayout.setAnchorPoint(anchorPoint);
        mLayout.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
    	boolean handled = false;
    	
    	// swallow touch-down events while the sliding panel is being dragged
    	if(ev.getAction() == MotionEvent.ACTION_DOWN && mLayout.getPanelState() == PanelState.DRAGGING) {  
    		// Returning true without calling super drops the down event, so no child view starts a
    		// gesture while the panel moves.
    		handled = true;
    	} else{
    		handled = super.dispatchTouchEvent(ev);
    	}
    	
    	return handled;
    }
    
    /**
     * Toggles between working and resting; each guard below puts the switch back without firing
     * this listener, so a refused toggle leaves the visible state unchanged.
     */
    private OnCheckedChangeListener sbWorkStatusCheckedChangeListener = new OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
            // A location is needed because the request below sends the current coordinate.
            if (RootApplication.getInstance().getCurrentLocation() == null) {
                Utilities.showMessageSnackBar(getSnackbarParent(), R.string.error_message_nogps, SnackbarMessageType.ERROR);
                mSbWorkStatus.setCheckedImmediatelyNoEvent(!isChecked);
                return;
            }

            ODriver oDriver = StoreDataManager.getInstance().getCurrentDriver();
            if (oDriver == null) {
                Utilities.showMessageSnackBar(getSnackbarParent(), R.string.error_message_nodriver, SnackbarMessageType.ERROR);
                mSbWorkStatus.setCheckedImmediatelyNoEvent(!isChecked);
                return;
            }

            // Drivers in these pre-work statuses cannot go to work; the case is logged and also
            // reported as a caught exception.
            if (DriverStatusType.NO_AUDITS == oDriver.status || DriverStatusType.AUDITS_PASSED == oDriver.status 
            		|| DriverStatusType.SUBSCRIBED == oDriver.status || DriverStatusType.NON_ATTENDANCE == oDriver.status) {
                Utilities.showMessageSnackBar(getSnackbarParent(), R.string.text_get_ready_status_error, SnackbarMessageType.ERROR);
                mSbWorkStatus.setCheckedImmediatelyNoEvent(!isChecked);
                LogManager.logW(LOG_TAG, "get ready error: " + oDriver.status);
                CrashReport.postCatchedException(new RuntimeException("get ready error: " + oDriver.status));
                return;
            }

            // Only OFFLINE, ONLINE and READY drivers may toggle; any other status is refused and
            // reported.
            if (DriverStatusType.OFFLINE != oDriver.status && DriverStatusType.ONLINE != oDriver.status
                    && DriverStatusType.READY != oDriver.status) {
                Utilities.showMessageSnackBar(getSnackbarParent(), R.string.text_status_error, SnackbarMessageType.ERROR);
                LogManager.logW(LOG_TAG, "driver status error: " + oDriver.status);
                CrashReport.postCatchedException(new RuntimeException("driver status error: " + oDriver.status));
                mSbWorkStatus.setCheckedImmediatelyNoEvent(!isChecked);
                return;
            }
            
            // The target is the opposite of the stored status: READY goes to ONLINE, anything else
            // goes to READY; in this code READY is the working state and ONLINE the resting one.
            mUpdateToDriverStatus = (StoreDataManager.getInstance().getCurrentDriverStatus() == DriverStatusType.READY) ?  DriverStatusType.ONLINE
                    : DriverStatusType.READY;

            showRequestingProgressDialog();
            // Loader id 0 is restarted, so a new toggle replaces any earlier request still using
            // that id.
            getSupportLoaderManager().restartLoader(0, null, new BaseLoaderCallbacks<BDriverWrapper>() {
                @Override
                public Loader<LoaderResult<BDriverWrapper>> onCreateLoader(int loaderId, Bundle param) {
                    return new ChangeDriverStatusLoader(mActivity, (mUpdateToDriverStatus == DriverStatusType.READY)
                    		? DriverEventType.GET_READY : DriverEventType.GET_ONLINE
                    				, DriverFromType.MAIN
                    				, new OCoordinate(RootApplication.getInstance().getCurrentLocation()));
                }

                @Override
                protected void onLoadSuccess(Loader<LoaderResult<BDriverWrapper>> loader, BDriverWrapper result, boolean isRefresh) {
                    hideRequestingProgressDialog();
                    // The status the server returns, not the requested one, decides the switch and
                    // message below.
                    mUpdateToDriverStatus = result.driver.status;
                    StoreDataManager.getInstance().setCurrentDriver(result.driver);

                    switch (mUpdateToDriverStatus) {
                        case ONLINE:
                            Utilities.showMessageSnackBar(getSnackbarParent(), R.string.tip_offline_success, SnackbarMessageType.TOAST);
                            changeWorkingStatus(false);
                            
                            mOStatusNotification.isDriverWorking = false;
                            Utilities.showStatusNotification(mOStatusNotification);
                            break;

                        case READY:
                        	Utilities.showMessageSnackBar(getSnackbarParent(), R.string.tip_online_success, SnackbarMessageType.CLARIFICATION);
                            changeWorkingStatus(true);                            
                            
                            mOStatusNotification.isDriverWorking = true;
                            Utilities.showStatusNotification(mOStatusNotification);
                            break;

                        // Other returned statuses change the stored driver but leave the switch
                        // and notification as they are.
                        default:
                            break;
                    }

                }

                @Override
                protected void onLoadFailure(Loader<LoaderResult<BDriverWrapper>> loader, Exception result, boolean isRefresh) {
                	
                    // On failure the switch goes back to where it was before the toggle: a failed
                    // move to ONLINE means the driver was READY, so it is turned back on.
                    hideRequestingProgressDialog();
                    switch (mUpdateToDriverStatus) {
                        case ONLINE:
                            changeWorkingStatus(true);
                            break;

                        case READY:
                            changeWorkingStatus(false);
                            break;

                        default:
                            break;
                    }

                    Utilities.showMessageSnackBar(getSnackbarParent(), result.toString(), SnackbarMessageType.ERROR);
                }
            });
        }

    };

    /**
     * Uses setCheckedNoEvent so updating the switch does not start another status request.
     */
    private void changeWorkingStatus(boolean isOn) {
        if (isOn) {
            mSbWorkStatus.setCheckedNoEvent(true);
            mTvWorkStatus.setText(R.string.btn_main_working);
        } else {
            mSbWorkStatus.setCheckedNoEvent(false);
            mTvWorkStatus.setText(R.string.btn_main_resting);
        }
    }
    
	/**
	 * Starts MessageService with the driver's vehicle_uuid attribute and mobile as extras; this
	 * needs a stored current driver, and onCreate calls it before binding mClient.
	 */
	public void initializeMessageService() {
		mMessageIntent = new Intent(this, MessageService.class);
		mMessageIntent.putExtra("CURRENT_VEHICLE_ID", StoreDataManager.getInstance().getCurrentDriver().getAttrValue("vehicle_uuid"));
		mMessageIntent.putExtra("CURRENT_CLIENT_ID", StoreDataManager.getInstance().getCurrentDriver().mobile);

		startService(mMessageIntent);
	}
	
	/**
	 * The status is shown at once, and the trip check runs 1000 ms later through restoreRunnable.
	 */
	private void restoreTrip() {
		restoreWorkStatus();
		mHandler.postDelayed(restoreRunnable, 1000);
	}
    
    /**
     * Sets the switch and notification from the stored status; other statuses leave both
     * unchanged.
     */
    private void restoreWorkStatus() {
    	DriverStatusType status = StoreDataManager.getInstance().getCurrentDriverStatus();

        switch (status) {
        case ONLINE:
            changeWorkingStatus(false);
            mOStatusNotification.isDriverWorking = false;
            Utilities.showStatusNotification(mOStatusNotification);
            break;

        case READY:
            changeWorkingStatus(true);
            mSbWorkStatus.setEnabled(false);
            mOStatusNotification.isDriverWorking = true;
            Utilities.showStatusNotification(mOStatusNotification);
            break;

        default:
            break;
        }
        // Overrides the setEnabled above: the switch stays disabled only for a READY driver before
        // restoreRunnable has run, so a working driver cannot toggle off before an unfinished trip
        // is reopened.
        mSbWorkStatus.setEnabled(mIsTripRestored || status != DriverStatusType.READY);
    }
    
    /**
     * Reopens the in-trip detail screen if a trip is stored, then permanently allows the switch.
     */
    Runnable restoreRunnable = new Runnable() {

		@Override
		public void run() {
			
			// we check if current trip instance exits
	        if (StoreDataManager.getInstance().getCurrentTrip() != null) {
	            ToastManager.showLong(mActivity, R.string.trip_restore_tip);
	            startFragment(InTripDetailFragment.class);
	        }
	        
	        // here we can run switch event
			mIsTripRestored = true;
			mSbWorkStatus.setEnabled(true);
		}
	};

	/**
	 * Set once by restoreRunnable; restoreWorkStatus reads it to decide whether a READY driver may
	 * use the switch.
	 */
	private boolean mIsTripRestored;

	/**
	 * Target status of the pending request; on success it is overwritten with the server's status,
	 * and on failure it decides how the switch reverts.
	 */
	private DriverStatusType mUpdateToDriverStatus;

    /**
     * Releases what onCreate set up: the service binding, the manager callback, the WebView, the
     * screen receiver, the status notification and the pending restore task.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        mClient.unbindService();
        NotificationMessageManager.getInstance().removeCallback(mNotificationMessageCallback);
        
        // onBackPressed checks mLayout for null, so it can run safely after this point.
        mLayout = null;
        mRequestingProgressDialog = null;
        
        mWebView.removeAllViews();
        mWebView.destroy();
        mWebView = null;
        
        mScreenBroadcastReceiver.unRegister();
        mScreenBroadcastReceiver = null;
        
        Utilities.cancelStatusNofitication();
        
        mHandler.removeCallbacks(restoreRunnable);
        mHandler = null;
    }
    
    @Override
    public void setContentView(int layoutResID) {
    	super.setContentView(layoutResID);
    }
    
    @Override
    public View findViewById(int id) {
    	return super.findViewById(id);
    }

    @Override
    public void onBackPressed() {
    	// Back first collapses an open panel, then pops the top fragment, and with nothing to pop
    	// sends the task to the background instead of finishing.
    	if (mLayout != null && (mLayout.getPanelState() == PanelState.EXPANDED || mLayout.getPanelState() == PanelState.ANCHORED)) {
    		mWebView.scrollTo(0, 0);
    		mLayout.setPanelState(PanelState.COLLAPSED);
    	} else {
    		// close TOP Fragment
            if (!getSupportFragmentManager().popBackStackImmediate()) {
                moveTaskToBack(true);
            }
    	}
    }

    /**
     * 显示GPS提示框
     */
    public void showLocationDisableDialog() {
        // The dialog is built once and reused; repeated location errors only show it again if it
        // is not already showing.
        if (mLocationDisableDialog == null) {
            mLocationDisableDialog = DialogManager.showAlertDialog(mActivity, R.string.generic_dialog_title,
                    R.string.generic_dialog_msg_gps_invalid, new int[] { R.string.generic_dialog_setting, R.string.generic_dialog_cancel },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichBtn) {
                            // The positive button opens the system location settings.
                            if (whichBtn == DialogInterface.BUTTON_POSITIVE) {
                                Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(myIntent);
                            }

                        }
                    }, true, false);
            
            // 当点击消失时操作 
            mLocationDisableDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {  
  
                @Override  
                public void onDismiss(DialogInterface arg) {  
                    // Any dismissal clears the main resources and finishes this activity.
                    Utilities.clearMainResource(mActivity);  
                    finish();  
                }  
            });
        }

        if (!mLocationDisableDialog.isShowing()) {
            mLocationDisableDialog.show();
        }

    }
    
    /**
     * When returning to the home tab, restores the recorded panel state, fade and background alpha
     * and then applies any deferred change or toast; other tabs hide the drag view with a
     * transparent fade.
     */
    private void updateSlidingUpPanelStatus() {
    	// 0 --- 指 首页 tab
    	if (mCurrentIndex == 0) {
			// With nothing recorded as visible, the panel is moved to the bottom before the state
			// is applied.
			if (mPrePanelState != SlidingUpPanelLayout.PanelState.HIDDEN) {
    			mDragView.getBackground().setAlpha(mDragViewBgCurrentAlpha);
        		mDragView.setVisibility(View.VISIBLE);
        		
    			// The black fade applies to every restored state except ANCHORED, which keeps the
    			// content behind it undimmed.
    			if (mPrePanelState != PanelState.ANCHORED) {
    				mLayout.setCoveredFadeColor(color(R.color.color_black));
    			}
    		} else {
    			// reset to origin place
                mLayout.smoothToBottom();
    		}
			
			// Applies the recorded state directly through the layout.
			mLayout.setPanelStateInternal(mPrePanelState);
			
    		if (isNeedChangeState) {
    			if (mCachePanelState == PanelState.ANCHORED) {
            		changeToAnchoredPanelState();
            	} else if (mCachePanelState == PanelState.COLLAPSED) { 
            		mLayout.setPanelState(mCachePanelState);
            	}
            	
            	mCachePanelState = null;
            	isNeedChangeState = false;
        	} 
    		
    		if (isNeedShowMsgChangeToast) {
    			isNeedShowMsgChangeToast = false;
    			ToastManager.showShort(mActivity, R.string.text_notification_message_change);
    		}
    	} else {
    		// 隐藏
    		mLayout.setCoveredFadeColor(color(android.R.color.transparent));
    		mDragView.getBackground().setAlpha(255);
    		mDragView.setVisibility(View.GONE);
    	}
    }
    
    /**
     * The message list action bar shows only on the home tab with the panel recorded as expanded.
     */
    private void updateMsgListActionBarStatus() {
    	if (mCurrentIndex == 0) {
    		if (mPrePanelState == PanelState.EXPANDED) {
    			mMessageListActionBar.setVisibility(View.VISIBLE);
    		} else {
    			mMessageListActionBar.setVisibility(View.GONE);
    		}
    	} else {
    		mMessageListActionBar.setVisibility(View.GONE);
    	}
    }
        
    /**
     * Any open dispatch dialog is closed first, so only the latest message is shown.
     */
    public void showDispatchMessageDialog(String message) {
    	if (mDispatchMessageDialog != null) {
    		mDispatchMessageDialog.dismiss();
    		mDispatchMessageDialog = null;
    	}
    	
    	mDispatchMessageDialog = DialogManager.showAlertDialog(mActivity, "", message, 
    			new String[] {string(R.string.generic_dialog_ok)},
    			new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mDispatchMessageDialog.dismiss();
					}
				}, false, true);
    	
		if (!mDispatchMessageDialog.isShowing()) {
            mDispatchMessageDialog.show();
        }
    }

    /**
     * The progress dialog is created once, cannot be cancelled by the user, and stays up until a
     * loader callback hides it.
     */
    private void showRequestingProgressDialog() {
        if (mRequestingProgressDialog == null) {
            mRequestingProgressDialog = DialogManager.showProgressDialog(this, null, string(R.string.ordersetting_loading), null, null, false,
                    true);
        }
        if (!mRequestingProgressDialog.isShowing()) {
            mRequestingProgressDialog.show();
        }
    }

    private void hideRequestingProgressDialog() {
        if (mRequestingProgressDialog != null && mRequestingProgressDialog.isShowing()) {
            mRequestingProgressDialog.dismiss();
        }
    }
    
    /**
     * Maps refresh event keys to handlers: bind-pay changes redraw the earnings red dot, location
     * errors open the GPS dialog, and a dispatch config message is shown in a dialog if the bundle
     * carries non-empty text under the same key; the base class then adds its own bindings.
     */
    @Override
    protected void bindRefreshTypes(Map<String, RefreshTypeCallback> binder) {
    	binder.put("NOTIFY_REFRESH_BIND_PAY_ACCOUNTS", new RefreshTypeCallback() {

			@Override
			public void onRefresh(Bundle bundle) {
				checkIfBindSFPay();
			}
		});
    	binder.put("NOTIFY_LOCATION_ERROR", new RefreshTypeCallback() {

			@Override
			public void onRefresh(Bundle bundle) {
				showLocationDisableDialog();
			}
		});
    	binder.put("DISPATCH_CONFIG_MESSAGE", new RefreshTypeCallback() {

			@Override
			public void onRefresh(Bundle bundle) {
				if (bundle != null && bundle.containsKey("DISPATCH_CONFIG_MESSAGE")) {
					String message = bundle.getString("DISPATCH_CONFIG_MESSAGE"); 
					if (! TextUtils.isEmpty(message)) {
						showDispatchMessageDialog(message);
					}
				}
			}
		});
    	
        super.bindRefreshTypes(binder);
    }
    
    /**
     * Banner model with fixed priority: an MQTT error hides a GPS error, which hides the accepting
     * notice; with no flag set the banner is hidden.
     */
    private static class ActionState {
        public boolean mIsMqttError = false;
        public boolean mIsGPSError = false;
        public boolean mIsUserAccepting = false;
        
        public void refreshView(TextView text) {
        	if (mIsMqttError) {
            	text.setVisibility(View.VISIBLE);
            	text.setText(R.string.main_state_error_mqtt);
            	text.setBackgroundResource(R.color.main_state_error);
            } else if (mIsGPSError) {
            	text.setVisibility(View.VISIBLE);
            	text.setText(R.string.main_state_error_gps);
            	text.setBackgroundResource(R.color.main_state_error);
            } else if (mIsUserAccepting) {
            	text.setVisibility(View.VISIBLE);
            	text.setText(R.string.main_state_accepting);
            	text.setBackgroundResource(R.color.main_state_normal);
            } else {
            	text.setVisibility(View.GONE);
            }
        }
        
    }

    public enum OnlineStatusChange {
        READY, ONLINE, REQUESTING
    }
}
