/*
 * Hosts the face verification screens on top of the shared WbCloudFaceVerifySdk instance. On
 * Android M and later, onCreate checks four runtime permissions before updateUI adds the
 * live-detection fragment; older versions add it directly. Permission requests use code 1024, and
 * onRequestPermissionsResult reports the first denied permission through finishWithError. Screens
 * then switch through replaceFragment, which instantiates classes from a static map and tags each
 * fragment with its type's name. Leaving the screen before the sdk's finished flag is set reports
 * a cancellation to the listener and closes the activity, while onDestroy deletes the recorded
 * video and picture files.
 */
package com.webank.wbcloudfaceverify2.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.webank.normal.tools.LogReportUtil;
import com.webank.normal.tools.WLogger;
import com.webank.wbcloudfaceverify2.R;
import com.webank.wbcloudfaceverify2.contants.WbFaceError;
import com.webank.wbcloudfaceverify2.contants.WbFaceVerifyResult;
import com.webank.wbcloudfaceverify2.tools.WbCloudFaceVerifySdk;
import com.webank.wbcloudfaceverify2.ui.fragment.FaceResultFragment;
import com.webank.wbcloudfaceverify2.ui.fragment.FaceLiveFragment;
import com.webank.wbcloudfaceverify2.ui.component.PermissionDialog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 人脸核身UI流程
 */

public class FaceVerifyActivity extends Activity {
    /**
     * Each constant's name is both the fragment tag and the key into fragmentClasses.
     */
    public enum FragmentType {
        FaceLiveFragment,
        FaceResultFragment
    }
    /**
     * activityContext and activity both hold this activity and are set in onCreate.
     * activityContext builds the permission dialog, and activity is used by the rationale check
     * and by PermissionDialogCallback.
     */
    private Context activityContext;
    Activity activity;

    /**
     * Created lazily by checkPermissions and reused on later calls; finishWithError and onStop
     * dismiss it and set it to null.
     */
    PermissionDialog permissionDialog;
    /**
     * Maps each FragmentType to the class that replaceFragment instantiates through
     * Class.newInstance, so each class needs an accessible no-argument constructor.
     */
    private static Map<FragmentType, Class<?>> fragmentClasses = new HashMap<>();
    static {//Fragment的类名如果修改了请在此处修改
        fragmentClasses.put(FragmentType.FaceLiveFragment, FaceLiveFragment.class);
        fragmentClasses.put(FragmentType.FaceResultFragment, FaceResultFragment.class);

    }

    /**
     * Holds the result listener, finished flag, face mode and media paths. It is assigned in
     * onCreate, so every method that reads it must run after onCreate.
     */
    private WbCloudFaceVerifySdk sdk;

    /**
     * 权限异常时回调错误并关闭页面
     */
    final void finishWithError(String strResson) {
        // Setting the flag first means the onStop that follows finish() sees the verification as
        // finished and does not send a second, cancellation result.
        sdk.setIsFinishedVerify(true);
        // The listener is optional; without one, the failure goes unreported but the page still
        // closes.
        if (sdk.getWbFaceVerifyResultListener() != null) {
            WbFaceVerifyResult wbFaceVerifyResult = new WbFaceVerifyResult();
            wbFaceVerifyResult.setIsSuccess(false);
            wbFaceVerifyResult.setSign(null);
            WbFaceError wbFaceError = new WbFaceError();
            // Every permission failure carries the same domain, code and description, and only the
            // reason differs by caller.
            wbFaceError.setDomain("WBFaceErrorDomainNativeProcess");
            wbFaceError.setCode("41002");
            wbFaceError.setDesc("权限异常，未获取权限");
            wbFaceError.setReason(strResson);
            wbFaceVerifyResult.setError(wbFaceError);
            sdk.getWbFaceVerifyResultListener().onFinish(wbFaceVerifyResult);

        }
        // The dialog is dismissed before finish so it is not left showing over a closing window.
        if (permissionDialog != null) {
            permissionDialog.dismiss();
            permissionDialog =null;
        }

        FaceVerifyActivity.this.finish();
    }

    /**
     * 删除音视频文件和图片文件
     *
     * @param videoPath ：音视频文件路径
     * @param picPath   ：图片文件路径
     */
    private static void deleteMediaFiles(String videoPath, String picPath) {
        // Null or empty paths are skipped, a file that does not exist is ignored, and a failed
        // delete is only logged, never thrown.
        if (!TextUtils.isEmpty(videoPath)) {
            File file = new File(videoPath);
            if (file.exists()) {
                boolean Is_Delete = file.delete();
                if (!Is_Delete) {
                    WLogger.i("video file detele failed!");
                }
            }
        }
        if (!TextUtils.isEmpty(picPath)) {
            File file = new File(picPath);
            if (file.exists()) {
                boolean Is_Delete = file.delete();
                if (!Is_Delete) {
                    WLogger.i("Picture file detele failed!");
                }
            }
        }
    }

