/*
 * Lists genres with their song counts in a RecyclerView and opens GenreActivity for a tapped row.
 * Each holder keeps the parent's context and its views. bindGenre reads the genre at the given
 * position and sets the row's text and click listener.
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

import models.Genre;
import telvorix.visualplayer.App;
import telvorix.visualplayer.R;
import telvorix.visualplayer.activities.GenreActivity;

public class GenreAdapter extends MutableListAdapter<Genre>
{
	class GenreViewHolder extends RecyclerView.ViewHolder
	{
		Context context;

		LinearLayout layout;
		ImageView image;

		TextView name;
		TextView songs;

		public GenreViewHolder(Context context, View itemView)
		{
			super(itemView);
			this.context = context;

			this.layout = itemView.findViewById(R.id.rl_genre_item);
			this.image = itemView.findViewById(R.id.iv_genre_image);

			this.name = itemView.findViewById(R.id.tv_genre_item_name);
			this.songs = itemView.findViewById(R.id.tv_genre_item_songs);
		}
	}
	
	public GenreAdapter(ArrayList<Genre> genres, int layout)
	{
		this.items = genres;
		this.layoutRes = layout;
	}
	
	public void bindGenre(GenreViewHolder holder, int position)
	{
		final Context context = holder.context;
		final Genre genre = items.get(position);
		
		holder.name.setText(genre.name);
		
		// Same plural rule as the other adapters: only a count of exactly 1 drops the "s".
		String songs = genre.getSongCount() + " song";
		if (genre.getSongCount() != 1)
			songs += "s";
		
		holder.songs.setText(songs);
		
		holder.itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent i = new Intent(context, GenreActivity.class);
				// The genre is passed by its position in App's genre list, not in this adapter's
				// list. That position comes from indexOf, which compares by equals and gives -1
				// for a genre not in that list.
				i.putExtra("telvorix.visualplayer.KEY_GENRE_INDEX", App.getGenres().indexOf(genre));
				context.startActivity(i);
			}
		});
	}

	@Override
	public GenreViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		Context context = parent.getContext();
		
		View v = LayoutInflater.from(context).inflate(layoutRes, parent, false);
		
		return new GenreViewHolder(context, v);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		bindGenre((GenreViewHolder) holder, position);
	}
}
