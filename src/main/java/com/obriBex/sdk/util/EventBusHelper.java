/*
 * Wraps the default EventBus so that register and unregister can be called twice without harm,
 * since each checks isRegistered before acting. post forwards the event unchanged.
 */
package com.obriBex.sdk.util;

import org.greenrobot.eventbus.EventBus;

/**
 * eventBus的简单封装
 */

public class EventBusHelper {

    public static void register(Object o) {
        if (!EventBus.getDefault().isRegistered(o)) {
            EventBus.getDefault().register(o);
        }
    }

    public static void unregister(Object o) {
        if (EventBus.getDefault().isRegistered(o)) {
            EventBus.getDefault().unregister(o);
        }
    }

    public static void post(Object o) {
        EventBus.getDefault().post(o);
    }
}
