// Stand-in for the xcoding.commons framework's MultiprocessPreferences: preferences shared by the
// app's components. The app runs in one process, so they are backed by the Context's
// SharedPreferences of that name.
package xcoding.commons.util;

import android.content.Context;
import android.content.SharedPreferences;

public final class MultiprocessPreferences {
    private MultiprocessPreferences() {
    }

    public static MultiprocessSharedPreferences getSharedPreferences(Context context, String name) {
        return new MultiprocessSharedPreferences(context.getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    public static class MultiprocessSharedPreferences {
        private final SharedPreferences mPreferences;

        MultiprocessSharedPreferences(SharedPreferences preferences) {
            mPreferences = preferences;
        }

        public Editor edit() {
            return new Editor(mPreferences.edit());
        }

        public String getString(String key, String defValue) {
            return mPreferences.getString(key, defValue);
        }

        public int getInt(String key, int defValue) {
            return mPreferences.getInt(key, defValue);
        }

        public long getLong(String key, long defValue) {
            return mPreferences.getLong(key, defValue);
        }

        public boolean getBoolean(String key, boolean defValue) {
            return mPreferences.getBoolean(key, defValue);
        }
    }

    /**
     * Collects changes until commit; it can be reused after a commit.
     */
    public static class Editor {
        private final SharedPreferences.Editor mEditor;

        Editor(SharedPreferences.Editor editor) {
            mEditor = editor;
        }

        public Editor putString(String key, String value) {
            mEditor.putString(key, value);
            return this;
        }

        public Editor putInt(String key, int value) {
            mEditor.putInt(key, value);
            return this;
        }

        public Editor putLong(String key, long value) {
            mEditor.putLong(key, value);
            return this;
        }

        public Editor putBoolean(String key, boolean value) {
            mEditor.putBoolean(key, value);
            return this;
        }

        public boolean commit() {
            return mEditor.commit();
        }
    }
}
