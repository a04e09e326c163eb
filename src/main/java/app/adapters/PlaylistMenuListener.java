/*
 * Acts on the choice from the long-press menu, where which is 0 for Rename and 1 for Delete,
 * matching the order of the menu's items.
 */
package app.adapters;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AlertDialog.Builder;

import telvorix.visualplayer.App;
import utils.MathUtils;

class PlaylistMenuListener implements DialogInterface.OnClickListener
{
	final PlaylistLongClickListener longClickListener;
	
	PlaylistMenuListener(PlaylistLongClickListener longClickListener)
	{
		super();
		this.longClickListener = longClickListener;
	}
	
	public void onClick(DialogInterface dialog, int which)
	{
		switch (which)
		{
		case 0:
			Builder rBuilder = new Builder(longClickListener.context);
			
			// The field starts with the current name so it can be edited in place.
			EditText t = new EditText(longClickListener.context);
			t.setText(longClickListener.playlist.name);
			
			rBuilder.setTitle("Rename");
			// The text field is inset 30 pixels on the left, top and right inside the dialog.
			rBuilder.setView(t, 30, 30, 30, 0);
			
			rBuilder.setPositiveButton("Done", new RenameDialogListener(this, t));
			rBuilder.setNegativeButton("Cancel", null);
			
			AlertDialog d = rBuilder.show();
			
			MathUtils.showSoftInput(d, t);
			break;
			
		case 1:
			// An empty playlist is deleted at once. A playlist with songs first asks for
			// confirmation, and DeleteDialogListener carries out the deletion.
			if (longClickListener.playlist.getSongCount() == 0)
			{
				App.deletePlaylist(longClickListener.context, longClickListener.playlist, longClickListener.adapter);
			}
			else
			{
				Builder delBuilder = new Builder(longClickListener.context);
				
				delBuilder.setMessage("Do you really want to delete playlist \"" + longClickListener.playlist.name + "\"?");
				delBuilder.setNegativeButton("Cancel", null);
				delBuilder.setPositiveButton("Delete", new DeleteDialogListener(this));
				
				AlertDialog d2 = delBuilder.create();
				d2.show();
			}
			break;
		}
	}
}
