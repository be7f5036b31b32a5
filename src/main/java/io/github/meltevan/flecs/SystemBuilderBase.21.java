package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;

/**
 * Base for system builders that keeps the native system descriptor; the eachView overloads store a
 * run action in it and then build the system.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {

    /**
     * Native ecs_system_desc_t that the run action is written into before build() reads it.
     */
    protected final MemorySegment desc;

    /**
     * Attach a per-row viewing callback (thirteen components). Registers an
     * {@code ecs_run_action_t} stub, allocated in the world's arena, that points one
     * mutable {@link ComponentView} per component at each matched row and calls the
     * callback once per row, then builds the system.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView> FlecsSystem eachView(
            Class<A> component1, Class<B> component2, Class<C> component3,
            Class<D> component4, Class<E> component5, Class<F> component6,
            Class<G> component7, Class<H> component8, Class<I> component9,
            Class<J> component10, Class<K> component11, Class<L> component12,
            Class<M> component13,
            ComponentView13Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM> consumer) {
        // Component lookups happen once, when the system is built, not on every run. The argument
        // order sets the field index: componentN reads field N-1, so the order must match the
        // order of the query's terms.
        Component<?> component1Descriptor = world.componentRegistry().getComponent(component1);
        Component<?> component2Descriptor = world.componentRegistry().getComponent(component2);
        Component<?> component3Descriptor = world.componentRegistry().getComponent(component3);
        Component<?> component4Descriptor = world.componentRegistry().getComponent(component4);
        Component<?> component5Descriptor = world.componentRegistry().getComponent(component5);
        Component<?> component6Descriptor = world.componentRegistry().getComponent(component6);
        Component<?> component7Descriptor = world.componentRegistry().getComponent(component7);
        Component<?> component8Descriptor = world.componentRegistry().getComponent(component8);
        Component<?> component9Descriptor = world.componentRegistry().getComponent(component9);
        Component<?> component10Descriptor = world.componentRegistry().getComponent(component10);
        Component<?> component11Descriptor = world.componentRegistry().getComponent(component11);
        Component<?> component12Descriptor = world.componentRegistry().getComponent(component12);
        Component<?> component13Descriptor = world.componentRegistry().getComponent(component13);
        // Sizes are captured here so the callback does not reach the registry. Each size is used
        // both as the ecs_field_w_size argument and as the per-row stride.
        long component1Size = component1Descriptor.size();
        long component2Size = component2Descriptor.size();
        long component3Size = component3Descriptor.size();
        long component4Size = component4Descriptor.size();
        long component5Size = component5Descriptor.size();
        long component6Size = component6Descriptor.size();
        long component7Size = component7Descriptor.size();
        long component8Size = component8Descriptor.size();
        long component9Size = component9Descriptor.size();
        long component10Size = component10Descriptor.size();
        long component11Size = component11Descriptor.size();
        long component12Size = component12Descriptor.size();
        long component13Size = component13Descriptor.size();
        // The stub is allocated in the world's arena, so it stays valid only while that arena is
        // open. The lambda also holds this builder.
        MemorySegment run = ecs_run_action_t.allocate((it) -> {
            // Views come from the iterator's world rather than this.world, so each run uses the
            // cache of the world it executes in.
            World stageWorld = this.iterFor(it).world();
            // Paired with exitIteration in the finally block, so the cache leaves iteration state
            // even if a view lookup, ecs_iter_next or the callback throws.
            stageWorld.viewCache().enterIteration();
            try {
                // Views are acquired once per run and reused for every table and row. A callback
                // that keeps a view after returning will see whatever row it was last pointed at.
                // The cast checks only the erased bound, so a view of the wrong class fails inside
                // the callback rather than here.
                VA column1View = (VA) stageWorld.viewCache().acquireComponentMutView(component1);
                VB column2View = (VB) stageWorld.viewCache().acquireComponentMutView(component2);
                VC column3View = (VC) stageWorld.viewCache().acquireComponentMutView(component3);
                VD column4View = (VD) stageWorld.viewCache().acquireComponentMutView(component4);
                VE column5View = (VE) stageWorld.viewCache().acquireComponentMutView(component5);
                VF column6View = (VF) stageWorld.viewCache().acquireComponentMutView(component6);
                VG column7View = (VG) stageWorld.viewCache().acquireComponentMutView(component7);
                VH column8View = (VH) stageWorld.viewCache().acquireComponentMutView(component8);
                VI column9View = (VI) stageWorld.viewCache().acquireComponentMutView(component9);
                VJ column10View = (VJ) stageWorld.viewCache().acquireComponentMutView(component10);
                VK column11View = (VK) stageWorld.viewCache().acquireComponentMutView(component11);
                VL column12View = (VL) stageWorld.viewCache().acquireComponentMutView(component12);
                VM column13View = (VM) stageWorld.viewCache().acquireComponentMutView(component13);
                // Each pass covers one matched result, so every column pointer and self flag is
                // fetched again for it.
                while (flecs_h.ecs_iter_next(it)) {
                    // The byte argument is the field index, 0 to 12. Each field is read with the
                    // size of its own component.
                    long column1Base = flecs_h.ecs_field_w_size(it, component1Size, (byte) 0).address();
                    long column2Base = flecs_h.ecs_field_w_size(it, component2Size, (byte) 1).address();
                    long column3Base = flecs_h.ecs_field_w_size(it, component3Size, (byte) 2).address();
                    long column4Base = flecs_h.ecs_field_w_size(it, component4Size, (byte) 3).address();
                    long column5Base = flecs_h.ecs_field_w_size(it, component5Size, (byte) 4).address();
                    long column6Base = flecs_h.ecs_field_w_size(it, component6Size, (byte) 5).address();
                    long column7Base = flecs_h.ecs_field_w_size(it, component7Size, (byte) 6).address();
                    long column8Base = flecs_h.ecs_field_w_size(it, component8Size, (byte) 7).address();
                    long column9Base = flecs_h.ecs_field_w_size(it, component9Size, (byte) 8).address();
                    long column10Base = flecs_h.ecs_field_w_size(it, component10Size, (byte) 9).address();
                    long column11Base = flecs_h.ecs_field_w_size(it, component11Size, (byte) 10).address();
                    long column12Base = flecs_h.ecs_field_w_size(it, component12Size, (byte) 11).address();
                    long column13Base = flecs_h.ecs_field_w_size(it, component13Size, (byte) 12).address();
                    // A result with no table and a count of 0 is still handled
                    // as a single row.
                    int count = ecs_iter_t.count(it);
                    if (count == 0 && ecs_iter_t.table(it).address() == 0) {
                        count = 1;
                    }
                    // A self-sourced field advances by the component size per
                    // row; any other field keeps pointing at the same slot.
                    boolean column1Self = flecs_h.ecs_field_is_self(it, (byte) 0);
                    boolean column2Self = flecs_h.ecs_field_is_self(it, (byte) 1);
                    boolean column3Self = flecs_h.ecs_field_is_self(it, (byte) 2);
                    boolean column4Self = flecs_h.ecs_field_is_self(it, (byte) 3);
                    boolean column5Self = flecs_h.ecs_field_is_self(it, (byte) 4);
                    boolean column6Self = flecs_h.ecs_field_is_self(it, (byte) 5);
                    boolean column7Self = flecs_h.ecs_field_is_self(it, (byte) 6);
                    boolean column8Self = flecs_h.ecs_field_is_self(it, (byte) 7);
                    boolean column9Self = flecs_h.ecs_field_is_self(it, (byte) 8);
                    boolean column10Self = flecs_h.ecs_field_is_self(it, (byte) 9);
                    boolean column11Self = flecs_h.ecs_field_is_self(it, (byte) 10);
                    boolean column12Self = flecs_h.ecs_field_is_self(it, (byte) 11);
                    boolean column13Self = flecs_h.ecs_field_is_self(it, (byte) 12);
                    // For a self field with a 12-byte component, row 3 sits at base + 36. A stride
                    // of 0 keeps a non-self cursor at its base for every row.
                    long column1Stride = column1Self ? component1Size : 0;
                    long column1Cursor = column1Base;
                    // A non-self view does not move within a result, so it is pointed once here
                    // instead of on every row.
                    if (!column1Self) {
                        column1View.setBaseAddress(column1Base);
                    }
                    long column2Stride = column2Self ? component2Size : 0;
                    long column2Cursor = column2Base;
                    if (!column2Self) {
                        column2View.setBaseAddress(column2Base);
                    }
                    long column3Stride = column3Self ? component3Size : 0;
                    long column3Cursor = column3Base;
                    if (!column3Self) {
                        column3View.setBaseAddress(column3Base);
                    }
                    long column4Stride = column4Self ? component4Size : 0;
                    long column4Cursor = column4Base;
                    if (!column4Self) {
                        column4View.setBaseAddress(column4Base);
                    }
                    long column5Stride = column5Self ? component5Size : 0;
                    long column5Cursor = column5Base;
                    if (!column5Self) {
                        column5View.setBaseAddress(column5Base);
                    }
                    long column6Stride = column6Self ? component6Size : 0;
                    long column6Cursor = column6Base;
                    if (!column6Self) {
                        column6View.setBaseAddress(column6Base);
                    }
                    long column7Stride = column7Self ? component7Size : 0;
                    long column7Cursor = column7Base;
                    if (!column7Self) {
                        column7View.setBaseAddress(column7Base);
                    }
                    long column8Stride = column8Self ? component8Size : 0;
                    long column8Cursor = column8Base;
                    if (!column8Self) {
                        column8View.setBaseAddress(column8Base);
                    }
                    long column9Stride = column9Self ? component9Size : 0;
                    long column9Cursor = column9Base;
                    if (!column9Self) {
                        column9View.setBaseAddress(column9Base);
                    }
                    long column10Stride = column10Self ? component10Size : 0;
                    long column10Cursor = column10Base;
                    if (!column10Self) {
                        column10View.setBaseAddress(column10Base);
                    }
                    long column11Stride = column11Self ? component11Size : 0;
                    long column11Cursor = column11Base;
                    if (!column11Self) {
                        column11View.setBaseAddress(column11Base);
                    }
                    long column12Stride = column12Self ? component12Size : 0;
                    long column12Cursor = column12Base;
                    if (!column12Self) {
                        column12View.setBaseAddress(column12Base);
                    }
                    long column13Stride = column13Self ? component13Size : 0;
                    long column13Cursor = column13Base;
                    if (!column13Self) {
                        column13View.setBaseAddress(column13Base);
                    }
                    // Runs count times, which is 1 for a result that has no table.
                    for (int row = 0; row < count; row++) {
                        // Only self views are repointed per row, because each one must address its
                        // own row's slot before the callback runs.
                        if (column1Self) {
                            column1View.setBaseAddress(column1Cursor);
                        }
                        if (column2Self) {
                            column2View.setBaseAddress(column2Cursor);
                        }
                        if (column3Self) {
                            column3View.setBaseAddress(column3Cursor);
                        }
                        if (column4Self) {
                            column4View.setBaseAddress(column4Cursor);
                        }
                        if (column5Self) {
                            column5View.setBaseAddress(column5Cursor);
                        }
                        if (column6Self) {
                            column6View.setBaseAddress(column6Cursor);
                        }
                        if (column7Self) {
                            column7View.setBaseAddress(column7Cursor);
                        }
                        if (column8Self) {
                            column8View.setBaseAddress(column8Cursor);
                        }
                        if (column9Self) {
                            column9View.setBaseAddress(column9Cursor);
                        }
                        if (column10Self) {
                            column10View.setBaseAddress(column10Cursor);
                        }
                        if (column11Self) {
                            column11View.setBaseAddress(column11Cursor);
                        }
                        if (column12Self) {
                            column12View.setBaseAddress(column12Cursor);
                        }
                        if (column13Self) {
                            column13View.setBaseAddress(column13Cursor);
                        }

                        // The same thirteen view instances are passed on every row, with only
                        // their base addresses changed.
                        consumer.accept(column1View, column2View, column3View, column4View, column5View, column6View, column7View, column8View, column9View, column10View, column11View, column12View, column13View);

                        // Cursors advance after the callback, so row 0 reads the base address
                        // itself.
                        column1Cursor += column1Stride;
                        column2Cursor += column2Stride;
                        column3Cursor += column3Stride;
                        column4Cursor += column4Stride;
                        column5Cursor += column5Stride;
                        column6Cursor += column6Stride;
                        column7Cursor += column7Stride;
                        column8Cursor += column8Stride;
                        column9Cursor += column9Stride;
                        column10Cursor += column10Stride;
                        column11Cursor += column11Stride;
                        column12Cursor += column12Stride;
                        column13Cursor += column13Stride;
                    }
                }
            } finally {
                // Always runs, balancing enterIteration even when the callback throws.
                stageWorld.viewCache().exitIteration();
            }
        }, this.world.arena());
        // The run action has to be in the descriptor before build() so that the system is created
        // with it.
        ecs_system_desc_t.run(this.desc, run);
        return this.build();
    }

}
