// Stand-in for the desugaring runtime's j$.util.concurrent.Flow$Subscriber, which no registry serves.
package j$.util.concurrent;

public interface Flow$Subscriber {
    void onSubscribe(Flow$Subscription subscription);

    void onNext(Object item);

    void onError(Throwable throwable);

    void onComplete();
}
