package com.tapsdk.tapad.internal;

import org.json.JSONObject;

/** One native feed ad of a batch, as Core described it (title, description, images ...). */
public final class NativeFeedItem {
    public final FeedAdLoader loader;
    public final int itemId;
    public final JSONObject data;
    public boolean isFallback;
    public boolean released;

    public NativeFeedItem(FeedAdLoader loader, int itemId, JSONObject data) {
        this.loader = loader;
        this.itemId = itemId;
        this.data = data;
    }

    /** Ends the item; byCore says Core closed it (false: the loader let go of its batch). */
    public void release(boolean byCore) {
        released = true;
    }

    /** An item event from Core; a closed item is released, other events change nothing here. */
    public static void handleEvent(NativeFeedItem item, String event, JSONObject payload) {
        if ("onAdClose".equals(event)) item.release(true);
    }
}
