package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

/**
 * Builder for observers that fills a native observer descriptor and finishes with a typed
 * per-entity callback.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
    /**
     * Native observer descriptor that each writes its callback stub into.
     */
    protected final MemorySegment desc;

    /**
     * Matches entities with nineteen specified component types.
     * @param componentClassA The first component type to match.
     * @param componentClassB The second component type to match.
     * @param componentClassC The third component type to match.
     * @param componentClassD The fourth component type to match.
     * @param componentClassE The fifth component type to match.
     * @param componentClassF The sixth component type to match.
     * @param componentClassG The seventh component type to match.
     * @param componentClassH The eighth component type to match.
     * @param componentClassI The ninth component type to match.
     * @param componentClassJ The tenth component type to match.
     * @param componentClassK The eleventh component type to match.
     * @param componentClassL The twelfth component type to match.
     * @param componentClassM The thirteenth component type to match.
     * @param componentClassN The fourteenth component type to match.
     * @param componentClassO The fifteenth component type to match.
     * @param componentClassP The sixteenth component type to match.
     * @param componentClassQ The seventeenth component type to match.
     * @param componentClassR The eighteenth component type to match.
     * @param componentClassS The nineteenth component type to match.
     * @param callback The callback to invoke for each matching entity.
     * @return The built Observer.
     * @param <A> The type of the first component.
     * @param <B> The type of the second component.
     * @param <C> The type of the third component.
     * @param <D> The type of the fourth component.
     * @param <E> The type of the fifth component.
     * @param <F> The type of the sixth component.
     * @param <G> The type of the seventh component.
     * @param <H> The type of the eighth component.
     * @param <I> The type of the ninth component.
     * @param <J> The type of the tenth component.
     * @param <K> The type of the eleventh component.
     * @param <L> The type of the twelfth component.
     * @param <M> The type of the thirteenth component.
     * @param <N> The type of the fourteenth component.
     * @param <O> The type of the fifteenth component.
     * @param <P> The type of the sixteenth component.
     * @param <Q> The type of the seventeenth component.
     * @param <R> The type of the eighteenth component.
     * @param <S> The type of the nineteenth component.
     */
    public <
            A,
            B,
            C,
            D,
            E,
            F,
            G,
            H,
            I,
            J,
            K,
            L,
            M,
            N,
            O,
            P,
            Q,
            R,
            S
            >
    Observer each(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD,
                     Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH,
                     Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
                     Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP,
                     Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS,
                     Component19WithIterCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S> callback) {

        // Components are resolved from the world's registry up front, once per class, and reused
        // for every invocation of the callback.
        Component<A> componentA = this.world.componentRegistry().getComponent(componentClassA);
        Component<B> componentB = this.world.componentRegistry().getComponent(componentClassB);
        Component<C> componentC = this.world.componentRegistry().getComponent(componentClassC);
        Component<D> componentD = this.world.componentRegistry().getComponent(componentClassD);
        Component<E> componentE = this.world.componentRegistry().getComponent(componentClassE);
        Component<F> componentF = this.world.componentRegistry().getComponent(componentClassF);
        Component<G> componentG = this.world.componentRegistry().getComponent(componentClassG);
        Component<H> componentH = this.world.componentRegistry().getComponent(componentClassH);
        Component<I> componentI = this.world.componentRegistry().getComponent(componentClassI);
        Component<J> componentJ = this.world.componentRegistry().getComponent(componentClassJ);
        Component<K> componentK = this.world.componentRegistry().getComponent(componentClassK);
        Component<L> componentL = this.world.componentRegistry().getComponent(componentClassL);
        Component<M> componentM = this.world.componentRegistry().getComponent(componentClassM);
        Component<N> componentN = this.world.componentRegistry().getComponent(componentClassN);
        Component<O> componentO = this.world.componentRegistry().getComponent(componentClassO);
        Component<P> componentP = this.world.componentRegistry().getComponent(componentClassP);
        Component<Q> componentQ = this.world.componentRegistry().getComponent(componentClassQ);
        Component<R> componentR = this.world.componentRegistry().getComponent(componentClassR);
        Component<S> componentS = this.world.componentRegistry().getComponent(componentClassS);
        // Sizes are read once when the observer is built and captured by the callback, so each
        // native invocation does not have to look them up again.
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
        long sizeS = componentS.size();

        // The upcall stub is allocated in the world's arena, so it stays valid for as long as that
        // arena does and native code can keep calling it after this method returns. Each call to
        // each allocates a fresh stub that is only released when the arena closes.
        var callbackStub = ecs_iter_action_t.allocate((iterSegment) -> {
            // One Iter wraps the native iterator for the whole batch and is passed unchanged to
            // the callback for every row.
            Iter iter = iterFor(iterSegment);

            // Field index n is read with the size of the nth class argument, so the nth field of
            // the iterated query must hold that component type. Indexes run from 0 to 18 in
            // parameter order.
            MemorySegment fieldA = flecs_h.ecs_field_w_size(iterSegment, sizeA, (byte) 0);
            MemorySegment fieldB = flecs_h.ecs_field_w_size(iterSegment, sizeB, (byte) 1);
            MemorySegment fieldC = flecs_h.ecs_field_w_size(iterSegment, sizeC, (byte) 2);
            MemorySegment fieldD = flecs_h.ecs_field_w_size(iterSegment, sizeD, (byte) 3);
            MemorySegment fieldE = flecs_h.ecs_field_w_size(iterSegment, sizeE, (byte) 4);
            MemorySegment fieldF = flecs_h.ecs_field_w_size(iterSegment, sizeF, (byte) 5);
            MemorySegment fieldG = flecs_h.ecs_field_w_size(iterSegment, sizeG, (byte) 6);
            MemorySegment fieldH = flecs_h.ecs_field_w_size(iterSegment, sizeH, (byte) 7);
            MemorySegment fieldI = flecs_h.ecs_field_w_size(iterSegment, sizeI, (byte) 8);
            MemorySegment fieldJ = flecs_h.ecs_field_w_size(iterSegment, sizeJ, (byte) 9);
            MemorySegment fieldK = flecs_h.ecs_field_w_size(iterSegment, sizeK, (byte) 10);
            MemorySegment fieldL = flecs_h.ecs_field_w_size(iterSegment, sizeL, (byte) 11);
            MemorySegment fieldM = flecs_h.ecs_field_w_size(iterSegment, sizeM, (byte) 12);
            MemorySegment fieldN = flecs_h.ecs_field_w_size(iterSegment, sizeN, (byte) 13);
            MemorySegment fieldO = flecs_h.ecs_field_w_size(iterSegment, sizeO, (byte) 14);
            MemorySegment fieldP = flecs_h.ecs_field_w_size(iterSegment, sizeP, (byte) 15);
            MemorySegment fieldQ = flecs_h.ecs_field_w_size(iterSegment, sizeQ, (byte) 16);
            MemorySegment fieldR = flecs_h.ecs_field_w_size(iterSegment, sizeR, (byte) 17);
            MemorySegment fieldS = flecs_h.ecs_field_w_size(iterSegment, sizeS, (byte) 18);

            // The row count bounds the loop below; every per-row offset is derived from an index
            // under this count.
            int count = ecs_iter_t.count(iterSegment);

            // Whether a field is stored per entity or shared is fixed for the whole batch, so it
            // is queried once here rather than once per row.
            boolean isSelfA = flecs_h.ecs_field_is_self(iterSegment, (byte) 0);
            boolean isSelfB = flecs_h.ecs_field_is_self(iterSegment, (byte) 1);
            boolean isSelfC = flecs_h.ecs_field_is_self(iterSegment, (byte) 2);
            boolean isSelfD = flecs_h.ecs_field_is_self(iterSegment, (byte) 3);
            boolean isSelfE = flecs_h.ecs_field_is_self(iterSegment, (byte) 4);
            boolean isSelfF = flecs_h.ecs_field_is_self(iterSegment, (byte) 5);
            boolean isSelfG = flecs_h.ecs_field_is_self(iterSegment, (byte) 6);
            boolean isSelfH = flecs_h.ecs_field_is_self(iterSegment, (byte) 7);
            boolean isSelfI = flecs_h.ecs_field_is_self(iterSegment, (byte) 8);
            boolean isSelfJ = flecs_h.ecs_field_is_self(iterSegment, (byte) 9);
            boolean isSelfK = flecs_h.ecs_field_is_self(iterSegment, (byte) 10);
            boolean isSelfL = flecs_h.ecs_field_is_self(iterSegment, (byte) 11);
            boolean isSelfM = flecs_h.ecs_field_is_self(iterSegment, (byte) 12);
            boolean isSelfN = flecs_h.ecs_field_is_self(iterSegment, (byte) 13);
            boolean isSelfO = flecs_h.ecs_field_is_self(iterSegment, (byte) 14);
            boolean isSelfP = flecs_h.ecs_field_is_self(iterSegment, (byte) 15);
            boolean isSelfQ = flecs_h.ecs_field_is_self(iterSegment, (byte) 16);
            boolean isSelfR = flecs_h.ecs_field_is_self(iterSegment, (byte) 17);
            boolean isSelfS = flecs_h.ecs_field_is_self(iterSegment, (byte) 18);

            // When the iterator reports zero rows, the loop body never runs and the callback is
            // not invoked for that batch.
            for (int i = 0; i < count; i++) {
                // A field whose pointer is zero yields null for that slot instead of a read, so
                // callbacks must accept null arguments. A field that is not matched on the
                // iterated entity itself holds one shared value, so every row reads offset 0.
                // Otherwise row i starts at i times the component size: with a 12-byte component,
                // row 3 reads at offset 36. The int row index is widened to long by the
                // multiplication with the long size, so the offset does not overflow int.
                A componentInstanceA = (fieldA.address() == 0L) ? null : componentA.read(fieldA, (isSelfA ? i : 0) * sizeA);
                B componentInstanceB = (fieldB.address() == 0L) ? null : componentB.read(fieldB, (isSelfB ? i : 0) * sizeB);
                C componentInstanceC = (fieldC.address() == 0L) ? null : componentC.read(fieldC, (isSelfC ? i : 0) * sizeC);
                D componentInstanceD = (fieldD.address() == 0L) ? null : componentD.read(fieldD, (isSelfD ? i : 0) * sizeD);
                E componentInstanceE = (fieldE.address() == 0L) ? null : componentE.read(fieldE, (isSelfE ? i : 0) * sizeE);
                F componentInstanceF = (fieldF.address() == 0L) ? null : componentF.read(fieldF, (isSelfF ? i : 0) * sizeF);
                G componentInstanceG = (fieldG.address() == 0L) ? null : componentG.read(fieldG, (isSelfG ? i : 0) * sizeG);
                H componentInstanceH = (fieldH.address() == 0L) ? null : componentH.read(fieldH, (isSelfH ? i : 0) * sizeH);
                I componentInstanceI = (fieldI.address() == 0L) ? null : componentI.read(fieldI, (isSelfI ? i : 0) * sizeI);
                J componentInstanceJ = (fieldJ.address() == 0L) ? null : componentJ.read(fieldJ, (isSelfJ ? i : 0) * sizeJ);
                K componentInstanceK = (fieldK.address() == 0L) ? null : componentK.read(fieldK, (isSelfK ? i : 0) * sizeK);
                L componentInstanceL = (fieldL.address() == 0L) ? null : componentL.read(fieldL, (isSelfL ? i : 0) * sizeL);
                M componentInstanceM = (fieldM.address() == 0L) ? null : componentM.read(fieldM, (isSelfM ? i : 0) * sizeM);
                N componentInstanceN = (fieldN.address() == 0L) ? null : componentN.read(fieldN, (isSelfN ? i : 0) * sizeN);
                O componentInstanceO = (fieldO.address() == 0L) ? null : componentO.read(fieldO, (isSelfO ? i : 0) * sizeO);
                P componentInstanceP = (fieldP.address() == 0L) ? null : componentP.read(fieldP, (isSelfP ? i : 0) * sizeP);
                Q componentInstanceQ = (fieldQ.address() == 0L) ? null : componentQ.read(fieldQ, (isSelfQ ? i : 0) * sizeQ);
                R componentInstanceR = (fieldR.address() == 0L) ? null : componentR.read(fieldR, (isSelfR ? i : 0) * sizeR);
                S componentInstanceS = (fieldS.address() == 0L) ? null : componentS.read(fieldS, (isSelfS ? i : 0) * sizeS);

                // The callback runs once per row, in row order, with the row index and one value
                // per requested component in parameter order.
                callback.accept(iter, i, componentInstanceA, componentInstanceB, componentInstanceC, componentInstanceD,
                        componentInstanceE, componentInstanceF, componentInstanceG, componentInstanceH,
                        componentInstanceI, componentInstanceJ, componentInstanceK, componentInstanceL,
                        componentInstanceM, componentInstanceN, componentInstanceO, componentInstanceP,
                        componentInstanceQ, componentInstanceR, componentInstanceS);
            }
        }, this.world.arena());

        // The stub is stored in the descriptor before build() is called, which then returns the
        // observer.
        ecs_observer_desc_t.callback(desc, callbackStub);
        return build();
    }

}
