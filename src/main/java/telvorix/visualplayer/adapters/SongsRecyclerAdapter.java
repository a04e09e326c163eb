/*
 * Shows a list of songs in a RecyclerView in one of four modes read from params[0]. Default and
 * playlist modes highlight the song now playing, play a song on click and open a four-action
 * dialog on long press. Editable mode shows a reorder handle that reports drag starts. Selectable
 * mode shows a checkbox and toggles a set of row positions on click. onCreateViewHolder shapes
 * each row for the mode, and onBindViewHolder fills in text, colors and listeners. The song-click
 * and drag listeners are set by callers after construction, and events are dropped while they are
 * null.
 */
package telvorix.visualplayer.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import androidx.core.view.MotionEventCompat;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import telvorix.visualplayer.App;
import telvorix.visualplayer.R;
import models.Playlist;
import models.Song;
import telvorix.visualplayer.interfaces.OnDragStartListener;
import telvorix.visualplayer.interfaces.OnSongClickListener;

public class SongsRecyclerAdapter extends FilterableRecyclerAdapter<Song, SongsRecyclerAdapter.ViewHolder> {

    /**
     * Mode values compared with params[0]. Any value outside 0 to 3 takes the same branches as
     * DEFAULT_MENU in every switch and comparison below.
     */
    public static final int DEFAULT_MENU = 0;
    public static final int PLAYLIST_MENU = 1;
    public static final int EDITABLE = 2;
    public static final int SELECTABLE = 3;

    // params[0] is the list mode; in PLAYLIST_MENU mode params[1] is the playlist id
    long[] params;
    private OnDragStartListener onDragListener;
    /**
     * Holds row indexes into data, not song ids. onBindViewHolder reads it to draw each row's
     * checked state.
     */
    private Set<Integer> selectedItems = new HashSet<>();

    public void selectItem(int position) {
        selectedItems.add(position);
    }

    public void deselectItem(int position) {
        selectedItems.remove(position);
    }

    /**
     * Returns the new state. For example, on an empty set toggleItem(3) adds 3 and returns true,
     * and a second call removes it and returns false.
     */
    public boolean toggleItem(int position) {
        if (selectedItems.contains(position)) {
            deselectItem(position);
            return false;
        } else {
            selectItem(position);
            return true;
        }
    }

    public boolean isSelected(int position) {
        return selectedItems.contains(position);
    }

    /**
     * Returns the adapter's own set, not a copy, so changes a caller makes show up in later binds.
     */
    public Set<Integer> getSelection() {
        return selectedItems;
    }

    /**
     * Only empties the set; rows already drawn keep their checked look until they are rebound.
     */
    public void clearSelection() {
        selectedItems.clear();
    }

    /**
     * data and layoutResourceId are not declared in this class, so they come from the superclass;
     * PLAYLIST_MENU mode needs a params array of length at least 2 because removal reads
     * params[1].
     */
    public SongsRecyclerAdapter(ArrayList<Song> data, int layoutResourceId, long[] params) {
        this.data = data;
        this.layoutResourceId = layoutResourceId;
        this.params = params;

        // Falling back to {0} keeps params[0] readable in every method and makes the mode
        // DEFAULT_MENU.
        if (params == null || params.length == 0)
            this.params = new long[]{0};
    }

    public SongsRecyclerAdapter(ArrayList<Song> data, int layoutResourceId) {
        this(data, layoutResourceId, null);
    }

