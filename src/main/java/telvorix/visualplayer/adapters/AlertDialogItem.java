/*
 * A plain holder pairing a text with an icon resource id.
 */
package telvorix.visualplayer.adapters;

public class AlertDialogItem {
    public String text;
    public int iconId;

    public AlertDialogItem(String text, int iconId) {
        this.text = text;
        this.iconId = iconId;
    }
}
