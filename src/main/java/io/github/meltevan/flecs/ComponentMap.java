/*
 * Maps a component class to a fixed integer slot and uses that slot to find the shared Component
 * instance and to build fresh view objects. A ClassValue turns each class into its slot, giving -1
 * for any class that is not registered. Every lookup returns null for -1 instead of indexing an
 * array. The static block fills slot 0 of the instance array and of the three supplier arrays when
 * the class is initialized.
 */
package io.github.meltevan.flecs;

import io.github.meltevan.flecs.internal.InternalComponent;
import io.github.meltevan.flecs.internal.InternalComponentComponent;
import io.github.meltevan.flecs.internal.InternalComponentMutView;
import io.github.meltevan.flecs.internal.InternalComponentRowView;
import io.github.meltevan.flecs.internal.InternalComponentView;

import java.util.function.Supplier;

public final class ComponentMap {
    /**
     * Number of slots; every array here is sized by it, and getInstanceByIndex checks bounds
     * against it.
     */
    private static final int COMPONENT_COUNT = 1;

    private static final Component<?>[] COMPONENTS = new Component[COMPONENT_COUNT];

    private static final Supplier<ComponentRowView>[] ROW_VIEWS;
    private static final Supplier<ComponentView>[] VIEWS;
    private static final Supplier<ComponentMutView>[] MUT_VIEWS;

    /**
     * ClassValue computes the result once per class and then caches it, so later getIndex calls
     * skip the comparison.
     */
    private static final ClassValue<Integer> COMPONENT_INDEX = new ClassValue<Integer>() {
        @Override
        protected Integer computeValue(Class<?> type) {
            // InternalComponent is the only class given a slot, which is slot 0; every other class
            // maps to -1.
            if (type == InternalComponent.class) return 0;
            return -1;
        }
    };

    private ComponentMap() {
    }

    public static int getIndex(Class<?> clazz) {
        return COMPONENT_INDEX.get(clazz);
    }

    public static int size() {
        return COMPONENT_COUNT;
    }

    public static <T> Component<T> getInstance(Class<T> clazz) {
        int index = getIndex(clazz);
        // A negative index means the class is unregistered, so null is returned rather than
        // reading COMPONENTS[-1].
        return (index >= 0) ? (Component<T>) COMPONENTS[index] : null;
    }

    public static <T> Component<T> getInstanceByIndex(int index) {
        // Both bounds are checked: with a count of 1, index 0 returns the instance, while -1 and 1
        // both return null.
        return (index >= 0 && index < COMPONENT_COUNT) ? (Component<T>) COMPONENTS[index] : null;
    }

    public static <T> ComponentView getView(Class<T> clazz) {
        int index = getIndex(clazz);
        Supplier<ComponentView> supplier = (index >= 0) ? VIEWS[index] : null;

        // Each call creates a new view through the supplier's constructor reference, so separate
        // callers do not share a view.
        return (supplier != null) ? supplier.get() : null;
    }

    public static <T> ComponentMutView getMutView(Class<T> clazz) {
        int index = getIndex(clazz);
        Supplier<ComponentMutView> supplier = (index >= 0) ? MUT_VIEWS[index] : null;

        return (supplier != null) ? supplier.get() : null;
    }

    public static <T> ComponentRowView getRowView(Class<T> clazz) {
        int index = getIndex(clazz);
        Supplier<ComponentRowView> supplier = (index >= 0) ? ROW_VIEWS[index] : null;

        return (supplier != null) ? supplier.get() : null;
    }

    static {
        COMPONENTS[0] = InternalComponentComponent.getInstance();

        // The supplier arrays are final fields without initializers, so they must be assigned here
        // before slot 0 is filled.
        VIEWS = new Supplier[COMPONENT_COUNT];
        MUT_VIEWS = new Supplier[COMPONENT_COUNT];
        ROW_VIEWS = new Supplier[COMPONENT_COUNT];
        VIEWS[0] = InternalComponentView::new;
        MUT_VIEWS[0] = InternalComponentMutView::new;
        ROW_VIEWS[0] = InternalComponentRowView::new;
    }
}
