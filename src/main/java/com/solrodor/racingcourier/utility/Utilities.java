/*
 * Static helpers for the app's Android screens, covering navigation, images, input checks, maps,
 * the status notification and sign-out. Most screens open through startFragment, which puts the
 * fragment class name in an intent and picks one of three host activities; gotoPageByUrl and
 * bringDispatchingToFront both go through it. gotoPageByUrl first tries to decode a native target
 * with getValueByName and jsonToMap, and otherwise opens a web page, adding auth headers only when
 * isMatchedWhiteList passes. storeImageForIntent and fetchBitmapForIntent share one private file,
 * and showStatusNotification and cancelStatusNofitication share one notification id. restartApp
 * may call clearMainResource, which takes the driver offline and removes that notification.
 */
package com.solrodor.racingcourier.utility;

import android.Manifest.permission;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sf.utils.CodeUtils;
import com.solrodor.racingcourier.AppConfig;
import com.solrodor.racingcourier.Const;
import com.solrodor.racingcourier.FragmentBaseActivity;
import com.solrodor.racingcourier.InTripDetailActivity;
import com.solrodor.racingcourier.OrderDispatchActivity;
import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.RootApplication;
import com.solrodor.racingcourier.StartActivity;
import com.solrodor.racingcourier.fragment.BaseFragment;
import com.solrodor.racingcourier.fragment.InTripDetailFragment;
import com.solrodor.racingcourier.fragment.NavigationFragment;
import com.solrodor.racingcourier.fragment.OrderDirectedFragment;
import com.solrodor.racingcourier.fragment.OrderDispatchFragment;
import com.solrodor.racingcourier.fragment.OrderModifyPriceFragment;
import com.solrodor.racingcourier.fragment.PayFragment;
import com.solrodor.racingcourier.fragment.ScanDeliveryFragment;
import com.solrodor.racingcourier.fragment.SubmitTripEventOptionFragment;
import com.solrodor.racingcourier.fragment.TasksWrapperFragment;
import com.solrodor.racingcourier.fragment.TripCompletedFragment;
import com.solrodor.racingcourier.fragment.TripDetailFragment;
import com.solrodor.racingcourier.fragment.WebFragment;
import com.solrodor.racingcourier.json.OCoordinate;
import com.solrodor.racingcourier.json.ODriver;
import com.solrodor.racingcourier.json.ODriverEvent;
import com.solrodor.racingcourier.json.OStatusNotification;
import com.solrodor.racingcourier.json.wrapper.BDispatchTripsWrapper;
import com.solrodor.racingcourier.json.wrapper.BDriverWrapper;
import com.solrodor.racingcourier.manager.EaseSDKManager;
import com.solrodor.racingcourier.manager.NetManager;
import com.solrodor.racingcourier.manager.NotificationMessageManager;
import com.solrodor.racingcourier.manager.SPManager;
import com.solrodor.racingcourier.manager.StoreDataManager;
import com.solrodor.racingcourier.manager.TripManager;
import com.solrodor.racingcourier.service.MessageService;
import com.solrodor.racingcourier.widget.TSnackbar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import xcoding.commons.util.Base64;
import xcoding.commons.util.LogManager;

public final class Utilities {

    /**
     * Passed to LogManager as the log tag.
     */
    private static final Class<Utilities> LOG_TAG = Utilities.class;

    /**
     * Fragments whose start requests order-dispatch handling: startFragment adds a true boolean
     * extra for any class in this fixed list.
     */
    private static final List<Class<? extends BaseFragment>> sNeedBindODServiceFragments = Arrays.asList(
            SubmitTripEventOptionFragment.class,
            InTripDetailFragment.class,
            OrderDirectedFragment.class,
            OrderModifyPriceFragment.class,
            PayFragment.class,
            ScanDeliveryFragment.class,
            TasksWrapperFragment.class,
            TripCompletedFragment.class,
            NavigationFragment.class);

