package com.tapsdk.tapad.internal.runtime;

/** A listener for one instance's events; isClosed() true means it is finished and is dropped. */
public interface EventSink {
    boolean isClosed();

    void send(String event, String json);

    void close();
}
