package com.melrevik.strongestga3asi;

/**
 * Fills in the track info from the fetched metadata and shows the track info dialog.
 */
final class Audio93618$17 implements TrackMetadataListener {
    final Audio93618 this$0;
    final AudioItem val$a;

    Audio93618$17(Audio93618 audio, AudioItem i) {
        this.this$0 = audio;
        this.val$a = i;
    }

    @Override
    public final void onMetadata(TrackMetadata meta) {
        // Removes dialog 3 before dialog 2 is shown.
        this.this$0.removeDialog(3);

        this.this$0.removeTrackInfoItems();
        this.this$0.trackInfoTitle = this.val$a.title;
        // Without metadata, artist, album and year are blanked so values from the previous track
        // are not shown.
        if (meta != null) {
            this.this$0.trackInfoArtist = meta.artist;
            this.this$0.trackInfoAlbum = meta.album;
            this.this$0.trackInfoYear = meta.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // No metadata source sets this field; it is always cleared.
        this.this$0.trackInfoShoutcast = "";

        this.this$0.trackInfoDescription = this.val$a.description;
        this.this$0.updateTrackInfoListAdapter();

        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
