package telvorix.visualplayer.interfaces;

/**
 * Fired by LoaderBase once a subclass has stored its results.
 */
public interface OnLoaderFinishListener {

    void onLoaded();

}