    /**
     * The flow starts only when all four permissions are already granted. Otherwise the method
     * either shows an explanation dialog or asks the system directly.
     */
    private void checkPermissions() {
        WLogger.d("FaceVerifyActivity", "askForPermission");
        if (ContextCompat.checkSelfPermission(FaceVerifyActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(FaceVerifyActivity.this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(FaceVerifyActivity.this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(FaceVerifyActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            updateUI();
        } else {
            // shouldShowRequestPermissionRationale returns true for a permission the user denied
            // before. If any of the four qualifies, the custom dialog is shown instead, and its
            // confirm button issues the same request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)
                    || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO)
                    || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_PHONE_STATE)
                    || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if (permissionDialog == null) {
                    // No dialog can be built without a context, so the method returns and nothing
                    // is requested.
                    if (activityContext == null) {
                        return;
                    }
                    permissionDialog = new PermissionDialog(activityContext).setTitleText(getString(R.string.wbcf_tips))
                            .setContentText(getString(R.string.wbcf_tips_open_permission))
                            .setConfirmText(getString(R.string.wbcf_go_set))
                            .setCancelText(getString(R.string.wbcf_cancle));
                    permissionDialog.setPermissionDialogListener(new PermissionDialogCallback(this));
                }
                // The dialog is not shown while the activity is already finishing.
                if (!isFinishing()) {
                    permissionDialog.show();
                }
            }else {
                // Request code 1024 must match the case in onRequestPermissionsResult. The array
                // order (camera, mic, phone state, storage) is the index order in which that
                // handler reads grantResults.
                ActivityCompat.requestPermissions(FaceVerifyActivity.this, new String[]{Manifest.permission.CAMERA
                        , Manifest.permission.RECORD_AUDIO
                        , Manifest.permission.READ_PHONE_STATE
                        , Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1024);
            }

        }
    }


    /**
     * Each denial handler logs the missing permission and passes finishWithError a reason naming
     * it.
     */
    private void onCameraDenied() {
        WLogger.e("FaceVerifyActivity", "Didn't get camera permission!");
        finishWithError("用户没有授权相机权限");
    }

    private void onMicDenied() {
        WLogger.e("FaceVerifyActivity", "Didn't get mic permission!");
        finishWithError("用户没有授权录音权限");
    }

    private void onPhoneStateDenied() {
        WLogger.e("FaceVerifyActivity", "Didn't get read_phone permission!");
        finishWithError("用户没有授权读取手机状态权限");
    }

    private void onStorageDenied() {
        WLogger.e("FaceVerifyActivity", "Didn't get write_external_storage permission!");
        finishWithError("用户没有授权写sd卡权限");
    }

    /**
     * Initializes the log reporter, then adds the live-detection fragment for the sdk's face mode.
     */
    private void updateUI() {
        WLogger.d("FaceVerifyActivity", "updateUI");
        LogReportUtil.getInstance().init(getApplicationContext(),
                "https://trace.example",
                "cloud-faceverify_02", "cloud-faceverify");
        FaceLiveFragment faceLiveFragmentT = null;
        FaceVerifyStatus.Mode faceMode = sdk.getFaceMode();
        // A fragment is created only for REFLECTION, the sole Mode constant.
        if (faceMode.equals(FaceVerifyStatus.Mode.REFLECTION)) {
            faceLiveFragmentT = new FaceLiveFragment();
        }
        // The fragment is added under its type's name, the tag replaceFragment looks it up by.
        getFragmentManager().beginTransaction().add(R.id.wbcf_fragment_container, faceLiveFragmentT, FragmentType.FaceLiveFragment.name()).commit();//setup fragment
    }

    /**
     * 设置沉浸式状态条
     */
    protected void setImmersiveMode() {
        // Versions after Honeycomb and before KitKat get a single fixed visibility flag. KitKat
        // and later hide the status and navigation bars in sticky immersive mode, and Honeycomb
        // and earlier leave the window unchanged.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(8);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    /**
     * 改变fragment显示
     * @param fragmentType Fragment类型
     * @param bundle Fragment参数
     */
    public void replaceFragment(FragmentType fragmentType, Bundle bundle) {
        WLogger.d("FaceVerifyActivity", "replaceFragment");
        // A type missing from the map yields null here. The newInstance call then throws, and the
        // catch below turns that into a silent return.
        Class<?> fragmentClass = fragmentClasses.get(fragmentType);
        Fragment fragment;
        try {
            fragment = (Fragment) fragmentClass.newInstance();
            if (bundle != null) {
                fragment.setArguments(bundle);
            }
        } catch (Exception e) {
            // When instantiation fails, the stack trace is printed and the current fragment stays
            // in place.
            e.printStackTrace();
            return;
        }
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // Looks the fragment up by the FaceLiveFragment tag that updateUI assigns.
        Fragment preFragment = getFragmentManager().findFragmentByTag(FragmentType.FaceLiveFragment.name());//切换到结果页时移除活体检测界面
        // Only a switch to the result page removes the live fragment explicitly, in the same
        // transaction as the replace.
        if (fragmentType.equals(FragmentType.FaceResultFragment)&&preFragment != null&&preFragment instanceof FaceLiveFragment) {
            fragmentTransaction = fragmentTransaction.remove(preFragment);
            Log.i("FaceVerifyActivity","remove");
        }
        // commitAllowingStateLoss lets the switch go ahead even after the activity's state has
        // been saved, at the risk of the change being lost if that state is restored.
        fragmentTransaction
                .replace(R.id.wbcf_fragment_container, fragment, fragmentType.name()).commitAllowingStateLoss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WLogger.d("FaceVerifyActivity", "Activity onCreate");
        // The layout must be set before findViewById runs and before any fragment is added to
        // wbcf_fragment_container.
        setContentView(R.layout.wbcf_face_verify_layout);//setup container
        setImmersiveMode();
        activityContext = this;
        activity = this;
        sdk = WbCloudFaceVerifySdk.getInstance();
        // The flag is reset on each creation so that a value left over from a previous run does
        // not suppress this run's cancellation report in onStop.
        sdk.setIsFinishedVerify(false);
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.wbcf_fragment_container);
        frameLayout.setBackgroundResource(R.color.wbcf_upload_bg);
        // Runtime permission requests exist only from Marshmallow on; earlier versions hold the
        // permissions from install, so the UI starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermissions();

        }else {
            updateUI();
        }

    }

    @Override
    protected void onDestroy() {
        WLogger.d("FaceVerifyActivity", "Activity onDestroy");
        super.onDestroy();
        // Runs on every destroy, including after a successful verification, so the media files do
        // not outlive the activity.
        deleteMediaFiles(sdk.getVideoPath(), sdk.getPicPath());

    }

    @Override
    protected void onPause() {
        WLogger.d("FaceVerifyActivity", "Activity onPause");
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        WLogger.d("FaceVerifyActivity", "onRequestPermissionsResult");
        // Only code 1024 is handled, the code used by both checkPermissions and
        // PermissionDialogCallback.
        switch (requestCode) {
            case 1024:
                // An empty result means the request was interrupted; nothing is reported and the
                // activity stays open.
                if (grantResults.length > 0) {
                    // Indexes follow the request order, and the checks start with the camera, so
                    // the first denied permission decides the reason. For example, a granted mic
                    // with a denied camera reports the camera reason.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        WLogger.i("FaceVerifyActivity", "get camera permission!");
                        if (grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                            WLogger.i("FaceVerifyActivity", "get mic permission!");
                            if (grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                                WLogger.i("FaceVerifyActivity", "get read_phone permission!");
                                if (grantResults[3] == PackageManager.PERMISSION_GRANTED) {
                                    WLogger.i("FaceVerifyActivity", "get write_external_storage permission!");
                                    WLogger.i("FaceVerifyActivity", "get all permission! Go on Verify!");
                                    updateUI();
                                } else {
                                    onStorageDenied();
                                }
                            } else {
                                onPhoneStateDenied();
                            }
                        } else {
                            onMicDenied();
                        }
                    } else {
                        onCameraDenied();
                    }

                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        WLogger.d("FaceVerifyActivity", "Activity onResume");
        super.onResume();
    }

    @Override
    protected void onStop() {
        WLogger.d("FaceVerifyActivity", "Activity onStop");
        super.onStop();
        // Leaving the screen before the flow marks itself finished counts as a user cancellation:
        // the media files are deleted, a cancel result is sent to the listener and the activity
        // closes.
        if (!sdk.isFinishedVerify()) {
            WLogger.i("FaceVerifyActivity", "onPause quit faceVerify");
            deleteMediaFiles(sdk.getVideoPath(), sdk.getPicPath());
            if (sdk.getWbFaceVerifyResultListener() != null) {
                WbFaceVerifyResult wbFaceVerifyResult = new WbFaceVerifyResult();
                wbFaceVerifyResult.setIsSuccess(false);
                wbFaceVerifyResult.setSign(null);
                WbFaceError wbFaceError = new WbFaceError();
                wbFaceError.setDomain("WBFaceErrorDomainNativeProcess");
                wbFaceError.setCode("41000");
                wbFaceError.setDesc("用户取消");
                wbFaceError.setReason("用户取消，回到后台activity onStop");
                wbFaceVerifyResult.setError(wbFaceError);
                sdk.getWbFaceVerifyResultListener().onFinish(wbFaceVerifyResult);

            }
            if (permissionDialog != null) {
                permissionDialog.dismiss();
                permissionDialog =null;
            }
            FaceVerifyActivity.this.finish();
        }
    }

}
