/*
 * Builds the listener's result from an outcome bundle, either after the user presses the complete
 * button on this page or directly from FaceLiveFragment when no page is shown. Both paths go
 * through deliver, so the result is filled the same way either way. onCreateView uses the same
 * bundle to pick the success or failure view and to show the error's description.
 */
package com.webank.wbcloudfaceverify2.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.webank.wbcloudfaceverify2.R;
import com.webank.wbcloudfaceverify2.contants.WbCloudFaceContant;
import com.webank.wbcloudfaceverify2.contants.WbFaceError;
import com.webank.wbcloudfaceverify2.contants.WbFaceVerifyResult;
import com.webank.wbcloudfaceverify2.listerners.WbCloudFaceVeirfyResultListener;
import com.webank.wbcloudfaceverify2.tools.WbCloudFaceVerifySdk;

/**
 * The result page. Its arguments carry the outcome (FACE_UPLOAD_VERIFY_SUCCESS, SIGN,
 * FACE_RESULT_LIVE_RATE, FACE_RESULT_SIMILIRATY and the WbFaceError under KEY_ERROR); the
 * "complete" button hands it to the SDK's result listener and closes the verification.
 */
public class FaceResultFragment extends Fragment {
    /**
     * Bundle key of the serializable WbFaceError written by FaceLiveFragment.finishWithError; it
     * is absent on success, so the error reads as null then.
     */
    public static final String KEY_ERROR = "wbFaceError";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wbcf_verify_result_layout, container, false);
        // Missing arguments become an empty bundle, which reads as a failure with no reason. The
        // bundle is final so the click listener can pass the same one to deliver.
        final Bundle args = getArguments() != null ? getArguments() : new Bundle();
        boolean success = args.getBoolean(WbCloudFaceContant.FACE_UPLOAD_VERIFY_SUCCESS);
        WbFaceError error = (WbFaceError) args.getSerializable(KEY_ERROR);
        // Only one of the success and failure views is visible at a time.
        view.findViewById(R.id.verify_result_sucess).setVisibility(success ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.verify_result_fail).setVisibility(success ? View.GONE : View.VISIBLE);
        ((TextView) view.findViewById(R.id.tip_type)).setText(success ? R.string.wbcf_verify_success : R.string.wbcf_verify_failed);
        ((TextView) view.findViewById(R.id.reason)).setText(error != null ? error.getDesc() : "");
        view.findViewById(R.id.complete_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deliver(getActivity(), args);
            }
        });
        return view;
    }

    /**
     * Marks the verification finished, hands the outcome in args to the result listener and
     * closes the activity.
     */
    static void deliver(Activity activity, Bundle args) {
        WbFaceVerifyResult result = new WbFaceVerifyResult();
        // A failure bundle from finishWithError carries no sign, live rate or similarity, so those
        // come out null; a success bundle carries no error.
        result.setIsSuccess(args.getBoolean(WbCloudFaceContant.FACE_UPLOAD_VERIFY_SUCCESS));
        result.setSign(args.getString(WbCloudFaceContant.SIGN));
        result.setLiveRate(args.getString(WbCloudFaceContant.FACE_RESULT_LIVE_RATE));
        result.setSimilarity(args.getString(WbCloudFaceContant.FACE_RESULT_SIMILIRATY));
        result.setError((WbFaceError) args.getSerializable(KEY_ERROR));
        WbCloudFaceVerifySdk sdk = WbCloudFaceVerifySdk.getInstance();
        // The finished flag is set before the listener runs.
        sdk.setIsFinishedVerify(true);
        WbCloudFaceVeirfyResultListener listener = sdk.getWbFaceVerifyResultListener();
        // The listener is optional, and the activity is finished either way.
        if (listener != null) {
            listener.onFinish(result);
        }
        activity.finish();
    }
}
