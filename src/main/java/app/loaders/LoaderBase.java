/*
 * Shared base for the media loaders: it holds the Context each subclass query needs and an
 * optional listener that deliverResult notifies once a subclass has stored its data.
 */
package app.loaders;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;

import java.util.ArrayList;

import telvorix.visualplayer.interfaces.OnLoaderFinishListener;
import utils.MathUtils;

public abstract class LoaderBase implements LoaderManager.LoaderCallbacks {
    protected Context context;
    private OnLoaderFinishListener callback = null;

    // Helper methods

    protected Object addToList(Object obj, ArrayList list) {
        return MathUtils.findOrAdd(obj, list);
    }

    /**
     * Same call as addToList; both pass straight to MathUtils.findOrAdd and return its result.
     */
    protected Object intern(Object obj, ArrayList list) {
        return MathUtils.findOrAdd(obj, list);
    }

    // Notify the listener, if one is set, that loading is done

    public void deliverResult(Loader loader, Cursor data) {
        // With no listener set, finishing a load has no further effect.
        if (callback != null)
            callback.onLoaded();
    }

    // Set call back method

    public void setCallback(OnLoaderFinishListener cb) {
        callback = cb;
    }
}
