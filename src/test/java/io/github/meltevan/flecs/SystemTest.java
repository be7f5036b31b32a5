/*
 * Checks that systems built through world.system() run their callbacks only inside world.progress,
 * once per matching entity per step, with the right value in each slot. Helpers build entities
 * holding Sweep{k} components, build a system requiring Sweep1..Sweep{n}, and read a component
 * back from native storage after a step. The last test registers one system for every arity from 1
 * to 32 and each callback form, runs a single progress, and gathers every mismatch into one
 * failure message.
 */
package io.github.meltevan.flecs;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Systems: built from world.system(), run by world.progress.
 */
class SystemTest {
    /**
     * A new world is made before each test and closed after it, so systems and entities do not
     * carry over between tests.
     */
    private World world;

    @BeforeEach
    void openWorld() {
        world = new World();
    }

    @AfterEach
    void closeWorld() {
        world.close();
    }

    /**
     * An entity holding Sweep{k}(values[k - 1]) for each given value, set last to first.
     */
    private long entity(int... values) {
        Entity entity = world.entity();
        for (int k = values.length; k >= 1; k--) {
            // Sweep{k} gets values[k - 1]: entity(1, 10) adds Sweep2(10) and then Sweep1(1).
            entity.set(Sweep.record(k, values[k - 1]));
        }
        return entity.id();
    }

    private SystemBuilder system(int n) {
        SystemBuilder builder = world.system();
        // Only the component terms are added here; the callback is attached later through each or
        // eachView.
        for (Class<?> c : Sweep.components(n)) {
            builder.with(c);
        }
        return builder;
    }

    /**
     * The entity's Sweep{k} value, read from native storage.
     */
    private int value(long entity, int k) {
        Class<?> c = Sweep.COMPONENTS[k - 1];
        // Maps the Java class to its native component id through the registry, then takes a
        // pointer to the entity's data for that id.
        long address = flecs_h.ecs_get_mut_id(world.worldSeg(), entity, world.componentRegistry().getComponentId(ComponentMap.getIndex(c), c));
        // The registry decodes the bytes at that address into a Sweep record, whose value() is
        // returned.
        return Sweep.value(world.componentRegistry().getComponent(c).read(World.WHOLE_MEMORY, address));
    }

    @Test
    void eachRunsOnEveryMatchingEntityOncePerProgressAndNotBefore() {
        long a = entity(1, 10);
        long b = entity(2, 20, 200);
        // Holds only Sweep1, so a two-component system must skip it, while b's extra Sweep3 does
        // not stop b from matching.
        entity(3);
        List<String> seen = new ArrayList<>();
        system(2).each(Sweep1.class, Sweep2.class, (long e, Sweep1 x, Sweep2 y) -> seen.add(e + ":" + x.value() + "," + y.value()));

        // Registering the system runs nothing; the callback runs only inside progress.
        assertEquals(List.of(), seen);
        world.progress(1f);
        assertEquals(List.of(a + ":1,10", b + ":2,20"), seen.stream().sorted().toList());
        world.progress(1f);
        assertEquals(4, seen.size());
    }

    @Test
    void eachViewWritesPersist() {
        long a = entity(1, 10);
        long b = entity(2, 20);
        system(2).eachView(Sweep1.class, Sweep2.class, (Sweep1MutView x, Sweep2View y) -> x.value(x.value() + y.value()));

        world.progress(1f);
        world.progress(1f);

        // Each of the two progresses adds Sweep2 to Sweep1: 1 + 10 + 10 = 21 and 2 + 20 + 20 = 42.
        assertEquals(21, value(a, 1));
        assertEquals(42, value(b, 1));
    }

    @Test
    void eachWithIndexGivesEveryRowWithItsIndexInItsBatch() {
        entity(1);
        entity(2);
        entity(3, 30);
        List<String> seen = new ArrayList<>();
        system(1).each((it, i) -> seen.add((it.world() == world) + ":" + i));

        world.progress(1f);

        // The first two entities share a Sweep1-only table at indices 0 and 1; the third is alone
        // in a Sweep1+Sweep2 table at index 0.
        assertEquals(List.of("true:0", "true:0", "true:1"), seen.stream().sorted().toList());
    }

    @Test
    void insertInsideASystemIsDeferredAndLandsAfterProgress() {
        long a = entity(1);
        long b = entity(2);
        List<Boolean> deferred = new ArrayList<>();
        system(1).each(Sweep1.class, (long e, Sweep1 x) -> {
            deferred.add(flecs_h.ecs_is_deferred(world.worldSeg()));
            new Entity(world, e).insert(Sweep2.class, Sweep3.class, (Sweep2MutView y, Sweep3MutView z) -> {
                y.value(x.value() * 10);
                z.value(x.value() * 100);
            });
        });

        world.progress(1f);

        assertEquals(List.of(true, true), deferred);
        // b ends with 20 and 200 because its Sweep1 is 2, showing that each insert used its own
        // row's value.
        assertEquals(List.of(10, 100, 20, 200), List.of(value(a, 2), value(a, 3), value(b, 2), value(b, 3)));
    }

