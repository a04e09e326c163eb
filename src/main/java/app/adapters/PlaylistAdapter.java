/*
 * Lists playlists with their song counts, opens PlaylistActivity on a tap and offers a rename or
 * delete menu on a long press. Binding a row also registers a playlist-change listener with App
 * that rewrites the row's song count whenever it is notified, so the count stays current without
 * rebinding. The long-press handling lives in PlaylistLongClickListener and the dialog listeners
 * it creates, and each of these reaches back to this adapter for deletes and renames.
 */
package app.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import models.Playlist;
import models.Song;
import telvorix.visualplayer.App;
import telvorix.visualplayer.R;
import telvorix.visualplayer.activities.PlaylistActivity;
import telvorix.visualplayer.interfaces.OnPlaylistChangeListener;

public class PlaylistAdapter extends MutableListAdapter<Playlist>
{
	class PlaylistViewHolder extends RecyclerView.ViewHolder
	{
		Context context;

		LinearLayout layout;
		ImageView image;

		TextView name;
		TextView songs;

		public PlaylistViewHolder(Context context, View itemView)
		{
			super(itemView);
			this.context = context;

			this.layout = itemView.findViewById(R.id.rl_playlist_item);
			this.image = itemView.findViewById(R.id.iv_playlist_image);

			this.name = itemView.findViewById(R.id.tv_playlist_item_name);
			this.songs = itemView.findViewById(R.id.tv_playlist_item_songs);
		}
	}
	
	public PlaylistAdapter(ArrayList<Playlist> playlists, int layout)
	{
		this.items = playlists;
		this.layoutRes = layout;
	}
	
	public void bindPlaylist(PlaylistViewHolder holder, int position)
	{
		final Context context = holder.context;
		final Playlist playlist = items.get(position);
		
		holder.name.setText(playlist.name);
		
		String songs = playlist.getSongCount() + " song";
		if (playlist.getSongCount() != 1)
			songs += "s";
		
		holder.songs.setText(songs);
		
		// The tag carries the row holder, so a rebound holder replaces its own earlier listener.
		App.addListener(new OnPlaylistChangeListener("PlaylistRecyclerAdapter.PLAYLIST_CHANGE_LISTENER_TAG" + System.identityHashCode(holder))
		{
			@Override
			public void onPlaylistChanged(Playlist list, Song songNullable, int flag)
			{
				// The listener ignores which playlist changed; it recounts the playlist captured
				// at bind time and writes the result into the captured holder.
				String songs = playlist.getSongCount() + " song";
				if (playlist.getSongCount() != 1)
					songs += "s";
				
				holder.songs.setText(songs);
			}
		});
		
		holder.itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent i = new Intent(context, PlaylistActivity.class);
				i.putExtra("telvorix.visualplayer.KEY_PLAYLIST_ID", playlist.id);
				context.startActivity(i);
			}
		});
		
		// This adapter is passed twice: once as the outer adapter and once as the adapter handed
		// to App's delete and rename calls.
		holder.itemView.setOnLongClickListener(new PlaylistLongClickListener(this, context, playlist, this));
	}

	@Override
	public PlaylistViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		Context context = parent.getContext();
		
		View v = LayoutInflater.from(context).inflate(layoutRes, parent, false);
		
		return new PlaylistViewHolder(context, v);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		bindPlaylist((PlaylistViewHolder) holder, position);
	}
}
