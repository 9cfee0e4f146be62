/*
 * Hosts a full-size SurfaceView or TextureView for the camera preview and drives the camera from
 * that surface's lifecycle. When the surface appears, startCamera starts preview on it and
 * installs a PreviewCallback built around the ScannerManager. Once the size is known,
 * onSurfaceSizeChanged configures the camera and gives the ScannerManager the view size. When the
 * surface is destroyed, the camera is released. The last surface and size are stored so resume()
 * can replay those callbacks after pause(), and both managers are released and dropped when the
 * view leaves the window.
 */
package com.sf.scan;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.sf.camera.CameraManager;
import com.sf.camera.PreviewCallback;
import com.sf.scanner.R;

/**
 * 描述:扫描器视图<br><br>
 * 1.基于SurfaceView或TextureView，默认使用SurfaceView，通过xml指定useTextureView为true可使用TextureView.
 */
public class ScannerView extends FrameLayout implements SurfaceHolder.Callback, TextureView.SurfaceTextureListener {
    private CameraManager cameraManager;
    private ScannerManager scannerManager;

    private SurfaceView surfaceView;
    private TextureView textureView;

    // 是否使用TextureView
    private boolean useTextureView;
    // 预览是否已经开始
    private boolean previewStarted;
    /**
     * Holds a SurfaceTexture or a SurfaceHolder depending on useTextureView; resume() casts it
     * back to that type.
     */
    private Object surface;

    private int previewWidth;
    private int previewHeight;

    public ScannerView(Context context, boolean useTextureView) {
        super(context);
        // Set before initView, which reads it to choose the child view; the XML constructors read
        // it from the useTextureView attribute.
        this.useTextureView = useTextureView;
        initView(context);
        createCameraManager();
    }

    public ScannerView(Context context) {
        this(context, false);
    }

