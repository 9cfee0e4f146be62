// Stand-in for the xcoding.commons framework's DialogManager: builds, shows and returns alert,
// progress and custom-view dialogs. Buttons in order are positive, negative, neutral.
package xcoding.commons.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public final class DialogManager {
    private static final int[] WHICH = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};

    private DialogManager() {
    }

    /**
     * title and listener may be null; cancelOnTouchOutside only applies to a cancelable dialog.
     */
    public static Dialog showAlertDialog(Context context, String title, String message, String[] buttons,
            DialogInterface.OnClickListener listener, boolean cancelable, boolean cancelOnTouchOutside) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message);
        return show(builder.create(), buttons, listener, cancelable, cancelOnTouchOutside);
    }

    /**
     * A resource id of -1 (or 0) leaves that part out.
     */
    public static Dialog showAlertDialog(Context context, int titleResId, int messageResId, int[] buttonResIds,
            DialogInterface.OnClickListener listener, boolean cancelable, boolean cancelOnTouchOutside) {
        return showAlertDialog(context, text(context, titleResId), text(context, messageResId), texts(context, buttonResIds),
                listener, cancelable, cancelOnTouchOutside);
    }

    public static Dialog showProgressDialog(Context context, String title, String message, String[] buttons,
            DialogInterface.OnClickListener listener, boolean cancelable, boolean cancelOnTouchOutside) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        return show(dialog, buttons, listener, cancelable, cancelOnTouchOutside);
    }

    public static Dialog showProgressDialog(Context context, int titleResId, int messageResId, int[] buttonResIds,
            DialogInterface.OnClickListener listener, boolean cancelable, boolean cancelOnTouchOutside) {
        return showProgressDialog(context, text(context, titleResId), text(context, messageResId), texts(context, buttonResIds),
                listener, cancelable, cancelOnTouchOutside);
    }

    public static Dialog showViewDialog(Context context, int titleResId, View content, int[] buttonResIds,
            DialogInterface.OnClickListener listener, boolean cancelable, boolean cancelOnTouchOutside) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(text(context, titleResId)).setView(content);
        return show(builder.create(), texts(context, buttonResIds), listener, cancelable, cancelOnTouchOutside);
    }

    private static Dialog show(AlertDialog dialog, String[] buttons, DialogInterface.OnClickListener listener,
            boolean cancelable, boolean cancelOnTouchOutside) {
        for (int i = 0; buttons != null && i < buttons.length && i < WHICH.length; i++) {
            dialog.setButton(WHICH[i], buttons[i], listener);
        }
        dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
        dialog.setCancelable(cancelable);
        dialog.show();
        return dialog;
    }

    private static String text(Context context, int resId) {
        return resId > 0 ? context.getString(resId) : null;
    }

    private static String[] texts(Context context, int[] resIds) {
        if (resIds == null) {
            return null;
        }
        String[] texts = new String[resIds.length];
        for (int i = 0; i < resIds.length; i++) {
            texts[i] = context.getString(resIds[i]);
        }
        return texts;
    }
}
