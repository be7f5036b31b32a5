package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for system builders. Each each overload installs a run action on desc that drives the query
 * iteration itself, then builds the system from desc.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {
    /**
     * The ecs_system_desc_t being filled in. The each overloads set its run action just before
     * calling build, so build sees the callback.
     */
    protected final MemorySegment desc;
    
    /**
     * Builds a system that calls callback once per matched entity with 18 component values.
     * Argument order is the field order: the k-th class is read from field k. So the classes must
     * follow the order of the query terms.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R> FlecsSystem each(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL, Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR, Component18Callback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R> callback) {
        // Components and their sizes are resolved once here, when the system is built, and
        // captured by the lambda. The per-table loop does no registry lookups.
        Component<A> componentA = world.componentRegistry().getComponent(componentClassA);
        Component<B> componentB = world.componentRegistry().getComponent(componentClassB);
        Component<C> componentC = world.componentRegistry().getComponent(componentClassC);
        Component<D> componentD = world.componentRegistry().getComponent(componentClassD);
        Component<E> componentE = world.componentRegistry().getComponent(componentClassE);
        Component<F> componentF = world.componentRegistry().getComponent(componentClassF);
        Component<G> componentG = world.componentRegistry().getComponent(componentClassG);
        Component<H> componentH = world.componentRegistry().getComponent(componentClassH);
        Component<I> componentI = world.componentRegistry().getComponent(componentClassI);
        Component<J> componentJ = world.componentRegistry().getComponent(componentClassJ);
        Component<K> componentK = world.componentRegistry().getComponent(componentClassK);
        Component<L> componentL = world.componentRegistry().getComponent(componentClassL);
        Component<M> componentM = world.componentRegistry().getComponent(componentClassM);
        Component<N> componentN = world.componentRegistry().getComponent(componentClassN);
        Component<O> componentO = world.componentRegistry().getComponent(componentClassO);
        Component<P> componentP = world.componentRegistry().getComponent(componentClassP);
        Component<Q> componentQ = world.componentRegistry().getComponent(componentClassQ);
        Component<R> componentR = world.componentRegistry().getComponent(componentClassR);

        // Each size is passed to ecs_field_w_size and used as the stride between entities in a
        // field. It must be the component's native size, or reads land between elements.
        long sizeA = componentA.size();
        long sizeB = componentB.size();
        long sizeC = componentC.size();
        long sizeD = componentD.size();
        long sizeE = componentE.size();
        long sizeF = componentF.size();
        long sizeG = componentG.size();
        long sizeH = componentH.size();
        long sizeI = componentI.size();
        long sizeJ = componentJ.size();
        long sizeK = componentK.size();
        long sizeL = componentL.size();
        long sizeM = componentM.size();
        long sizeN = componentN.size();
        long sizeO = componentO.size();
        long sizeP = componentP.size();
        long sizeQ = componentQ.size();
        long sizeR = componentR.size();

        // The upcall stub is allocated in the world's arena and lives as long as that arena. The
        // system must not run after the arena is closed.
        MemorySegment callbackStub = ecs_run_action_t.allocate(iter -> {
            // Each ecs_iter_next pass covers one table. Fields, count and self flags are fetched
            // again on every pass because they differ between tables.
            while (flecs_h.ecs_iter_next(iter)) {
                // Field indices 0 to 17 are passed as bytes, matching the native int8 field index
                // type.
                MemorySegment fieldA = flecs_h.ecs_field_w_size(iter, sizeA, (byte) 0);
                MemorySegment fieldB = flecs_h.ecs_field_w_size(iter, sizeB, (byte) 1);
                MemorySegment fieldC = flecs_h.ecs_field_w_size(iter, sizeC, (byte) 2);
                MemorySegment fieldD = flecs_h.ecs_field_w_size(iter, sizeD, (byte) 3);
                MemorySegment fieldE = flecs_h.ecs_field_w_size(iter, sizeE, (byte) 4);
                MemorySegment fieldF = flecs_h.ecs_field_w_size(iter, sizeF, (byte) 5);
                MemorySegment fieldG = flecs_h.ecs_field_w_size(iter, sizeG, (byte) 6);
                MemorySegment fieldH = flecs_h.ecs_field_w_size(iter, sizeH, (byte) 7);
                MemorySegment fieldI = flecs_h.ecs_field_w_size(iter, sizeI, (byte) 8);
                MemorySegment fieldJ = flecs_h.ecs_field_w_size(iter, sizeJ, (byte) 9);
                MemorySegment fieldK = flecs_h.ecs_field_w_size(iter, sizeK, (byte) 10);
                MemorySegment fieldL = flecs_h.ecs_field_w_size(iter, sizeL, (byte) 11);
                MemorySegment fieldM = flecs_h.ecs_field_w_size(iter, sizeM, (byte) 12);
                MemorySegment fieldN = flecs_h.ecs_field_w_size(iter, sizeN, (byte) 13);
                MemorySegment fieldO = flecs_h.ecs_field_w_size(iter, sizeO, (byte) 14);
                MemorySegment fieldP = flecs_h.ecs_field_w_size(iter, sizeP, (byte) 15);
                MemorySegment fieldQ = flecs_h.ecs_field_w_size(iter, sizeQ, (byte) 16);
                MemorySegment fieldR = flecs_h.ecs_field_w_size(iter, sizeR, (byte) 17);

                int count = ecs_iter_t.count(iter);
                // Without a table the system still runs once
                if (count == 0 && ecs_iter_t.table(iter).address() == 0L) {
                    count = 1;
                }

                // A self field holds one value per entity in the table. A non-self field, such as
                // one matched on another entity, points to a single shared value.
                boolean isSelfA = flecs_h.ecs_field_is_self(iter, (byte) 0);
                boolean isSelfB = flecs_h.ecs_field_is_self(iter, (byte) 1);
                boolean isSelfC = flecs_h.ecs_field_is_self(iter, (byte) 2);
                boolean isSelfD = flecs_h.ecs_field_is_self(iter, (byte) 3);
                boolean isSelfE = flecs_h.ecs_field_is_self(iter, (byte) 4);
                boolean isSelfF = flecs_h.ecs_field_is_self(iter, (byte) 5);
                boolean isSelfG = flecs_h.ecs_field_is_self(iter, (byte) 6);
                boolean isSelfH = flecs_h.ecs_field_is_self(iter, (byte) 7);
                boolean isSelfI = flecs_h.ecs_field_is_self(iter, (byte) 8);
                boolean isSelfJ = flecs_h.ecs_field_is_self(iter, (byte) 9);
                boolean isSelfK = flecs_h.ecs_field_is_self(iter, (byte) 10);
                boolean isSelfL = flecs_h.ecs_field_is_self(iter, (byte) 11);
                boolean isSelfM = flecs_h.ecs_field_is_self(iter, (byte) 12);
                boolean isSelfN = flecs_h.ecs_field_is_self(iter, (byte) 13);
                boolean isSelfO = flecs_h.ecs_field_is_self(iter, (byte) 14);
                boolean isSelfP = flecs_h.ecs_field_is_self(iter, (byte) 15);
                boolean isSelfQ = flecs_h.ecs_field_is_self(iter, (byte) 16);
                boolean isSelfR = flecs_h.ecs_field_is_self(iter, (byte) 17);

                for (int i = 0; i < count; i++) {
                    // A null field address (for example a term with no data) gives null to the
                    // callback instead of a read. The offset is i * size for self fields and
                    // always 0 for shared ones. With sizeA = 8 and i = 3, a self field reads at
                    // byte 24, while a shared field reads at byte 0 for every entity.
                    A componentInstanceA = (fieldA.address() == 0L ? null : componentA.read(fieldA, (isSelfA ? i : 0) * sizeA));
                    B componentInstanceB = (fieldB.address() == 0L ? null : componentB.read(fieldB, (isSelfB ? i : 0) * sizeB));
                    C componentInstanceC = (fieldC.address() == 0L ? null : componentC.read(fieldC, (isSelfC ? i : 0) * sizeC));
                    D componentInstanceD = (fieldD.address() == 0L ? null : componentD.read(fieldD, (isSelfD ? i : 0) * sizeD));
                    E componentInstanceE = (fieldE.address() == 0L ? null : componentE.read(fieldE, (isSelfE ? i : 0) * sizeE));
                    F componentInstanceF = (fieldF.address() == 0L ? null : componentF.read(fieldF, (isSelfF ? i : 0) * sizeF));
                    G componentInstanceG = (fieldG.address() == 0L ? null : componentG.read(fieldG, (isSelfG ? i : 0) * sizeG));
                    H componentInstanceH = (fieldH.address() == 0L ? null : componentH.read(fieldH, (isSelfH ? i : 0) * sizeH));
                    I componentInstanceI = (fieldI.address() == 0L ? null : componentI.read(fieldI, (isSelfI ? i : 0) * sizeI));
                    J componentInstanceJ = (fieldJ.address() == 0L ? null : componentJ.read(fieldJ, (isSelfJ ? i : 0) * sizeJ));
                    K componentInstanceK = (fieldK.address() == 0L ? null : componentK.read(fieldK, (isSelfK ? i : 0) * sizeK));
                    L componentInstanceL = (fieldL.address() == 0L ? null : componentL.read(fieldL, (isSelfL ? i : 0) * sizeL));
                    M componentInstanceM = (fieldM.address() == 0L ? null : componentM.read(fieldM, (isSelfM ? i : 0) * sizeM));
                    N componentInstanceN = (fieldN.address() == 0L ? null : componentN.read(fieldN, (isSelfN ? i : 0) * sizeN));
                    O componentInstanceO = (fieldO.address() == 0L ? null : componentO.read(fieldO, (isSelfO ? i : 0) * sizeO));
                    P componentInstanceP = (fieldP.address() == 0L ? null : componentP.read(fieldP, (isSelfP ? i : 0) * sizeP));
                    Q componentInstanceQ = (fieldQ.address() == 0L ? null : componentQ.read(fieldQ, (isSelfQ ? i : 0) * sizeQ));
                    R componentInstanceR = (fieldR.address() == 0L ? null : componentR.read(fieldR, (isSelfR ? i : 0) * sizeR));

                    // Called once per entity, in table order. An exception escaping this callback
                    // has no Java caller to reach, because it runs inside a native upcall.
                    callback.accept(componentInstanceA, componentInstanceB, componentInstanceC, componentInstanceD, componentInstanceE, componentInstanceF, componentInstanceG, componentInstanceH, componentInstanceI, componentInstanceJ, componentInstanceK, componentInstanceL, componentInstanceM, componentInstanceN, componentInstanceO, componentInstanceP, componentInstanceQ, componentInstanceR);

                }

            }
        }, world.arena());

        // The run action replaces per-entity dispatch by flecs. This lambda loops over the
        // iterator and entities itself.
        ecs_system_desc_t.run(desc, callbackStub);
        return build();
    }

    /**
     * Same as the overload above, but the callback also receives each entity's id as its first
     * argument.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R> FlecsSystem each(Class<A> componentA, Class<B> componentB, Class<C> componentC, Class<D> componentD, Class<E> componentE, Class<F> componentF, Class<G> componentG, Class<H> componentH, Class<I> componentI, Class<J> componentJ, Class<K> componentK, Class<L> componentL, Class<M> componentM, Class<N> componentN, Class<O> componentO, Class<P> componentP, Class<Q> componentQ, Class<R> componentR, Component18WithEntityCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R> callback) {
        // Lookups and sizes are resolved once at build time. The same order and size rules apply:
        // the k-th class maps to field k.
        Component<A> componentInstanceA = world.componentRegistry().getComponent(componentA);
        Component<B> componentInstanceB = world.componentRegistry().getComponent(componentB);
        Component<C> componentInstanceC = world.componentRegistry().getComponent(componentC);
        Component<D> componentInstanceD = world.componentRegistry().getComponent(componentD);
        Component<E> componentInstanceE = world.componentRegistry().getComponent(componentE);
        Component<F> componentInstanceF = world.componentRegistry().getComponent(componentF);
        Component<G> componentInstanceG = world.componentRegistry().getComponent(componentG);
        Component<H> componentInstanceH = world.componentRegistry().getComponent(componentH);
        Component<I> componentInstanceI = world.componentRegistry().getComponent(componentI);
        Component<J> componentInstanceJ = world.componentRegistry().getComponent(componentJ);
        Component<K> componentInstanceK = world.componentRegistry().getComponent(componentK);
        Component<L> componentInstanceL = world.componentRegistry().getComponent(componentL);
        Component<M> componentInstanceM = world.componentRegistry().getComponent(componentM);
        Component<N> componentInstanceN = world.componentRegistry().getComponent(componentN);
        Component<O> componentInstanceO = world.componentRegistry().getComponent(componentO);
        Component<P> componentInstanceP = world.componentRegistry().getComponent(componentP);
        Component<Q> componentInstanceQ = world.componentRegistry().getComponent(componentQ);
        Component<R> componentInstanceR = world.componentRegistry().getComponent(componentR);

        long sizeA = componentInstanceA.size();
        long sizeB = componentInstanceB.size();
        long sizeC = componentInstanceC.size();
        long sizeD = componentInstanceD.size();
        long sizeE = componentInstanceE.size();
        long sizeF = componentInstanceF.size();
        long sizeG = componentInstanceG.size();
        long sizeH = componentInstanceH.size();
        long sizeI = componentInstanceI.size();
        long sizeJ = componentInstanceJ.size();
        long sizeK = componentInstanceK.size();
        long sizeL = componentInstanceL.size();
        long sizeM = componentInstanceM.size();
        long sizeN = componentInstanceN.size();
        long sizeO = componentInstanceO.size();
        long sizeP = componentInstanceP.size();
        long sizeQ = componentInstanceQ.size();
        long sizeR = componentInstanceR.size();

        // Stub lifetime is tied to world.arena(), as in the overload above.
        MemorySegment callbackStub = ecs_run_action_t.allocate(iter -> {
            while (flecs_h.ecs_iter_next(iter)) {
                // One 64-bit entity id per row of the current table. Index i here lines up with
                // index i in the self fields.
                MemorySegment entities = ecs_iter_t.entities(iter);
                MemorySegment fieldA = flecs_h.ecs_field_w_size(iter, sizeA, (byte) 0);
                MemorySegment fieldB = flecs_h.ecs_field_w_size(iter, sizeB, (byte) 1);
                MemorySegment fieldC = flecs_h.ecs_field_w_size(iter, sizeC, (byte) 2);
                MemorySegment fieldD = flecs_h.ecs_field_w_size(iter, sizeD, (byte) 3);
                MemorySegment fieldE = flecs_h.ecs_field_w_size(iter, sizeE, (byte) 4);
                MemorySegment fieldF = flecs_h.ecs_field_w_size(iter, sizeF, (byte) 5);
                MemorySegment fieldG = flecs_h.ecs_field_w_size(iter, sizeG, (byte) 6);
                MemorySegment fieldH = flecs_h.ecs_field_w_size(iter, sizeH, (byte) 7);
                MemorySegment fieldI = flecs_h.ecs_field_w_size(iter, sizeI, (byte) 8);
                MemorySegment fieldJ = flecs_h.ecs_field_w_size(iter, sizeJ, (byte) 9);
                MemorySegment fieldK = flecs_h.ecs_field_w_size(iter, sizeK, (byte) 10);
                MemorySegment fieldL = flecs_h.ecs_field_w_size(iter, sizeL, (byte) 11);
                MemorySegment fieldM = flecs_h.ecs_field_w_size(iter, sizeM, (byte) 12);
                MemorySegment fieldN = flecs_h.ecs_field_w_size(iter, sizeN, (byte) 13);
                MemorySegment fieldO = flecs_h.ecs_field_w_size(iter, sizeO, (byte) 14);
                MemorySegment fieldP = flecs_h.ecs_field_w_size(iter, sizeP, (byte) 15);
                MemorySegment fieldQ = flecs_h.ecs_field_w_size(iter, sizeQ, (byte) 16);
                MemorySegment fieldR = flecs_h.ecs_field_w_size(iter, sizeR, (byte) 17);
                // count is used as is, with no raise to 1 when there is no table. An iteration
                // with zero entities calls the callback zero times, since each call needs an id
                // from entities.
                int count = ecs_iter_t.count(iter);

                // Self flags are read per table. A field can be owned in one table and shared in
                // another.
                boolean isSelfA = flecs_h.ecs_field_is_self(iter, (byte) 0);
                boolean isSelfB = flecs_h.ecs_field_is_self(iter, (byte) 1);
                boolean isSelfC = flecs_h.ecs_field_is_self(iter, (byte) 2);
                boolean isSelfD = flecs_h.ecs_field_is_self(iter, (byte) 3);
                boolean isSelfE = flecs_h.ecs_field_is_self(iter, (byte) 4);
                boolean isSelfF = flecs_h.ecs_field_is_self(iter, (byte) 5);
                boolean isSelfG = flecs_h.ecs_field_is_self(iter, (byte) 6);
                boolean isSelfH = flecs_h.ecs_field_is_self(iter, (byte) 7);
                boolean isSelfI = flecs_h.ecs_field_is_self(iter, (byte) 8);
                boolean isSelfJ = flecs_h.ecs_field_is_self(iter, (byte) 9);
                boolean isSelfK = flecs_h.ecs_field_is_self(iter, (byte) 10);
                boolean isSelfL = flecs_h.ecs_field_is_self(iter, (byte) 11);
                boolean isSelfM = flecs_h.ecs_field_is_self(iter, (byte) 12);
                boolean isSelfN = flecs_h.ecs_field_is_self(iter, (byte) 13);
                boolean isSelfO = flecs_h.ecs_field_is_self(iter, (byte) 14);
                boolean isSelfP = flecs_h.ecs_field_is_self(iter, (byte) 15);
                boolean isSelfQ = flecs_h.ecs_field_is_self(iter, (byte) 16);
                boolean isSelfR = flecs_h.ecs_field_is_self(iter, (byte) 17);

                for (int i = 0; i < count; i++) {
                    // Reads the i-th long, at byte offset i * 8, so i = 2 reads bytes 16 to 23.
                    long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                    // Null address gives null. Otherwise a self field reads at i * size and a
                    // shared field at offset 0. With sizeB = 12 and i = 4, a self field reads at
                    // byte 48.
                    A compA = (fieldA.address() == 0L ? null : componentInstanceA.read(fieldA, (isSelfA ? i : 0) * sizeA));
                    B compB = (fieldB.address() == 0L ? null : componentInstanceB.read(fieldB, (isSelfB ? i : 0) * sizeB));
                    C compC = (fieldC.address() == 0L ? null : componentInstanceC.read(fieldC, (isSelfC ? i : 0) * sizeC));
                    D compD = (fieldD.address() == 0L ? null : componentInstanceD.read(fieldD, (isSelfD ? i : 0) * sizeD));
                    E compE = (fieldE.address() == 0L ? null : componentInstanceE.read(fieldE, (isSelfE ? i : 0) * sizeE));
                    F compF = (fieldF.address() == 0L ? null : componentInstanceF.read(fieldF, (isSelfF ? i : 0) * sizeF));
                    G compG = (fieldG.address() == 0L ? null : componentInstanceG.read(fieldG, (isSelfG ? i : 0) * sizeG));
                    H compH = (fieldH.address() == 0L ? null : componentInstanceH.read(fieldH, (isSelfH ? i : 0) * sizeH));
                    I compI = (fieldI.address() == 0L ? null : componentInstanceI.read(fieldI, (isSelfI ? i : 0) * sizeI));
                    J compJ = (fieldJ.address() == 0L ? null : componentInstanceJ.read(fieldJ, (isSelfJ ? i : 0) * sizeJ));
                    K compK = (fieldK.address() == 0L ? null : componentInstanceK.read(fieldK, (isSelfK ? i : 0) * sizeK));
                    L compL = (fieldL.address() == 0L ? null : componentInstanceL.read(fieldL, (isSelfL ? i : 0) * sizeL));
                    M compM = (fieldM.address() == 0L ? null : componentInstanceM.read(fieldM, (isSelfM ? i : 0) * sizeM));
                    N compN = (fieldN.address() == 0L ? null : componentInstanceN.read(fieldN, (isSelfN ? i : 0) * sizeN));
                    O compO = (fieldO.address() == 0L ? null : componentInstanceO.read(fieldO, (isSelfO ? i : 0) * sizeO));
                    P compP = (fieldP.address() == 0L ? null : componentInstanceP.read(fieldP, (isSelfP ? i : 0) * sizeP));
                    Q compQ = (fieldQ.address() == 0L ? null : componentInstanceQ.read(fieldQ, (isSelfQ ? i : 0) * sizeQ));
                    R compR = (fieldR.address() == 0L ? null : componentInstanceR.read(fieldR, (isSelfR ? i : 0) * sizeR));

                    // The entity id comes first, then the components in the order the classes were
                    // given.
                    callback.accept(entityId, compA, compB, compC, compD, compE, compF, compG, compH, compI, compJ, compK, compL, compM, compN, compO, compP, compQ, compR);
                }
            }
        }, world.arena());

        // run must be set on desc before build, since build registers the system from desc.
        ecs_system_desc_t.run(desc, callbackStub);
        return this.build();
    }

}
