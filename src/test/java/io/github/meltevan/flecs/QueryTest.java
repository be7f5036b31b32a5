/*
 * Runs queries over entities built from the numbered Sweep components and checks each, eachView,
 * find and findView: which rows they visit, what each callback slot holds, the entity id and index
 * they pass, and that writes through views stay. Every test gets its own World, opened before it
 * and closed after it. The sweep tests call every overload of every arity from 1 to 32 by
 * reflection over rows in two tables, recording faults instead of stopping at the first.
 */
package io.github.meltevan.flecs;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.IntStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class QueryTest {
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
        // Whatever the order of sets, the entity ends with Sweep1 to Sweep{values.length};
        // entity(2, 20), for example, gives Sweep1(2) and Sweep2(20).
        for (int k = values.length; k >= 1; k--) {
            entity.set(Sweep.record(k, values[k - 1]));
        }
        return entity.id();
    }

    private Query query(int n) {
        QueryBuilder builder = world.query();
        for (Class<?> c : Sweep.components(n)) {
            builder.with(c);
        }
        return builder.build();
    }

    @Test
    void eachGivesCopiesFromEveryMatchingTable() {
        // a and b land in different tables, a with Sweep1 and Sweep2, b with Sweep3 as well; the
        // third entity lacks Sweep2 and must not be visited.
        long a = entity(1, 10);
        long b = entity(2, 20, 200);
        entity(3);
        Query query = world.query().with(Sweep1.class).with(Sweep2.class).build();

        List<String> plain = new ArrayList<>();
        List<String> withEntity = new ArrayList<>();
        List<String> withIter = new ArrayList<>();
        query.each(Sweep1.class, Sweep2.class, (x, y) -> plain.add(x.value() + "," + y.value()));
        query.each(Sweep1.class, Sweep2.class, (e, x, y) -> withEntity.add(e + ":" + x.value() + "," + y.value()));
        query.each(Sweep1.class, Sweep2.class, (it, i, x, y) -> withIter.add((it.world() == world) + ":" + i + ":" + x.value()));

        // Sorting keeps the assertions independent of which table is visited first; each entity is
        // alone in its table, so both indices are 0.
        assertEquals(List.of("1,10", "2,20"), plain.stream().sorted().toList());
        assertEquals(List.of(a + ":1,10", b + ":2,20"), withEntity.stream().sorted().toList());
        assertEquals(List.of("true:0:1", "true:0:2"), withIter.stream().sorted().toList());
    }

    @Test
    void eachViewGivesViewsWhoseWritesStay() {
        // Both entities share one table, so the unsorted lists below expect a before b, at indices
        // 0 and 1.
        long a = entity(1, 10);
        long b = entity(2, 20);
        Query query = query(2);

        // Adds Sweep2 into Sweep1 through the MutView: 1 + 10 = 11 and 2 + 20 = 22, read back by
        // the two later passes.
        query.eachView(Sweep1.class, Sweep2.class, (Sweep1MutView x, Sweep2MutView y) -> x.value(x.value() + y.value()));
        List<String> withEntity = new ArrayList<>();
        List<String> withIter = new ArrayList<>();
        query.eachView(Sweep1.class, Sweep2.class, (long e, Sweep1MutView x, Sweep2MutView y) -> withEntity.add(e + ":" + x.value()));
        query.eachView(Sweep1.class, Sweep2.class, (Iter it, int i, Sweep1MutView x, Sweep2MutView y) -> withIter.add(i + ":" + x.value()));

        assertEquals(List.of(a + ":11", b + ":22"), withEntity);
        assertEquals(List.of("0:11", "1:22"), withIter);
    }

    @Test
    void findGivesTheFirstPassingEntityOrZero() {
        entity(1, 10);
        long b = entity(2, 20);
        // Both b and this entity pass y == 20 and share a table; find must return b, the first in
        // visiting order.
        entity(3, 20);
        Query query = query(2);

        assertEquals(b, query.find(Sweep1.class, Sweep2.class, (x, y) -> y.value() == 20));
        assertEquals(b, query.findView(Sweep1.class, Sweep2.class, (Sweep1View x, Sweep2View y) -> y.value() == 20));
        assertEquals(0L, query.find(Sweep1.class, Sweep2.class, (x, y) -> y.value() == 30));
        assertEquals(0L, query.findView(Sweep1.class, Sweep2.class, (Sweep1View x, Sweep2View y) -> y.value() == 30));
    }

    @Test
    void eachWithIndexGivesEveryRowWithItsIndexInItsBatch() {
        entity(1);
        entity(2);
        entity(3, 30);
        List<Integer> indices = new ArrayList<>();
        // The two Sweep1-only entities are rows 0 and 1 of one table, and the third is row 0 of
        // the Sweep1-and-Sweep2 table, giving 0, 0, 1 once sorted.
        query(1).each((it, i) -> indices.add(i));

        assertEquals(List.of(0, 0, 1), indices.stream().sorted().toList());
    }

    @Test
    void nestedEachViewGetsItsOwnViews() {
        entity(1);
        entity(2);
        Query query = query(1);
        List<String> seen = new ArrayList<>();

        query.eachView(Sweep1.class, (Sweep1MutView outer) -> {
            int before = outer.value();
            // The inner pass gets views distinct from outer and reads both rows; outer reads the
            // same value before and after, so the inner pass did not move it.
            query.eachView(Sweep1.class, (Sweep1MutView inner) -> seen.add((inner == outer) + ":" + inner.value()));
            seen.add(before + "->" + outer.value());
        });

        assertEquals(List.of("false:1", "false:2", "1->1", "false:1", "false:2", "2->2"), seen);
    }

    @Test
    void destroyedQueryThrows() {
        entity(1);
        Query query = query(1);
        query.destroy();

        // After destroy every use, a second destroy included, throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> query.each(Sweep1.class, x -> { }));
        assertThrows(IllegalStateException.class, () -> query.findView(Sweep1.class, (Sweep1View x) -> true));
        assertThrows(IllegalStateException.class, query::destroy);
    }

    // The sweep: rows 1..3 hold all 32 components, rows 4..5 (a table made later) hold the first
    // 31; row r's Sweep{k} holds 100 * r + k.

    private long[] sweepRows() {
        long[] ids = new long[6];
        for (int r = 1; r <= 5; r++) {
            int row = r;
            // Row 4, for example, holds 401 to 431 in Sweep1 to Sweep31.
            ids[r] = entity(IntStream.rangeClosed(1, r <= 3 ? 32 : 31).map(k -> 100 * row + k).toArray());
        }
        return ids;
    }

    @Test
    void sweepEach() {
        long[] ids = sweepRows();
        List<String> faults = new ArrayList<>();
        for (int n = 1; n <= 32; n++) {
            Query query = query(n);
            // The last argument is lead, the count of arguments before the component slots: 0 for
            // plain callbacks and predicates, 1 for the entity id, 2 for the iter and index.
            sweep(query, ids, faults, "each", "Component%dCallback", n, 0);
            sweep(query, ids, faults, "each", "Component%dWithEntityCallback", n, 1);
            sweep(query, ids, faults, "each", "Component%dWithIterCallback", n, 2);
            sweep(query, ids, faults, "eachView", "ComponentView%dCallback", n, 0);
            sweep(query, ids, faults, "eachView", "ComponentView%dWithEntityCallback", n, 1);
            sweep(query, ids, faults, "eachView", "ComponentView%dWithIterCallback", n, 2);
            sweep(query, ids, faults, "find", "Component%dPredicate", n, 0);
            sweep(query, ids, faults, "findView", "ComponentView%dPredicate", n, 0);
            query.destroy();
        }
        assertTrue(faults.isEmpty(), String.join("\n", faults));
    }

    /**
     * Calls one overload and checks every call: slot k holds row r's Sweep{k}, the entity is row
     * r's, the index is r's row within its table; each row is visited once, or, for find, up to
     * the first passing row, whose entity it gives.
     */
    private void sweep(Query query, long[] ids, List<String> faults, String name, String pattern, int n, int lead) {
        Class<?> callbackType = Sweep.callbackType(pattern, n);
        String label = name + " " + callbackType.getSimpleName() + ": ";
        boolean find = name.startsWith("find");
        List<Object[]> calls = new ArrayList<>();
        // A predicate passes rows 2..5 when their slots hold their own values.
        Function<Object[], Object> answer = args -> {
            // Slot 1 holds 100 * r + 1, so integer division by 100 gives the row: 301 / 100 = 3.
            int r = Sweep.value(args[lead]) / 100;
            return r >= 2 && IntStream.rangeClosed(1, n).allMatch(k -> Sweep.value(args[lead + k - 1]) == 100 * r + k);
        };
        // Component classes first, then the recorder for the callback type, which stores each
        // call's arguments and returns the predicate's answer.
        Object[] args = new Object[n + 1];
        System.arraycopy(Sweep.components(n), 0, args, 0, n);
        args[n] = Sweep.recorder(callbackType, calls, answer);
        Method method = Sweep.overload(QueryBase.class, name, n, callbackType);
        Object result;
        try {
            // A RuntimeException from the call is a fault for this overload only; the sweep goes
            // on with the next.
            result = Sweep.invoke(method, query, args);
        } catch (RuntimeException e) {
            faults.add(label + e);
            return;
        }
        List<Integer> rows = new ArrayList<>();
        for (Object[] call : calls) {
            int r = (Integer) slot(call[lead]) / 100;
            rows.add(r);
            for (int k = 1; k <= n; k++) {
                Object arg = call[lead + k - 1];
                // A slot must be an Integer or an instance of exactly the k-th Sweep class.
                if (!(arg instanceof Integer) && arg.getClass() != Sweep.COMPONENTS[k - 1]) {
                    faults.add(label + "slot " + k + " is a " + arg.getClass().getSimpleName());
                } else if ((Integer) slot(arg) != 100 * r + k) {
                    faults.add(label + "slot " + k + " of row " + r + " holds " + slot(arg));
                }
            }
            if (lead == 1 && (Long) call[0] != ids[r]) {
                faults.add(label + "row " + r + " has entity " + call[0]);
            }
            // Rows 1..3 are rows 0..2 of the 32-component table and rows 4..5 are rows 0..1 of the
            // 31-component one; row 5, for example, must have index 1.
            if (lead == 2 && ((Integer) call[1] != (r <= 3 ? r - 1 : r - 4) || ((Iter) call[0]).world() != world)) {
                faults.add(label + "row " + r + " has index " + call[1]);
            }
        }
        // find stops at the first passing row it visits and gives its entity.
        int first = rows.stream().filter(r -> r >= 2).findFirst().orElse(0);
        // Rows 4 and 5 lack Sweep32, so only the arity-32 query skips them.
        List<Integer> expected = IntStream.rangeClosed(1, n < 32 ? 5 : 3).boxed().toList();
        // For find, some passing row must have been visited, it must be the last visit, so find
        // stopped there, and the result must be its entity. For the rest, every expected row must
        // be visited exactly once, in any order.
        if (find ? first == 0 || rows.indexOf(first) != rows.size() - 1 || (Long) result != ids[first]
                : !rows.stream().sorted().toList().equals(expected)) {
            faults.add(label + "visited rows " + rows + (find ? " and found " + result : ""));
        }
    }

    private static Object slot(Object arg) {
        // Integers are taken as values already; anything else is read through Sweep.value.
        return arg instanceof Integer ? arg : Sweep.value(arg);
    }
}
