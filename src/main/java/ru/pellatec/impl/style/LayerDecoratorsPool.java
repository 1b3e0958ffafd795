/*
 * Keeps one stack of idle instances per exact class; borrowDecorator pops one or else creates a
 * new one, and returnDecorator pushes it back.
 */
package ru.pellatec.impl.style;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Hands out decorators by class, creating them with their no-argument constructor when none is
 * free. A borrowed decorator is used by one thread at a time.
 */
public final class LayerDecoratorsPool {
    private static final HashMap<Class<?>, List<LayerDecorator>> free = new HashMap<Class<?>, List<LayerDecorator>>();

    private LayerDecoratorsPool() {
    }

    public static <T extends LayerDecorator> T borrowDecorator(Class<T> decoratorClass) {
        synchronized (free) {
            List<LayerDecorator> decorators = free.get(decoratorClass);
            if (decorators != null && !decorators.isEmpty()) {
                // Taking from the end keeps removal cheap and reuses the most recently returned
                // instance first.
                return decoratorClass.cast(decorators.remove(decorators.size() - 1));
            }
        }
        // Creation runs outside the lock, so concurrent borrowers of a class with no free instance
        // each get their own new one.
        try {
            return decoratorClass.newInstance();
        } catch (InstantiationException e) {
            // The class needs an accessible no-argument constructor; reflective failures surface
            // as IllegalStateException.
            throw new IllegalStateException("Cannot create decorator " + decoratorClass, e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot create decorator " + decoratorClass, e);
        }
    }

    public static void returnDecorator(LayerDecorator decorator) {
        synchronized (free) {
            // Keyed by the runtime class, so an instance is handed out again only to borrowers
            // that ask for that exact class.
            List<LayerDecorator> decorators = free.get(decorator.getClass());
            if (decorators == null) {
                decorators = new ArrayList<LayerDecorator>(2);
                free.put(decorator.getClass(), decorators);
            }
            decorators.add(decorator);
        }
    }
}
