/*
 * Binds a Playlist's AudioItems to RecyclerView rows built from a given layout, showing a title,
 * an optional description and a marker for the current track's playback state. Row clicks and
 * context-menu creation go to the two listeners with the row's adapter position. Replacing the
 * playlist through setPlaylist redraws every row, and a null playlist shows no rows.
 */
package com.mivorio.dev842139.app997318;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public final class PlaylistAdapter extends RecyclerView.Adapter {
    private Playlist playlist;
    private final int itemLayoutRes;
    private LayoutInflater inflater;
    private String trackNameFormat;
    private boolean htmlDescriptions;
    private ItemSelectListener clickListener;
    private ItemClickListener menuListener;

    public PlaylistAdapter(Context context, ItemSelectListener clickListener, ItemClickListener menuListener, Playlist playlist, int itemLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.playlist = playlist;
        this.itemLayoutRes = itemLayoutRes;
        // Read once here, this string is used as a format with the 1-based position whenever an
        // item has no title.
        trackNameFormat = context.getResources().getString(R.string.track_n);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
    }

    public Object getItem(int position) {
        if (playlist != null) {
            return playlist.getItem(position);
        }
        return null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        if (playlist != null) {
            return playlist.size();
        }
        return 0;
    }

    /**
     * The id is the position itself, so ids move with the rows when items are inserted or removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast relies on onCreateViewHolder, which only creates TrackViewHolder instances.
        TrackViewHolder vh = (TrackViewHolder)holder;
        if (playlist != null && vh != null) {
            AudioItem item = playlist.getItem(position);
            if (item != null){
                if (vh.titleView != null) {
                    String title = item.title;
                    if (title != null && title.length() > 0) {
                        vh.titleView.setText(title);
                    } else {
                        // For example, an untitled item at position 2 of a five-track list gets
                        // the format filled with 3, such as "Track 3" under the fallback, while a
                        // lone untitled track gets its own default title with no number.
                        if (getItemCount() > 1) {
                            vh.titleView.setText(String.format(trackNameFormat != null ? trackNameFormat : "Track %d", position + 1));
                        } else {
                            vh.titleView.setText(R.string.single_track_default_title);
                        }
                    }
                }
                if (vh.descriptionView != null) {
                    // With htmlDescriptions on, the markup is parsed and only its plain text is
                    // shown; a null or empty description hides the view with GONE so it takes no
                    // space.
                    if (htmlDescriptions) {
                        if (item.description != null && item.description.length() > 0) {
                            vh.descriptionView.setText(Html.fromHtml(item.description).toString());
                            vh.descriptionView.setVisibility(View.VISIBLE);
                        } else {
                            vh.descriptionView.setText("");
                            vh.descriptionView.setVisibility(View.GONE);
                        }
                    } else {
                        if (item.description != null && item.description.length() > 0) {
                            vh.descriptionView.setText(item.description);
                            vh.descriptionView.setVisibility(View.VISIBLE);
                        } else {
                            vh.descriptionView.setText("");
                            vh.descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                if (vh.playMarkerView != null) {
                    // Only the current track shows a marker: stop and pause icons for those
                    // states, and a play icon for any other state, null included. Other rows use
                    // INVISIBLE, which keeps the marker's space so the text stays aligned.
                    if (playlist.isCurrentIndex(position)) {
                        AudioService.PlaybackState playbackState = playlist.playerState;
                        if (playbackState == AudioService.PlaybackState.Stopped) {
                            vh.playMarkerView.setImageResource(R.drawable.ic_stop_black_24dp);
                        } else if (playbackState == AudioService.PlaybackState.Paused) {
                            vh.playMarkerView.setImageResource(R.drawable.ic_pause_circle_outline_black_24dp);
                        } else {
                            vh.playMarkerView.setImageResource(R.drawable.ic_play_circle_outline_black_24dp);
                        }
                        vh.playMarkerView.setVisibility(View.VISIBLE);
                    } else {
                        vh.playMarkerView.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                // A null item still gets a row, with an error text naming its position and the
                // other views cleared.
                if (vh.titleView != null) {
                    vh.titleView.setText("Error: item " + position + " is null");
                }
                if (vh.descriptionView != null) {
                    vh.descriptionView.setText("");
                }
                if (vh.playMarkerView != null) {
                    vh.playMarkerView.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // The row is inflated with the parent's context and not attached, since RecyclerView adds
        // it itself.
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View view = inflater.inflate(itemLayoutRes, viewGroup, false);
        return new TrackViewHolder(view);
    }

    public final class TrackViewHolder
            extends RecyclerView.ViewHolder
            implements View.OnClickListener,
            View.OnCreateContextMenuListener{
        TextView titleView = null;
        TextView descriptionView = null;
        ImageView playMarkerView = null;
        public TrackViewHolder(View itemView){
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
            // Views are looked up once per holder; a layout lacking one of these ids leaves that
            // field null, and binding then skips it.
            titleView = (TextView) itemView.findViewById(R.id.title);
            descriptionView = (TextView) itemView.findViewById(R.id.description);
            playMarkerView = (ImageView) itemView.findViewById(R.id.play_marker);
        }

        @Override
        public void onClick(View v){
            // The position is read at click time, so it reflects moves made since the row was
            // bound.
            int pos = getAdapterPosition();
            clickListener.onItemClick(pos);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
            int pos = getAdapterPosition();
            menuListener.onCreateItemContextMenu(menu, pos);
        }
    }
    public interface ItemSelectListener {
        void onItemClick(int position);
    }
    /**
     * Lets the caller fill the context menu for the row at the given position.
     */
    public interface ItemClickListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }
}
