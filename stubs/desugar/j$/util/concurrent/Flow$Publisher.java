// Stand-in for the desugaring runtime's j$.util.concurrent.Flow$Publisher, which no registry serves.
package j$.util.concurrent;

public interface Flow$Publisher {
    void subscribe(Flow$Subscriber subscriber);
}
