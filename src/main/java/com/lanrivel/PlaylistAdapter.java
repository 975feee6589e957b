/*
 * Binds a Playlist to RecyclerView rows inflated from a layout the caller chooses. Each row gets
 * its item's title and description, and the playlist's current index is shown in bold. Taps and
 * context-menu requests on a row go to the two listeners with the row's adapter position, and
 * callers look up the item through getItem. A null playlist shows no rows, and setPlaylist swaps
 * the data and rebinds every row.
 */
package com.lanrivel;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Rows of a playlist: title and description, the current track in bold. */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    public interface ContextMenuListener
    {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * The layout must contain views with the ids title_text and description_text, because
     * onBindViewHolder looks them up in every row.
     */
    private final int rowLayoutResId;
    /**
     * May be null, in which case getItem and getItemCount report nothing.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayoutResId)
    {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // Every row is refreshed, since the old and new playlists are never compared.
        notifyDataSetChanged();
    }

    /** The AudioItem at the position, or null. */
    public AudioItem getItem(int position)
    {
        return((playlist != null) ? playlist.getItem(position) : null);
    }

    @Override
    public int getItemCount()
    {
        return((playlist != null) ? playlist.size() : 0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View row = inflater.inflate(rowLayoutResId, parent, false);
        // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is used here.
        final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(row) {};
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // The position is read when the tap happens, not when the row is created, because
                // a recycled row shows other items later. It can be RecyclerView.NO_POSITION while
                // the row is being removed.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info)
            {
                menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return(holder);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        AudioItem item = playlist.getItem(position);
        TextView title = (TextView) holder.itemView.findViewById(R.id.title_text);
        TextView description = (TextView) holder.itemView.findViewById(R.id.description_text);
        title.setText((item != null) ? item.title : null);
        // Both weights are set on every bind because rows are recycled, so a row stays bold only
        // while it holds the current index.
        title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        description.setText((item != null) ? item.description : null);
    }
}
