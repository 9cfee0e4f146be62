// Stand-in for the xcoding.commons framework's GenericFragment: the app's support Fragment base,
// on the refresh bus of GenericActivity, with refresh() to run the fragment's loaders anew.
package xcoding.commons.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import xcoding.commons.ui.GenericActivity;
import xcoding.commons.ui.RefreshTypeCallback;

public class GenericFragment extends Fragment {
    /** Ids of the loaders this fragment started, destroyed by refresh(). */
    private final Set<Integer> mLoaderIds = new LinkedHashSet<Integer>();
    private LoaderManager mLoaderManager = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Map<String, RefreshTypeCallback> types = new HashMap<String, RefreshTypeCallback>();
        bindRefreshTypes(types);
        GenericActivity.registerRefreshTypes(this, types);
    }

    @Override
    public void onDestroy() {
        GenericActivity.unregisterRefreshTypes(this);
        super.onDestroy();
    }

    /**
     * Called once at creation; put each refresh type this fragment handles.
     */
    protected void bindRefreshTypes(Map<String, RefreshTypeCallback> binder) {
    }

    /**
     * Destroys this fragment's loaders and creates its view again, so the loaders started while
     * the view is created run anew.
     */
    public void refresh() {
        LoaderManager manager = super.getLoaderManager();
        for (Integer id : mLoaderIds) {
            manager.destroyLoader(id);
        }
        mLoaderIds.clear();
        FragmentManager fragmentManager = getFragmentManager();
        if (isAdded() && fragmentManager != null) {
            fragmentManager.beginTransaction().detach(this).commitAllowingStateLoss();
            fragmentManager.beginTransaction().attach(this).commitAllowingStateLoss();
        }
    }

    /**
     * The support LoaderManager, noting the ids of the loaders started through it.
     */
    @Override
    public LoaderManager getLoaderManager() {
        if (mLoaderManager == null) {
            final LoaderManager manager = super.getLoaderManager();
            mLoaderManager = new LoaderManager() {
                @Override
                public <D> Loader<D> initLoader(int id, Bundle args, LoaderCallbacks<D> callback) {
                    mLoaderIds.add(id);
                    return manager.initLoader(id, args, callback);
                }

                @Override
                public <D> Loader<D> restartLoader(int id, Bundle args, LoaderCallbacks<D> callback) {
                    mLoaderIds.add(id);
                    return manager.restartLoader(id, args, callback);
                }

                @Override
                public void destroyLoader(int id) {
                    mLoaderIds.remove(id);
                    manager.destroyLoader(id);
                }

                @Override
                public <D> Loader<D> getLoader(int id) {
                    return manager.getLoader(id);
                }

                @Override
                public void markForRedelivery() {
                    manager.markForRedelivery();
                }

                @Override
                public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
                    manager.dump(prefix, fd, writer, args);
                }

                @Override
                public boolean hasRunningLoaders() {
                    return manager.hasRunningLoaders();
                }
            };
        }
        return mLoaderManager;
    }
}
