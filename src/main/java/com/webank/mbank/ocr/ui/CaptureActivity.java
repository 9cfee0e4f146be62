/*
 * Builds and runs the card scanning screen: a full-screen camera preview under a dimmed frame mask
 * and a title bar, with the camera opened once the preview surface exists. Recognizer results
 * arrive as messages on a main-thread handler and drive a small state machine: in the normal mode
 * a success on the front moves on to the back, and any other success ends the scan. A timeout
 * runnable bounds each side's scan, and the normal mode restarts it when moving to the back.
 * finishScan is the one exit: the first outcome sets finishedScan, cancels the timeout, closes the
 * screen and reaches the SDK listener, and every later outcome is ignored.
 */
package com.webank.mbank.ocr.ui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.webank.mbank.ocr.R;
import com.webank.mbank.ocr.WbCloudOcrSDK;
import com.webank.mbank.ocr.recognize.CameraHolder;
import com.webank.mbank.ocr.tools.ScreenUtils;
import com.webank.mbank.ocr.ui.component.PreviewMaskView;
import com.webank.normal.tools.WLogger;

/**
 * The card scanning screen opened by WbCloudOcrSDK.startActivityForOcr. The camera preview runs
 * under the mask; the recognizer takes one frame at a time and reports through getHandler(). In
 * the normal mode the front side is scanned first, then the back; the bank mode scans one side.
 * The result goes to the SDK's IDCardScanResultListener when the screen closes: "0" success,
 * "200101" cancelled by the user, "200102" time out, "200103" camera not available, or the
 * upload's network failure code "100101".
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback {
    private static final String TAG = "CaptureActivity";
    static final String CODE_CANCEL = "200101";
    static final String CODE_TIMEOUT = "200102";
    static final String CODE_NO_CAMERA = "200103";
    /**
     * Besides being reported, this code is compared with msg.obj of a decode_failed message, so
     * only a failure object equal to this string ends the scan; any other failure just asks for
     * the next frame.
     */
    static final String CODE_NO_NETWORK = "100101";

    private WbCloudOcrSDK sdk;
    private boolean bankSide;
    /**
     * Starts true so the normal mode scans the front first; it is flipped once, when the front is
     * recognized, and is never set back.
     */
    private volatile boolean frontSide = true;
    private volatile boolean detected;
    /**
     * Records whether the preview surface exists across pause and resume, because surfaceCreated
     * does not fire again for a surface that survived onPause.
     */
    private boolean hasSurface;
    /**
     * Once set, later timeouts, back presses and recognizer messages are ignored, so the listener
     * hears a single outcome.
     */
    private boolean finishedScan;
    private long scanTime;
    private SurfaceView surfaceView;
    private PreviewMaskView previewMaskView;
    private CameraHolder cameraHolder;
    private Handler handler;

    /**
     * Posted on the main-thread handler with scanTime in onCreate and posted again with the full
     * scanTime when the scan moves on to the back.
     */
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            finishScan(CODE_TIMEOUT, "识别超时");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sdk = WbCloudOcrSDK.getInstance();
        // bankSide picks the orientation, the guide frame, the default tip and the camera rotation
        // given to openCamera.
        bankSide = WbCloudOcrSDK.WBOCRTYPEMODE.WBOCRSDKTypeBankSide.equals(sdk.getModeType());
        setRequestedOrientation(bankSide ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        FrameLayout root = new FrameLayout(this);
        surfaceView = new SurfaceView(this);
        root.addView(surfaceView);
        // A missing water_mask_text extra falls back to a tip that depends on the mode.
        String tip = getIntent().getStringExtra("water_mask_text");
        if (tip == null) {
            tip = bankSide ? "请将银行卡正面对齐框边缘" : "请将人像面对齐边框，避免反光";
        }
        previewMaskView = new PreviewMaskView(this, bankSide
                ? ScreenUtils.getBankCardFrameRect(this, ScreenUtils.getScreenSize(this))
                : ScreenUtils.getIdCardFrameRect(this, ScreenUtils.getScreenSize(this)), tip);
        root.addView(previewMaskView);
        TextView title = new TextView(this);
        title.setText(getIntent().getStringExtra("title_bar_content"));
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, 24, 0, 24);
        // A missing or malformed colour makes parseColor throw; catching RuntimeException covers
        // both, and the title then has no background.
        try {
            title.setBackgroundColor(Color.parseColor(getIntent().getStringExtra("title_bar_color")));
        } catch (RuntimeException e) {
            WLogger.w(TAG, "title bar color not set: " + e.getMessage());
        }
        root.addView(title, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        setContentView(root);

        // Bound to the main looper, so recognizer messages, the timeout and finishScan all run on
        // the UI thread, together with the lifecycle callbacks that read and write finishedScan
        // and hasSurface.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                onRecognizerMessage(msg);
            }
        };
        // Defaults to 20000 ms (20 s). The timer starts here, before the camera opens, so the time
        // the camera takes to start counts against the front side.
        scanTime = getIntent().getLongExtra("scan_time", 20000);
        handler.postDelayed(timeout, scanTime);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new holder on every resume; onPause closes it.
        cameraHolder = new CameraHolder();
        SurfaceHolder holder = surfaceView.getHolder();
        // If the surface outlived the pause, the camera starts at once; otherwise it waits for
        // surfaceCreated.
        if (hasSurface) {
            startCamera(holder);
        } else {
            holder.addCallback(this);
        }
    }

    @Override
    protected void onPause() {
        if (cameraHolder != null) {
            cameraHolder.close();
        }
        // The callback is removed only while no surface exists; once one does, it stays registered
        // so surfaceDestroyed can clear hasSurface.
        if (!hasSurface) {
            surfaceView.getHolder().removeCallback(this);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Drops a pending timeout and any queued recognizer messages, so none of them run after
        // the screen is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finishScan(CODE_CANCEL, "用户取消");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The guard keeps a second surfaceCreated from opening the camera twice.
        if (!hasSurface) {
            hasSurface = true;
            startCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    private void startCamera(SurfaceHolder holder) {
        try {
            // Rotation 90 for the portrait bank mode and 0 for the landscape ID card mode.
            cameraHolder.openCamera(holder, bankSide ? 90 : 0);
        } catch (Exception e) {
            WLogger.e(TAG, "camera not available: " + e);
            // An open failure ends the scan with CODE_NO_CAMERA, and the return skips
            // startRecognize.
            finishScan(CODE_NO_CAMERA, "相机不可用");
            return;
        }
        cameraHolder.startRecognize(this);
    }

    /**
     * A recognized side ends the scan, or in the normal mode after the front moves on to the
     * back. A failed frame or a server rejection asks for the next frame; a network failure ends
     * the scan.
     */
    private void onRecognizerMessage(Message msg) {
        if (finishedScan) {
            return;
        }
        if (msg.what == R.id.decode_succeeded) {
            // Moving to the back: detected is reset, the tip changes and the back gets a fresh
            // full scanTime. For example, with 20000 ms and the front found after 15 s, the back
            // still has 20 s.
            if (!bankSide && frontSide) {
                frontSide = false;
                detected = false;
                previewMaskView.setTipInfo("请将国徽面对齐边框，避免反光");
                handler.removeCallbacks(timeout);
                handler.postDelayed(timeout, scanTime);
                cameraHolder.requestFrame();
            } else {
                finishScan("0", "识别成功");
            }
        } else if (msg.what == R.id.decode_failed) {
            if (CODE_NO_NETWORK.equals(msg.obj)) {
                finishScan(CODE_NO_NETWORK, sdk.getErrorMsg());
            } else if (cameraHolder != null) {
                cameraHolder.requestFrame();
            }
        }
    }

    private void finishScan(String code, String msg) {
        if (finishedScan) {
            return;
        }
        finishedScan = true;
        handler.removeCallbacks(timeout);
        WLogger.i(TAG, "scan finished: " + code + " " + msg);
        // finish() is called before the listener, so the listener runs while the screen is already
        // finishing.
        finish();
        WbCloudOcrSDK.IDCardScanResultListener listener = sdk.getIDCardScanResultListener();
        if (listener != null) {
            listener.onFinish(code, msg);
        }
    }

    public CameraHolder getCameraHolder() {
        return cameraHolder;
    }

    public PreviewMaskView getPreviewMaskView() {
        return previewMaskView;
    }

    public Handler getHandler() {
        return handler;
    }

    public boolean isFrontSide() {
        return frontSide;
    }

    /**
     * detected is volatile and is reset to false on the side change; setDetected lets other code
     * set it from outside.
     */
    public boolean isDetected() {
        return detected;
    }

    public void setDetected(boolean detected) {
        this.detected = detected;
    }
}
