package io.github.meltevan.flecs;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The mutable views of one world, reused rather than made per call. A view acquired inside an
 * enterIteration/exitIteration span stays with its holder until that span exits, so a nested
 * iteration, or a class named twice, gets a view of its own.
 */
public final class ViewCache {
    /**
     * How many views of one class getComponentMutView hands out in turn: an insert names at most 32
     * classes, so none of its views is handed out again while it runs.
     */
    private static final int INSERT_VIEWS = 32;

    private final Views[] byIndex = new Views[ComponentMap.size()];
    private final Map<Class<?>, Views> others = new HashMap<>();
    /**
     * The views' classes in the order the open spans acquired them.
     */
    private final List<Views> acquired = new ArrayList<>();
    /**
     * For each open span, the size of acquired when it was entered.
     */
    private int[] spanStarts = new int[8];
    private int depth;

    /**
     * A view for an insert: never one that an open span holds, nor one of the last 31 handed out
     * here for the class, so the views of one insert, or of an insert nested in another's
     * callback, are distinct.
     */
    public ComponentMutView getComponentMutView(int index, Class<?> componentClass) {
        Views views = this.views(index, componentClass);
        int slot = views.insertCursor;
        views.insertCursor = (slot + 1) % INSERT_VIEWS;
        if (views.insertViews[slot] == null) {
            views.insertViews[slot] = views.create();
        }
        return views.insertViews[slot];
    }

    /**
     * A view held by the innermost open span until it exits.
     */
    public ComponentMutView acquireComponentMutView(Class<?> componentClass) {
        Views views = this.views(ComponentMap.getIndex(componentClass), componentClass);
        if (views.held == views.spanViews.size()) {
            views.spanViews.add(views.create());
        }
        this.acquired.add(views);
        return views.spanViews.get(views.held++);
    }

    public void enterIteration() {
        if (this.depth == this.spanStarts.length) {
            this.spanStarts = Arrays.copyOf(this.spanStarts, this.depth * 2);
        }
        this.spanStarts[this.depth++] = this.acquired.size();
    }

    /**
     * Releases the views the innermost span acquired.
     */
    public void exitIteration() {
        int start = this.spanStarts[--this.depth];
        for (int i = this.acquired.size() - 1; i >= start; i--) {
            this.acquired.remove(i).held--;
        }
    }

    private Views views(int index, Class<?> componentClass) {
        if (index >= 0) {
            if (this.byIndex[index] == null) {
                this.byIndex[index] = new Views(componentClass, index);
            }
            return this.byIndex[index];
        }
        return this.others.computeIfAbsent(componentClass, c -> new Views(c, -1));
    }

    /**
     * The views of one class: those for spans, the first held of them in use, and those for
     * inserts.
     */
    private static final class Views {
        private final Class<?> componentClass;
        /**
         * The generated <R>MutView's constructor, for a class outside ComponentMap.
         */
        private final MethodHandle constructor;
        private final List<ComponentMutView> spanViews = new ArrayList<>();
        private int held;
        private final ComponentMutView[] insertViews = new ComponentMutView[INSERT_VIEWS];
        private int insertCursor;

        Views(Class<?> componentClass, int index) {
            this.componentClass = componentClass;
            this.constructor = (index >= 0) ? null : generatedConstructor(componentClass);
        }

        ComponentMutView create() {
            if (this.constructor == null) {
                return ComponentMap.getMutView(this.componentClass);
            }
            try {
                return (ComponentMutView) this.constructor.invoke();
            } catch (Throwable t) {
                throw new IllegalStateException(t);
            }
        }

        private static MethodHandle generatedConstructor(Class<?> componentClass) {
            String name = componentClass.getPackageName() + "." + componentClass.getSimpleName() + "MutView";
            try {
                Class<?> generated = Class.forName(name, true, componentClass.getClassLoader());
                return MethodHandles.publicLookup().findConstructor(generated, MethodType.methodType(void.class));
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(componentClass.getName() + " has no generated " + name, e);
            }
        }
    }
}
