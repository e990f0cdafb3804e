// Stand-in for the desugaring runtime's converter class j$.util.concurrent.u, which no registry serves:
// a(...) turns a java.util.concurrent.Flow.Subscriber into the runtime's own Flow$Subscriber.
package j$.util.concurrent;

import java.util.concurrent.Flow;

public final class u {
    private u() {
    }

    public static Flow$Subscriber a(Flow.Subscriber subscriber) {
        if (subscriber == null) {
            return null;
        }
        return new Flow$Subscriber() {
            @Override
            public void onSubscribe(Flow$Subscription subscription) {
                subscriber.onSubscribe(subscription == null ? null : new Flow.Subscription() {
                    @Override
                    public void request(long n) {
                        subscription.request(n);
                    }

                    @Override
                    public void cancel() {
                        subscription.cancel();
                    }
                });
            }

            @Override
            @SuppressWarnings("unchecked")
            public void onNext(Object item) {
                subscriber.onNext(item);
            }

            @Override
            public void onError(Throwable throwable) {
                subscriber.onError(throwable);
            }

            @Override
            public void onComplete() {
                subscriber.onComplete();
            }
        };
    }
}
