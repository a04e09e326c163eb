/*
 * Shows albums in a RecyclerView, one inflated row per album with its title, cover, artist and a
 * song count, and opens AlbumActivity when a row is tapped. onCreateViewHolder inflates the layout
 * given to the constructor and keeps the parent's context in the holder. onBindViewHolder hands
 * each holder to bindAlbum, which fills the views from the album at that position in the shared
 * item list.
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

import models.Album;
import telvorix.visualplayer.App;
import telvorix.visualplayer.R;
import telvorix.visualplayer.activities.AlbumActivity;

public class AlbumAdapter extends MutableListAdapter<Album>
{
	/**
	 * Caches the row's views, looked up once per inflated row, so rebinding only sets their
	 * contents.
	 */
	class AlbumViewHolder extends RecyclerView.ViewHolder
	{
		Context context;

		LinearLayout layout;
		ImageView cover;

		TextView title;
		TextView artist;
		TextView songs;

		public AlbumViewHolder(Context context, View itemView)
		{
			super(itemView);
			this.context = context;

			this.layout = itemView.findViewById(R.id.rl_album_item);
			this.cover = itemView.findViewById(R.id.iv_album_cover);

			this.title = itemView.findViewById(R.id.tv_album_item_title);
			this.artist = itemView.findViewById(R.id.tv_album_item_artist);
			this.songs = itemView.findViewById(R.id.tv_album_item_songs);
		}
	}
	
	public AlbumAdapter(ArrayList<Album> albums, int layout)
	{
		this.items = albums;
		this.layoutRes = layout;
	}
	
	public void bindAlbum(AlbumViewHolder holder, int position)
	{
		final Context context = holder.context;
		final Album album = items.get(position);
		
		holder.title.setText(album.name);
		
		album.loadCover(context, holder.cover);
		
		holder.artist.setText(album.getArtist().name);
		
		// Only a count of exactly one is singular: 1 gives "1 song", while 0 and 3 give "0 songs"
		// and "3 songs".
		String songs = album.songCount + " song";
		if (album.songCount != 1)
			songs += "s";
		
		holder.songs.setText(songs);
		
		holder.itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent i = new Intent(context, AlbumActivity.class);
				// The album is passed to the activity by its id, not as an object, under a fixed
				// string key.
				i.putExtra("telvorix.visualplayer.KEY_ALBUM_ID", album.id);
				
				if (album.allSongsAlbum)
				{
					// The all-songs album is found through its artist's index in the artist list.
					i.putExtra("telvorix.visualplayer.KEY_ALLSONGS_ALBUM_ARTIST_INDEX", App.getArtists().indexOf(album.getArtist()));
				}
				
				context.startActivity(i);
			}
		});
	}

	@Override
	public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		Context context = parent.getContext();
		
		View v = LayoutInflater.from(context).inflate(layoutRes, parent, false);
		
		return new AlbumViewHolder(context, v);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		bindAlbum((AlbumViewHolder) holder, position);
		
	}
}
