/*
 * Binds a Playlist to RecyclerView rows: the row count and contents come from the playlist, and
 * setPlaylist swaps it and redraws every row. Click and context-menu listeners are attached once
 * per holder, when it is created. They read the holder's stored position at event time, which
 * onBindViewHolder updates as holders are recycled. The current track's row is marked both by a
 * background colour and by the selected state.
 */
package quavonix.indie.rock.ws;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: title and description, the current track's row marked. A tap selects
 * the track; a long press opens its context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    public interface OnTrackSelectedListener {
        void onTrackSelected(int position);
    }

    public interface ContextMenuListener {
        void populateContextMenu(ContextMenu contextMenu, int indexFromAdapter);
    }

    /**
     * position is the adapter index this holder was last bound to, and the listeners report it.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        int position;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title_text);
            description = (TextView) itemView.findViewById(R.id.description_text);
        }
    }

    private final Context context;
    private final OnTrackSelectedListener trackSelectedListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    private Playlist playlist;

    public AudioListAdapter(Context context, OnTrackSelectedListener trackSelectedListener,
                            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.trackSelectedListener = trackSelectedListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Returns null with no playlist. onBindViewHolder needs no such check, because getItemCount is
     * then 0 and no row gets bound.
     */
    public Object getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
        // The listener is made once and reused across rebinds, so it must read holder.position
        // rather than capture an index.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                trackSelectedListener.onTrackSelected(holder.position);
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.populateContextMenu(menu, holder.position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.position = position;
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // A colour of 0 is fully transparent, which clears the mark a recycled row may carry from
        // being the current track.
        holder.itemView.setBackgroundColor(playlist.isCurrentIndex(position)
                ? context.getResources().getColor(R.color.current_row, context.getTheme()) : 0);
        holder.itemView.setSelected(playlist.isCurrentIndex(position));
    }
}
