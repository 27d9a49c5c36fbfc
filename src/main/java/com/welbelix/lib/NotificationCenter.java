/*
 * Keeps a map from notification name to a list of observers, guarded by synchronizing on that map.
 * postNotification copies the list under the lock and calls the observers after releasing it.
 * Because of that copy, an observer may add or remove observers during delivery without breaking
 * the loop. Such changes take effect from the next post.
 */
package com.welbelix.lib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observer;

/**
 * Named notifications. postNotification calls every observer of the name synchronously on the
 * posting thread, passing userInfo as update's second argument.
 */
public class NotificationCenter {

    private static NotificationCenter instance;

    private final Map<String, List<Observer>> observers = new HashMap<String, List<Observer>>();

    public static synchronized NotificationCenter defaultCenter() {
        if (instance == null)
            instance = new NotificationCenter();
        return instance;
    }

    public void addObserver(String name, Observer observer) {
        synchronized (observers) {
            List<Observer> list = observers.get(name);
            if (list == null) {
                list = new ArrayList<Observer>();
                observers.put(name, list);
            }
            // There is no duplicate check. An observer added twice is called twice per post, and
            // removeObserver removes one occurrence.
            list.add(observer);
        }
    }

    public void removeObserver(String name, Observer observer) {
        synchronized (observers) {
            List<Observer> list = observers.get(name);
            if (list != null)
                list.remove(observer);
        }
    }

    public void postNotification(String name, Object userInfo) {
        List<Observer> targets;
        synchronized (observers) {
            List<Observer> list = observers.get(name);
            if (list == null)
                return;
            targets = new ArrayList<Observer>(list);
        }
        for (Observer observer : targets)
            observer.update(null, userInfo);
    }
}
