/*
 * Builds one world, registers an OnSet observer for Position, creates two named entities, reads
 * them back through lookup and a query, runs a movement system for three steps, then prints world
 * statistics. NAMES maps each entity id to the name it was given, filled right after creation, so
 * every printout goes through name() instead of showing raw ids. The observer is registered first,
 * so the Position writes that follow can reach it. The query is destroyed before the world closes.
 */
package example;

import io.github.meltevan.flecs.Entity;
import io.github.meltevan.flecs.Query;
import io.github.meltevan.flecs.World;
import io.github.meltevan.flecs.WorldInfo;
import io.github.meltevan.flecs.flecs_h;

import java.util.HashMap;
import java.util.Map;

/**
 * Uses the library as a user would and prints what it sees: two entities with a Position and a
 * Velocity, a query over them, a system that moves them and an observer that reports OnSet.
 */
public class Example {
    private static final Map<Long, String> NAMES = new HashMap<>();

    public static void main(String[] args) {
        // The world is closed when this block ends, so every use of it, the query and the entities
        // stays inside.
        try (World world = new World()) {
            // Reports every Position set from now on; it only prints, so nothing can throw.
            world.observer().with(Position.class).event(flecs_h.EcsOnSet())
                    .each(Position.class, (long e, Position p) -> System.out.println("  OnSet " + name(e) + " " + p));

            System.out.println("alice: insert Position(0, 0) and Velocity(1, 2)");
            Entity alice = world.entity("alice");
            NAMES.put(alice.id(), "alice");
            // Writes both components in place through mutable views, rather than passing whole
            // records as bob does below.
            alice.insert(Position.class, Velocity.class, (PositionMutView p, VelocityMutView v) -> {
                p.x(0).y(0);
                v.dx(1).dy(2);
            });

            System.out.println("bob: set Position(10, 10) and Velocity(-1, 0)");
            Entity bob = world.entity("bob");
            NAMES.put(bob.id(), "bob");
            bob.set(new Position(10, 10));
            bob.set(new Velocity(-1, 0));

            System.out.println("lookup(\"alice\") is alice: " + (world.lookup("alice") == alice.id()));
            System.out.println("lookup(\"bob\") is bob: " + (world.lookup("bob") == bob.id()));
            // No entity was given this name, so the raw result of a missed lookup is printed.
            System.out.println("lookup(\"carol\"): " + world.lookup("carol"));

            Query query = world.query().with(Position.class).with(Velocity.class).build();
            System.out.println("query each:");
            query.each(Position.class, Velocity.class,
                    (long e, Position p, Velocity v) -> System.out.println("  " + name(e) + " " + p + " " + v));
            System.out.println("query eachView:");
            query.eachView(Position.class, Velocity.class,
                    (long e, PositionView p, VelocityView v) -> System.out.println(
                            "  " + name(e) + " x=" + p.x() + " y=" + p.y() + " dx=" + v.dx() + " dy=" + v.dy()));
            // Only bob has a negative dx (-1), so find yields bob's id.
            long left = query.find(Position.class, Velocity.class, (Position p, Velocity v) -> v.dx() < 0);
            System.out.println("query find (moving left): " + name(left));
            // Nothing matches: x is 0 for alice and 10 for bob, and no progress has run yet.
            long none = query.find(Position.class, Velocity.class, (Position p, Velocity v) -> p.x() > 100);
            System.out.println("query find (x > 100): " + none);

            // Adds each entity's velocity to its position at each progress.
            world.system().with(Position.class).with(Velocity.class)
                    .eachView(Position.class, Velocity.class,
                            (PositionMutView p, VelocityView v) -> p.x(p.x() + v.dx()).y(p.y() + v.dy()));
            // The system ignores the delta and adds the velocity once per call: alice ends at
            // (0,0)+3·(1,2) = (3,6), bob at (10,10)+3·(-1,0) = (7,10).
            for (int i = 0; i < 3; i++) {
                world.progress(1.0f);
            }
            System.out.println("after 3 progress, query each:");
            query.each(Position.class, Velocity.class,
                    (long e, Position p, Velocity v) -> System.out.println("  " + name(e) + " " + p));
            query.destroy();

            WorldInfo info = world.info();
            System.out.println("world info: frames=" + info.frameCountTotal()
                    + " systemsRan=" + info.systemsRanTotal()
                    + " observersRan=" + info.observersRanTotal()
                    + " components=" + info.componentIdCount()
                    + " tables=" + info.tableCount()
                    + " worldTime=" + info.worldTimeTotal());
        }
    }

    /**
     * Entities missing from NAMES print as their decimal id.
     */
    private static String name(long entity) {
        return NAMES.getOrDefault(entity, String.valueOf(entity));
    }
}
