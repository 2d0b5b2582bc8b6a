package unnamed;

import com.talreria.open.util.HttpUtils;

/** Sends one track event (HttpUtils.track runs it off the calling thread). */
public final class TrackEvent implements Runnable {
    public final String event;
    public final String page;
    public final String tag;

    /** kind: 1, the only one used, is a track. */
    public TrackEvent(String event, String page, String tag, int kind) {
        this.event = event;
        this.page = page;
        this.tag = tag;
    }

    @Override
    public void run() {
        HttpUtils.doTrack(event, page, tag);
    }
}
