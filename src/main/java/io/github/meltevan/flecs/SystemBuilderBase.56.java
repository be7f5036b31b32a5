package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {
    protected final MemorySegment desc;

    // Runs the callback once per matched entity with its 21 components; a field the table does not have is passed as null,
    // and a field matched on a shared source is read from its single element.
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U> FlecsSystem each(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL, Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT, Class<U> componentClassU, Component21WithEntityCallback<A,B,C,D,E,F,G,H,I,J,K,L,M,N,O,P,Q,R,S,T,U> callback) {
        // Each class is looked up in the registry here. Component A is paired with field 0 and so
        // on through U with field 20, and this order must match the query's terms.
        var componentA = this.world.componentRegistry().getComponent(componentClassA);
        var componentB = this.world.componentRegistry().getComponent(componentClassB);
        var componentC = this.world.componentRegistry().getComponent(componentClassC);
        var componentD = this.world.componentRegistry().getComponent(componentClassD);
        var componentE = this.world.componentRegistry().getComponent(componentClassE);
        var componentF = this.world.componentRegistry().getComponent(componentClassF);
        var componentG = this.world.componentRegistry().getComponent(componentClassG);
        var componentH = this.world.componentRegistry().getComponent(componentClassH);
        var componentI = this.world.componentRegistry().getComponent(componentClassI);
        var componentJ = this.world.componentRegistry().getComponent(componentClassJ);
        var componentK = this.world.componentRegistry().getComponent(componentClassK);
        var componentL = this.world.componentRegistry().getComponent(componentClassL);
        var componentM = this.world.componentRegistry().getComponent(componentClassM);
        var componentN = this.world.componentRegistry().getComponent(componentClassN);
        var componentO = this.world.componentRegistry().getComponent(componentClassO);
        var componentP = this.world.componentRegistry().getComponent(componentClassP);
        var componentQ = this.world.componentRegistry().getComponent(componentClassQ);
        var componentR = this.world.componentRegistry().getComponent(componentClassR);
        var componentS = this.world.componentRegistry().getComponent(componentClassS);
        var componentT = this.world.componentRegistry().getComponent(componentClassT);
        var componentU = this.world.componentRegistry().getComponent(componentClassU);
        // Sizes are read once, outside the callback, so each upcall only uses captured final
        // values and does not look anything up in the registry.
        final long sizeA = componentA.size();
        final long sizeB = componentB.size();
        final long sizeC = componentC.size();
        final long sizeD = componentD.size();
        final long sizeE = componentE.size();
        final long sizeF = componentF.size();
        final long sizeG = componentG.size();
        final long sizeH = componentH.size();
        final long sizeI = componentI.size();
        final long sizeJ = componentJ.size();
        final long sizeK = componentK.size();
        final long sizeL = componentL.size();
        final long sizeM = componentM.size();
        final long sizeN = componentN.size();
        final long sizeO = componentO.size();
        final long sizeP = componentP.size();
        final long sizeQ = componentQ.size();
        final long sizeR = componentR.size();
        final long sizeS = componentS.size();
        final long sizeT = componentT.size();
        final long sizeU = componentU.size();
        // The native callback is allocated in the world's arena, so it stays valid only while that
        // arena is open. The lambda keeps the component handles and the user callback alive for
        // that same span.
        MemorySegment callbackMemorySegment = ecs_run_action_t.allocate(it -> {
            // A run action drives the iteration itself: each call to ecs_iter_next moves to the
            // next matched table, and the loop ends when it returns false.
            while (flecs_h.ecs_iter_next(it)) {
                MemorySegment entityPtr = ecs_iter_t.entities(it);
                // Field indexes 0 to 20 must follow the order of the terms in the query, and they
                // pair with components A to U. Reordering either side makes a component's bytes be
                // read as a different type.
                MemorySegment fieldA = flecs_h.ecs_field_w_size(it, sizeA, (byte) 0);
                MemorySegment fieldB = flecs_h.ecs_field_w_size(it, sizeB, (byte) 1);
                MemorySegment fieldC = flecs_h.ecs_field_w_size(it, sizeC, (byte) 2);
                MemorySegment fieldD = flecs_h.ecs_field_w_size(it, sizeD, (byte) 3);
                MemorySegment fieldE = flecs_h.ecs_field_w_size(it, sizeE, (byte) 4);
                MemorySegment fieldF = flecs_h.ecs_field_w_size(it, sizeF, (byte) 5);
                MemorySegment fieldG = flecs_h.ecs_field_w_size(it, sizeG, (byte) 6);
                MemorySegment fieldH = flecs_h.ecs_field_w_size(it, sizeH, (byte) 7);
                MemorySegment fieldI = flecs_h.ecs_field_w_size(it, sizeI, (byte) 8);
                MemorySegment fieldJ = flecs_h.ecs_field_w_size(it, sizeJ, (byte) 9);
                MemorySegment fieldK = flecs_h.ecs_field_w_size(it, sizeK, (byte) 10);
                MemorySegment fieldL = flecs_h.ecs_field_w_size(it, sizeL, (byte) 11);
                MemorySegment fieldM = flecs_h.ecs_field_w_size(it, sizeM, (byte) 12);
                MemorySegment fieldN = flecs_h.ecs_field_w_size(it, sizeN, (byte) 13);
                MemorySegment fieldO = flecs_h.ecs_field_w_size(it, sizeO, (byte) 14);
                MemorySegment fieldP = flecs_h.ecs_field_w_size(it, sizeP, (byte) 15);
                MemorySegment fieldQ = flecs_h.ecs_field_w_size(it, sizeQ, (byte) 16);
                MemorySegment fieldR = flecs_h.ecs_field_w_size(it, sizeR, (byte) 17);
                MemorySegment fieldS = flecs_h.ecs_field_w_size(it, sizeS, (byte) 18);
                MemorySegment fieldT = flecs_h.ecs_field_w_size(it, sizeT, (byte) 19);
                MemorySegment fieldU = flecs_h.ecs_field_w_size(it, sizeU, (byte) 20);
                // The count is the number of entities in the current table only. The entity array
                // and every owned field hold this many elements.
                final int count = ecs_iter_t.count(it);
                // Whether a field is owned or shared can differ from one table to the next, so it
                // is checked again on each pass of the outer loop and not cached for the whole
                // run.
                final boolean isSelfA = flecs_h.ecs_field_is_self(it, (byte) 0);
                final boolean isSelfB = flecs_h.ecs_field_is_self(it, (byte) 1);
                final boolean isSelfC = flecs_h.ecs_field_is_self(it, (byte) 2);
                final boolean isSelfD = flecs_h.ecs_field_is_self(it, (byte) 3);
                final boolean isSelfE = flecs_h.ecs_field_is_self(it, (byte) 4);
                final boolean isSelfF = flecs_h.ecs_field_is_self(it, (byte) 5);
                final boolean isSelfG = flecs_h.ecs_field_is_self(it, (byte) 6);
                final boolean isSelfH = flecs_h.ecs_field_is_self(it, (byte) 7);
                final boolean isSelfI = flecs_h.ecs_field_is_self(it, (byte) 8);
                final boolean isSelfJ = flecs_h.ecs_field_is_self(it, (byte) 9);
                final boolean isSelfK = flecs_h.ecs_field_is_self(it, (byte) 10);
                final boolean isSelfL = flecs_h.ecs_field_is_self(it, (byte) 11);
                final boolean isSelfM = flecs_h.ecs_field_is_self(it, (byte) 12);
                final boolean isSelfN = flecs_h.ecs_field_is_self(it, (byte) 13);
                final boolean isSelfO = flecs_h.ecs_field_is_self(it, (byte) 14);
                final boolean isSelfP = flecs_h.ecs_field_is_self(it, (byte) 15);
                final boolean isSelfQ = flecs_h.ecs_field_is_self(it, (byte) 16);
                final boolean isSelfR = flecs_h.ecs_field_is_self(it, (byte) 17);
                final boolean isSelfS = flecs_h.ecs_field_is_self(it, (byte) 18);
                final boolean isSelfT = flecs_h.ecs_field_is_self(it, (byte) 19);
                final boolean isSelfU = flecs_h.ecs_field_is_self(it, (byte) 20);
                for (int i = 0; i < count; i++) {
                    // Entity ids are 64-bit values packed one after another, so entry i lines up
                    // with element i of every owned field.
                    long entity = entityPtr.getAtIndex(ValueLayout.JAVA_LONG, i);
                    // Offset example: with a 12-byte component, entity i = 3 reads at byte 36 when
                    // the field is owned by the table; a shared field always reads at byte 0, so
                    // every entity sees the same value. The int index is widened to long before
                    // the multiply, so the offset cannot overflow int. A zero field address means
                    // this table has no data for the field, so null is passed instead of reading.
                    var resultA = fieldA.address() == 0 ? null : componentA.read(fieldA, (isSelfA ? i : 0) * sizeA);
                    var resultB = fieldB.address() == 0 ? null : componentB.read(fieldB, (isSelfB ? i : 0) * sizeB);
                    var resultC = fieldC.address() == 0 ? null : componentC.read(fieldC, (isSelfC ? i : 0) * sizeC);
                    var resultD = fieldD.address() == 0 ? null : componentD.read(fieldD, (isSelfD ? i : 0) * sizeD);
                    var resultE = fieldE.address() == 0 ? null : componentE.read(fieldE, (isSelfE ? i : 0) * sizeE);
                    var resultF = fieldF.address() == 0 ? null : componentF.read(fieldF, (isSelfF ? i : 0) * sizeF);
                    var resultG = fieldG.address() == 0 ? null : componentG.read(fieldG, (isSelfG ? i : 0) * sizeG);
                    var resultH = fieldH.address() == 0 ? null : componentH.read(fieldH, (isSelfH ? i : 0) * sizeH);
                    var resultI = fieldI.address() == 0 ? null : componentI.read(fieldI, (isSelfI ? i : 0) * sizeI);
                    var resultJ = fieldJ.address() == 0 ? null : componentJ.read(fieldJ, (isSelfJ ? i : 0) * sizeJ);
                    var resultK = fieldK.address() == 0 ? null : componentK.read(fieldK, (isSelfK ? i : 0) * sizeK);
                    var resultL = fieldL.address() == 0 ? null : componentL.read(fieldL, (isSelfL ? i : 0) * sizeL);
                    var resultM = fieldM.address() == 0 ? null : componentM.read(fieldM, (isSelfM ? i : 0) * sizeM);
                    var resultN = fieldN.address() == 0 ? null : componentN.read(fieldN, (isSelfN ? i : 0) * sizeN);
                    var resultO = fieldO.address() == 0 ? null : componentO.read(fieldO, (isSelfO ? i : 0) * sizeO);
                    var resultP = fieldP.address() == 0 ? null : componentP.read(fieldP, (isSelfP ? i : 0) * sizeP);
                    var resultQ = fieldQ.address() == 0 ? null : componentQ.read(fieldQ, (isSelfQ ? i : 0) * sizeQ);
                    var resultR = fieldR.address() == 0 ? null : componentR.read(fieldR, (isSelfR ? i : 0) * sizeR);
                    var resultS = fieldS.address() == 0 ? null : componentS.read(fieldS, (isSelfS ? i : 0) * sizeS);
                    var resultT = fieldT.address() == 0 ? null : componentT.read(fieldT, (isSelfT ? i : 0) * sizeT);
                    var resultU = fieldU.address() == 0 ? null : componentU.read(fieldU, (isSelfU ? i : 0) * sizeU);
                    callback.accept(entity, resultA, resultB, resultC, resultD, resultE, resultF, resultG, resultH, resultI, resultJ, resultK, resultL, resultM, resultN, resultO, resultP, resultQ, resultR, resultS, resultT, resultU);
                }
            }
        }, this.world.arena());
        // The run action has to be placed in the descriptor before build() so that the system is
        // created with it.
        ecs_system_desc_t.run(this.desc, callbackMemorySegment);
        return this.build();
    }
}
