package com.obsadex.frame.observer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据变化通知中心
 * Observers register per IssueKey and are told only about the keys they registered for. An
 * observer registered twice for the same key is kept once.
 */
public class DataChangeNotification {
    private static DataChangeNotification instance;
    private final Map<IssueKey, List<OnDataChangeObserver>> observerMap = new HashMap<>();

    public static synchronized DataChangeNotification getInstance() {
        if (instance == null) {
            instance = new DataChangeNotification();
        }
        return instance;
    }

    /**
     * 注册观察者
     */
    public synchronized void addObserver(IssueKey key, OnDataChangeObserver observer) {
        if (key == null || observer == null) {
            return;
        }
        List<OnDataChangeObserver> observers = observerMap.get(key);
        if (observers == null) {
            observers = new ArrayList<>();
            observerMap.put(key, observers);
        }
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    /**
     * 移除观察者，该观察者注册过的所有key都会移除
     */
    public synchronized void removeObserver(OnDataChangeObserver observer) {
        if (observer == null) {
            return;
        }
        for (List<OnDataChangeObserver> observers : observerMap.values()) {
            observers.remove(observer);
        }
    }

    public void notifyDataChanged(IssueKey key) {
        notifyDataChanged(key, null);
    }

    /**
     * 通知注册了该key的观察者
     * The observers are called on a copy of the list, so an observer may remove itself (or others)
     * inside onDataChanged; one removed by an earlier observer is not called.
     */
    public void notifyDataChanged(IssueKey key, Object obj) {
        List<OnDataChangeObserver> copy;
        synchronized (this) {
            List<OnDataChangeObserver> observers = observerMap.get(key);
            if (observers == null || observers.isEmpty()) {
                return;
            }
            copy = new ArrayList<>(observers);
        }
        for (OnDataChangeObserver observer : copy) {
            if (isRegistered(key, observer)) {
                observer.onDataChanged(key, obj);
            }
        }
    }

    private synchronized boolean isRegistered(IssueKey key, OnDataChangeObserver observer) {
        List<OnDataChangeObserver> observers = observerMap.get(key);
        return observers != null && observers.contains(observer);
    }
}
