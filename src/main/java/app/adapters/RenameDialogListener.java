/*
 * Applies the rename when the Rename dialog's Done button is pressed, passing the edited text, the
 * playlist and the adapter to App.renamePlaylist.
 */
package app.adapters;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import telvorix.visualplayer.App;

class RenameDialogListener implements DialogInterface.OnClickListener
{
	final PlaylistMenuListener menuListener;
	final EditText input;
	
	RenameDialogListener(PlaylistMenuListener menuListener, EditText input)
	{
		super();
		this.menuListener = menuListener;
		this.input = input;
	}
	
	public void onClick(DialogInterface dialog, int which)
	{
		// A false result from renamePlaylist is reported as a name clash in a short toast.
		if (!App.renamePlaylist(menuListener.longClickListener.context, menuListener.longClickListener.playlist, input.getText().toString(), menuListener.longClickListener.adapter))
		{
			Toast.makeText(menuListener.longClickListener.context, "Playlist with same name already exists!", Toast.LENGTH_SHORT).show();
		}
	}
}
