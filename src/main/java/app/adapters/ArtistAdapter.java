/*
 * Lists artists by name in a RecyclerView and opens ArtistActivity for a tapped row. Rows are
 * inflated from the layout resource given to the constructor. Each bind looks up the artist at
 * that position in the shared item list, writes its name and replaces the row's click listener.
 */
package app.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import models.Artist;
import telvorix.visualplayer.R;
import telvorix.visualplayer.activities.ArtistActivity;

public class ArtistAdapter extends MutableListAdapter<Artist>
{
	/**
	 * Holds the parent's context, used to start the activity, and the name view, looked up once
	 * per inflated row.
	 */
	class ArtistViewHolder extends RecyclerView.ViewHolder
    {
		Context context;
		
        View view;
        TextView name;

        public ArtistViewHolder(Context context, View itemView)
        {
            super(itemView);
            this.context = context;
            this.view = itemView;
            name = (TextView) itemView.findViewById(R.id.tv_artist_item_name);
        }
    }
     
	public ArtistAdapter(ArrayList<Artist> artists, int layout)
	{
		this.items = artists;
		this.layoutRes = layout;
	}

	public void bindArtist(ArtistViewHolder holder, int position)
	{
		final Context context = holder.context;
		final Artist artist = items.get(position);
		
		holder.name.setText(artist.name);
		
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(context, ArtistActivity.class);
				// The artist is passed by its name, the only value put in the intent.
				i.putExtra("telvorix.visualplayer.KEY_ARTIST_NAME", artist.name);
				context.startActivity(i);
			}
		});
	}
	
	@Override
	public ArtistViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
        Context context = parent.getContext();
		
		View v = LayoutInflater.from(context).inflate(layoutRes, parent, false);
        
        return new ArtistViewHolder(context, v);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		bindArtist((ArtistViewHolder) holder, position);
	}
}
