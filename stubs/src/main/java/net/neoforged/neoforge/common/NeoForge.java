// Stand-in for NeoForge's game event bus; post is for the host's part.
package net.neoforged.neoforge.common;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class NeoForge {
    public static final EventBus EVENT_BUS = new EventBus();

    public static final class EventBus {
        private final List<Consumer<Object>> listeners = new CopyOnWriteArrayList<>();

        @SuppressWarnings("unchecked")
        public <T> void addListener(Consumer<T> listener) {
            listeners.add((Consumer<Object>) listener);
        }

        /** Hands the event to every listener; the host posts one kind of event only. */
        public void post(Object event) {
            listeners.forEach(listener -> listener.accept(event));
        }
    }
}
