package telvorix.visualplayer.interfaces;

/**
 * Fired by DataLoader once a subclass has stored its results.
 */
public interface OnLoaderFinishListener {

    void onLoaderFinished();

}
