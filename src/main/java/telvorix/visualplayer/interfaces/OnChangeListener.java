/*
 * Callback with no arguments, invoked to signal that something changed.
 */
package telvorix.visualplayer.interfaces;

public interface OnChangeListener {

    void onChange();

}
