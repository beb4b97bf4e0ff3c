/*
 * Keeps a list of registered objects and, on post, calls each method they declare that carries
 * @Subscriber with a matching tag and has a single parameter accepting the event. Posts from the
 * main thread are delivered at once, and posts from other threads are queued to the main looper,
 * so handlers always run on the main thread. Register and unregister are synchronized, and
 * delivery works on a copy of the list.
 */
package com.selrifen.v5.libs.eventbus;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Delivers posted events, by tag and argument type, to the @Subscriber methods of registered
 * objects, on the main thread.
 */
public class EventBus {
    private static final EventBus DEFAULT = new EventBus();
    private final List<Object> subscribers = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static EventBus getDefault() {
        return DEFAULT;
    }

    public synchronized void register(Object subscriber) {
        // Registering an object twice keeps one entry, so its handlers run once per post.
        if (!subscribers.contains(subscriber)) {
            subscribers.add(subscriber);
        }
    }

    public synchronized void unregister(Object subscriber) {
        subscribers.remove(subscriber);
    }

    public void post(final Object event, final String tag) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver(event, tag);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(event, tag);
                }
            });
        }
    }

    private void deliver(Object event, String tag) {
        List<Object> targets;
        synchronized (this) {
            // Copying under the lock lets handlers register or unregister while the loop runs,
            // without a ConcurrentModificationException.
            targets = new ArrayList<>(subscribers);
        }
        for (Object target : targets) {
            // getDeclaredMethods covers only the object's own class, not methods inherited from
            // superclasses.
            for (Method method : target.getClass().getDeclaredMethods()) {
                Subscriber subscriber = method.getAnnotation(Subscriber.class);
                if (subscriber != null && subscriber.tag().equals(tag)
                        && method.getParameterTypes().length == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.setAccessible(true);
                        method.invoke(target, event);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    } catch (InvocationTargetException e) {
                        // An exception thrown by a handler is rethrown unchecked, which stops
                        // delivery of that post to the remaining methods and objects.
                        throw new IllegalStateException(e.getCause());
                    }
                }
            }
        }
    }
}
