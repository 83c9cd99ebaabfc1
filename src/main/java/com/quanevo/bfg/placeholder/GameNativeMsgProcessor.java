package com.quanevo.bfg.placeholder;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Queues messages for the engine. Any thread may push; the GameView's render thread hands them
 * to the engine in order once a frame.
 */
public class GameNativeMsgProcessor {

    /**
     * The engine's purchase states, sent with message 6000.
     */
    public static class IAPPurchaseState {
        public static final int PURCHASED = 0;
        public static final int CANCELED = 1;
        public static final int ALREADY_OWNED = 2;
        public static final int ITEM_UNAVAILABLE = 3;
        public static final int STORE_UNAVAILABLE = 4;
        public static final int IN_GAME_STORE_RECEIPT = 10;
        public static final int FAILED = 11;

        /** Maps a Google Play Billing response code to the engine's purchase state. */
        public static int FromInAppBillingResponceCodeToAPPurchaseState(int responseCode) {
            switch (responseCode) {
                case 0: return PURCHASED;             // OK
                case 1: return CANCELED;              // USER_CANCELED
                case 7: return ALREADY_OWNED;         // ITEM_ALREADY_OWNED
                case 4: return ITEM_UNAVAILABLE;      // ITEM_UNAVAILABLE
                case 2:                               // SERVICE_UNAVAILABLE
                case 3:                               // BILLING_UNAVAILABLE
                case -1: return STORE_UNAVAILABLE;    // SERVICE_DISCONNECTED
                default: return FAILED;
            }
        }
    }

    private static class Message {
        final int id;
        final String first, second;

        Message(int id, String first, String second) {
            this.id = id;
            this.first = first;
            this.second = second;
        }
    }

    private final ConcurrentLinkedQueue<Message> queue = new ConcurrentLinkedQueue<>();

    public void pushMessage(int id) {
        queue.add(new Message(id, null, null));
    }

    public void pushMessage(int id, String first) {
        queue.add(new Message(id, first, null));
    }

    public void pushMessage(int id, String first, String second) {
        queue.add(new Message(id, first, second));
    }

    /** Hands every queued message to the engine, oldest first, and empties the queue. */
    public void processMessages() {
        Message message;
        while ((message = queue.poll()) != null) {
            GameCoreLib.onMessage(message.id, message.first, message.second);
        }
    }
}
