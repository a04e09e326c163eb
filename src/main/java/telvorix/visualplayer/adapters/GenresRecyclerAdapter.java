/*
 * Shows each Genre with its song count and opens GenreActivity when a row is tapped.
 * onCreateViewHolder inflates a row of the given layout, and the ViewHolder looks up its views
 * once. onBindViewHolder fills the name and count, then installs the tap handler. List storage and
 * animated updates come from FilterableRecyclerAdapter.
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
import telvorix.visualplayer.activities.GenreActivity;
import models.Genre;

public class GenresRecyclerAdapter extends FilterableRecyclerAdapter<Genre, GenresRecyclerAdapter.ViewHolder> {

    /**
     * The list is kept by reference, and the layout must hold the listitem_genre_* ids that the
     * ViewHolder casts.
     */
    public GenresRecyclerAdapter(ArrayList<Genre> data, int layoutResourceId) {
        this.data = data;
        this.layoutResourceId = layoutResourceId;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        // The row is not attached here; RecyclerView adds it when it places the holder.
        View itemView = inflater.inflate(layoutResourceId, parent, false);

        return new ViewHolder(context, itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Context finalContext = holder.context;
        final Genre item = data.get(position);
        TextView name = holder.name;
        TextView songsCount = holder.songsCount;

        name.setText(item.name);
        // 1 shows "1 song"; any other count, including 0, takes the plural.
        String songsCountText = item.getSongCount() + " song";
        if (item.getSongCount() != 1) songsCountText += "s";
        songsCount.setText(songsCountText);

        // Reset on every bind because the holder may have shown another genre before.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(finalContext, GenreActivity.class);
                // The genre is passed by its position in App.getGenres(), found by equals; indexOf
                // gives -1 if it is not in that list.
                intent.putExtra("telvorix.visualplayer.KEY_GENRE_INDEX", App.getGenres().indexOf(item));
                finalContext.startActivity(intent);
            }
        });
    }

    /**
     * The art view is looked up but not filled by onBindViewHolder.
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

            container = (LinearLayout) itemView.findViewById(R.id.listitem_genre_container);

            art = (ImageView) itemView.findViewById(R.id.listitem_genre_art);
            name = (TextView) itemView.findViewById(R.id.listitem_genre_name);
            songsCount = (TextView) itemView.findViewById(R.id.listitem_genre_songscount);
        }
    }
}
