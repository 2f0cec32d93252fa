/*
 * Lazily creates a single process-wide factory, which builds one Messaging controller when it is
 * constructed; getController hands that same controller to every caller.
 */
package com.evdedex.messaging;

/**
 * Holds the one {@link Messaging} controller of the process.
 */
public class MessagingFactory {

    private static volatile MessagingFactory sInstance;

    private final Messaging mController = new Messaging();

    public static MessagingFactory getInstance() {
        if (sInstance == null) {
            synchronized (MessagingFactory.class) {
                // Checked again under the lock, so a thread that waited for the lock never builds
                // a second factory.
                if (sInstance == null) {
                    sInstance = new MessagingFactory();
                }
            }
        }
        return sInstance;
    }

    public Messaging getController() {
        return mController;
    }
}
