/*
 * Callback carrying the new integer value after a change.
 */
package telvorix.visualplayer.interfaces;

public interface OnIntChangeListener {

    void onChange(int value);

}