    /**
     * Returns null instead of throwing when DateUtils cannot parse the text, so callers must
     * null-check the result.
     */
    public static Date getFormattedDate(String dateString) {
        Date date = null;
        try {
            date = DateUtils.parse(dateString, DateUtils.DateFormatType.YYYY_MM_DD_HH_MM_SS);
        } catch (ParseException e1) {
            e1.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return date;
    }

    /**
     * Same as the four-argument form with no arguments and the new-task flag set.
     */
    public static void startFragment(Context context, Class<? extends BaseFragment> fragmentClz) {
        startFragment(context, fragmentClz, null);
    }

    /**
     * Same as the four-argument form with the new-task flag set.
     */
    public static void startFragment(Context context, Class<? extends BaseFragment> fragmentClz, Bundle args) {
        startFragment(context, fragmentClz, args, true);
    }

    /**
     * Does nothing when context or class is null. A caller-supplied Bundle is changed in place
     * when the dispatch flag is added. With fragmentAsTopActivity false no new-task flag is set,
     * so the context must be able to start an activity on its own.
     */
    public static void startFragment(Context context, Class<? extends BaseFragment> fragmentClz, Bundle args, boolean fragmentAsTopActivity) {
        if (context != null && fragmentClz != null) {
            Intent intent = new Intent();
            // The new-task flag lets a non-activity context, such as the application or a service,
            // start the activity.
            if (fragmentAsTopActivity) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            // The host activity reads this extra to decide which fragment to create.
            intent.putExtra("EXTRA_FRAGMENT_ACTION", fragmentClz.getName());

            if (checkWhetherBindOrderDispatchService(fragmentClz)) {
                // An empty Bundle is created only when needed, so the flag is never lost for
                // callers that passed no arguments.
                if (args == null) {
                    args = new Bundle();
                }
                args.putBoolean("BUNDLE_ARGUMENTS_SHOULD_HANDLE_ORDER_DISPATCH", true);
            }

            if (args != null) {
                intent.putExtras(args);
            }

            // Two fragments have dedicated host activities and every other fragment goes to the
            // generic host. These are identity checks, so subclasses of these fragments fall
            // through to the generic host.
            if (fragmentClz == InTripDetailFragment.class) {
                intent.setClass(context, InTripDetailActivity.class);
            } else if (fragmentClz == OrderDispatchFragment.class) {
                intent.setClass(context, OrderDispatchActivity.class);
                // Single-top with reorder-to-front brings an existing dispatch screen forward
                // instead of stacking a second copy.
                intent.addFlags(
                        Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } else {
                intent.setClass(context, FragmentBaseActivity.class);
            }

            context.startActivity(intent);
        }
    }

    /**
     * Checks membership in the fixed list above using class equality.
     */
    private static boolean checkWhetherBindOrderDispatchService(Class<? extends BaseFragment> clazz) {
        return sNeedBindODServiceFragments.contains(clazz);
    }

    /**
     * Returns null when external storage is not mounted, so callers must handle a missing path.
     */
    public static String getSdcardDirPath() {
        String sdDir = null;
        boolean sdCardExist = Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED);
        if (sdCardExist) {
            sdDir = Environment.getExternalStorageDirectory().toString();
        }

        return sdDir;
    }

    /**
     * Creates only one directory level, so path must already exist. Returns false for a null path
     * or empty name, or if mkdir throws. Otherwise it returns true, including when the folder
     * already existed.
     */
    public static boolean checkFolderPath(String path, String dirName) {
        boolean bool = false;
        if (path != null && !TextUtils.isEmpty(dirName)) {
            File file = new File(path, dirName);
            if (!file.exists()) {
                try {
                    file.mkdir();
                } catch (Exception e) {
                    e.printStackTrace();
                    return bool;
                }
            }
            bool = true;
        }
        return bool;
    }

    /**
     * Reads the stream in 1024-byte chunks into memory and converts the bytes with the platform
     * default charset. On an IOException it returns null, and the streams are not closed on that
     * path.
     */
    public static String readTextFromAssets(InputStream input) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String str = null;
        byte[] temp = new byte[1024];
        int len = 0;
        try {
            while ((len = input.read(temp)) != -1) {
                out.write(temp, 0, len);
            }
            // Both streams are closed only after a full read, which ends when read returns -1.
            out.close();
            input.close();
            str = out.toString();
        } catch (IOException e) {

        }
        return str;
    }

