/*
 * Binds Song items from the inherited items list into rows inflated from layoutRes, and mode[0]
 * chooses how each row behaves. Mode 2 shows a drag handle, mode 3 shows a checkbox and toggles
 * positions in selectedPositions, and other modes highlight the song App reports as current. Taps
 * go to clickListener, and in modes 2 and 3 touches on the handle go to dragListener. In every
 * other mode a long press opens the SongLongClickListener menu, which reads this adapter's mode
 * and items.
 */
package app.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import models.Song;
import telvorix.visualplayer.App;
import telvorix.visualplayer.R;
import telvorix.visualplayer.interfaces.OnDragStartListener;
import telvorix.visualplayer.interfaces.OnSongClickListener;

public class SongAdapter extends MutableListAdapter {
    OnSongClickListener clickListener;
    /**
     * Element 0 picks the row behaviour; in mode 1, SongMenuListener reads element 1 as the id of
     * the playlist being shown.
     */
    long[] mode;
    /**
     * Holds boxed int positions, so a selection belongs to a list slot rather than to a song.
     */
    private Set selectedPositions = new HashSet();
    private OnDragStartListener dragListener;

    public SongAdapter(ArrayList items, int layoutRes) {
        this(items, layoutRes, null);
    }

    public SongAdapter(ArrayList items, int layoutRes, long[] mode) {
        this.items = items;
        this.layoutRes = layoutRes;
        this.mode = mode;
        // A null or empty array becomes {0}, so every later mode[0] read is in range and falls
        // into the default branches.
        if (mode == null || mode.length == 0) {
            this.mode = new long[]{0};
        }
    }

    /**
     * Returns the new state: true when the position was just added, false when it was just
     * removed.
     */
    public boolean toggleSelection(int position) {
        if (this.selectedPositions.contains(position)) {
            deselect(position);
            return false;
        }
        select(position);
        return true;
    }

    public void deselect(int position) {
        this.selectedPositions.remove(position);
    }

    public void select(int position) {
        this.selectedPositions.add(position);
    }

    /**
     * Returns the live set itself, so callers that change it change what isSelected reports.
     */
    public Set getSelectedPositions() {
        return this.selectedPositions;
    }

    public boolean isSelected(int position) {
        return this.selectedPositions.contains(position);
    }

    public void setDragListener(OnDragStartListener onStartDragListener) {
        this.dragListener = onStartDragListener;
    }

    @Override
    public SongViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        final Context context = viewGroup.getContext();
        ViewGroup itemLayout = (ViewGroup) LayoutInflater.from(context).inflate(this.layoutRes, viewGroup, false);
        // Only values 2 and 3 alter the inflated row: each removes content_toggle and shows a
        // control in its place, the drag handle for 2 and the checkbox for 3.
        switch ((int) this.mode[0]) {
            case 2:
            case 3:
                if (this.mode[0] == 2) {
                    itemLayout.removeView(itemLayout.findViewById(R.id.content_toggle));
                    itemLayout.findViewById(R.id.song_drag).setVisibility(View.VISIBLE);
                }
                if (this.mode[0] == 3) {
                    itemLayout.removeView(itemLayout.findViewById(R.id.content_toggle));
                    itemLayout.findViewById(R.id.song_selected).setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }
        return new SongViewHolder(context, itemLayout);
    }

    public void bindItem(final SongViewHolder holder, final int position) {
        final Context context = holder.context;
        final Song song = (Song) this.items.get(position);
        // A null artist, duration or looked-up view also lands in this catch, and any fields
        // already set keep their text.
        try {
            holder.titleView.setText(song.title);
            holder.artistView.setText(song.artist.name);
            holder.durationView.setText(song.duration.text);
        } catch (NullPointerException e) {
            // incomplete tags leave the remaining fields empty
        }

        // These resources are looked up on every bind, and defaultBorder serves both unselected
        // rows in mode 3 and non-playing rows in the other modes.
        Drawable defaultBorder = context.getResources().getDrawable(R.drawable.item_border_other);
        Drawable playingBorder = context.getResources().getDrawable(R.drawable.item_border_played);
        int playingColor = context.getResources().getColor(R.color.title_playing);

        // In mode 3 the background and checkbox follow selectedPositions; in mode 2 neither branch
        // runs, so the row keeps its inflated background.
        if (this.mode[0] == 3) {
            if (isSelected(position)) {
                holder.rootView.setBackgroundColor(context.getResources().getColor(R.color.item_selected_background));
                holder.checkBox.setChecked(true);
            } else {
                holder.rootView.setBackgroundDrawable(defaultBorder);
                holder.checkBox.setChecked(false);
            }
        } else if (this.mode[0] != 2) {
            // A negative current index means nothing is playing; otherwise the row is matched by
            // song id against App.getSongs() at that index, so the highlight does not depend on
            // this list's order.
            if (App.getCurrentIndex() < 0 || song.id != App.getSongs().get(App.getCurrentIndex()).id) {
                holder.rootView.setBackgroundDrawable(defaultBorder);
                holder.titleView.setTextColor(Color.WHITE);
            } else {
                holder.rootView.setBackgroundDrawable(playingBorder);
                holder.titleView.setTextColor(playingColor);
            }
        }
        if (this.mode[0] == 3) {
            // Uses the position captured at bind time; notifyItemChanged rebinds the row so its
            // background and checkbox show the toggled state.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SongAdapter.this.toggleSelection(position);
                    notifyItemChanged(position);
                }
            });
        } else {
            // With a null clickListener a tap does nothing.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (clickListener != null) {
                        clickListener.onSongClick(context, song);
                    }
                }
            });
        }
        if (this.mode[0] == 2 || this.mode[0] == 3) {
            // Both branches return true, so every touch on the handle is consumed; a drag starts
            // only on ACTION_DOWN and only when dragListener is set.
            holder.dragHandle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (MotionEventCompat.getActionMasked(motionEvent) == MotionEvent.ACTION_DOWN && dragListener != null) {
                        dragListener.onDragStart(holder);
                        return true;
                    }
                    return true;
                }
            });
            // Returning here leaves rows in modes 2 and 3 without a long-press menu.
            return;
        }
        // The listener keeps this adapter, the song and its bind-time position for the menu
        // actions.
        holder.itemView.setOnLongClickListener(new SongLongClickListener(this, context, song, position));
    }

    public void setClickListener(OnSongClickListener onItemActionListener) {
        this.clickListener = onItemActionListener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((SongViewHolder) holder, position);
    }

    /**
     * Looks up each child view once per created row; a view whose id is missing from the layout
     * stays null.
     */
    class SongViewHolder extends RecyclerView.ViewHolder {
        Context context;
        View rootView;
        TextView titleView;
        TextView artistView;
        TextView durationView;
        ImageButton dragHandle;
        CheckBox checkBox;

        public SongViewHolder(Context context, View view) {
            super(view);
            this.context = context;
            this.rootView = view;
            this.titleView = (TextView) view.findViewById(R.id.song_title);
            this.artistView = (TextView) view.findViewById(R.id.song_artist);
            this.durationView = (TextView) view.findViewById(R.id.content_toggle);
            this.dragHandle = (ImageButton) view.findViewById(R.id.song_drag);
            this.checkBox = (CheckBox) view.findViewById(R.id.song_selected);
        }
    }
}
