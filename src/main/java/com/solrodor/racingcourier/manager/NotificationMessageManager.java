/*
 * Keeps a single shared loader that fetches notification data for the logged-in driver through
 * NetManager and hands each outcome to every registered callback. It can fetch either a page of
 * messages or a single H5 content item. Both kinds of request share one tag field: a non-empty tag
 * means a request is in flight, and starting a new request cancels the previous one by that tag.
 * Paging state is the last offset that loaded successfully. The content request sends the checksum
 * and timestamp cached in SPManager and stores the new pair when the request succeeds.
 */
package com.solrodor.racingcourier.manager;

import android.text.TextUtils;

import com.solrodor.racingcourier.RootApplication;
import com.solrodor.racingcourier.json.ODriver;
import com.solrodor.racingcourier.json.wrapper.BNotificationMessageH5Wrapper;
import com.solrodor.racingcourier.json.wrapper.BNotificationMessageListWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class NotificationMessageManager {

    /**
     * The two onLoadSuccess overloads are told apart by wrapper type: the list wrapper comes from
     * requestPageMessages and the H5 wrapper from requestPageContent.
     */
    public static interface INotificationMessageCallback {
        void onLoadFailure(Exception e);

        void onLoadSuccess(BNotificationMessageListWrapper wrapper);

        void onLoadSuccess(BNotificationMessageH5Wrapper wrapper);
    }

    private static final int DEFAULT_LIMIT = 10;

    private static NotificationMessageManager instance;

    /**
     * add, remove and clear synchronize on this list itself; add ignores null and any callback
     * already present, so each listener is notified once per outcome.
     */
    private List<INotificationMessageCallback> mListCallback = new ArrayList<>();

    /**
     * Tag of the request now in flight, made from a random UUID; null or empty means idle, which
     * is what isLoading and cancelRequest test.
     */
    private String mTag;

    private int mLimit = DEFAULT_LIMIT;
    /**
     * Offset of the last page that loaded successfully; it is 0 before any request and -1 while a
     * request for offset 0 has not yet succeeded.
     */
    private int mCurrentOffset;

    /**
     * Created lazily, with the method synchronized on the class so two threads cannot each build
     * an instance.
     */
    public synchronized static NotificationMessageManager getInstance() {
        if (instance == null) {
            instance = new NotificationMessageManager();
        }
        return instance;
    }

    private NotificationMessageManager() {
        // Nothing to execute.
    }

    public void addCallback(INotificationMessageCallback callback) {
        synchronized (mListCallback) {
            if (callback != null && !mListCallback.contains(callback)) {
                mListCallback.add(callback);
            }
        }
    }

    public void removeCallback(INotificationMessageCallback callback) {
        synchronized (mListCallback) {
            mListCallback.remove(callback);
        }
    }

    public void removeAllCallback() {
        synchronized (mListCallback) {
            mListCallback.clear();
        }
    }

    /**
     * @return the mLimit
     */
    public int getLimit() {
        return mLimit;
    }

    /**
     * @param mLimit the mLimit to set
     */
    public void setLimit(int mLimit) {
        // Only negative values are rejected; zero is accepted and sent as the page size.
        if (mLimit < 0) {
            throw new IllegalArgumentException("Limit must greater than 0");
        }
        this.mLimit = mLimit;
    }

    /**
     * The offset is captured by the anonymous callback so the success handler can record which
     * page arrived; results reach listeners through
     * onLoadSuccess(BNotificationMessageListWrapper).
     */
    public void requestPageMessages(final int offset) {

        // The old request has to be cancelled before its tag is overwritten, because afterwards
        // nothing holds the tag needed to cancel it.
        if (isLoading()) {
            NetManager.getInstance().cancelAllRequests(mTag);
            mTag = "";
        }

        mTag = UUID.randomUUID().toString();
        ODriver driver = StoreDataManager.getInstance().getCurrentDriver();
        // With no driver the tag is cleared at once so isLoading reports idle, and every callback
        // gets a RuntimeException instead of a network call.
        if (driver == null) {
            mTag = "";
            if (!mListCallback.isEmpty()) {
                for (INotificationMessageCallback callback : mListCallback) {
                    callback.onLoadFailure(new RuntimeException("Current driver is null, please login first"));
                }
            }
            return;
        }


        // Example: requestPageMessages(0) sets the offset to -1, so getCurrentOffset returns -1
        // until that page succeeds and sets it to 0; a later successful call with offset 10 sets
        // it to 10.
        if (offset == 0) {
            mCurrentOffset = -1;
        }
        NetManager.getInstance().makeGetNotificationMessagesRequest(RootApplication.getInstance(),
                mTag, driver.uuid, offset, mLimit, new NetManager.OnNetCallback<BNotificationMessageListWrapper>() {
                    @Override
                    public void onRequest() {
                        // Nothing to process.
                    }

                    @Override
                    public void onSuccess(BNotificationMessageListWrapper result) {
                        // The tag is cleared before listeners run, so a listener that starts the
                        // next page sees isLoading false and nothing is cancelled.
                        mTag = "";
                        mCurrentOffset = offset;
                        if (!mListCallback.isEmpty()) {
                            for (INotificationMessageCallback callback : mListCallback) {
                                callback.onLoadSuccess(result);
                            }
                        }
                    }

                    @Override
                    public void onFail(NetManager.NetError error) {
                        // A failure leaves mCurrentOffset unchanged, so the last successful page
                        // stays recorded.
                        mTag = "";
                        if (!mListCallback.isEmpty()) {
                            for (INotificationMessageCallback callback : mListCallback) {
                                callback.onLoadFailure(error);
                            }
                        }
                    }
                });

    }

    /**
     * Reuses the same tag and driver checks as requestPageMessages, but reports through
     * onLoadSuccess(BNotificationMessageH5Wrapper) and does not touch the paging offset.
     */
    public void requestPageContent() {

        if (isLoading()) {
            NetManager.getInstance().cancelAllRequests(mTag);
            mTag = "";
        }

        mTag = UUID.randomUUID().toString();
        ODriver driver = StoreDataManager.getInstance().getCurrentDriver();
        if (driver == null) {
            mTag = "";
            if (!mListCallback.isEmpty()) {
                for (INotificationMessageCallback callback : mListCallback) {
                    callback.onLoadFailure(new RuntimeException("Current driver is null, please login first"));
                }
            }
            return;
        }

        // These values come from the previous successful response, which
        // setNotificationMessagesInfo wrote back into SPManager.
        String checksum = SPManager.getInstance().getNotificationMessageChecksum();
        String timestamp = SPManager.getInstance().getNotificationMessageTimestamp();
        NetManager.getInstance().makeGetNotificationMessageRequest(RootApplication.getInstance(),
                mTag, driver.uuid, checksum, timestamp, new NetManager.OnNetCallback<BNotificationMessageH5Wrapper>() {

                    @Override
                    public void onRequest() {
                        // Nothing to process.
                    }

                    @Override
                    public void onSuccess(BNotificationMessageH5Wrapper result) {
                        mTag = "";

                        // Cache the checksum and time.
                        SPManager.getInstance().setNotificationMessagesInfo(result);

                        if (!mListCallback.isEmpty()) {
                            for (INotificationMessageCallback callback : mListCallback) {
                                callback.onLoadSuccess(result);
                            }
                        }
                    }

                    @Override
                    public void onFail(NetManager.NetError error) {
                        mTag = "";
                        if (!mListCallback.isEmpty()) {
                            for (INotificationMessageCallback callback : mListCallback) {
                                callback.onLoadFailure(error);
                            }
                        }
                    }


                });

    }

    public int getCurrentOffset() {
        return mCurrentOffset;
    }

    /**
     * Cancels only when a tag is held; the tag field itself is not changed here.
     */
    public void cancelRequest() {
        if (!TextUtils.isEmpty(mTag)) {
            NetManager.getInstance().cancelAllRequests(mTag);
        }
    }

    public boolean isLoading() {
        return !TextUtils.isEmpty(mTag);
    }

    /**
     * Callbacks are removed before the cancel so no listener hears about this request, and the
     * shared instance is dropped so the next getInstance builds a fresh one with the default
     * limit.
     */
    public void destroy() {
        removeAllCallback();
        cancelRequest();
        instance = null;
    }
}
