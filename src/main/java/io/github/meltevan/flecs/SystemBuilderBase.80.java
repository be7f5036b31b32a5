package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for system builders; the each() overload here turns a typed Java callback into a native run
 * action.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {

    /**
     * Native system descriptor that this builder fills in; each() writes its run action here
     * before building.
     */
    protected final MemorySegment desc;

    // Builds a system whose callback receives each matched entity together with its 25 components;
    // a component is null when its field is not set, and shared (non-self) fields are read at index 0.
    public <C01, C02, C03, C04, C05, C06, C07, C08, C09, C10, C11, C12, C13, C14, C15, C16, C17, C18, C19, C20, C21, C22, C23, C24, C25> FlecsSystem each(
            final Class<C01> c01, final Class<C02> c02, final Class<C03> c03, final Class<C04> c04,
            final Class<C05> c05, final Class<C06> c06, final Class<C07> c07, final Class<C08> c08,
            final Class<C09> c09, final Class<C10> c10, final Class<C11> c11, final Class<C12> c12,
            final Class<C13> c13, final Class<C14> c14, final Class<C15> c15, final Class<C16> c16,
            final Class<C17> c17, final Class<C18> c18, final Class<C19> c19, final Class<C20> c20,
            final Class<C21> c21, final Class<C22> c22, final Class<C23> c23, final Class<C24> c24,
            final Class<C25> c25, final Component25WithEntityCallback<C01, C02, C03, C04, C05, C06, C07, C08, C09, C10, C11, C12, C13, C14, C15, C16, C17, C18, C19, C20, C21, C22, C23, C24, C25> callback) {

        // Components are resolved once when the system is built, not inside the callback, so each
        // batch pays no registry lookup.
        final Component<C01> comp01 = world.componentRegistry().getComponent(c01);
        final Component<C02> comp02 = world.componentRegistry().getComponent(c02);
        final Component<C03> comp03 = world.componentRegistry().getComponent(c03);
        final Component<C04> comp04 = world.componentRegistry().getComponent(c04);
        final Component<C05> comp05 = world.componentRegistry().getComponent(c05);
        final Component<C06> comp06 = world.componentRegistry().getComponent(c06);
        final Component<C07> comp07 = world.componentRegistry().getComponent(c07);
        final Component<C08> comp08 = world.componentRegistry().getComponent(c08);
        final Component<C09> comp09 = world.componentRegistry().getComponent(c09);
        final Component<C10> comp10 = world.componentRegistry().getComponent(c10);
        final Component<C11> comp11 = world.componentRegistry().getComponent(c11);
        final Component<C12> comp12 = world.componentRegistry().getComponent(c12);
        final Component<C13> comp13 = world.componentRegistry().getComponent(c13);
        final Component<C14> comp14 = world.componentRegistry().getComponent(c14);
        final Component<C15> comp15 = world.componentRegistry().getComponent(c15);
        final Component<C16> comp16 = world.componentRegistry().getComponent(c16);
        final Component<C17> comp17 = world.componentRegistry().getComponent(c17);
        final Component<C18> comp18 = world.componentRegistry().getComponent(c18);
        final Component<C19> comp19 = world.componentRegistry().getComponent(c19);
        final Component<C20> comp20 = world.componentRegistry().getComponent(c20);
        final Component<C21> comp21 = world.componentRegistry().getComponent(c21);
        final Component<C22> comp22 = world.componentRegistry().getComponent(c22);
        final Component<C23> comp23 = world.componentRegistry().getComponent(c23);
        final Component<C24> comp24 = world.componentRegistry().getComponent(c24);
        final Component<C25> comp25 = world.componentRegistry().getComponent(c25);

        // Sizes are taken once at build time and captured by the callback. Each one is passed to
        // ecs_field_w_size as the expected element size and also used as the stride for offsets.
        final long size01 = comp01.size();
        final long size02 = comp02.size();
        final long size03 = comp03.size();
        final long size04 = comp04.size();
        final long size05 = comp05.size();
        final long size06 = comp06.size();
        final long size07 = comp07.size();
        final long size08 = comp08.size();
        final long size09 = comp09.size();
        final long size10 = comp10.size();
        final long size11 = comp11.size();
        final long size12 = comp12.size();
        final long size13 = comp13.size();
        final long size14 = comp14.size();
        final long size15 = comp15.size();
        final long size16 = comp16.size();
        final long size17 = comp17.size();
        final long size18 = comp18.size();
        final long size19 = comp19.size();
        final long size20 = comp20.size();
        final long size21 = comp21.size();
        final long size22 = comp22.size();
        final long size23 = comp23.size();
        final long size24 = comp24.size();
        final long size25 = comp25.size();

        // The stub is allocated in the world's arena, so it stays callable only while that arena
        // is open. An exception that escapes the callback inside this upcall ends the JVM rather
        // than reaching the code that ran the system.
        final MemorySegment callbackStub = ecs_run_action_t.allocate((it) -> {
            // A run action gets the iterator before it has been advanced, so this loop pulls one
            // batch at a time until ecs_iter_next returns false. Every field pointer, count and
            // self flag below is valid only for the current batch.
            while (flecs_h.ecs_iter_next(it)) {
                final MemorySegment entities = ecs_iter_t.entities(it);
                // Field n is fetched with the size of the n-th class argument and index n, from 0
                // to 24. The class arguments must therefore follow the order of the query's terms,
                // or each component is read with another component's size and layout.
                final MemorySegment field01 = flecs_h.ecs_field_w_size(it, size01, (byte) 0);
                final MemorySegment field02 = flecs_h.ecs_field_w_size(it, size02, (byte) 1);
                final MemorySegment field03 = flecs_h.ecs_field_w_size(it, size03, (byte) 2);
                final MemorySegment field04 = flecs_h.ecs_field_w_size(it, size04, (byte) 3);
                final MemorySegment field05 = flecs_h.ecs_field_w_size(it, size05, (byte) 4);
                final MemorySegment field06 = flecs_h.ecs_field_w_size(it, size06, (byte) 5);
                final MemorySegment field07 = flecs_h.ecs_field_w_size(it, size07, (byte) 6);
                final MemorySegment field08 = flecs_h.ecs_field_w_size(it, size08, (byte) 7);
                final MemorySegment field09 = flecs_h.ecs_field_w_size(it, size09, (byte) 8);
                final MemorySegment field10 = flecs_h.ecs_field_w_size(it, size10, (byte) 9);
                final MemorySegment field11 = flecs_h.ecs_field_w_size(it, size11, (byte) 10);
                final MemorySegment field12 = flecs_h.ecs_field_w_size(it, size12, (byte) 11);
                final MemorySegment field13 = flecs_h.ecs_field_w_size(it, size13, (byte) 12);
                final MemorySegment field14 = flecs_h.ecs_field_w_size(it, size14, (byte) 13);
                final MemorySegment field15 = flecs_h.ecs_field_w_size(it, size15, (byte) 14);
                final MemorySegment field16 = flecs_h.ecs_field_w_size(it, size16, (byte) 15);
                final MemorySegment field17 = flecs_h.ecs_field_w_size(it, size17, (byte) 16);
                final MemorySegment field18 = flecs_h.ecs_field_w_size(it, size18, (byte) 17);
                final MemorySegment field19 = flecs_h.ecs_field_w_size(it, size19, (byte) 18);
                final MemorySegment field20 = flecs_h.ecs_field_w_size(it, size20, (byte) 19);
                final MemorySegment field21 = flecs_h.ecs_field_w_size(it, size21, (byte) 20);
                final MemorySegment field22 = flecs_h.ecs_field_w_size(it, size22, (byte) 21);
                final MemorySegment field23 = flecs_h.ecs_field_w_size(it, size23, (byte) 22);
                final MemorySegment field24 = flecs_h.ecs_field_w_size(it, size24, (byte) 23);
                final MemorySegment field25 = flecs_h.ecs_field_w_size(it, size25, (byte) 24);
                // The count can be zero for a batch; the entity loop then does nothing and the
                // next batch is fetched.
                final int count = ecs_iter_t.count(it);
                // Whether a field is owned or shared holds for the whole batch, so these flags are
                // read once per batch instead of once per entity.
                final boolean self01 = flecs_h.ecs_field_is_self(it, (byte) 0);
                final boolean self02 = flecs_h.ecs_field_is_self(it, (byte) 1);
                final boolean self03 = flecs_h.ecs_field_is_self(it, (byte) 2);
                final boolean self04 = flecs_h.ecs_field_is_self(it, (byte) 3);
                final boolean self05 = flecs_h.ecs_field_is_self(it, (byte) 4);
                final boolean self06 = flecs_h.ecs_field_is_self(it, (byte) 5);
                final boolean self07 = flecs_h.ecs_field_is_self(it, (byte) 6);
                final boolean self08 = flecs_h.ecs_field_is_self(it, (byte) 7);
                final boolean self09 = flecs_h.ecs_field_is_self(it, (byte) 8);
                final boolean self10 = flecs_h.ecs_field_is_self(it, (byte) 9);
                final boolean self11 = flecs_h.ecs_field_is_self(it, (byte) 10);
                final boolean self12 = flecs_h.ecs_field_is_self(it, (byte) 11);
                final boolean self13 = flecs_h.ecs_field_is_self(it, (byte) 12);
                final boolean self14 = flecs_h.ecs_field_is_self(it, (byte) 13);
                final boolean self15 = flecs_h.ecs_field_is_self(it, (byte) 14);
                final boolean self16 = flecs_h.ecs_field_is_self(it, (byte) 15);
                final boolean self17 = flecs_h.ecs_field_is_self(it, (byte) 16);
                final boolean self18 = flecs_h.ecs_field_is_self(it, (byte) 17);
                final boolean self19 = flecs_h.ecs_field_is_self(it, (byte) 18);
                final boolean self20 = flecs_h.ecs_field_is_self(it, (byte) 19);
                final boolean self21 = flecs_h.ecs_field_is_self(it, (byte) 20);
                final boolean self22 = flecs_h.ecs_field_is_self(it, (byte) 21);
                final boolean self23 = flecs_h.ecs_field_is_self(it, (byte) 22);
                final boolean self24 = flecs_h.ecs_field_is_self(it, (byte) 23);
                final boolean self25 = flecs_h.ecs_field_is_self(it, (byte) 24);
                for (int i = 0; i < count; i++) {
                    // Entity ids are 64-bit values stored back to back, so entity i sits at index
                    // i of the entities array.
                    final long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                    // For a field owned by each entity, the offset is i times the element size;
                    // with a size of 12 and i = 3 the read starts at byte 36. A shared field
                    // always reads offset 0. A zero address marks a field with no data for this
                    // batch.
                    final C01 c01Instance = field01.address() == 0 ? null : comp01.read(field01, (self01 ? i : 0) * size01);
                    final C02 c02Instance = field02.address() == 0 ? null : comp02.read(field02, (self02 ? i : 0) * size02);
                    final C03 c03Instance = field03.address() == 0 ? null : comp03.read(field03, (self03 ? i : 0) * size03);
                    final C04 c04Instance = field04.address() == 0 ? null : comp04.read(field04, (self04 ? i : 0) * size04);
                    final C05 c05Instance = field05.address() == 0 ? null : comp05.read(field05, (self05 ? i : 0) * size05);
                    final C06 c06Instance = field06.address() == 0 ? null : comp06.read(field06, (self06 ? i : 0) * size06);
                    final C07 c07Instance = field07.address() == 0 ? null : comp07.read(field07, (self07 ? i : 0) * size07);
                    final C08 c08Instance = field08.address() == 0 ? null : comp08.read(field08, (self08 ? i : 0) * size08);
                    final C09 c09Instance = field09.address() == 0 ? null : comp09.read(field09, (self09 ? i : 0) * size09);
                    final C10 c10Instance = field10.address() == 0 ? null : comp10.read(field10, (self10 ? i : 0) * size10);
                    final C11 c11Instance = field11.address() == 0 ? null : comp11.read(field11, (self11 ? i : 0) * size11);
                    final C12 c12Instance = field12.address() == 0 ? null : comp12.read(field12, (self12 ? i : 0) * size12);
                    final C13 c13Instance = field13.address() == 0 ? null : comp13.read(field13, (self13 ? i : 0) * size13);
                    final C14 c14Instance = field14.address() == 0 ? null : comp14.read(field14, (self14 ? i : 0) * size14);
                    final C15 c15Instance = field15.address() == 0 ? null : comp15.read(field15, (self15 ? i : 0) * size15);
                    final C16 c16Instance = field16.address() == 0 ? null : comp16.read(field16, (self16 ? i : 0) * size16);
                    final C17 c17Instance = field17.address() == 0 ? null : comp17.read(field17, (self17 ? i : 0) * size17);
                    final C18 c18Instance = field18.address() == 0 ? null : comp18.read(field18, (self18 ? i : 0) * size18);
                    final C19 c19Instance = field19.address() == 0 ? null : comp19.read(field19, (self19 ? i : 0) * size19);
                    final C20 c20Instance = field20.address() == 0 ? null : comp20.read(field20, (self20 ? i : 0) * size20);
                    final C21 c21Instance = field21.address() == 0 ? null : comp21.read(field21, (self21 ? i : 0) * size21);
                    final C22 c22Instance = field22.address() == 0 ? null : comp22.read(field22, (self22 ? i : 0) * size22);
                    final C23 c23Instance = field23.address() == 0 ? null : comp23.read(field23, (self23 ? i : 0) * size23);
                    final C24 c24Instance = field24.address() == 0 ? null : comp24.read(field24, (self24 ? i : 0) * size24);
                    final C25 c25Instance = field25.address() == 0 ? null : comp25.read(field25, (self25 ? i : 0) * size25);
                    // The callback runs once per entity, in the order the batch stores them. It
                    // receives values newly read from the field memory at the offsets above.
                    callback.accept(entityId, c01Instance, c02Instance, c03Instance, c04Instance, c05Instance,
                            c06Instance, c07Instance, c08Instance, c09Instance, c10Instance,
                            c11Instance, c12Instance, c13Instance, c14Instance, c15Instance,
                            c16Instance, c17Instance, c18Instance, c19Instance, c20Instance,
                            c21Instance, c22Instance, c23Instance, c24Instance, c25Instance);
                }
            }
        }, world.arena());

        // The stub becomes the descriptor's run action, so this one callback drives all iteration
        // for the system.
        ecs_system_desc_t.run(desc, callbackStub);
        return this.build();
    }

}
