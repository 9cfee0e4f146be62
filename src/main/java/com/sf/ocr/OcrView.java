/*
 * Shows a camera preview with a box overlay and connects it to the OCR pipeline. A FrameLayout
 * stacks a SurfaceView under an AnimView. The constructors optionally read styled attributes,
 * build both children, create a PreviewCamera and an OcrManager, and restart the shared
 * ExpressJobManager. Surface callbacks drive the camera: surfaceCreated starts the preview and
 * routes each frame through PreviewForwarder to OcrManager. surfaceChanged configures the camera,
 * converts the bar box from view pixels into preview pixels for the native scanner and tells the
 * overlay. pause and resume replay these callbacks with the saved surface values, and the native
 * engine is initialised only through setAppKey.
 */
package com.sf.ocr;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.hardware.Camera;
import android.os.Build;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.pelrofen.nativelib.ExpScanner;
import com.ixletra.core.Constants;
import com.sf.camera.CameraManager;
import com.sf.ocr.engine.ExpressJobManager;
import com.sf.scanner.R;
import com.sf.utils.CameraConfigUtils;
import com.sf.utils.DisplayUtils;
import com.sf.widget.AnimView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class OcrView extends FrameLayout implements SurfaceHolder.Callback {

    private SurfaceView surfaceView;

    private AnimView animView;

    /**
     * Read in readAttributes and copied to animView by applyBoxStyle. With the one-argument
     * constructor they stay zero and are never applied.
     */
    private int bigBoxColor;
    private int barBoxColor;
    private int detectBoxColor;

    private int bigBoxStrokeWidth;

    private int barBoxStrokeWidth;

    private int detectBoxStrokeWidth;
    private int bigBoxMarginHorizontal;
    private int bigBoxMarginVertical;

    /**
     * Sizes in view pixels. Their setters only store the value, so a change takes effect at the
     * next surfaceChanged, where setBarPos replaces any zero with a dp default.
     */
    private int barBoxWidth;
    private int barBoxHeight;
    private int barBoxTop;
    private int bigBoxLength;


    private OcrManager ocrManager;
    private CameraManager camera;

    /**
     * Saved by surfaceChanged so resume can replay the callbacks. surfaceReady is true from
     * surfaceCreated until surfaceDestroyed.
     */
    private int surfaceFormat;
    private int surfaceWidth;
    private int surfaceHeight;
    private boolean surfaceReady;
    private SurfaceHolder surfaceHolder;

    /**
     * Reads no attributes, so the overlay keeps AnimView's own styling.
     */
    public OcrView(Context context) {
        super(context);
        initViews(context);
        initCore();
    }

    public OcrView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViewsWithAttrs(context, attrs);
        initCore();
    }

    public OcrView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViewsWithAttrsAndStyle(context, attrs, defStyleAttr);
        initCore();
    }
    /**
     * Uses AnimView's set* methods for the initial style, while the public setters below go
     * through update* methods.
     */
    private void applyBoxStyle() {
        animView.setBigBoxColor(bigBoxColor);
        animView.setBarBoxColor(barBoxColor);
        animView.setDetectBoxColor(detectBoxColor);
        animView.setBigBoxStrokeWidth(bigBoxStrokeWidth);
        animView.setBarBoxStrokeWidth(barBoxStrokeWidth);
        animView.setDetectBoxStrokeWidth(detectBoxStrokeWidth);
        animView.setMarginHorizontal(bigBoxMarginHorizontal);
        animView.setMarginVertical(bigBoxMarginVertical);
        animView.setBigBoxLength(bigBoxLength);
    }
    private void initViews(Context context) {
        surfaceView = new SurfaceView(context);
        animView = new AnimView(context);
        setupSurfaceHolder();
        addSurfaceViews();
    }
    private void initViewsWithAttrs(Context context, AttributeSet attrs) {
        readAttributes(context, attrs);
        surfaceView = new SurfaceView(context, attrs);
        animView = new AnimView(context);
        applyBoxStyle();
        setupSurfaceHolder();
        addSurfaceViews();

    }

    private void initViewsWithAttrsAndStyle(Context context, AttributeSet attrs, int defStyleAttr) {
        readAttributes(context, attrs);
        surfaceView = new SurfaceView(context, attrs, defStyleAttr);
        animView = new AnimView(context);
        applyBoxStyle();
        setupSurfaceHolder();
        addSurfaceViews();
    }

    private void setupSurfaceHolder() {
        surfaceView.getHolder().addCallback(this);
        // The push-buffers type is needed for camera preview on old Android versions and is
        // ignored on newer ones. Keep-screen-on holds the display awake while the surface is
        // shown.
        surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceView.getHolder().setKeepScreenOn(true);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // Defaults: red big and bar boxes, a blue detect box and stroke widths of 3 raw pixels,
        // while the margins and box sizes default to dp values. The TypedArray must be recycled
        // after reading.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.OrcView);

        bigBoxColor = typedArray.getColor(R.styleable.OrcView_bigBoxColor, 0xFFFF0000);
        barBoxColor = typedArray.getColor(R.styleable.OrcView_barBoxColor, 0xFFFF0000);
        detectBoxColor = typedArray.getColor(R.styleable.OrcView_detectBoxColor, 0xFF0000FF);
        bigBoxStrokeWidth = typedArray.getDimensionPixelSize(R.styleable.OrcView_bigBoxStrokeWidth, 3);
        barBoxStrokeWidth = typedArray.getDimensionPixelSize(R.styleable.OrcView_barBoxStrokeWidth, 3);
        detectBoxStrokeWidth = typedArray.getDimensionPixelSize(R.styleable.OrcView_detectBoxStrokeWidth, 3);
        bigBoxMarginHorizontal = typedArray.getDimensionPixelSize(R.styleable.OrcView_bigBoxMarginHorizontal, DisplayUtils.dp2px(getContext(), 40.0F));
        bigBoxMarginVertical = typedArray.getDimensionPixelSize(R.styleable.OrcView_bigBoxMarginVertical, DisplayUtils.dp2px(getContext(), 20.0F));
        barBoxWidth = typedArray.getDimensionPixelSize(R.styleable.OrcView_barBoxWidth, DisplayUtils.dp2px(getContext(), 150.0F));
        barBoxHeight = typedArray.getDimensionPixelSize(R.styleable.OrcView_barBoxHeight, DisplayUtils.dp2px(getContext(), 70.0F));
        barBoxTop = typedArray.getDimensionPixelSize(R.styleable.OrcView_barBoxTop, DisplayUtils.dp2px(getContext(), 40.0F));
        bigBoxLength = typedArray.getDimensionPixelSize(R.styleable.OrcView_bigBoxLength, DisplayUtils.dp2px(getContext(), 24.0F));

        typedArray.recycle();
    }

    private void addSurfaceViews() {
        // Both children fill the parent (-1 is MATCH_PARENT). The overlay is added second, so it
        // draws over the preview.
        this.addView(surfaceView, new ViewGroup.LayoutParams(-1, -1));
        this.addView(animView, new ViewGroup.LayoutParams(-1, -1));
    }

    /**
     * Reads the raw ocr resource into a buffer and passes it to the native engine with the "sf"
     * path, the type map and the key. initRspCode stays -1 if an IOException occurs, so both a
     * read error and a negative native code show the failure toast.
     */
    private void initEngine(final String apiKey) {
        int initRspCode = -1;
        try {
            InputStream is = getResources().openRawResource(R.raw.ocr);
            byte[] clientData = new byte[is.available()];
            is.read(clientData);
            is.close();

            String projectPath = "sf";
            String subAppKey = apiKey;

            initRspCode = ExpScanner.InitEngine(getContext().getApplicationContext(), projectPath, Constants.TYPE_MAP, subAppKey, clientData);

        } catch (IOException e) {
            e.printStackTrace();
        }

        if (initRspCode < 0) {
            Toast.makeText(getContext(), R.string.msg_init_ocr_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Order matters: OcrManager needs the camera created just before it. Because every constructor
     * ends here, each new OcrView restarts the process-wide ExpressJobManager.
     */
    private void initCore() {
        prepareStorage();

        camera = new PreviewCamera(getContext());
        ocrManager = new OcrManager(getContext(), camera, this);

        ExpressJobManager.getInstance().restart();
    }

    /**
     * Creates an express folder on external storage, and inside it, for each type name, a folder
     * plus eight siblings named name-1 to name-8. A missing permission only shows a toast, and
     * mkdir results are not checked.
     */
    private void prepareStorage() {
        checkStoragePermission();
        File sdcard = Environment.getExternalStorageDirectory().getAbsoluteFile();
        File expressdir = new File(sdcard, "express");
        if (!expressdir.exists()) expressdir.mkdir();
        for (String typeName : Constants.TYPE_NAME) {
            new File(expressdir, typeName).mkdirs();
            for (int i = 1; i < 9; i++)
                new File(expressdir,  typeName + "-" + i).mkdirs();
        }
    }

    /**
     * Runtime permissions exist only from API 23 (M). Below that the permission counts as granted,
     * and here a missing one only shows a toast without blocking anything.
     */
    private void checkCameraPermission() {
        boolean cameraPermissionGranted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getContext().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                cameraPermissionGranted = false;
        }
        if (!cameraPermissionGranted)
            Toast.makeText(getContext(), "没有开启相机权限", Toast.LENGTH_LONG).show();
    }

    private void checkStoragePermission() {
        boolean sdCardWritePermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                sdCardWritePermission = false;
        }
        if (!sdCardWritePermission)
            Toast.makeText(getContext(), "没有开启SdCard写权限", Toast.LENGTH_LONG).show();
    }

   /**
    * Package-private entry used to forward detection positions to the overlay.
    */
   void drawBoxes(int[] positions, boolean valid, int imageWidth, int imageHeight) {
        animView.showDetectResult(positions, valid, imageWidth, imageHeight);
    }

    public final OcrManager getOcrManager() {
        return this.ocrManager;
    }

    /**
     * Releases the manager, drops the camera reference and stops the shared job manager.
     * Afterwards pause does nothing and setOrcResultCallback is ignored.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (ocrManager != null) ocrManager.release();
        ocrManager = null;
        camera = null;
        ExpressJobManager.getInstance().stop();
    }

    /**
     * Releases the camera but leaves surfaceReady set, so resume restarts it through the surface
     * callbacks. If the surface is destroyed in between, resume does nothing and the system
     * callbacks restart the camera instead.
     */
    public void pause() {
        if (camera != null) camera.release();
    }

    public void resume() {
        if (surfaceReady)
        {
            // Replays creation and then change, the same order the system uses, so the preview
            // restarts before it is reconfigured.
            surfaceCreated(surfaceHolder);
            surfaceChanged(surfaceHolder, surfaceFormat, surfaceWidth, surfaceHeight);
        }
    }

    public final void setAppKey(String apiKey) {
        initEngine(apiKey);
    }

    public void setBarBoxColor(int color) {
        animView.updateBarBoxColor(color);
    }

    public void setBarBoxHeight(int barBoxHeight) {
        this.barBoxHeight = barBoxHeight;
    }

    public void setBarBoxMarginTop(int barBoxTop) {
        this.barBoxTop = barBoxTop;
    }

    public void setBarBoxStrokeWidth(int barBoxStrokeWidth) {
        animView.updateBarBoxStrokeWidth(barBoxStrokeWidth);
    }

    public void setBarBoxWidth(int barBoxWidth) {
        this.barBoxWidth = barBoxWidth;
    }

    /**
     * The view must already be laid out, because the scales come from its size. With a 1080x1920
     * view and a 1280x720 preview, both scales are 1.5. A 450x210 box at top 120 then becomes
     * 300x140 at top 80, centred at left (1280-300)/2 = 490. GetBarPos then reads back the
     * four-value position the scanner uses.
     */
    public int[] setBarPos(int previewWidth, int previewHeight, boolean saveFile) {
        int width = this.getWidth();
        int height = this.getHeight();
        // Scale factors between the view and the (rotated) camera preview
        float xScalePreview = (float)width / (float)previewHeight;
        float yScalePreview = (float)height / (float)previewWidth;

        // The same dp defaults as readAttributes, needed when the one-argument constructor left
        // these fields zero.
        this.barBoxWidth = this.barBoxWidth != 0 ? this.barBoxWidth : DisplayUtils.dp2px(this.getContext().getApplicationContext(), 150.0F);
        this.barBoxHeight = this.barBoxHeight != 0 ? this.barBoxHeight : DisplayUtils.dp2px(this.getContext().getApplicationContext(), 70.0F);
        this.barBoxTop = this.barBoxTop != 0 ? this.barBoxTop : DisplayUtils.dp2px(this.getContext().getApplicationContext(), 40.0F);
        int _barBoxWidth = (int)((float)this.barBoxWidth / yScalePreview);
        int _barBoxHeight = (int)((float)this.barBoxHeight / xScalePreview);
        int _barBoxTop = (int)((float)this.barBoxTop / xScalePreview);

        ExpScanner.SetBarPos(previewWidth, previewHeight, (previewWidth - _barBoxWidth) / 2, _barBoxTop, _barBoxWidth, _barBoxHeight);
        int[] barPos = new int[4];
        ExpScanner.GetBarPos(previewWidth, previewHeight, barPos);
        return barPos;
    }

    public void setBigBoxColor(int color) {
        animView.updateBigBoxColor(color);
    }

    public void setBigBoxLength(int bigBoxLength) {
        animView.updateBigBoxLength(bigBoxLength);
    }

    public void setBigBoxMarginHorizontal(int bigBoxMarginHorizontal) {
        animView.updateMarginHorizontal(bigBoxMarginHorizontal);
    }

    public void setBigBoxMarginVertical(int bigBoxMarginVertical) {
        animView.updateMarginVertical(bigBoxMarginVertical);
    }

    public void setBigBoxStrokeWidth(int bigBoxStrokeWidth) {
        animView.updateBigBoxStrokeWidth(bigBoxStrokeWidth);
    }

    public void setDetectBoxColor(int color) {
        animView.updateDetectBoxColor(color);
    }

    public void setDetectBoxStrokeWidth(int detectBoxStrokeWidth) {
        animView.updateDetectBoxStrokeWidth(detectBoxStrokeWidth);
    }

    /**
     * Does nothing once detach has cleared ocrManager.
     */
    public void setOrcResultCallback(OcrResultCallback result) {
        if (this.ocrManager != null) {
            this.ocrManager.setResultCallback(result);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        this.surfaceHolder = holder;
        this.surfaceFormat = format;
        this.surfaceWidth = width;
        this.surfaceHeight = height;
        // The camera is configured for the surface size. The bar box and overlay are updated only
        // if the camera is open, since the preview size comes from it.
        this.camera.configureAndStart(width, height);
        if(camera.isOpen())
        {
            Camera.Size size = camera.getPreviewSize2();
            animView.onPreviewSizeChanged(size.width, size.height, this.setBarPos(size.width, size.height, true));
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Only warns. surfaceReady is set before the start attempt, so resume retries even after a
        // failure.
        checkCameraPermission();
        surfaceReady = true;
        try
        {
            // The preview callback is attached only if starting the preview did not throw. Any
            // RuntimeException from either step ends in a toast instead of a crash.
            camera.startPreviewHolder(holder);
            camera.setPreviewCallback(new PreviewForwarder(ocrManager));
        } catch (RuntimeException e) {
            e.printStackTrace();
            Toast.makeText(getContext(), "相机打开失败，请稍后再试", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so resume won't replay with a holder whose surface is gone.
        surfaceReady = false;
        if (camera != null) camera.release();
    }

    /**
     * Implemented by the host and passed to OcrManager through setOrcResultCallback.
     */
    public interface OcrResultCallback {
        void handleResult(SimpleOcrResult result);
    }

    private static class PreviewForwarder implements Camera.PreviewCallback {

        private OcrManager manager;

        public PreviewForwarder(OcrManager manager) {
            this.manager = manager;
        }

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // The size is read from the camera on every frame, so the bytes are always interpreted
            // with the current preview dimensions.
            Camera.Size size = camera.getParameters().getPreviewSize();
            manager.handlePreviewFrameData(data, size.width, size.height);
        }
    }

    /**
     * Only the preview-size choice differs from CameraManager. It is delegated to
     * CameraConfigUtils.findLargePreviewSize with the requested width and height.
     */
    private static class PreviewCamera extends CameraManager {

        public PreviewCamera(Context context) {
            super(context);
        }

        @Override
        protected Camera.Size findBestPreviewSize(Camera.Parameters parameters, int width, int height) {
            return CameraConfigUtils.findLargePreviewSize(parameters, width, height);
        }
    }
}
