/*
 * Shows each Album as a row of the given layout and opens AlbumActivity when a row is tapped.
 * onCreateViewHolder inflates a row, and the ViewHolder finds its child views once.
 * onBindViewHolder then fills those views for a position and sets the tap handler. Storage of the
 * list, item edits and animated updates come from FilterableRecyclerAdapter, whose fields the
 * constructor fills.
 */
package telvorix.visualplayer.adapters;

import android.content.Context;
import android.content.Intent;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import telvorix.visualplayer.App;
import telvorix.visualplayer.R;
import telvorix.visualplayer.activities.AlbumActivity;
import models.Album;

public class AlbumsRecyclerAdapter extends FilterableRecyclerAdapter<Album, AlbumsRecyclerAdapter.ViewHolder> {

    /**
     * The list is stored by reference, not copied, so later edits through the adapter change the
     * caller's list. The layout must contain the listitem_album_* ids, because the ViewHolder
     * casts what it finds there.
     */
    public AlbumsRecyclerAdapter(ArrayList<Album> data, int layoutResourceId) {
        this.data = data;
        this.layoutResourceId = layoutResourceId;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        // attachToRoot is false because RecyclerView attaches the row itself; the parent only
        // supplies layout params.
        View itemView = inflater.inflate(layoutResourceId, parent, false);

        return new ViewHolder(context, itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Context finalContext = holder.context;
        final Album item = data.get(position);
        TextView name = holder.name;
        ImageView art = holder.art;
        TextView artist = holder.artist;
        TextView songsCount = holder.songsCount;

        name.setText(item.name);
        item.loadCover(finalContext, art);
        artist.setText(item.getArtist().name);
        // For example, 1 gives "1 song", while 0 or 3 gives "0 songs" or "3 songs".
        String songsCountText = item.songCount + " song";
        if (item.songCount != 1) songsCountText += "s";
        songsCount.setText(songsCountText);

        // Holders are reused, so each bind replaces the listener, and the new one captures this
        // position's album.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(finalContext, AlbumActivity.class);
                intent.putExtra("telvorix.visualplayer.KEY_ALBUM_ID", item.id);
                // An all-songs album is also identified by its first artist's index in
                // App.getArtists(); this needs a non-empty artists list, and indexOf gives -1 if
                // the artist is not there.
                if (item.allSongsAlbum) {
                    intent.putExtra("telvorix.visualplayer.KEY_ALLSONGS_ALBUM_ARTIST_INDEX", App.getArtists().indexOf(item.artists.get(0)));
                }
                finalContext.startActivity(intent);
            }
        });
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        Context context;

        LinearLayout container;

        ImageView art;
        TextView name;
        TextView artist;
        TextView songsCount;

        public ViewHolder (Context context, View itemView) {
            super(itemView);
            this.context = context;

            container = (LinearLayout) itemView.findViewById(R.id.listitem_album_container);

            art = (ImageView) itemView.findViewById(R.id.listitem_album_art);
            name = (TextView) itemView.findViewById(R.id.listitem_album_name);
            artist = (TextView) itemView.findViewById(R.id.listitem_album_artist);
            songsCount = (TextView) itemView.findViewById(R.id.listitem_album_songscount);
        }
    }
}