    public void setOnDragListener(OnDragStartListener onDragListener) {
        this.onDragListener = onDragListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        // The cast to ViewGroup is needed for removeView, so the row layout's root must be a
        // ViewGroup or this throws ClassCastException.
        ViewGroup itemView = (ViewGroup) inflater.inflate(layoutResourceId, parent, false);
        switch ((int) params[0]) {
            case EDITABLE:
                // The duration view is removed before the ViewHolder is built, so in editable and
                // selectable modes holder.duration is null.
                itemView.removeView(itemView.findViewById(R.id.listitem_song_duration));
                itemView.findViewById(R.id.listitem_song_reorder).setVisibility(View.VISIBLE);
                break;
            case SELECTABLE:
                itemView.removeView(itemView.findViewById(R.id.listitem_song_duration));
                itemView.findViewById(R.id.listitem_song_chceked).setVisibility(View.VISIBLE);
                break;
        }

        return new ViewHolder(context, itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final Context finalContext = holder.context;
        final Song song = data.get(position);

        // When holder.duration is null (editable and selectable modes), or a song lacks an artist
        // or duration, setText throws. The empty catch then swallows it after the earlier fields
        // are already set.
        try {
            holder.name.setText(song.title);
            holder.artist.setText(song.artist.name);
            holder.duration.setText(song.duration.text);
        } catch (NullPointerException ex) {}

        // These drawables and colors are loaded again from resources on every bind.
        final Drawable drawableBG = finalContext.getResources().getDrawable(R.drawable.highlight);
        final Drawable activeDrawableBG = finalContext.getResources().getDrawable(R.drawable.highlight_color);
        final int colorFG = Color.WHITE;
        final int activeColorFG = finalContext.getResources().getColor(R.color.colorPrimary);

        // Editable mode matches neither branch, so its rows keep the layout's own background and
        // text color.
        if (params[0] == SELECTABLE) {
            if (isSelected(position)) {
                holder.view.setBackgroundColor(finalContext.getResources().getColor(R.color.highlight_color));
                holder.checked.setChecked(true);
            } else {
                holder.view.setBackgroundDrawable(drawableBG);
                holder.checked.setChecked(false);
            }
        } else if (params[0] != EDITABLE) {
            // A negative current index means no song is current and skips the list lookup, which
            // would fail at index -1. For example, with index 2 and getSongs().get(2).id equal to
            // song.id, the row gets the active background and primary-color title.
            if (App.getCurrentIndex() >= 0 && song.id == App.getSongs().get(App.getCurrentIndex()).id) {
                holder.view.setBackgroundDrawable(activeDrawableBG);
                holder.name.setTextColor(activeColorFG);
            } else {
                holder.view.setBackgroundDrawable(drawableBG);
                holder.name.setTextColor(colorFG);
            }
        }

        if (params[0] == SELECTABLE) {
            // The captured bind-time position is toggled, and only that row is rebound so its
            // background and checkbox are redrawn from the set.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleItem(position);
                    notifyItemChanged(position);
                }
            });
        } else {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onSongClickListener != null)
                        onSongClickListener.onSongClick(finalContext, song);
                }
            });
        }
        // Returning true consumes every touch on the handle. Only ACTION_DOWN starts a drag, and
        // the holder passed along lets the listener find the row being moved.
        if (params[0] == EDITABLE || params[0] == SELECTABLE) {
            holder.reorderHandle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                        if (onDragListener != null)
                            onDragListener.onDragStart(holder);
                    }
                    return true;
                }
            });
        } else {
            // The action order here must match the which values 0 to 3 in the switch below. Labels
            // 1 and 2 depend on favorites membership and on the mode.
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(finalContext);

                    // Taken once when the dialog opens; case 1 acts on this snapshot without
                    // checking again.
                    final boolean addToFavourites = !App.getFavorites().contains(song);

                    final String[] actions = {"Play", addToFavourites ? "Add to Favourites" : "Remove from Favourites", params[0] != PLAYLIST_MENU ? "Add to Playlist" : "Remove from this Playlist", "Details"};
                    alertBuilder.setItems(actions, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    if (onSongClickListener != null)
                                        onSongClickListener.onSongClick(finalContext, song);
                                    break;
                                case 1:
                                    if (addToFavourites)
                                        App.addToFavorites(song);
                                    else
                                        App.removeFromFavorites(song);
                                    notifyItemChanged(position);
                                    break;
                                case 2:
                                    // The song is removed from the stored playlist (params[1] is
                                    // its id) and then from this adapter's data at the row's
                                    // current position (an earlier removal may have moved it), so
                                    // the row disappears without a reload.
                                    if (params[0] == PLAYLIST_MENU) {
                                        App.removeFromPlaylist(finalContext, App.findPlaylistById(params[1]), song);
                                        removeItem(holder.getAdapterPosition());
                                    } else {
                                        AlertDialog.Builder addToPlaylistAlertBuilder = new AlertDialog.Builder(finalContext);
                                        // Names follow the order of App.getPlaylists(), so the
                                        // index picked in the inner dialog selects the same
                                        // playlist.
                                        String[] playlistsNames = new String[App.getPlaylists().size()];
                                        for (int i = 0; i < App.getPlaylists().size(); i++)
                                            playlistsNames[i] = App.getPlaylists().get(i).name;

                                        addToPlaylistAlertBuilder.setItems(playlistsNames, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                App.addSongToPlaylist(finalContext, App.getPlaylists().get(which), song, true);
                                            }
                                        });
                                        addToPlaylistAlertBuilder.show();
                                    }
                                    break;
                                case 3:
                                    // song.track is joined with "" so setText gets text; an int
                                    // passed to setText would be read as a resource id.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(finalContext);
                                    builder.setTitle(song.title);

                                    // Casts the context to Activity, so this works only when the
                                    // list's parent view was created with an Activity context.
                                    View detailsView = ((Activity) finalContext).getLayoutInflater().inflate(R.layout.alert_song_details, null);
                                    ((TextView) detailsView.findViewById(R.id.alert_song_details_artist)).setText(song.artist.name);
                                    ((TextView) detailsView.findViewById(R.id.alert_song_details_album)).setText(song.album.name);
                                    ((TextView) detailsView.findViewById(R.id.alert_song_details_duration)).setText(song.duration.text);
                                    ((TextView) detailsView.findViewById(R.id.alert_song_details_orderinalbum)).setText("" + song.track);
                                    ((TextView) detailsView.findViewById(R.id.alert_song_details_genres)).setText(song.getGenresString());
                                    ((TextView) detailsView.findViewById(R.id.alert_song_details_type)).setText(song.mimeType);
                                    ((TextView) detailsView.findViewById(R.id.alert_song_details_size)).setText(song.size);
                                    ((TextView) detailsView.findViewById(R.id.alert_song_details_date)).setText(song.dateModified);

                                    builder.setView(detailsView);
                                    // The button has a null listener, so pressing it only
                                    // dismisses the dialog.
                                    builder.setPositiveButton("Cancel", null);
                                    builder.create().show();
                                    break;
                            }
                        }
                    });
                    alertBuilder.create().show();

                    return true;
                }
            });
        }
    }

    /**
     * Set by callers; a plain row click and the Play action both do nothing while it is null.
     */
    OnSongClickListener onSongClickListener;
    public void setOnSongClickListener(OnSongClickListener onSongClickListener) {
        this.onSongClickListener = onSongClickListener;
    }

    /**
     * Looks up a row's subviews once, when the row is created. A field is null when the layout
     * lacks that id or onCreateViewHolder removed the view.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        Context context;
        View view;
        TextView name;
        TextView artist;
        TextView duration;
        ImageButton reorderHandle;
        CheckBox checked;

        public ViewHolder(Context context, View itemView) {
            super(itemView);
            this.context = context;
            this.view = itemView;

            name = (TextView) itemView.findViewById(R.id.listitem_song_name);
            artist = (TextView) itemView.findViewById(R.id.listitem_song_artist);
            duration = (TextView) itemView.findViewById(R.id.listitem_song_duration);
            reorderHandle = (ImageButton) itemView.findViewById(R.id.listitem_song_reorder);
            checked = (CheckBox) itemView.findViewById(R.id.listitem_song_chceked);
        }
    }

}
