package com.melrevik.strongestga3asi;

final class Audio93618$16 implements TrackInfoRequest.Callback {
    final Audio93618 this$0;
    final AudioItem val$a;

    Audio93618$16(Audio93618 audio, AudioItem i) {
        this.this$0 = audio;
        this.val$a = i;
    }

    @Override
    public final void onTrackInfo(TrackInfo htmlType) {
        this.this$0.showTrackInfoDialog(this.val$a, htmlType);
    }

    @Override
    public final void onFailure(String html, int failureMode) {
        // Only failure modes -3 and -1 keep the returned html; every other mode is ignored.
        switch (failureMode) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = html;
                return;
            default:
        }
    }
}
