// Stand-in for the desugaring runtime's j$.util.concurrent.Flow$Subscription, which no registry serves.
package j$.util.concurrent;

public interface Flow$Subscription {
    void request(long n);

    void cancel();
}
