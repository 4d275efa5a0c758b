/*
 * Process-wide event bus: post pushes any object into one shared subject, and toObservable gives
 * subscribers only the events of a given class. A subscriber sees only events posted after it
 * subscribed.
 */
package com.draverex.niaoda.common.tools.EventBus;

import rx.Observable;
import rx.Subscription;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/**
 * Rxjava实现简单的事件总线：封装一个Subject的EventBus
 * 支持特定的事件监听
 */
public class RxBus {
    private static volatile RxBus instance;
    private final Subject<Object, Object> subject = new SerializedSubject<>(PublishSubject.create());

    /**
     * Double-checked locking; because the field is volatile, other threads see the lazily built
     * bus only once it is fully constructed.
     */
    public static RxBus getInstance() {
        if (instance == null) {
            synchronized (RxBus.class) {
                if (instance == null) {
                    instance = new RxBus();
                }
            }
        }
        return instance;
    }

    /**
     * 发送事件
     */
    public void post(Object object) {
        subject.onNext(object);
    }

    public <T> Observable<T> toObservable(Class<T> eventType) {
        return subject.ofType(eventType);
    }

    public static void unsubscribeQuietly(Subscription subscription) {
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
    }
}
