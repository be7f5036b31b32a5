/*
 * Registers observers for OnSet and OnAdd and checks, through lists filled by their callbacks, how
 * often they run and what they receive. Simple cases cover copies, views, the entity id and the
 * iter-and-index form. The last test builds, for every arity from 1 to 32, one observer per
 * callback kind in KINDS, invokes the overloads by reflection through the Sweep helpers, and
 * collects faults instead of stopping at the first.
 */
package io.github.meltevan.flecs;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

class ObserverTest {
    /** Each and eachView with their three callback kinds: method name and callback type pattern. */
    private static final String[][] KINDS = {
            {"each", "Component%dCallback"}, {"each", "Component%dWithEntityCallback"},
            {"each", "Component%dWithIterCallback"}, {"eachView", "ComponentView%dCallback"},
            {"eachView", "ComponentView%dWithEntityCallback"}, {"eachView", "ComponentView%dWithIterCallback"}};

    @Test
    void onSetAfterInsertSeesTheValuesWritten() {
        try (World world = new World()) {
            List<String> calls = new ArrayList<>();
            world.observer().with(Sweep1.class).with(Sweep2.class).event(flecs_h.EcsOnSet())
                    .each(Sweep1.class, Sweep2.class, (Sweep1 a, Sweep2 b) -> calls.add(a.value() + "," + b.value()));
            // The callback writes both components before the insert returns; the observer must see
            // those values, not zeroes.
            world.entity().insert(Sweep1.class, Sweep2.class, (Sweep1MutView a, Sweep2MutView b) -> {
                a.value(1);
                b.value(2);
            });
            // One OnSet per component modified, each after both were written.
            assertEquals(List.of("1,2", "1,2"), calls);
        }
    }

    @Test
    void onSetAfterSetSeesTheValueSet() {
        try (World world = new World()) {
            List<Integer> calls = new ArrayList<>();
            world.observer().with(Sweep1.class).event(flecs_h.EcsOnSet())
                    .eachView(Sweep1.class, (Sweep1View a) -> calls.add(a.value()));
            Entity e = world.entity();
            e.set(new Sweep1(5));
            // A second set on a component already present still fires OnSet, with the new value.
            e.set(new Sweep1(6));
            assertEquals(List.of(5, 6), calls);
        }
    }

    @Test
    void onAddWhenTheComponentsAreAdded() {
        try (World world = new World()) {
            List<Long> calls = new ArrayList<>();
            world.observer().with(Sweep1.class).with(Sweep2.class).event(flecs_h.EcsOnAdd())
                    .each(Sweep1.class, Sweep2.class, (long entity, Sweep1 a, Sweep2 b) -> calls.add(entity));
            // The callback writes nothing; adding both components in one insert must fire OnAdd
            // once, for this entity.
            Entity e = world.entity().insert(Sweep1.class, Sweep2.class, (Sweep1MutView a, Sweep2MutView b) -> {
            });
            assertEquals(List.of(e.id()), calls);
        }
    }

    @Test
    void iterWithIndexCallbackRunsPerRow() {
        try (World world = new World()) {
            List<Object[]> calls = new ArrayList<>();
            world.observer().with(Sweep1.class).event(flecs_h.EcsOnSet())
                    .each((iter, index) -> calls.add(new Object[]{iter.world(), index}));
            world.entity().set(new Sweep1(1));
            assertEquals(1, calls.size());
            assertSame(world, calls.get(0)[0]);
            assertEquals(0, calls.get(0)[1]);
        }
    }

    @Test
    void noCallForAnEntityLackingATermNorForAnEventNotAsked() {
        try (World world = new World()) {
            List<Long> calls = new ArrayList<>();
            world.observer().with(Sweep1.class).with(Sweep2.class).event(flecs_h.EcsOnAdd())
                    .each(Sweep1.class, Sweep2.class, (long entity, Sweep1 a, Sweep2 b) -> calls.add(entity));
            // Has Sweep1 only, so the two-term observer never matches it.
            world.entity().set(new Sweep1(1));
            Entity full = world.entity();
            full.set(new Sweep1(1));
            // Sweep2 is added here, completing both terms: the one OnAdd expected.
            full.set(new Sweep2(2));
            // Already there: OnSet only.
            full.set(new Sweep2(3));
            assertEquals(List.of(full.id()), calls);
        }
    }

    /**
     * For every arity, the six overloads each build an observer of OnSet over Sweep1..SweepN; the
     * last set gives the entity all N terms, and every slot must hold its own component's value.
     */
    @Test
    void everyArityGivesEachSlotItsOwnComponent() {
        // Faults are gathered across all arities, so one report lists every wrong arity and kind.
        List<String> faults = new ArrayList<>();
        for (int n = 1; n <= 32; n++) {
            // A fresh world per arity keeps observers of other arities from firing.
            try (World world = new World()) {
                List<List<Object[]>> calls = new ArrayList<>();
                for (String[] kind : KINDS) {
                    Class<?> type = Sweep.callbackType(kind[1], n);
                    ObserverBuilder builder = world.observer();
                    for (Class<?> c : Sweep.components(n)) {
                        builder.with(c);
                    }
                    builder.event(flecs_h.EcsOnSet());
                    List<Object[]> recorded = new ArrayList<>();
                    calls.add(recorded);
                    // The arguments are the n component classes followed by a recorder of the
                    // callback type that stores each call's arguments in recorded.
                    Object[] args = Arrays.copyOf(Sweep.components(n), n + 1, Object[].class);
                    args[n] = Sweep.recorder(type, recorded);
                    Sweep.invoke(Sweep.overload(ObserverBuilder.class, kind[0], n, type), builder, args);
                }
                world.entity();
                Entity e = world.entity();
                // Values are 1000 * k + n, so both slot and arity show: for n = 3 the sets write
                // 1003, 2003 and 3003. Only the last set leaves e with all n terms, so each
                // observer should run once.
                for (int k = 1; k <= n; k++) {
                    e.set(Sweep.record(k, 1000 * k + n));
                }
                for (int i = 0; i < KINDS.length; i++) {
                    String name = n + " " + String.format(KINDS[i][1], n);
                    if (calls.get(i).size() != 1) {
                        faults.add(name + ": " + calls.get(i).size() + " calls");
                        continue;
                    }
                    Object[] args = calls.get(i).get(0);
                    // The components are the last n arguments; before them come the entity id for
                    // WithEntity kinds, or the iter and index for WithIter kinds.
                    int first = args.length - n;
                    if (KINDS[i][1].contains("WithEntity") && !Long.valueOf(e.id()).equals(args[0])) {
                        faults.add(name + ": entity " + args[0]);
                    }
                    if (KINDS[i][1].contains("WithIter") && !(args[0] instanceof Iter && Integer.valueOf(0).equals(args[1]))) {
                        faults.add(name + ": iter " + args[0] + ", index " + args[1]);
                    }
                    for (int k = 1; k <= n; k++) {
                        Object arg = args[first + k - 1];
                        // A null argument becomes -1 so it never matches.
                        int value = arg instanceof Integer v ? v : arg == null ? -1 : Sweep.value(arg);
                        if (value != 1000 * k + n) {
                            faults.add(name + ": slot " + k + " got " + value);
                        }
                    }
                }
            }
        }
        // Comparing with an empty list prints every fault at once.
        assertEquals(List.of(), faults);
    }
}