    /**
     * The context must be non-null, because the keyguard service is fetched from it.
     */
    public static boolean isScreenLocked(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager.inKeyguardRestrictedInputMode();
    }

    /**
     * Returns null for a null or recycled input. The output is a square 2*radius pixels on each
     * side. The circle is centred at the source's midpoint in output coordinates, so a 100x100
     * source with radius 50 fills the output exactly.
     */
    public static Bitmap createCircleImage(Bitmap bitmap, int radius) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        Bitmap circleBitmap = Bitmap.createBitmap(radius * 2, radius * 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(circleBitmap);
        final int x = bitmap.getWidth() / 2;
        final int y = bitmap.getHeight() / 2;
        canvas.drawCircle(x, y, radius, paint);
        // SRC_IN keeps source pixels only where the circle was already drawn, which makes
        // everything outside the circle transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        // The input bitmap is recycled here, so callers must not use it after this call.
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
        return circleBitmap;
    }

    /**
     * Hands a bitmap to the next screen through app-private storage instead of the intent extras.
     * Any older image is deleted first, so a failed write leaves no stale image behind. Errors are
     * printed and swallowed.
     */
    public static void storeImageForIntent(Context context, Bitmap bitmap) {
        if (context == null || bitmap == null) {
            return;
        }
        FileOutputStream fos = null;
        try {
            context.deleteFile("EXTRA_FRAGMENT_IMAGE");
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The quality value 100 has no effect on PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            fos = context.openFileOutput("EXTRA_FRAGMENT_IMAGE", Context.MODE_PRIVATE);
            fos.write(baos.toByteArray());
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads back the image written by storeImageForIntent. Returns null when the context is null,
     * the file is absent, or decoding fails. The file is not deleted, so repeated calls return the
     * same image.
     */
    public static Bitmap fetchBitmapForIntent(Context context) {
        if (context == null) {
            return null;
        }
        Bitmap bitmap = null;
        InputStream fis = null;
        try {
            File fileDir = context.getFilesDir();
            // The existence check is skipped when the files directory is not a directory. In that
            // case openFileInput throws FileNotFoundException, which is caught, and null is
            // returned.
            if (fileDir != null && fileDir.isDirectory()
                    && !new File(fileDir, "EXTRA_FRAGMENT_IMAGE").exists()) {
                return null;
            }
            fis = context.openFileInput("EXTRA_FRAGMENT_IMAGE");
            bitmap = BitmapFactory.decodeStream(fis);
        } catch (FileNotFoundException notFoundException) {
            notFoundException.printStackTrace();
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return bitmap;
    }

    /**
     * 判断定位是否开启
     *
     * @param context
     * @return true表示开启
     */
    @SuppressLint("InlinedApi")
    public static boolean isLocationEnabled(Context context) {
        // If the setting cannot be read, locationMode stays 0, which equals LOCATION_MODE_OFF, so
        // location is reported as disabled.
        int locationMode = 0;
        String locationProviders;
        boolean isLocationEnabled = true;

        if (Build.VERSION.SDK_INT >= 19) {
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            isLocationEnabled = (locationMode != Settings.Secure.LOCATION_MODE_OFF);

        } else {
            // Before API 19, location counts as enabled when the allowed-providers list is
            // non-empty.
            locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            isLocationEnabled = !TextUtils.isEmpty(locationProviders);
        }

        return isLocationEnabled;

    }

    /**
     * The view must be non-null here, because its resources are read before the null check in the
     * final overload.
     */
    public static void showMessageSnackBar(View parentView, int textRes, Const.SnackbarMessageType type){
        showMessageSnackBar(parentView, parentView.getResources().getString(textRes), type);
    }

    public static void showMessageSnackBar(View parentView, int textRes, Const.SnackbarMessageType type, int duration){
        showMessageSnackBar(parentView, parentView.getResources().getString(textRes), type, duration);
    }

    /**
     * Duration 0 is passed through unchanged to TSnackbar.make.
     */
    public static void showMessageSnackBar(View parentView, String content, Const.SnackbarMessageType type){
        showMessageSnackBar(parentView, content,type, 0);
    }

    /**
     * Builds the snackbar and tints its background by message type, then shows it. A null view
     * shows nothing. A type that matches no case keeps the snackbar's default background.
     */
    @SuppressWarnings("deprecation")
	public static void showMessageSnackBar(View parentView, String content, Const.SnackbarMessageType type, int duration){
        if(null != parentView){
            TSnackbar snackbar = TSnackbar.make(parentView, content, duration);
            Resources res = parentView.getContext().getResources();
            switch (type){
                case TOAST:
                    snackbar.getView().setBackgroundColor(res.getColor(R.color.color_rc_black));
                    break;
                case CLARIFICATION:
                    snackbar.getView().setBackgroundColor(res.getColor(R.color.color_rc_blue));
                    break;
                case ERROR:
                    snackbar.getView().setBackgroundColor(res.getColor(R.color.color_rc_red));
                    break;
            }
            snackbar.show();
        }
    }

    //地图定位
    public static void locateToGps(com.baidu.mapapi.map.BaiduMap baiduMap ,double latitude, double longitude){
        // Animates the camera to the coordinate and keeps the current zoom. A null map is ignored.
        if(null != baiduMap){
            MapStatus.Builder builder = new MapStatus.Builder(); 
            builder.target(new com.baidu.mapapi.model.LatLng(latitude, longitude)); 
            baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build())); 
        }
    }

    //地图定位
    public static void locateToGps(com.baidu.mapapi.map.BaiduMap baiduMap ,double latitude, double longitude, float zoom){
        // Same as the form above, but also sets the zoom level in the same animated status change.
        if(null != baiduMap){
            MapStatus.Builder builder = new MapStatus.Builder();
            builder.target(new com.baidu.mapapi.model.LatLng(latitude, longitude)).zoom(zoom);
            baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
        }
    }

    /**
     * Accepts exactly 11 ASCII digits. The anchors make find behave as a full match, so 12 digits
     * fail, and null returns false.
     */
    public static boolean isMobileNumber(String phone) {
        Pattern pattern = Pattern.compile("^\\d{11}$");
        return phone != null && pattern.matcher(phone).find();
    }

    /**
     * Accepts exactly six digits. Null or empty returns false.
     */
    public static boolean checkCaptcha(String captcha) {
        if(TextUtils.isEmpty(captcha)) {
            return false;
        }
        return captcha.matches("^\\d{6}$");
    }

    public static boolean checkInviteCode(String inviteCode) {
        if(TextUtils.isEmpty(inviteCode)) {//邀请码可以不输入
            return true;
        }
        // Letters and digits of any length. Any other character, including a space, fails.
        return inviteCode.matches("^[A-Za-z0-9]*$");
    }

    /**
     * Accepts 6 to 11 letters or digits. The input must be non-null, because it is passed straight
     * to the matcher.
     */
    public static boolean checkPassword(String input) {
        Pattern pattern = Pattern.compile("^[A-Za-z0-9]{6,11}$");
        Matcher matcher = pattern.matcher(input);
        return matcher.matches();
    }

    /**
     * Accepts either 18 digits, or 17 digits followed by one character of the class [x,X]. Null
     * returns false.
     */
    public static boolean checkIdCard(String idCard) {
        Pattern pattern = Pattern.compile("^\\d{18}$|^\\d{17}[x,X]$");
        return idCard != null && pattern.matcher(idCard).find();
    }

    /**
     * Encodes the bitmap as PNG without recycling it. Returns null for a null bitmap.
     */
    public static byte[] getImageBytes(Bitmap bitmap){
        if(null == bitmap){
            return null;
        }
        ByteArrayOutputStream baos=new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] imageBytes = baos.toByteArray();
        return imageBytes;
    }

