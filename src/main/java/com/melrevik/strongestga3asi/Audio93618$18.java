package com.melrevik.strongestga3asi;

/**
 * Shows the track info dialog with just the item's title and description. Artist, album, year and
 * shoutcast are cleared.
 */
final class Audio93618$18 implements Runnable {
    final Audio93618 this$0;
    final AudioItem val$a;

    Audio93618$18(Audio93618 audio, AudioItem i) {
        this.this$0 = audio;
        this.val$a = i;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.removeTrackInfoItems();
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$a.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        this.this$0.updateTrackInfoListAdapter();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
