/*
 * Confirms a deletion from the delete dialog's positive button: it reaches the context, playlist
 * and adapter through the menu listener's long-click listener and asks App to delete the playlist.
 */
package app.adapters;

import android.content.DialogInterface;

import telvorix.visualplayer.App;

class DeleteDialogListener implements DialogInterface.OnClickListener
{
	final PlaylistMenuListener menuListener;
	
	DeleteDialogListener(PlaylistMenuListener menuListener)
	{
		super();
		this.menuListener = menuListener;
	}
	
	public void onClick(DialogInterface dialog, int which)
	{
		App.deletePlaylist(menuListener.longClickListener.context, menuListener.longClickListener.playlist, menuListener.longClickListener.adapter);
	}
}
