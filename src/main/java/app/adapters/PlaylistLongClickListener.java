/*
 * Handles a long press on a playlist row by showing a two-item Rename/Delete menu whose choices go
 * to PlaylistMenuListener. Its fields are what the dialog listeners read back.
 */
package app.adapters;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AlertDialog.Builder;

import models.Playlist;

class PlaylistLongClickListener implements View.OnLongClickListener
{
	final PlaylistAdapter outerAdapter;
	final Context context;
	final Playlist playlist;
	final PlaylistAdapter adapter;
	
	PlaylistLongClickListener(PlaylistAdapter outerAdapter, Context context, Playlist playlist, PlaylistAdapter adapter)
	{
		super();
		this.outerAdapter = outerAdapter;
		this.context = context;
		this.playlist = playlist;
		this.adapter = adapter;
	}

	public boolean onLongClick(View v)
	{
		Builder builder = new Builder(context);
		
		builder.setItems(new String[] {"Rename", "Delete"}, new PlaylistMenuListener(this));
		builder.create().show();
		
		// Returning true marks the long press as consumed, so no ordinary click follows it.
		return true;
	}
}
