/*
 * Shows a camera scanner and opens a web page for a scanned code. onCreate finds the crop frame
 * and scanner views, then wires the scanner so it reads only the crop frame's rectangle, measured
 * relative to the scanner view. A whitelisted first result is passed as WEB_REQUEST_URL to the web
 * fragment and the activity closes. A result that fails the whitelist shows an error toast and
 * resumes scanning. The camera follows the activity lifecycle, and a checkbox toggles the
 * flashlight.
 */
package com.solrodor.racingcourier;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.sf.scan.ScannerManager;
import com.sf.scan.ScannerView;
import com.solrodor.racingcourier.fragment.WebFragment;
import com.solrodor.racingcourier.utility.Utilities;

import xcoding.commons.ui.ToastManager;

public class ScanActivity extends BaseActivity {
    /**
     * Passed to the scanner as its scan delay, in milliseconds, so 3000 is three seconds.
     */
    private static final int SCAN_DELAY_TIME_MS = 3000;

    private View mCropView;
    private ScannerView mScannerView;
    private ScannerManager mScannerManager;
    /**
     * Holds the last whitelisted scan result, which showWeb sends on.
     */
    private String mUrlPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.text_scan);
        actionBar.setDisplayHomeAsUpEnabled(true);

        mCropView = findViewById(R.id.capture_crop_layout);
        mScannerView = findViewById(R.id.scanner_view);

        initCamera();
    }

    private void initCamera() {
        mScannerView.setCropCallback(new ScannerView.CropCallback() {

            @Override
            public Rect onCropRect() {
                return getCropRect();
            }
        });

        mScannerView.setScanResultCallback(new ScannerView.ScanResultCallback() {

            @Override
            public void handleResult(String[] result) {
                // Null or empty results are ignored, and scanning is not resumed in that case.
                // Only the first decoded string is checked.
                if (result != null && result.length != 0){
                    String content = result[0];
                    if (Utilities.isMatchedWhiteList(content)) {
                        mUrlPath = content;
                        showWeb();
                    } else {
                        ToastManager.showShort(mActivity, R.string.text_scan_error);
                        // Resumes scanning after a rejected code so another one can be read.
                        mScannerView.resume();
                    }
                }
            }
        });

        mScannerManager = mScannerView.getScannerManager();
        mScannerManager.enableVibrator(true);
        mScannerManager.enableBeep(true);
        mScannerManager.setScanDelayTime(SCAN_DELAY_TIME_MS);

        final CheckBox cbTorchBtn = findViewById(R.id.torch);

        cbTorchBtn.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isBoolean) {
                // The label always names the opposite action. Checking the box turns the light on
                // and relabels the box for turning it off.
                if (isBoolean) {
                    mScannerManager.openFlashlight();
                    cbTorchBtn.setText(R.string.text_torch_turn_off);
                } else {
                    mScannerManager.offFlashlight();
                    cbTorchBtn.setText(R.string.text_torch_turn_on);
                }
            }
        });
    }

    /**
     * Converts the crop frame's on-screen position into the scanner view's coordinates. Example: a
     * frame at screen position (100, 400) with the scanner at (0, 200) and a frame size of 500x300
     * gives Rect(100, 200, 600, 500).
     */
    private Rect getCropRect() {
        View cropView = mCropView;
        int[] location = new int[2];
        cropView.getLocationOnScreen(location);

        int[] previewLocation = new int[2];
        mScannerView.getLocationOnScreen(previewLocation);

        int cropLeft = location[0] - previewLocation[0];
        int cropTop = location[1] - previewLocation[1];
        int cropRight = cropLeft + cropView.getWidth();
        int cropBottom = cropTop + cropView.getHeight();

        return new Rect(cropLeft, cropTop, cropRight, cropBottom);
    }

    private void showWeb() {
        Bundle bundle = new Bundle();
        bundle.putString("WEB_REQUEST_URL", mUrlPath);
        startFragment(WebFragment.class, bundle);

        // Closes the scanner once the web fragment is started, so going back does not return to
        // it.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Resumes the camera on every return to the foreground; onPause pauses it while the
        // activity is not in front.
        mScannerView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        mScannerView.pause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // The up arrow closes the activity; every other item is passed to the base class,
            // whose answer is returned.
            case android.R.id.home:
                finish();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

}
