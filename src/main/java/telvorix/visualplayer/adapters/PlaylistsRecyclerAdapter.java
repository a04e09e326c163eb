/*
 * Lists playlists with their song counts, keeps each count current and lets the user open, rename
 * or delete a playlist. Each bind registers an OnPlaylistChangeListener with App that rewrites
 * that row's count. A tap opens PlaylistActivity with the playlist id. A long press shows a
 * Rename/Delete menu whose dialogs call App and then reload the adapter from App.getPlaylists().
 * List storage and animations come from FilterableRecyclerAdapter.
 */
package telvorix.visualplayer.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import telvorix.visualplayer.App;
import telvorix.visualplayer.R;
import telvorix.visualplayer.activities.PlaylistActivity;
import models.Playlist;
import models.Song;
import utils.MathUtils;
import telvorix.visualplayer.interfaces.OnPlaylistChangeListener;

public class PlaylistsRecyclerAdapter extends FilterableRecyclerAdapter<Playlist, PlaylistsRecyclerAdapter.ViewHolder> {

    /**
     * Prefix for listener tags, with the row holder's identity hash appended, so a rebound holder
     * replaces its own earlier listener.
     */
    public static final String PLAYLIST_CHANGE_LISTENER_TAG = "PlaylistRecyclerAdapter.PLAYLIST_CHANGE_LISTENER_TAG";

    /**
     * The list is stored by reference; the layout must provide the listitem_playlist_* ids.
     */
    public PlaylistsRecyclerAdapter(ArrayList<Playlist> data, int layoutResourceId) {
        this.data = data;
        this.layoutResourceId = layoutResourceId;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        View itemView = inflater.inflate(layoutResourceId, parent, false);

        return new ViewHolder(context, itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Context finalContext = holder.context;
        final Playlist item = data.get(position);
        // Refreshed from App's playlists after a rename or delete.
        final PlaylistsRecyclerAdapter adapter = this;
        TextView name = holder.name;
        // Final so the change listener below can write to this holder's count view.
        final TextView songsCount = holder.songsCount;

        name.setText(item.name);
        String songsCountText = item.getSongCount() + " song";
        if (item.getSongCount() != 1) songsCountText += "s";
        songsCount.setText(songsCountText);

        // The listener ignores its playlist, song and action arguments. Any reported change
        // recomputes the text from the playlist captured at this bind, using the same pluralising
        // as above.
        OnPlaylistChangeListener listener = new OnPlaylistChangeListener(PLAYLIST_CHANGE_LISTENER_TAG + System.identityHashCode(holder)) {
            @Override
            public void onPlaylistChanged(Playlist playlist, Song song, int action) {
                String songsCountText = item.getSongCount() + " song";
                if (item.getSongCount() != 1) songsCountText += "s";
                songsCount.setText(songsCountText);
            }
        };
        // A fresh listener is registered on every bind, with a tag derived from this holder.
        App.addListener(listener);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(finalContext, PlaylistActivity.class);
                intent.putExtra("telvorix.visualplayer.KEY_PLAYLIST_ID", item.id);
                finalContext.startActivity(intent);
            }
        });

        // Returning true marks the long press as handled, so the tap handler does not also open
        // the playlist.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(finalContext);
                // The index of each label is the value of which in the switch below, so the two
                // must be reordered together.
                String[] actions = {"Rename", "Delete"};
                alertBuilder.setItems(actions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AlertDialog.Builder nestedAlertBuilder;
                        switch (which) {
                            case 0: // Rename
                                nestedAlertBuilder = new AlertDialog.Builder(finalContext);
                                final EditText inputView = new EditText(finalContext);
                                inputView.setText(item.name);
                                nestedAlertBuilder.setTitle("Rename");
                                // Spacing around the field is 30 on the left, top and right, and 0
                                // at the bottom.
                                nestedAlertBuilder.setView(inputView, 30, 30, 30, 0);
                                nestedAlertBuilder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The list is reloaded whether or not the rename worked;
                                        // only a false result shows the toast.
                                        boolean renamed = App.renamePlaylist(finalContext, item, inputView.getText().toString(), null);
                                        adapter.setData(App.getPlaylists());
                                        if (!renamed)
                                            Toast.makeText(finalContext, "Playlist with same name already exists!", Toast.LENGTH_SHORT).show();
                                    }
                                });
                                nestedAlertBuilder.setNegativeButton("Cancel", null);
                                // show() returns the dialog, which is handed to MathUtils together
                                // with the field to bring up the keyboard.
                                MathUtils.showSoftInput(nestedAlertBuilder.show(), inputView);
                                break;
                            case 1: // Delete
                                // Only a playlist with songs asks for confirmation; an empty one
                                // is deleted at once, and both paths reload the list the same way.
                                if (item.getSongCount() != 0) {
                                    nestedAlertBuilder = new AlertDialog.Builder(finalContext);
                                    nestedAlertBuilder.setMessage("Do you really want to delete playlist \"" + item.name + "\"?");
                                    nestedAlertBuilder.setNegativeButton("Cancel", null);
                                    nestedAlertBuilder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            App.deletePlaylist(finalContext, item, null);
                                            adapter.setData(App.getPlaylists());
                                        }
                                    });
                                    nestedAlertBuilder.create().show();
                                } else {
                                    App.deletePlaylist(finalContext, item, null);
                                    adapter.setData(App.getPlaylists());
                                }
                                break;
                        }
                    }
                });
                alertBuilder.create().show();
                return true;
            }
        });
    }

    /**
     * Holds the row's views, found once per inflated row, plus the context used to start
     * activities and build dialogs.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        Context context;

        LinearLayout container;

        ImageView art;
        TextView name;
        TextView songsCount;

        public ViewHolder(Context context, View itemView) {
            super(itemView);
            this.context = context;

            container = (LinearLayout) itemView.findViewById(R.id.listitem_playlist_container);

            art = (ImageView) itemView.findViewById(R.id.listitem_playlist_art);
            name = (TextView) itemView.findViewById(R.id.listitem_playlist_name);
            songsCount = (TextView) itemView.findViewById(R.id.listitem_playlist_songscount);
        }
    }
}
