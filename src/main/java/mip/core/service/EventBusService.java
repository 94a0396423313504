/*
 * Routes objects between addons by a string event type. subscribe appends a handler under that
 * type, publish hands the object to every handler registered for it in subscription order, and
 * unsubscribeAll removes an addon's handlers from every type. Each type's list is copy-on-write,
 * so a handler that subscribes or unsubscribes during a publish doesn't disturb the loop in
 * progress. Handler types are not checked against the published object.
 */
package mip.core.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import mip.core.logging.MIPLogger;

/**
 * Event bus service for inter-addon communication
 */
public final class EventBusService {
    private final MIPLogger logger;
    private final Map<String, List<EventSubscriber<?>>> subscribers;
    
    private static class EventSubscriber<T> {
        final String addonName;
        final Consumer<T> handler;
        
        EventSubscriber(String addonName, Consumer<T> handler) {
            this.addonName = addonName;
            this.handler = handler;
        }
    }
    
    public EventBusService(MIPLogger logger) {
        this.logger = logger;
        this.subscribers = new ConcurrentHashMap<>();
    }
    
    /**
     * Subscribe to event
     */
    @SuppressWarnings("unchecked")
    public <T> void subscribe(String eventType, String subscriberAddon, Consumer<T> handler) {
        // The same handler subscribed twice is stored twice and is called twice per publish.
        subscribers.computeIfAbsent(eventType, k -> new CopyOnWriteArrayList<>())
                   .add(new EventSubscriber<>(subscriberAddon, handler));
        logger.debug("Addon " + subscriberAddon + " subscribed to event: " + eventType);
    }
    
    /**
     * Publish event
     */
    @SuppressWarnings("unchecked")
    public <T> void publish(String eventType, String publisherAddon, T event) {
        List<EventSubscriber<?>> eventSubscribers = subscribers.get(eventType);
        if (eventSubscribers == null || eventSubscribers.isEmpty()) {
            logger.debug("No subscribers for event: " + eventType);
            return;
        }
        
        logger.debug("Publishing event " + eventType + " from " + publisherAddon + " to " + eventSubscribers.size() + " subscriber(s)");
        
        // A failing handler is logged and the remaining subscribers still receive the event. This
        // includes a handler whose parameter type doesn't match the object and so throws
        // ClassCastException inside accept.
        for (EventSubscriber<?> subscriber : eventSubscribers) {
            try {
                Consumer<T> handler = (Consumer<T>) subscriber.handler;
                handler.accept(event);
            } catch (Exception e) {
                logger.error("Error handling event " + eventType + " in subscriber " + subscriber.addonName, e);
            }
        }
    }
    
    /**
     * Unsubscribe addon from all events
     */
    public void unsubscribeAll(String addonName) {
        int count = 0;
        for (List<EventSubscriber<?>> eventSubscribers : subscribers.values()) {
            // The loop walks a copy while removing from the live list; EventSubscriber keeps
            // identity equality, so remove drops exactly the matched entry.
            for (EventSubscriber<?> subscriber : new ArrayList<>(eventSubscribers)) {
                if (subscriber.addonName.equals(addonName)) {
                    eventSubscribers.remove(subscriber);
                    count++;
                }
            }
        }
        
        // Lists emptied here stay in the map, so their event types are still returned by
        // getEventTypes.
        if (count > 0) {
            logger.debug("Unsubscribed addon " + addonName + " from " + count + " event(s)");
        }
    }
    
    /**
     * Get event types
     */
    public Set<String> getEventTypes() {
        // The view is read-only but live, so it also reflects types added later.
        return Collections.unmodifiableSet(subscribers.keySet());
    }
    
    /**
     * Get subscriber count for event
     */
    public int getSubscriberCount(String eventType) {
        List<EventSubscriber<?>> eventSubscribers = subscribers.get(eventType);
        return eventSubscribers != null ? eventSubscribers.size() : 0;
    }
}
