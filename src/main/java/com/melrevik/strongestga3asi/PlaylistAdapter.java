/*
 * Adapts a Playlist to a RecyclerView. The item count and row contents come from the playlist, and
 * each row's click and context-menu events go to the two listeners with the row's position at the
 * time of the event. setPlaylist() swaps the data and redraws every row. The state icon reflects
 * the playbackState copied onto the playlist when the row was bound, so a change to that state
 * shows only after the rows are rebound.
 */
package com.melrevik.strongestga3asi;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist as rows of the screen's row layout: title, description, and a play or pause
 * icon on the current track while the playlist plays or is paused.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

  public interface ItemClickListener {
    void onItemClick(int position);
  }

  public interface ContextMenuListener {
    void onCreateItemContextMenu(ContextMenu menu, int position);
  }

  /**
   * Looks up the three views once per inflated row, so binding does not search the layout again;
   * the row layout must contain row_title, row_description and row_state.
   */
  static class RowHolder extends RecyclerView.ViewHolder {
    final TextView titleView;
    final TextView descriptionView;
    final ImageView stateView;

    RowHolder(View row) {
      super(row);
      titleView = (TextView)row.findViewById(R.id.row_title);
      descriptionView = (TextView)row.findViewById(R.id.row_description);
      stateView = (ImageView)row.findViewById(R.id.row_state);
    }
  }

  private final LayoutInflater inflater;
  private final ItemClickListener itemClickListener;
  private final ContextMenuListener contextMenuListener;
  private final int rowLayout;
  /**
   * May be null; getItemCount() then returns 0, so onBindViewHolder, which does not check for
   * null, is never called.
   */
  private Playlist playlist;

  public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
      ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
    this.inflater = LayoutInflater.from(context);
    this.itemClickListener = itemClickListener;
    this.contextMenuListener = contextMenuListener;
    this.playlist = playlist;
    this.rowLayout = rowLayout;
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    notifyDataSetChanged();
  }

  // The AudioItem at the position, or null.
  public Object getItem(int position) {
    // Typed as Object, so callers cast to AudioItem.
    return (playlist != null) ? playlist.getItem(position) : null;
  }

  @Override
  public int getItemCount() {
    return (playlist != null) ? playlist.size() : 0;
  }

  @Override
  public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View row = inflater.inflate(rowLayout, parent, false);
    final RowHolder holder = new RowHolder(row);
    // The position is read at the time of the click, so rows moved since binding still report
    // their own track.
    row.setOnClickListener(v -> itemClickListener.onItemClick(holder.getAdapterPosition()));
    // getAdapterPosition() is -1 when the row is no longer bound, and that value reaches the
    // listener unchanged.
    row.setOnCreateContextMenuListener((menu, v, menuInfo) ->
        contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition()));
    return holder;
  }

  @Override
  public void onBindViewHolder(RowHolder holder, int position) {
    AudioItem item = playlist.getItem(position);
    holder.titleView.setText(item.title);
    holder.descriptionView.setText(item.description);
    // GONE rather than INVISIBLE, so a row without a description takes no space for it.
    holder.descriptionView.setVisibility(
        TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
    boolean current = playlist.isCurrentIndex(position);
    // Both flags are set, so selectors in the row layout can respond to either state.
    holder.itemView.setActivated(current);
    holder.itemView.setSelected(current);
    AudioService.PlaybackState state = playlist.playbackState;
    if (current && state == AudioService.PlaybackState.Playing) {
      holder.stateView.setImageResource(android.R.drawable.ic_media_play);
      holder.stateView.setVisibility(View.VISIBLE);
    } else if (current && state == AudioService.PlaybackState.Paused) {
      holder.stateView.setImageResource(android.R.drawable.ic_media_pause);
      holder.stateView.setVisibility(View.VISIBLE);
    } else {
      // INVISIBLE keeps the icon's space, so titles stay aligned across rows.
      holder.stateView.setVisibility(View.INVISIBLE);
    }
  }
}
