/*
 * Adapts a j$ Flow$Publisher to the java.util.concurrent.Flow.Publisher interface by holding it
 * and forwarding subscribe, equals and hashCode to it; instances are created only through convert.
 */
package j$.util.concurrent;

import java.util.concurrent.Flow;

public final class Flow$Publisher$Wrapper implements Flow.Publisher {
    public final Flow$Publisher publisher;

    private Flow$Publisher$Wrapper(Flow$Publisher flow$Publisher) {
        this.publisher = flow$Publisher;
    }

    /**
     * Null maps to null, so no wrapper ever holds null, which would throw on every forwarded call.
     */
    public static Flow.Publisher convert(Flow$Publisher flow$Publisher) {
        if (flow$Publisher == null) {
            return null;
        }
        return new Flow$Publisher$Wrapper(flow$Publisher);
    }

    public final boolean equals(Object object) {
        Flow$Publisher flow$Publisher = this.publisher;
        // Unwrapping first makes two wrappers around the same publisher compare equal.
        if (object instanceof Flow$Publisher$Wrapper) {
            object = ((Flow$Publisher$Wrapper)object).publisher;
        }
        return flow$Publisher.equals(object);
    }

    /**
     * Consistent with equals, since both defer to the wrapped publisher.
     */
    public final int hashCode() {
        return this.publisher.hashCode();
    }

    public final void subscribe(Flow.Subscriber subscriber) {
        this.publisher.subscribe(u.a(subscriber));
    }
}
