// Stand-in for the mod loader's event bus: register finds a listener's @SubscribeEvent methods, post
// calls each whose parameter type fits the event.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus {
    private final List<Map.Entry<Object, Method>> listeners = new ArrayList<>();

    public void register(Object listener) {
        for (Method m : listener.getClass().getMethods()) {
            if (m.isAnnotationPresent(SubscribeEvent.class) && m.getParameterCount() == 1) {
                listeners.add(Map.entry(listener, m));
            }
        }
    }

    /**
     * Listeners run in the order they were registered, with no priorities or cancelling, whereas
     * the mod loader's bus orders them by priority.
     */
    public void post(Object event) {
        for (Map.Entry<Object, Method> l : listeners) {
            if (!l.getValue().getParameterTypes()[0].isInstance(event)) continue;
            try {
                l.getValue().invoke(l.getKey(), event);
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
