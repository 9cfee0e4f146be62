// Stand-in for the xcoding.commons framework's ObjectProvider: a ContentProvider that answers
// execute(uri, data) with a Serializable, reached from any process through the ContentResolver's
// call().
package xcoding.commons.util;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.io.Serializable;

public abstract class ObjectProvider extends ContentProvider {
    private static final String METHOD_EXECUTE = "execute";
    private static final String KEY_DATA = "data";
    private static final String KEY_RESULT = "result";

    /**
     * The provider's answer to a call for uri with data (either may be null).
     */
    public abstract Serializable execute(Uri uri, Serializable data);

    /**
     * Calls the ObjectProvider at uri and returns its answer.
     *
     * @throws RemoteTooLargeOrConfigException when no provider answers at uri or the data cannot
     *                                         be passed
     */
    public static Serializable execute(Context context, Uri uri, Serializable data) {
        Bundle extras = new Bundle();
        extras.putSerializable(KEY_DATA, data);
        Bundle result;
        try {
            result = context.getContentResolver().call(uri, METHOD_EXECUTE, uri.toString(), extras);
        } catch (RuntimeException e) {
            throw new RemoteTooLargeOrConfigException("calling " + uri + " failed", e);
        }
        if (result == null) {
            throw new RemoteTooLargeOrConfigException("no provider answers at " + uri, null);
        }
        return result.getSerializable(KEY_RESULT);
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!METHOD_EXECUTE.equals(method)) {
            return super.call(method, arg, extras);
        }
        Bundle result = new Bundle();
        result.putSerializable(KEY_RESULT, execute(Uri.parse(arg), extras == null ? null : extras.getSerializable(KEY_DATA)));
        return result;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * A cross-process call that failed: no provider at the uri, or data too large to pass.
     */
    public static class RemoteTooLargeOrConfigException extends RuntimeException {
        public RemoteTooLargeOrConfigException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
