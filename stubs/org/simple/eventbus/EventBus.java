/*
 * Stand-in for AndroidEventBus (org.simple.eventbus), which no registry serves: the members the
 * app calls, written from their callers.
 */
package org.simple.eventbus;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Event bus keyed by tag. {@link #register(Object)} collects the object's methods marked
 * {@link Subscriber}; {@link #post(Object, String)} calls each registered method whose tag equals
 * the post's tag and whose parameter accepts the event, on the main thread.
 */
public final class EventBus {

    static final String DEFAULT_TAG = "default_tag";

    private static final EventBus DEFAULT = new EventBus();

    private final List<Subscription> subscriptions = new ArrayList<Subscription>();

    public static EventBus getDefault() {
        return DEFAULT;
    }

    public void register(Object subscriber) {
        List<Subscription> found = new ArrayList<Subscription>();
        for (Class<?> type = subscriber.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            String name = type.getName();
            if (name.startsWith("java.") || name.startsWith("android.")) {
                break;
            }
            for (Method method : type.getDeclaredMethods()) {
                Subscriber annotation = method.getAnnotation(Subscriber.class);
                if (annotation == null || method.getParameterTypes().length != 1) {
                    continue;
                }
                method.setAccessible(true);
                found.add(new Subscription(subscriber, method, annotation.tag()));
            }
        }
        synchronized (subscriptions) {
            for (Subscription subscription : subscriptions) {
                if (subscription.subscriber == subscriber) {
                    return;
                }
            }
            subscriptions.addAll(found);
        }
    }

    public void unregister(Object subscriber) {
        synchronized (subscriptions) {
            for (int i = subscriptions.size() - 1; i >= 0; i--) {
                Subscription subscription = subscriptions.get(i);
                if (subscription.subscriber == subscriber) {
                    subscription.active = false;
                    subscriptions.remove(i);
                }
            }
        }
    }

    public void post(Object event, String tag) {
        List<Subscription> targets = new ArrayList<Subscription>();
        synchronized (subscriptions) {
            for (Subscription subscription : subscriptions) {
                if (subscription.accepts(event, tag)) {
                    targets.add(subscription);
                }
            }
        }
        // Every match runs on the main thread, called at once when the post comes from the main
        // thread and queued to it otherwise; AndroidEventBus instead lets each subscriber method
        // choose the thread it runs on.
        for (final Subscription subscription : targets) {
            final Object delivered = event;
            if (Looper.myLooper() == Looper.getMainLooper()) {
                subscription.invoke(delivered);
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        subscription.invoke(delivered);
                    }
                });
            }
        }
    }

    /** One subscriber method with the tag it listens on. */
    private static final class Subscription {
        final Object subscriber;
        final Method method;
        final String tag;
        final Class<?> parameterType;
        volatile boolean active = true;

        Subscription(Object subscriber, Method method, String tag) {
            this.subscriber = subscriber;
            this.method = method;
            this.tag = tag;
            this.parameterType = boxed(method.getParameterTypes()[0]);
        }

        boolean accepts(Object event, String postTag) {
            if (!tag.equals(postTag)) {
                return false;
            }
            return event == null ? !method.getParameterTypes()[0].isPrimitive() : parameterType.isInstance(event);
        }

        void invoke(Object event) {
            // An object unregistered after the post but before a queued delivery gets nothing.
            if (!active) {
                return;
            }
            try {
                method.invoke(subscriber, event);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                throw new RuntimeException(cause);
            }
        }

        private static Class<?> boxed(Class<?> type) {
            if (!type.isPrimitive()) {
                return type;
            }
            if (type == boolean.class) {
                return Boolean.class;
            }
            if (type == int.class) {
                return Integer.class;
            }
            if (type == long.class) {
                return Long.class;
            }
            if (type == float.class) {
                return Float.class;
            }
            if (type == double.class) {
                return Double.class;
            }
            if (type == short.class) {
                return Short.class;
            }
            if (type == byte.class) {
                return Byte.class;
            }
            return Character.class;
        }
    }
}
