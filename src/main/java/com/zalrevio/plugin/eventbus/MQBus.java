/*
 * A publish/subscribe registry held in one copy-on-write list and shared through a single
 * instance. publish walks the list without locking and calls matching listeners on the publisher's
 * thread, while subscribe and both remove methods are synchronized against each other. subscribe
 * first removes any entry with the same owner, topic and clientId, so at most one listener exists
 * per such key. remove(owner) drops every entry that owner holds.
 */
package com.zalrevio.plugin.eventbus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * In-process message queue: every message published on a topic reaches each subscriber of that
 * topic. A subscription is known by its owner, topic and clientId.
 */
public class MQBus {

    public interface Listener {
        void onMessage(String data);
    }

    /**
     * An entry that never changes: owner is matched by identity (==), topic and clientId by
     * equals.
     */
    private static final class Subscription {
        final Object owner;
        final String topic;
        final String clientId;
        final Listener listener;

        Subscription(Object owner, String topic, String clientId, Listener listener) {
            this.owner = owner;
            this.topic = topic;
            this.clientId = clientId;
            this.listener = listener;
        }

        boolean is(Object owner, String topic, String clientId) {
            return this.owner == owner && this.topic.equals(topic) && this.clientId.equals(clientId);
        }
    }

    private static final MQBus INSTANCE = new MQBus();

    /**
     * Copy-on-write, so iteration works on a snapshot: publish needs no lock, and the remove loops
     * can delete while they walk the list.
     */
    private final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();

    public static MQBus get() {
        return INSTANCE;
    }

    /** Hands data to every subscriber of topic; false when there is no topic. */
    public boolean publish(String topic, String clientId, String data) {
        if (topic == null || topic.isEmpty()) {
            return false;
        }
        // Iterates a snapshot, so a listener that subscribes or removes during delivery does not
        // change who receives this message.
        for (Subscription s : subscriptions) {
            if (s.topic.equals(topic)) {
                s.listener.onMessage(data);
            }
        }
        // Returns true even when no subscriber matched; it returns false only for a null or empty
        // topic.
        return true;
    }

    /** Subscribes, replacing the listener of the same owner, topic and clientId. */
    public synchronized boolean subscribe(Object owner, String topic, String clientId, Listener listener) {
        // A null owner, null listener, or null or empty topic is rejected and nothing changes.
        if (owner == null || topic == null || topic.isEmpty() || listener == null) {
            return false;
        }
        // A null clientId is stored as the empty string, so null and an empty id name the same
        // subscription.
        String id = clientId == null ? "" : clientId;
        // Removal and the add run under the same lock, so a concurrent subscribe cannot slip an
        // entry in between them.
        remove(owner, topic, id);
        return subscriptions.add(new Subscription(owner, topic, id, listener));
    }

    /** Removes one subscription; false when there was none. */
    public synchronized boolean remove(Object owner, String topic, String clientId) {
        // Uses the same null mapping as subscribe, so remove(owner, topic, null) finds an entry
        // that was made with a null clientId.
        String id = clientId == null ? "" : clientId;
        boolean removed = false;
        for (Subscription s : subscriptions) {
            if (s.is(owner, topic, id)) {
                // CopyOnWriteArrayList.remove(Object) uses equals, which Subscription inherits
                // from Object, so exactly this entry is removed.
                removed |= subscriptions.remove(s);
            }
        }
        return removed;
    }

    /** Removes every subscription of owner; false when it had none. */
    public synchronized boolean remove(Object owner) {
        boolean removed = false;
        for (Subscription s : subscriptions) {
            if (s.owner == owner) {
                removed |= subscriptions.remove(s);
            }
        }
        return removed;
    }
}