    public ScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
        createCameraManager();
    }

    public ScannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
        createCameraManager();
    }

    // 绑定纹理监听器
    private void bindTextureListener() {
        textureView.setSurfaceTextureListener(this);
    }

    /**
     * 初始化view
     */
    private void initView(Context context) {
        // 使用textureView
        if (useTextureView) {
            textureView = new TextureView(context);
            bindTextureListener();
            addTextureView();
        } else {
            surfaceView = new SurfaceView(context);
            configureSurfaceView();
            addSurfaceView();
        }
    }

    private void initView(Context context, AttributeSet attrs) {
        readAttributes(context, attrs);
        if (useTextureView) {
            textureView = new TextureView(context, attrs);
            bindTextureListener();
            addTextureView();
        } else {
            surfaceView = new SurfaceView(context, attrs);
            configureSurfaceView();
            addSurfaceView();
        }
    }

    private void initView(Context context, AttributeSet attrs, int defStyleAttr) {
        readAttributes(context, attrs);
        if (useTextureView) {
            textureView = new TextureView(context, attrs, defStyleAttr);
            bindTextureListener();
            addTextureView();
        } else {
            surfaceView = new SurfaceView(context, attrs, defStyleAttr);
            configureSurfaceView();
            addSurfaceView();
        }
    }

    private void startCamera(Object object) {
        // The permission check only shows a toast; preview is attempted anyway, and a
        // RuntimeException from it is caught below.
        checkCameraPermission();
        // Set before the try, so resume() retries even when this start failed.
        previewStarted = true;
        try {
            if (useTextureView) {
                cameraManager.startPreviewTexture((SurfaceTexture) object);
            } else {
                cameraManager.startPreviewHolder((SurfaceHolder) object);
            }

            // 设置相机预览回调
            PreviewCallback previewCallback = new PreviewCallback(scannerManager);
            cameraManager.setPreviewCallback(previewCallback);
        } catch (RuntimeException e) {
            e.printStackTrace();
            Toast.makeText(getContext(), "相机打开失败，请稍后再试", Toast.LENGTH_LONG).show();
        }
    }

    private void onSurfaceSizeChanged(Object surface, int width, int height) {
        this.surface = surface;
        this.previewWidth = width;
        this.previewHeight = height;
        // setPreviewSize is skipped while the camera is not open, because the crop calculation
        // needs the camera's preview size.
        cameraManager.configureAndStart(width, height);
        if (cameraManager.isOpen()) {
            scannerManager.setPreviewSize(previewWidth, previewHeight);
        }
    }

    private void addTextureView() {
        addView(textureView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams
            .MATCH_PARENT));
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ScannerView);
        // Defaults to SurfaceView when the attribute is absent; recycle() hands the TypedArray
        // back to the framework.
        useTextureView = array.getBoolean(R.styleable.ScannerView_useTextureView, false);
        array.recycle();
    }

    private void configureSurfaceView() {
        surfaceView.getHolder().addCallback(this);
        // The buffer type is a legacy setting that newer platform versions apply on their own;
        // keepScreenOn holds the screen on while the surface is shown.
        surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceView.getHolder().setKeepScreenOn(true);
    }

    private void addSurfaceView() {
        addView(surfaceView,
            new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void stopCamera() {
        // Releases the camera but keeps both managers, so a new surface can start it again.
        previewStarted = false;
        if (cameraManager != null) {
            cameraManager.release();
        }
    }

    private void createCameraManager() {
        cameraManager = new CameraManager(getContext());
        scannerManager = new ScannerManager(getContext(), cameraManager);
    }

    private void checkCameraPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getContext().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getContext(), "没有开启相机权限", Toast.LENGTH_LONG)
                    .show();
            }
        }
    }

    public final ScannerManager getScannerManager() {
        return scannerManager;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scannerManager != null) {
            scannerManager.release();
        }
        // Both references are nulled, so the later setter calls become no-ops; pause() and
        // stopCamera check for null too.
        scannerManager = null;
        cameraManager = null;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // On the texture path the camera starts first, then it is configured and the crop area is
        // set for the reported size.
        startCamera(surface);
        onSurfaceSizeChanged(surface, width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        stopCamera();
        // Returning true lets the framework release the SurfaceTexture; nothing is drawn into it
        // afterwards.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        onSurfaceSizeChanged(surface, width, height);
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    public void pause() {
        if (cameraManager != null) {
            // previewStarted is not cleared here, so resume() knows to start the camera again.
            cameraManager.release();
        }
    }

    public void resume() {
        // Replays the surface callbacks with the stored surface and size; for example, a texture
        // last reported as 1080x1920 is passed again as 1080x1920. Does nothing if no surface ever
        // started the camera.
        if (previewStarted) {
            if (useTextureView) {
                onSurfaceTextureAvailable((SurfaceTexture) surface, previewWidth, previewHeight);
            } else {
                surfaceCreated((SurfaceHolder) surface);
                // Format 0 is passed because onSurfaceSizeChanged does not use it.
                surfaceChanged((SurfaceHolder) surface, 0, previewWidth, previewHeight);
            }
        }
    }

    public void setCropCallback(CropCallback callback) {
        if (scannerManager != null) {
            // Ignored after the view is detached, when scannerManager is null.
            scannerManager.setCropCallback(callback);
        }
    }

    public void setScanResultCallback(ScanResultCallback listener) {
        if (scannerManager != null) {
            scannerManager.setScanResultCallback(listener);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Only the new size reaches the camera and the crop calculation.
        onSurfaceSizeChanged(holder, width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The size is not known yet; surfaceChanged follows with it.
        startCamera(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopCamera();
    }

    /**
     * 裁切区域回调
     */
    public interface CropCallback {
        /**
         * 描述:回调内部解析矩形区域
         *
         * @return 有效区域，<strong>注意这个是相当于预览画面中的</strong>
         */
        Rect onCropRect();
    }

    public interface ScanResultCallback {
        void handleResult(String[] strValue);
    }
}
