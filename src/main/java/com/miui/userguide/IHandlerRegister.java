package com.miui.userguide;

import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public interface IHandlerRegister {

    /**
     * Register handler to this manager, this handler will receive all dispatch event from
     * {@link MessageDeliver#dispatch(Message)}
     * @param handler a {@link Handler}
     * @throws NullPointerException if handler is null.
     */
    void register(@NonNull Handler handler);

    /**
     * Unregister handler from this manager, the handler will not receive any event from
     * {@link MessageDeliver#dispatch(Message)}
     * @param handler a {@link Handler}
     */
    void unregister(@NonNull Handler handler);

    /**
     * CopyOnWriteArrayList lets handlers register or unregister during dispatch without breaking
     * the loop.
     */
    class MessageDeliver implements IHandlerRegister {
        private List<Handler> handlers = new CopyOnWriteArrayList<>();

        @Override
        public void register(@NonNull Handler handler) {
            handlers.add(Objects.requireNonNull(handler));
        }

        /**
         * Dispatch a message to all registered handlers.
         * @param message a {@link Message}
         * @throws NullPointerException if message is null.
         */
        public void dispatch(@NonNull Message message) {
            Objects.requireNonNull(message);
            for (Handler handler : handlers) {
                // Each handler gets its own copy, because a single Message can be queued only
                // once.
                handler.sendMessage(Message.obtain(message));
            }
        }

        @Override
        public void unregister(@NonNull Handler handler) {
            handlers.remove(Objects.requireNonNull(handler));
        }

    }
}
