/*
 * Base for the MediaStore cursor loaders. Subclasses set context, build a CursorLoader, copy the
 * rows into App's shared lists, and then call super.onLoadFinished to notify the registered
 * listener. Because super is called last, the listener runs after the results are stored.
 */
package telvorix.visualplayer.loaders;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;

import java.util.ArrayList;

import telvorix.visualplayer.data.Utils;
import telvorix.visualplayer.interfaces.OnLoaderFinishListener;

public abstract class DataLoader implements LoaderManager.LoaderCallbacks<Cursor> {

    protected Context context;

    /**
     * Only one listener is held; setting another replaces it, and setting null means no one is
     * notified.
     */
    private OnLoaderFinishListener onLoaderFinishListener;

    public void setOnLoaderFinishListener(OnLoaderFinishListener listener) {
        this.onLoaderFinishListener = listener;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (onLoaderFinishListener != null) onLoaderFinishListener.onLoaderFinished();
    }

    protected <T> T addIfNotIn(T object, ArrayList<T> list) {
        return Utils.addIfNotIn(object, list);
    }

    protected <T> T getIfIn(T object, ArrayList<T> list) {
        return Utils.getIfIn(object, list);
    }

}
