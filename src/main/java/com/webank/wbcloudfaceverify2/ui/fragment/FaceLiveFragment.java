/*
 * Runs the camera side of a face verification, driven by a FaceVerifyStatus that this fragment
 * builds on each resume and listens to through the step callbacks. The front camera starts once a
 * preview surface exists, and only then does the status move to PREVIEW. After that, onFindFace
 * checks the liveness licence, onFaceLive turns one preview frame into a JPEG whose path is stored
 * on the SDK singleton, and onUpload posts that path for comparison. Every ending, whether success
 * or any of the error codes, goes through finishVerify, which releases the shared camera and then
 * shows the result page or delivers the outcome straight away.
 */
package com.webank.wbcloudfaceverify2.ui.fragment;

import android.app.Fragment;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.youtulivecheck.YoutuLiveCheck;
import com.webank.mbank.wehttp.WeReq;
import com.webank.normal.tools.WLogger;
import com.webank.wbcloudfaceverify2.R;
import com.webank.wbcloudfaceverify2.Request.GetFaceCompareResultReflectMode;
import com.webank.wbcloudfaceverify2.contants.WbCloudFaceContant;
import com.webank.wbcloudfaceverify2.contants.WbFaceError;
import com.webank.wbcloudfaceverify2.tools.WbCloudFaceVerifySdk;
import com.webank.wbcloudfaceverify2.ui.FaceVerifyActivity;
import com.webank.wbcloudfaceverify2.ui.FaceVerifyStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The live screen: front camera preview, then (after FaceVerifyStatus's preview time) the
 * liveness engine's licence check, one frame saved as the face photo and the compare upload.
 * The outcome goes to FaceResultFragment, or straight to the result listener when the SDK shows
 * no page for it.
 */
public class FaceLiveFragment extends Fragment implements FaceVerifyStatus.StepListener, SurfaceHolder.Callback {
    private static final String TAG = "FaceLiveFragment";
    /**
     * Relative path passed as the first argument of the compare request in onUpload.
     */
    private static final String COMPARE_URL = "api/idap/v2/faceCompare";

    private WbCloudFaceVerifySdk sdk;
    private FaceVerifyStatus status;
    private SurfaceView previewView;
    private TextView tipView;
    private Camera camera;
    /**
     * True while the preview surface exists: surfaceCreated sets it and surfaceDestroyed clears
     * it. A resume after a pause that kept the surface can therefore start the camera at once
     * instead of waiting for a new surface callback.
     */
    private boolean hasSurface;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wbcf_fragment_face_live, container, false);
        previewView = (SurfaceView) view.findViewById(R.id.wbcf_live_detection_preview);
        tipView = (TextView) view.findViewById(R.id.wbcf_live_tip_tv);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        sdk = WbCloudFaceVerifySdk.getInstance();
        // A new status object is built on every resume, so a resumed screen starts the step
        // sequence again from PREVIEW once the camera is open.
        status = new FaceVerifyStatus(getActivity(), sdk.getFaceMode(), this);
        if (hasSurface) {
            startPreview(previewView.getHolder());
        } else {
            // With no surface yet, the preview starts later from surfaceCreated.
            previewView.getHolder().addCallback(this);
        }
    }

    @Override
    public void onPause() {
        // The camera is freed before the fragment pauses; onResume opens it again.
        releaseCamera();
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The flag stops a second start while the camera for the same surface is already open.
        if (!hasSurface) {
            hasSurface = true;
            startPreview(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    private void startPreview(SurfaceHolder holder) {
        try {
            // frontCameraId falls back to id 0, so a device with no front camera opens camera 0
            // instead.
            camera = Camera.open(frontCameraId());
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            WLogger.e(TAG, "open camera failed: " + e);
            // open may have succeeded before setPreviewDisplay or startPreview threw, so the
            // half-set-up camera is released before the 41003 error is reported; the return then
            // keeps the status from reaching PREVIEW.
            releaseCamera();
            finishWithError("WBFaceErrorDomainNativeProcess", "41003", getString(R.string.wbcf_reconncet_camera_failed), String.valueOf(e));
            return;
        }
        // Reached only when the preview is running; this starts the status's step sequence.
        status.setCurrentStep(FaceVerifyStatus.Step.PREVIEW);
    }

    /**
     * Scans ids 0 to n-1 and returns the first front-facing one. For example, with a back camera
     * at 0 and a front camera at 1 it returns 1, and with only a back camera it returns 0.
     */
    private static int frontCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return id;
            }
        }
        return 0;
    }

    /**
     * Safe to call repeatedly because of the null check; onPause, a failed start and finishVerify
     * all call it. The pending one-shot frame callback is cleared first, so no frame is delivered
     * after release.
     */
    private void releaseCamera() {
        if (camera != null) {
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public boolean onPreview() {
        tipView.setText(R.string.wbcf_keep_face_in);
        return true;
    }

    /**
     * The liveness engine runs only with a valid licence; without one the verification ends in
     * the engine's licence error.
     */
    @Override
    public boolean onFindFace() {
        // A non-zero result from the licence check ends the run with error 41001 and returns false
        // without moving to FACELIVE. This is the only step callback here that can return false.
        if (YoutuLiveCheck.initLicenceStr(getActivity(), sdk.getYoutuLicence()) != 0) {
            finishWithError("WBFaceErrorDomainNativeProcess", "41001", "活体检测授权失败", "keyLicence is not valid");
            return false;
        }
        status.setCurrentStep(FaceVerifyStatus.Step.FACELIVE);
        return true;
    }

    @Override
    public boolean onLivePrepare() {
        return true;
    }

    /**
     * Saves the next preview frame as the face photo and moves on to the upload.
     */
    @Override
    public boolean onFaceLive() {
        tipView.setText(R.string.wbcf_in_verify);
        // A one-shot callback fires for the next preview frame only, so exactly one photo is taken
        // per FACELIVE step.
        camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera cam) {
                try {
                    // The picture path is stored before the step moves to UPLOAD, because onUpload
                    // reads it back from the SDK.
                    sdk.setPicPath(savePhoto(data, cam.getParameters()));
                    status.setCurrentStep(FaceVerifyStatus.Step.UPLOAD);
                } catch (IOException e) {
                    // When the JPEG cannot be written, the run ends with 41004 and never reaches
                    // UPLOAD.
                    finishWithError("WBFaceErrorDomainNativeProcess", "41004", getString(R.string.wbcf_get_pic_failed), String.valueOf(e));
                }
            }
        });
        return true;
    }

    /**
     * Wraps the raw frame as NV21 at the camera's current preview size and compresses the whole
     * frame at JPEG quality 80; for example, a 640x480 preview gives Rect(0, 0, 640, 480). The
     * file name is fixed, so each capture overwrites the last one in the app's files directory.
     */
    private String savePhoto(byte[] data, Camera.Parameters parameters) throws IOException {
        Camera.Size size = parameters.getPreviewSize();
        File file = new File(getActivity().getFilesDir(), "wbcf_face.jpg");
        FileOutputStream out = new FileOutputStream(file);
        try {
            new YuvImage(data, ImageFormat.NV21, size.width, size.height, null)
                    .compressToJpeg(new Rect(0, 0, size.width, size.height), 80, out);
        } finally {
            // The stream is closed even when compression throws, and the IOException then reaches
            // onFaceLive.
            out.close();
        }
        return file.getAbsolutePath();
    }

    @Override
    public boolean onUpload() {
        // Sends the compare type and the saved photo path; the outcome comes back through the
        // WeCallback below.
        GetFaceCompareResultReflectMode.requestExec(COMPARE_URL, sdk.getCompareType(), true, sdk.getPicPath(), null,
                "", "", "", new WeReq.WeCallback<GetFaceCompareResultReflectMode.GetResultReflectModeResponse>() {
                    @Override
                    public void onStart(WeReq req) {
                    }

                    @Override
                    public void onSuccess(WeReq req, GetFaceCompareResultReflectMode.GetResultReflectModeResponse response) {
                        // Success needs all three conditions: a response, code "0" and a result.
                        // The sign, live rate and similarity are then put under the keys that
                        // FaceResultFragment.deliver reads.
                        if (response != null && "0".equals(response.code) && response.result != null) {
                            Bundle args = new Bundle();
                            args.putBoolean(WbCloudFaceContant.FACE_UPLOAD_VERIFY_SUCCESS, true);
                            args.putString(WbCloudFaceContant.SIGN, response.result.sign);
                            args.putString(WbCloudFaceContant.FACE_RESULT_LIVE_RATE, response.result.liveRate);
                            args.putString(WbCloudFaceContant.FACE_RESULT_SIMILIRATY, response.result.similarity);
                            finishVerify(args);
                        } else {
                            // For a null response the code stays null and a fixed message is used.
                            // Otherwise the server's msg serves as both the shown description and
                            // the logged reason.
                            String code = response == null ? null : response.code;
                            String msg = response == null ? "baseResponse is null!" : response.msg;
                            finishWithError("WBFaceErrorDomainCompareServer", code, msg, msg);
                        }
                    }

                    @Override
                    public void onFailed(WeReq req, int statusCode, int errorCode, String msg, IOException e) {
                        // Transport failures all get code 31100 with a fixed description, and the
                        // client's msg becomes the reason.
                        finishWithError("WBFaceErrorDomainCompareNetwork", "31100", getString(R.string.wbcf_network_error), msg);
                    }

                    @Override
                    public void onFinish() {
                    }
                });
        return true;
    }

    @Override
    public boolean onOutOfTime() {
        return true;
    }

    @Override
    public boolean onError() {
        return true;
    }

    @Override
    public boolean onFinished() {
        return true;
    }

    /**
     * Packs the error under FaceResultFragment.KEY_ERROR with the success flag false, the same
     * bundle shape the result page and deliver read.
     */
    private void finishWithError(String domain, String code, String desc, String reason) {
        WbFaceError error = new WbFaceError();
        error.setDomain(domain);
        error.setCode(code);
        error.setDesc(desc);
        error.setReason(reason);
        WLogger.e(TAG, error.toString());
        Bundle args = new Bundle();
        args.putBoolean(WbCloudFaceContant.FACE_UPLOAD_VERIFY_SUCCESS, false);
        args.putSerializable(FaceResultFragment.KEY_ERROR, error);
        // The status is set to ERROR before the camera is released and the outcome handed on.
        status.setCurrentStep(FaceVerifyStatus.Step.ERROR);
        finishVerify(args);
    }

    /**
     * Shows the result page when the SDK is set to show it for this outcome; otherwise hands the
     * result to the listener and closes the verification.
     */
    private void finishVerify(Bundle args) {
        // A missing flag reads as false, so a bundle without it counts as a failure.
        boolean success = args.getBoolean(WbCloudFaceContant.FACE_UPLOAD_VERIFY_SUCCESS);
        releaseCamera();
        // The outcome picks which SDK switch applies. For example, a failure with the fail page
        // switched off skips the page and calls deliver directly.
        if (success ? sdk.isShowSuccessPage() : sdk.isShowFailPage()) {
            ((FaceVerifyActivity) getActivity()).replaceFragment(FaceVerifyActivity.FragmentType.FaceResultFragment, args);
            return;
        }
        // Without a result page, the listener gets the outcome and the activity closes at once.
        FaceResultFragment.deliver(getActivity(), args);
    }
}