    /**
     * With isEnterToMain true, the driver is taken offline first. The clear-task flag removes
     * every existing activity, so the start screen becomes the only one. The extra tells the start
     * screen it was reached through a restart.
     */
    public static void restartApp(Context context, boolean isEnterToMain){
        if(isEnterToMain) {
            clearMainResource(context);
        }
        Intent intent = new Intent(context, StartActivity.class);
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;

        intent.addFlags(flags);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setAction(Intent.ACTION_MAIN);
        intent.putExtra("RESTART_APP_FLAG", true);
        
        context.startActivity(intent);

        // Logout runs after the restart intent is sent.
        EaseSDKManager.logout();
    }

    /**
     * Stops the message service and marks the driver offline locally before the offline request is
     * sent, so local state does not wait on the network. A random UUID serves as the request
     * identifier for each call.
     */
    public static void clearMainResource(Context context){
        context.stopService(new Intent(context, MessageService.class));
        StoreDataManager.getInstance().setCurrentDriverStatus(ODriver.DriverStatusType.OFFLINE);
        // The callback ignores every outcome. The flag set on it below is passed to NetManager
        // with the request.
        NetManager.OnNetCallback<BDriverWrapper> callback = new NetManager.OnNetCallback<BDriverWrapper>(){
            @Override
            public void onRequest() {}

            @Override
            public void onSuccess(BDriverWrapper bDriverWrapper) {}

            @Override
            public void onFail(NetManager.NetError error) {}
        };
        callback.isIgnoreKickOffline = true;
        TripManager.getInstance().changeDriverStatus(context, UUID.randomUUID().toString(), ODriverEvent.DriverEventType.GET_OFFLINE,
                ODriverEvent.DriverFromType.MAIN, new OCoordinate(RootApplication.getInstance().getCurrentLocation()), callback);

        // The status notification is removed last, after the message manager is destroyed.
        NotificationMessageManager.getInstance().destroy();

        cancelStatusNofitication();
    }