    /**
     * Every arity of each and eachView, with the three callback kinds: one system per overload, all
     * run by one progress. Rows 1..3 hold all 32 components, rows 4..5 (a table made later) the
     * first 31; row r's Sweep{k} holds 100 * r + k. Each row must be visited once, slot k holding
     * its Sweep{k}, with its own entity, or its index in its table.
     */
    @Test
    void sweepGivesEachSlotItsOwnComponent() {
        long[] ids = new long[6];
        for (int r = 1; r <= 5; r++) {
            int row = r;
            // Row r's Sweep{k} gets 100 * r + k, so row 4's Sweep7 is 407; ids[0] is left unused
            // so that ids[r] matches row r.
            ids[r] = entity(IntStream.rangeClosed(1, r <= 3 ? 32 : 31).map(k -> 100 * row + k).toArray());
        }
        String[][] overloads = {
                {"each", "Component%dCallback"}, {"each", "Component%dWithEntityCallback"}, {"each", "Component%dWithIterCallback"},
                {"eachView", "ComponentView%dCallback"}, {"eachView", "ComponentView%dWithEntityCallback"},
                {"eachView", "ComponentView%dWithIterCallback"}};
        List<String> labels = new ArrayList<>();
        List<int[]> shapes = new ArrayList<>();
        List<List<Object[]>> recorded = new ArrayList<>();
        List<String> faults = new ArrayList<>();
        for (int n = 1; n <= 32; n++) {
            for (String[] overload : overloads) {
                Class<?> callbackType = Sweep.callbackType(overload[1], n);
                List<Object[]> calls = new ArrayList<>();
                Object[] args = new Object[n + 1];
                System.arraycopy(Sweep.components(n), 0, args, 0, n);
                args[n] = Sweep.recorder(callbackType, calls);
                try {
                    // A RuntimeException from registering one overload is logged as a fault and
                    // skipped, so the other systems still run.
                    Sweep.invoke(Sweep.overload(SystemBuilderBase.class, overload[0], n, callbackType), system(n), args);
                } catch (RuntimeException e) {
                    faults.add(overload[0] + " " + callbackType.getSimpleName() + ": " + e);
                    continue;
                }
                labels.add(overload[0] + " " + callbackType.getSimpleName() + ": ");
                // lead counts the arguments before the components: 0 for plain callbacks, 1 for
                // the entity id, and 2 for the Iter and row index.
                shapes.add(new int[]{n, overload[1].contains("WithEntity") ? 1 : overload[1].contains("WithIter") ? 2 : 0});
                recorded.add(calls);
            }
        }

        world.progress(1f);

        for (int s = 0; s < recorded.size(); s++) {
            String label = labels.get(s);
            int n = shapes.get(s)[0];
            int lead = shapes.get(s)[1];
            List<Integer> rows = new ArrayList<>();
            for (Object[] call : recorded.get(s)) {
                // Slot 1 holds 100 * r + 1, so dividing by 100 recovers the row: 401 / 100 = 4.
                int r = slot(call[lead]) / 100;
                rows.add(r);
                for (int k = 1; k <= n; k++) {
                    if (slot(call[lead + k - 1]) != 100 * r + k) {
                        faults.add(label + "slot " + k + " of row " + r + " holds " + slot(call[lead + k - 1]));
                    }
                }
                if (lead == 1 && (Long) call[0] != ids[r]) {
                    faults.add(label + "row " + r + " has entity " + call[0]);
                }
                // Rows 1..3 fill the first table at indices 0..2 and rows 4..5 the later table at
                // 0..1, so row 5 expects index 1.
                if (lead == 2 && ((Integer) call[1] != (r <= 3 ? r - 1 : r - 4) || ((Iter) call[0]).world() != world)) {
                    faults.add(label + "row " + r + " has index " + call[1]);
                }
            }
            // The sorted rows are compared with 1..5, or with 1..3 when n = 32 because rows 4..5
            // lack Sweep32, which catches rows that were missed or visited twice.
            if (!rows.stream().sorted().toList().equals(IntStream.rangeClosed(1, n < 32 ? 5 : 3).boxed().toList())) {
                faults.add(label + "visited rows " + rows);
            }
        }
        assertTrue(faults.isEmpty(), String.join("\n", faults));
    }

    /**
     * A recorded argument's value: a copy's value(), or the Integer a view was recorded as.
     */
    private static int slot(Object arg) {
        // Integers come from views that the recorder already replaced with their values; anything
        // else is a record copy, read through value().
        return arg instanceof Integer i ? i : Sweep.value(arg);
    }
}
