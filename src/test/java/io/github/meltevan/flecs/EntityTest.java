package io.github.meltevan.flecs;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * World and entities: insert, set, names and lookup, world info.
 */
class EntityTest {

    /**
     * The value of the entity's Sweep component, read from native storage.
     */
    private static int value(World world, Entity entity, Class<?> componentClass) {
        long componentId = world.componentRegistry().getComponentId(ComponentMap.getIndex(componentClass), componentClass);
        long address = flecs_h.ecs_get_mut_id(world.worldSeg(), entity.id(), componentId);
        return Sweep.value(world.componentRegistry().getComponent(componentClass).read(World.WHOLE_MEMORY, address));
    }

    @Test
    void insertWritesWhatTheCallbackSet() {
        try (World world = new World()) {
            Entity entity = world.entity()
                    .insert(Sweep1.class, (Sweep1MutView a) -> a.value(1))
                    // Sweep1 is there already: adding Sweep2 moves the entity and its Sweep1 value.
                    .insert(Sweep1.class, Sweep2.class, (Sweep1MutView a, Sweep2MutView b) -> {
                        a.value(10);
                        b.value(20);
                    })
                    // Nothing is added and the class is named twice: both views point at its row.
                    .insert(Sweep2.class, Sweep2.class, (Sweep2MutView a, Sweep2MutView b) -> {
                        a.value(30);
                        b.value(31);
                    });

            assertEquals(10, value(world, entity, Sweep1.class));
            assertEquals(31, value(world, entity, Sweep2.class));
        }
    }

    /**
     * An insert inside a query's eachView callback gets views of its own: the query's view stays on
     * its row.
     */
    @Test
    void insertInsideAnIterationLeavesItsViewsAlone() {
        try (World world = new World()) {
            world.entity().set(new Sweep1(1));
            Entity second = world.entity().set(new Sweep1(2));
            List<Integer> seen = new ArrayList<>();
            world.query().with(Sweep1.class).build().eachView(Sweep1.class, (Sweep1MutView a) -> {
                second.insert(Sweep1.class, (Sweep1MutView b) -> b.value(20));
                seen.add(a.value());
            });

            assertEquals(List.of(1, 20), seen);
        }
    }

    @Test
    void setWritesTheRecord() {
        try (World world = new World()) {
            Entity entity = world.entity().set(new Sweep1(7)).set(new Sweep2(8));

            assertEquals(7, value(world, entity, Sweep1.class));
            assertEquals(8, value(world, entity, Sweep2.class));
        }
    }

    @Test
    void lookupFindsANamedEntity() {
        try (World world = new World()) {
            Entity sword = world.entity("hero::sword");
            // The path's first part names a parent, made with it.
            long hero = world.lookup("hero");

            assertNotEquals(0L, hero);
            assertEquals(hero, world.entity("hero").id());
            assertEquals(sword.id(), world.lookup("hero::sword"));
            assertEquals(0L, world.lookup("villain"));
        }
    }

    @Test
    void infoCountsWhatHappened() {
        try (World world = new World()) {
            WorldInfo before = world.info();
            world.entity().insert(Sweep1.class, Sweep2.class, (Sweep1MutView a, Sweep2MutView b) -> a.value(1));
            WorldInfo after = world.info();

            assertEquals(before.componentIdCount() + 2, after.componentIdCount());
            assertEquals(before.idCreateTotal() + 2, after.idCreateTotal());
            assertTrue(after.tableCount() > before.tableCount());
            assertTrue(after.tableCreateTotal() > before.tableCreateTotal());
        }
    }

    /**
     * Calls the insert overload of arity n on the entity with a callback that writes base + k into
     * slot k; returns how often the callback ran.
     */
    private static int insert(Entity entity, int n, int base) {
        Class<?> callbackType = Sweep.callbackType("ComponentView%dCallback", n);
        List<Object[]> calls = new ArrayList<>();
        Object[] args = Arrays.copyOf(Sweep.components(n), n + 1, Object[].class);
        args[n] = Sweep.recorder(callbackType, calls, views -> {
            for (int k = 0; k < views.length; k++) {
                Sweep.mutValue(views[k], base + k + 1);
            }
            return null;
        });
        Sweep.invoke(Sweep.overload(Entity.class, "insert", n, callbackType), entity, args);
        return calls.size();
    }

    private static void assertSlots(World world, Entity entity, int n, int base) {
        for (int k = 1; k <= n; k++) {
            assertEquals(base + k, value(world, entity, Sweep.COMPONENTS[k - 1]), "arity " + n + " slot " + k);
        }
    }

    /**
     * Every insert arity through the direct table path, on a new entity and again once it has the
     * components (no move then): each slot's view must write its own component.
     */
    @Test
    void insertSweepGivesEachSlotItsOwnComponent() {
        try (World world = new World()) {
            for (int n = 1; n <= 32; n++) {
                Entity entity = world.entity();
                for (int base : new int[]{1000 * n, 1000 * n + 100}) {
                    assertEquals(1, insert(entity, n, base), "arity " + n);
                    assertSlots(world, entity, n, base);
                }
            }
        }
    }

    /**
     * Every insert arity inside a system, where the world defers: the ensure path, whose writes land
     * when the system returns.
     */
    @Test
    void deferredInsertSweepGivesEachSlotItsOwnComponent() {
        try (World world = new World()) {
            Entity[] entities = new Entity[33];
            for (int n = 1; n <= 32; n++) {
                entities[n] = world.entity();
            }
            world.entity().set(new Sweep1(0));
            List<Object> seen = new ArrayList<>();
            world.system().with(Sweep1.class).each((Iter iter, int index) -> {
                try {
                    seen.add(flecs_h.ecs_is_deferred(world.worldSeg()));
                    for (int n = 1; n <= 32; n++) {
                        seen.add(insert(entities[n], n, 1000 * n));
                    }
                } catch (Throwable t) {
                    seen.add(t);
                }
            });

            world.progress(1f);

            List<Object> expected = new ArrayList<>(List.of(true));
            expected.addAll(Collections.nCopies(32, 1));
            assertEquals(expected, seen);
            for (int n = 1; n <= 32; n++) {
                assertSlots(world, entities[n], n, 1000 * n);
            }
        }
    }
}
