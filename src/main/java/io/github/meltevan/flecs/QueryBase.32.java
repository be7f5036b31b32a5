package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for query wrappers: holds the owning world and the native query handle that every iteration
 * call passes to flecs.
 */
public abstract class QueryBase {

    protected final World world;
    protected final MemorySegment querySeg;

    // Iterates the query over fourteen components, passing each matching entity and its
    // component views to the callback.
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView,
            VD extends ComponentView, VE extends ComponentView, VF extends ComponentView,
            VG extends ComponentView, VH extends ComponentView, VI extends ComponentView,
            VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView,
            VM extends ComponentView, VN extends ComponentView>
    void eachView(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC,
            Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF,
            Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI,
            Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
            Class<M> componentClassM, Class<N> componentClassN,
            ComponentView14WithEntityCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN> callback
    ) {
        // Runs before any native call, so the query handle is checked before flecs ever receives
        // it.
        checkDestroyed();
        // The iterator struct is allocated in this confined arena, so it lives only inside this
        // try block and only on the calling thread. Nothing derived from iterSeg may be kept after
        // the method returns.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), querySeg);
            // A zero address means no iterator was produced, so stop here rather than pass it to
            // ecs_iter_next.
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Components are looked up once per call, not once per table or entity. Their sizes
            // then drive both the field lookup and the address stride.
            Component<?> componentA = world.componentRegistry().getComponent(componentClassA);
            Component<?> componentB = world.componentRegistry().getComponent(componentClassB);
            Component<?> componentC = world.componentRegistry().getComponent(componentClassC);
            Component<?> componentD = world.componentRegistry().getComponent(componentClassD);
            Component<?> componentE = world.componentRegistry().getComponent(componentClassE);
            Component<?> componentF = world.componentRegistry().getComponent(componentClassF);
            Component<?> componentG = world.componentRegistry().getComponent(componentClassG);
            Component<?> componentH = world.componentRegistry().getComponent(componentClassH);
            Component<?> componentI = world.componentRegistry().getComponent(componentClassI);
            Component<?> componentJ = world.componentRegistry().getComponent(componentClassJ);
            Component<?> componentK = world.componentRegistry().getComponent(componentClassK);
            Component<?> componentL = world.componentRegistry().getComponent(componentClassL);
            Component<?> componentM = world.componentRegistry().getComponent(componentClassM);
            Component<?> componentN = world.componentRegistry().getComponent(componentClassN);

            // Each size is used twice: as the element size handed to ecs_field_w_size, and as the
            // per-entity stride for owned fields.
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

            // enterIteration and exitIteration must stay paired. The finally block keeps them
            // balanced even if a callback throws. Views are acquired only after entering.
            world.viewCache().enterIteration();
            try {
                // Each view object is reused for every entity in every table; only its base
                // address changes. A callback must not keep a view past its own call, or it will
                // see later entities' data. The cast is unchecked, so a wrong VA type does not
                // fail here; it fails where the callback uses the view.
                @SuppressWarnings("unchecked") VA componentViewA = (VA) world.viewCache().acquireComponentMutView(componentClassA);
                @SuppressWarnings("unchecked") VB componentViewB = (VB) world.viewCache().acquireComponentMutView(componentClassB);
                @SuppressWarnings("unchecked") VC componentViewC = (VC) world.viewCache().acquireComponentMutView(componentClassC);
                @SuppressWarnings("unchecked") VD componentViewD = (VD) world.viewCache().acquireComponentMutView(componentClassD);
                @SuppressWarnings("unchecked") VE componentViewE = (VE) world.viewCache().acquireComponentMutView(componentClassE);
                @SuppressWarnings("unchecked") VF componentViewF = (VF) world.viewCache().acquireComponentMutView(componentClassF);
                @SuppressWarnings("unchecked") VG componentViewG = (VG) world.viewCache().acquireComponentMutView(componentClassG);
                @SuppressWarnings("unchecked") VH componentViewH = (VH) world.viewCache().acquireComponentMutView(componentClassH);
                @SuppressWarnings("unchecked") VI componentViewI = (VI) world.viewCache().acquireComponentMutView(componentClassI);
                @SuppressWarnings("unchecked") VJ componentViewJ = (VJ) world.viewCache().acquireComponentMutView(componentClassJ);
                @SuppressWarnings("unchecked") VK componentViewK = (VK) world.viewCache().acquireComponentMutView(componentClassK);
                @SuppressWarnings("unchecked") VL componentViewL = (VL) world.viewCache().acquireComponentMutView(componentClassL);
                @SuppressWarnings("unchecked") VM componentViewM = (VM) world.viewCache().acquireComponentMutView(componentClassM);
                @SuppressWarnings("unchecked") VN componentViewN = (VN) world.viewCache().acquireComponentMutView(componentClassN);

                // Each pass covers one batch of matching entities that share one storage layout.
                // The loop ends when flecs reports no more batches.
                while (flecs_h.ecs_iter_next(iterSeg)) {
                    MemorySegment entitiesSeg = ecs_iter_t.entities(iterSeg);
                    // The field index is the argument position, A=0 through N=13. Component
                    // classes must be passed in the same order as the query's terms, or the wrong
                    // array and size pair up.
                    long arrayBaseAddressA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0).address();
                    long arrayBaseAddressB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1).address();
                    long arrayBaseAddressC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2).address();
                    long arrayBaseAddressD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3).address();
                    long arrayBaseAddressE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4).address();
                    long arrayBaseAddressF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte) 5).address();
                    long arrayBaseAddressG = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte) 6).address();
                    long arrayBaseAddressH = flecs_h.ecs_field_w_size(iterSeg, sizeH, (byte) 7).address();
                    long arrayBaseAddressI = flecs_h.ecs_field_w_size(iterSeg, sizeI, (byte) 8).address();
                    long arrayBaseAddressJ = flecs_h.ecs_field_w_size(iterSeg, sizeJ, (byte) 9).address();
                    long arrayBaseAddressK = flecs_h.ecs_field_w_size(iterSeg, sizeK, (byte) 10).address();
                    long arrayBaseAddressL = flecs_h.ecs_field_w_size(iterSeg, sizeL, (byte) 11).address();
                    long arrayBaseAddressM = flecs_h.ecs_field_w_size(iterSeg, sizeM, (byte) 12).address();
                    long arrayBaseAddressN = flecs_h.ecs_field_w_size(iterSeg, sizeN, (byte) 13).address();
                    // The count can be zero. The inner loop is then skipped, though views for
                    // shared fields are still pointed at their value.
                    int entityCount = ecs_iter_t.count(iterSeg);

                    // True means the field is an array with one element per entity. False means
                    // the value comes from another entity and is a single value shared by the
                    // whole batch.
                    boolean isEntityIteratingA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                    boolean isEntityIteratingB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                    boolean isEntityIteratingC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                    boolean isEntityIteratingD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                    boolean isEntityIteratingE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                    boolean isEntityIteratingF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                    boolean isEntityIteratingG = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                    boolean isEntityIteratingH = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                    boolean isEntityIteratingI = flecs_h.ecs_field_is_self(iterSeg, (byte) 8);
                    boolean isEntityIteratingJ = flecs_h.ecs_field_is_self(iterSeg, (byte) 9);
                    boolean isEntityIteratingK = flecs_h.ecs_field_is_self(iterSeg, (byte) 10);
                    boolean isEntityIteratingL = flecs_h.ecs_field_is_self(iterSeg, (byte) 11);
                    boolean isEntityIteratingM = flecs_h.ecs_field_is_self(iterSeg, (byte) 12);
                    boolean isEntityIteratingN = flecs_h.ecs_field_is_self(iterSeg, (byte) 13);

                    // Fields not owned by the entity itself point at a single shared value,
                    // so their view is set once and the address does not advance.
                    long componentStridePerEntityA = isEntityIteratingA ? sizeA : 0;
                    long currentAddressA = arrayBaseAddressA;
                    if (!isEntityIteratingA) {
                        componentViewA.setBaseAddress(arrayBaseAddressA);
                    }
                    long componentStridePerEntityB = isEntityIteratingB ? sizeB : 0;
                    long currentAddressB = arrayBaseAddressB;
                    if (!isEntityIteratingB) {
                        componentViewB.setBaseAddress(arrayBaseAddressB);
                    }
                    long componentStridePerEntityC = isEntityIteratingC ? sizeC : 0;
                    long currentAddressC = arrayBaseAddressC;
                    if (!isEntityIteratingC) {
                        componentViewC.setBaseAddress(arrayBaseAddressC);
                    }
                    long componentStridePerEntityD = isEntityIteratingD ? sizeD : 0;
                    long currentAddressD = arrayBaseAddressD;
                    if (!isEntityIteratingD) {
                        componentViewD.setBaseAddress(arrayBaseAddressD);
                    }
                    long componentStridePerEntityE = isEntityIteratingE ? sizeE : 0;
                    long currentAddressE = arrayBaseAddressE;
                    if (!isEntityIteratingE) {
                        componentViewE.setBaseAddress(arrayBaseAddressE);
                    }
                    long componentStridePerEntityF = isEntityIteratingF ? sizeF : 0;
                    long currentAddressF = arrayBaseAddressF;
                    if (!isEntityIteratingF) {
                        componentViewF.setBaseAddress(arrayBaseAddressF);
                    }
                    long componentStridePerEntityG = isEntityIteratingG ? sizeG : 0;
                    long currentAddressG = arrayBaseAddressG;
                    if (!isEntityIteratingG) {
                        componentViewG.setBaseAddress(arrayBaseAddressG);
                    }
                    long componentStridePerEntityH = isEntityIteratingH ? sizeH : 0;
                    long currentAddressH = arrayBaseAddressH;
                    if (!isEntityIteratingH) {
                        componentViewH.setBaseAddress(arrayBaseAddressH);
                    }
                    long componentStridePerEntityI = isEntityIteratingI ? sizeI : 0;
                    long currentAddressI = arrayBaseAddressI;
                    if (!isEntityIteratingI) {
                        componentViewI.setBaseAddress(arrayBaseAddressI);
                    }
                    long componentStridePerEntityJ = isEntityIteratingJ ? sizeJ : 0;
                    long currentAddressJ = arrayBaseAddressJ;
                    if (!isEntityIteratingJ) {
                        componentViewJ.setBaseAddress(arrayBaseAddressJ);
                    }
                    long componentStridePerEntityK = isEntityIteratingK ? sizeK : 0;
                    long currentAddressK = arrayBaseAddressK;
                    if (!isEntityIteratingK) {
                        componentViewK.setBaseAddress(arrayBaseAddressK);
                    }
                    long componentStridePerEntityL = isEntityIteratingL ? sizeL : 0;
                    long currentAddressL = arrayBaseAddressL;
                    if (!isEntityIteratingL) {
                        componentViewL.setBaseAddress(arrayBaseAddressL);
                    }
                    long componentStridePerEntityM = isEntityIteratingM ? sizeM : 0;
                    long currentAddressM = arrayBaseAddressM;
                    if (!isEntityIteratingM) {
                        componentViewM.setBaseAddress(arrayBaseAddressM);
                    }
                    long componentStridePerEntityN = isEntityIteratingN ? sizeN : 0;
                    long currentAddressN = arrayBaseAddressN;
                    if (!isEntityIteratingN) {
                        componentViewN.setBaseAddress(arrayBaseAddressN);
                    }

                    // The same index i walks the entity array and every owned field array in step.
                    for (int i = 0; i < entityCount; i++) {
                        // Entity ids are read as 64-bit values from the iterator's entity array.
                        long entityId = entitiesSeg.getAtIndex(ValueLayout.JAVA_LONG, i);
                        // Only owned fields are re-pointed per entity. Shared views were set once
                        // above and keep that address.
                        if (isEntityIteratingA) {
                            componentViewA.setBaseAddress(currentAddressA);
                        }
                        if (isEntityIteratingB) {
                            componentViewB.setBaseAddress(currentAddressB);
                        }
                        if (isEntityIteratingC) {
                            componentViewC.setBaseAddress(currentAddressC);
                        }
                        if (isEntityIteratingD) {
                            componentViewD.setBaseAddress(currentAddressD);
                        }
                        if (isEntityIteratingE) {
                            componentViewE.setBaseAddress(currentAddressE);
                        }
                        if (isEntityIteratingF) {
                            componentViewF.setBaseAddress(currentAddressF);
                        }
                        if (isEntityIteratingG) {
                            componentViewG.setBaseAddress(currentAddressG);
                        }
                        if (isEntityIteratingH) {
                            componentViewH.setBaseAddress(currentAddressH);
                        }
                        if (isEntityIteratingI) {
                            componentViewI.setBaseAddress(currentAddressI);
                        }
                        if (isEntityIteratingJ) {
                            componentViewJ.setBaseAddress(currentAddressJ);
                        }
                        if (isEntityIteratingK) {
                            componentViewK.setBaseAddress(currentAddressK);
                        }
                        if (isEntityIteratingL) {
                            componentViewL.setBaseAddress(currentAddressL);
                        }
                        if (isEntityIteratingM) {
                            componentViewM.setBaseAddress(currentAddressM);
                        }
                        if (isEntityIteratingN) {
                            componentViewN.setBaseAddress(currentAddressN);
                        }
                        // The views point straight at component memory, so writes made through
                        // them change the stored component without a copy-back.
                        callback.accept(entityId, componentViewA, componentViewB, componentViewC, componentViewD, componentViewE, componentViewF, componentViewG, componentViewH, componentViewI, componentViewJ, componentViewK, componentViewL, componentViewM, componentViewN);
                        // Addresses advance only after the callback, so the callback sees the
                        // current entity. A stride of zero keeps shared fields fixed.
                        currentAddressA += componentStridePerEntityA;
                        currentAddressB += componentStridePerEntityB;
                        currentAddressC += componentStridePerEntityC;
                        currentAddressD += componentStridePerEntityD;
                        currentAddressE += componentStridePerEntityE;
                        currentAddressF += componentStridePerEntityF;
                        currentAddressG += componentStridePerEntityG;
                        currentAddressH += componentStridePerEntityH;
                        currentAddressI += componentStridePerEntityI;
                        currentAddressJ += componentStridePerEntityJ;
                        currentAddressK += componentStridePerEntityK;
                        currentAddressL += componentStridePerEntityL;
                        currentAddressM += componentStridePerEntityM;
                        currentAddressN += componentStridePerEntityN;
                    }
                }
            } finally {
                // Runs however the loop ends, including when a callback throws, so view cache
                // iteration state is always restored.
                world.viewCache().exitIteration();
            }
        }
    }
}