    /**
     * Reopens the dispatch screen only while the application reports that dispatching is in
     * progress. The new-task flag is not set, so an existing dispatch activity is reordered to the
     * front where possible.
     */
    public static void bringDispatchingToFront(Context context) {
        if (RootApplication.getInstance().isDispatching()) {
            Utilities.startFragment(context, OrderDispatchFragment.class, null, false);
        }
    }

    /**
     * Produces a square code image, using the same value for width and height.
     */
    public static Bitmap createQRCode(String content, int QR_WIDTH) {
        return CodeUtils.generateQRCode(content, QR_WIDTH, QR_WIDTH);
    }

     /**
      * Returns a file-scheme Uri. The context is not used.
      */
     public static Uri getFileUri(Context context, File file){
        return Uri.fromFile(file);
     }

     /**
      * Looks up the image in the external media store by absolute path. If a row exists, a content
      * Uri is built from its id. If not, and the file exists, a new row is inserted and the
      * insert's Uri is returned. Otherwise the result is null.
      */
     public static Uri getImageContentUri(Context context, File imageFile) {
         String filePath = imageFile.getAbsolutePath();
         Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                 new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ",
                 new String[]{filePath}, null);
         Uri uri = null;
         if (cursor != null && cursor.moveToFirst()) {
             int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
             Uri baseUri = Uri.parse("content://media/external/images/media");
             uri = Uri.withAppendedPath(baseUri, "" + id);
         } else {
             if (imageFile.exists()) {
                 ContentValues values = new ContentValues();
                 values.put(MediaStore.Images.Media.DATA, filePath);
                 uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
             }
         }
         return uri;
     }

    //获取图片旋转角度
    public static int getBitmapDegree(String path) {
        // Maps the EXIF orientation to 0, 90, 180 or 270 degrees. Flip orientations, a missing
        // tag, and read errors all give 0.
        int degree = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
                default:break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return degree;

    }

     //旋转图片
    public static Bitmap rotateBitmapByDegree(Bitmap bm, int degree) {
        // If creating the rotated copy runs out of memory, the original bitmap is returned
        // unrotated.
        Bitmap returnBm = null;
        // 根据旋转角度，生成旋转矩阵
        Matrix m = new Matrix();
        m.postRotate(degree);
        try {
            returnBm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),bm.getHeight(), m, true);
        } catch (OutOfMemoryError e) {
        }
        if (returnBm == null) {
            returnBm = bm;
        }
        // The original is recycled only when a distinct bitmap came back, so callers must use the
        // returned bitmap and drop the old reference.
        if (bm != returnBm) {
            bm.recycle();
        }
        return returnBm;
    }

    /**
     * Runs only on API 23 and above with a non-null activity. It asks only for SMS permissions not
     * yet granted, where 0 means granted, and makes no request when both are already granted.
     * Request code 1 identifies the result callback.
     */
    public static void requestReadSMSPermission(Activity context){
        if(context != null && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissions = new LinkedList<>();
            if(ContextCompat.checkSelfPermission(context, permission.READ_SMS) != 0){
                permissions.add(permission.READ_SMS);
            }
            if(ContextCompat.checkSelfPermission(context, permission.RECEIVE_SMS) != 0){
                permissions.add(permission.RECEIVE_SMS);
            }
            if(permissions.size() != 0){
                String[] permissionArr = new String[permissions.size()];
                ActivityCompat.requestPermissions(context,permissions.toArray(permissionArr), 1);
            }
        }
    }

    /**
     * Resolves the theme's action bar size and converts the dimension to pixels for the current
     * display. Returns 0 when the attribute does not resolve.
     */
    public static int getActionBarHeight(Context context) {
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) // API 11
        {
            if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
            }
        } else {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
        }
        return actionBarHeight;
    }

    /**
     * 通过status_bar_height资源获取状态栏高度
     */
    public static int getStatusBarHeight(Context context) {
        // Reads the resource id by reflection, then converts it to pixels. Any failure on the way,
        // such as the class or field being absent, leaves the result at 0.
        int result = 0;
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object o = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = Integer.parseInt(field.get(o).toString());
            result = context.getResources().getDimensionPixelSize(x);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return result;
    }

    /**
     * Chooses an index label from the first character of the name. For an ASCII letter it returns
     * that letter in upper case, so "beijing" gives "B". A leading "1" returns the second label.
     * Empty input, "0", and any other character return the first label.
     */
    public static String getFirstLetter(String name) {
        String result = "";
        if(TextUtils.isEmpty(name)) {
            result = "定位";
        } else {
            String letter = name.substring(0, 1);
            Pattern pattern = Pattern.compile("^[A-Za-z]+$");
            if(pattern.matcher(letter).matches()) {
                result = letter.toUpperCase();
            } else if("0".equals(letter)) {
                result = "定位";
            } else if("1".equals(letter)) {
                result = "热门";
            } else {
                result = "定位";
            }
        }
        return result;
    }

    /**
     * Example: the query "a=1&native=XYZ" gives "XYZ". That value is Base64-decoded and parsed as
     * JSON, and the target field chooses the screen.
     */
    @SuppressWarnings("unchecked")
    public static void gotoPageByUrl(Context context, String url) {
        if(TextUtils.isEmpty(url)) {
            return;
        }

        String value = Utilities.getValueByName(url, "native");
        if(!TextUtils.isEmpty(value)){//属于需要本地接管的URL
            try {
                // Gson reads JSON values into plain Objects, so target and uuid must be JSON
                // strings, or the casts below throw.
                Map<String, Object> nativeMap = Utilities.jsonToMap(new String(Base64.decode(value)));
                String target = (String) nativeMap.get("target");
                if("gotomerchantinvitation".equals(target)) {//goto in app
                    Bundle args = new Bundle();
                    args.putString("WEB_REQUEST_URL",
                            AppConfig.ServiceConfig.getServicePath("/greeter/driver/merchant_invitation"));
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("PushEnvelope-Device-Token", SPManager.getInstance().getAccessToken().access_token);
                    args.putSerializable("WEB_HEADERS", headers);
                    Utilities.startFragment(context, WebFragment.class, args);
                } else if("gotoreport/daily".equals(target)) {
                    // nothing to open for this target
                } else if("gototripinfo/detail".equals(target)) {
                    String tripUuid = (String) nativeMap.get("uuid");
                    Bundle args = new Bundle();
                    args.putString("TRIP_UUID", tripUuid);
                    Utilities.startFragment(context, TripDetailFragment.class, args);
                }
                // Once the native value parses, the method returns for every target, including
                // unknown targets and the daily report target that opens nothing. Only a decode or
                // parse failure falls through to the web page below.
                return;
            } catch (Exception e) {
                e.printStackTrace();
                LogManager.logE(LOG_TAG, "-------parse native value error: " + e.getMessage());
            }
        }

        Bundle args = new Bundle();
        args.putInt("WEB_TITLE", R.string.web_title_message);
        args.putString("WEB_REQUEST_URL", url);
        HashMap<String, String> headers = new HashMap<>();
        // The access token and driver UUID headers are added only for whitelisted hosts. Any other
        // URL gets an empty header map.
        if(isMatchedWhiteList(url)) {
            headers.put("PushEnvelope-Device-Token", SPManager.getInstance().getAccessToken().access_token);
            ODriver driver = StoreDataManager.getInstance().getCurrentDriver();
            if(driver != null) {
                headers.put("PushEnvelope-Driver-UUID", driver.uuid);
            }
        }
        args.putSerializable("WEB_HEADERS", headers);
        Utilities.startFragment(context, WebFragment.class, args);
    }

    /**
     * Uses the same native-value test as gotoPageByUrl, so it returns true for exactly the URLs
     * that method first tries to handle natively.
     */
    public static boolean isGoToNativeUrl(String url) {
        boolean isGoTo = false;
        if(!TextUtils.isEmpty(url)) {
            String value = Utilities.getValueByName(url, "native");
            if(!TextUtils.isEmpty(value)){
               isGoTo = true;
            }
        }
        return isGoTo;
    }

    /**
     * Splits the text after the first '?' on '&'. If there is no '?', indexOf gives -1 and the
     * whole URL is split. The first item that contains the name anywhere is used, with "name="
     * removed. Returns "" when no item contains the name. The URL must be non-null.
     */
    public static String getValueByName(String url, String name) {
        String value = "";
        int index = url.indexOf("?");
        String para = url.substring(index + 1);
        String[] parameters = para.split("&");
        for(String item : parameters) {
            if(item.contains(name)) {
                value = item.replace(name + "=", "");
                break;
            }
        }
        return value;
    }

    /**
     * Parses into a HashMap whose values are Gson's default Object types, so a JSON number comes
     * back as a Double.
     */
    public static HashMap<String, Object> jsonToMap(String json) throws Exception{
        Gson gson = new Gson();
        return gson.fromJson(json, new TypeToken<HashMap<String, Object>>(){}.getType());
    }

    /**
     * Compresses to PNG before any recycling, because a recycled bitmap can no longer be
     * compressed. With needRecycle true, the caller must not use bmp afterwards.
     */
    public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }

        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Dispatch is shown when no trip is in progress, or when the wrapper reports default
     * rejection. Because of short-circuiting, the wrapper is read only while a trip exists.
     */
    public static boolean needShowDispatchFragment(BDispatchTripsWrapper dispatchTripsWrapper){
        return StoreDataManager.getInstance().getCurrentTrip() == null || dispatchTripsWrapper.isDefaultReject();
    }

    /**
     * Builds three status rows, for driver, network and GPS, choosing text and icon from each
     * boolean. It posts them under the same fixed id that cancelStatusNofitication removes, so
     * each call replaces the previous notification.
     */
    public static void showStatusNotification(OStatusNotification statusNotification) {
        Context context = RootApplication.getInstance();
        RemoteViews customContentViews = new RemoteViews(context.getPackageName(), R.layout.notification_status_layout);
        if(statusNotification.isDriverWorking) {
            customContentViews.setTextViewText(R.id.driver_status, context.getResources().getString(R.string.text_notification_working));
            customContentViews.setTextViewCompoundDrawables(R.id.driver_status, R.drawable.icon_status_working, 0, 0, 0);
        } else {
            customContentViews.setTextViewText(R.id.driver_status, context.getResources().getString(R.string.text_notification_online));
            customContentViews.setTextViewCompoundDrawables(R.id.driver_status, R.drawable.icon_status_onling, 0, 0, 0);
        }

        if(statusNotification.isCommunicationNetworkWork) {
            customContentViews.setTextViewText(R.id.communication_networ_status, context.getResources().getString(R.string.text_communication_networ_work));
            customContentViews.setTextViewCompoundDrawables(R.id.communication_networ_status, R.drawable.icon_communication_networ_strong, 0, 0, 0);
        } else {
            customContentViews.setTextViewText(R.id.communication_networ_status, context.getResources().getString(R.string.text_communication_networ_outage));
            customContentViews.setTextViewCompoundDrawables(R.id.communication_networ_status, R.drawable.icon_communication_networ_weak, 0, 0, 0);
        }

        if(statusNotification.isGpsWork) {
            customContentViews.setTextViewText(R.id.gps_status, context.getResources().getString(R.string.text_gps_strong));
            customContentViews.setTextViewCompoundDrawables(R.id.gps_status, R.drawable.icon_gps_strong, 0, 0, 0);
        } else {
            customContentViews.setTextViewText(R.id.gps_status, context.getResources().getString(R.string.text_gps_weak));
            customContentViews.setTextViewCompoundDrawables(R.id.gps_status, R.drawable.icon_gps_no_signal, 0, 0, 0);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(RootApplication.getInstance())
                .setContent(customContentViews)
                .setAutoCancel(false)
                .setSmallIcon(R.drawable.icon_notification_small_icon);

        Notification notification = notificationBuilder.build();
        // Assigning FLAG_NO_CLEAR replaces all existing flags, so the notification cannot be
        // swiped away.
        notification.flags = Notification.FLAG_NO_CLEAR;
        NotificationManager nm = (NotificationManager)RootApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(1001, notification);
    }

    /**
     * Cancels the notification posted by showStatusNotification by using the same id.
     */
    public static void cancelStatusNofitication(){
        NotificationManager nm = (NotificationManager)RootApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(1001);
    }

    /**
     * Compares the URL against each stored whitelist entry. Entries that are not valid URLs are
     * skipped. Empty input, or an empty or missing list, returns false.
     */
    public static boolean isMatchedWhiteList(String urlStr){
        boolean result = false;
        if(TextUtils.isEmpty(urlStr)) {
            return result;
        }

        List<String> whiteList = SPManager.getInstance().getUrlWhiteList();
        if(whiteList == null || whiteList.isEmpty()){
            return result;
        }

        int listSize = whiteList.size();
        URL url = null;
        for (int index = 0; index < listSize; index ++) {
            String temp = whiteList.get(index);
            try {
                url = new URL(temp);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                continue;
            }
            String host = null;
            String schme = null;
            if(url != null){
                host = url.getHost();
                if(host.startsWith("www.")) {
                    host = host.substring(4, host.length());
                }
                schme = url.getProtocol();
            }

            // The scheme is optional, and so are a port and a path. The first entry that matches
            // returns true.
            result = urlStr.matches("^(" + schme + "://)?(www.)?([\\w-]+\\.)*" + host + "(:\\d+)?(/[\\w\\W-./?%&=_]*)?$");
            if(result) {
                return true;
            }
        }

        return false;
    }
    
    /**
     * Saving null to the preferences manager is how the stored cookies are cleared.
     */
    public static void clearCookies(){
    	SPManager.getInstance().saveCookies(null);
    }
}
