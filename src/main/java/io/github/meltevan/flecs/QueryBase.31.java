package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for compiled queries. It holds the owning world and the native query handle that every
 * iteration method passes to flecs.
 */
public abstract class QueryBase {

    protected final World world;
    protected final MemorySegment querySeg;

    /**
     * Returns the id of the first entity whose 14 component values satisfy the predicate, or 0
     * when no entity does. Each class argument is matched by position to query field 0 through 13,
     * so the classes must follow the query's term order.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N> long find(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL, Class<M> componentClassM, Class<N> componentClassN, Component14Predicate<A, B, C, D, E, F, G, H, I, J, K, L, M, N> predicate) {
        // Checked before any native call so that a destroyed query never reaches flecs.
        this.checkDestroyed();
        // The iterator struct lives in this confined arena. It is freed when the try block ends
        // and cannot be used outside this call or from another thread.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
            // A zero address means flecs gave no iterator, so there is nothing to walk.
            if (iterSeg.address() == 0L) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            } else {
                // Registry lookups are done once here and not for each row, because the components
                // stay the same for the whole walk.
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
                // Byte sizes are used both to fetch the field columns and to turn a row index into
                // a byte offset.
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

                // Each step yields one batch of matching rows. When it returns false the iterator
                // is finished and flecs has already released it.
                while (flecs_h.ecs_iter_next(iterSeg)) {
                    // Entity ids for the current batch, one long per row, in the same order as the
                    // field columns.
                    MemorySegment entities = ecs_iter_t.entities(iterSeg);
                    // The byte argument is the field index, and the size must equal the
                    // component's size in this query.
                    MemorySegment fieldA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0);
                    MemorySegment fieldB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1);
                    MemorySegment fieldC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2);
                    MemorySegment fieldD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3);
                    MemorySegment fieldE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4);
                    MemorySegment fieldF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte) 5);
                    MemorySegment fieldG = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte) 6);
                    MemorySegment fieldH = flecs_h.ecs_field_w_size(iterSeg, sizeH, (byte) 7);
                    MemorySegment fieldI = flecs_h.ecs_field_w_size(iterSeg, sizeI, (byte) 8);
                    MemorySegment fieldJ = flecs_h.ecs_field_w_size(iterSeg, sizeJ, (byte) 9);
                    MemorySegment fieldK = flecs_h.ecs_field_w_size(iterSeg, sizeK, (byte) 10);
                    MemorySegment fieldL = flecs_h.ecs_field_w_size(iterSeg, sizeL, (byte) 11);
                    MemorySegment fieldM = flecs_h.ecs_field_w_size(iterSeg, sizeM, (byte) 12);
                    MemorySegment fieldN = flecs_h.ecs_field_w_size(iterSeg, sizeN, (byte) 13);
                    // Number of rows in this batch. It bounds both the entity array and every
                    // self-owned column.
                    int count = ecs_iter_t.count(iterSeg);
                    // A field that is not self-owned comes from another entity. It holds a single
                    // value that is shared by every row of the batch.
                    boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                    boolean isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                    boolean isSelfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                    boolean isSelfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                    boolean isSelfE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                    boolean isSelfF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                    boolean isSelfG = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                    boolean isSelfH = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                    boolean isSelfI = flecs_h.ecs_field_is_self(iterSeg, (byte) 8);
                    boolean isSelfJ = flecs_h.ecs_field_is_self(iterSeg, (byte) 9);
                    boolean isSelfK = flecs_h.ecs_field_is_self(iterSeg, (byte) 10);
                    boolean isSelfL = flecs_h.ecs_field_is_self(iterSeg, (byte) 11);
                    boolean isSelfM = flecs_h.ecs_field_is_self(iterSeg, (byte) 12);
                    boolean isSelfN = flecs_h.ecs_field_is_self(iterSeg, (byte) 13);

                    for (int i = 0; i < count; i++) {
                        // A zero column address gives the predicate null. For self-owned fields
                        // the offset is row times size; for example, row 3 with a 12-byte
                        // component reads at byte 36. Shared fields always read offset 0.
                        A componentInstanceA = fieldA.address() == 0L ? null : componentA.read(fieldA, (isSelfA ? i : 0) * sizeA);
                        B componentInstanceB = fieldB.address() == 0L ? null : componentB.read(fieldB, (isSelfB ? i : 0) * sizeB);
                        C componentInstanceC = fieldC.address() == 0L ? null : componentC.read(fieldC, (isSelfC ? i : 0) * sizeC);
                        D componentInstanceD = fieldD.address() == 0L ? null : componentD.read(fieldD, (isSelfD ? i : 0) * sizeD);
                        E componentInstanceE = fieldE.address() == 0L ? null : componentE.read(fieldE, (isSelfE ? i : 0) * sizeE);
                        F componentInstanceF = fieldF.address() == 0L ? null : componentF.read(fieldF, (isSelfF ? i : 0) * sizeF);
                        G componentInstanceG = fieldG.address() == 0L ? null : componentG.read(fieldG, (isSelfG ? i : 0) * sizeG);
                        H componentInstanceH = fieldH.address() == 0L ? null : componentH.read(fieldH, (isSelfH ? i : 0) * sizeH);
                        I componentInstanceI = fieldI.address() == 0L ? null : componentI.read(fieldI, (isSelfI ? i : 0) * sizeI);
                        J componentInstanceJ = fieldJ.address() == 0L ? null : componentJ.read(fieldJ, (isSelfJ ? i : 0) * sizeJ);
                        K componentInstanceK = fieldK.address() == 0L ? null : componentK.read(fieldK, (isSelfK ? i : 0) * sizeK);
                        L componentInstanceL = fieldL.address() == 0L ? null : componentL.read(fieldL, (isSelfL ? i : 0) * sizeL);
                        M componentInstanceM = fieldM.address() == 0L ? null : componentM.read(fieldM, (isSelfM ? i : 0) * sizeM);
                        N componentInstanceN = fieldN.address() == 0L ? null : componentN.read(fieldN, (isSelfN ? i : 0) * sizeN);

                        if (predicate.test(componentInstanceA, componentInstanceB, componentInstanceC, componentInstanceD, componentInstanceE, componentInstanceF, componentInstanceG, componentInstanceH, componentInstanceI, componentInstanceJ, componentInstanceK, componentInstanceL, componentInstanceM, componentInstanceN)) {
                            // Stopping before ecs_iter_next returns false leaves the iterator
                            // open. It has to be finalized here before returning.
                            flecs_h.ecs_iter_fini(iterSeg);
                            // Ids are read as Java longs at the row index, which lines up with the
                            // row that was just tested.
                            return entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                        }
                    }
                }

                // 0 means no row matched. flecs never hands out 0 as a live entity id.
                return 0L;
            }
        }
    }

    /**
     * Calls the callback once per matching row with 14 reusable views that point straight into
     * native component memory. Writes through the views change the stored components. Field order
     * follows the class arguments, just as in find.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView> void eachView(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL, Class<M> componentClassM, Class<N> componentClassN, ComponentView14Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN> callback) {
        this.checkDestroyed();
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
            if (iterSeg.address() == 0L) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            } else {
                Component<?> componentA = this.world.componentRegistry().getComponent(componentClassA);
                Component<?> componentB = this.world.componentRegistry().getComponent(componentClassB);
                Component<?> componentC = this.world.componentRegistry().getComponent(componentClassC);
                Component<?> componentD = this.world.componentRegistry().getComponent(componentClassD);
                Component<?> componentE = this.world.componentRegistry().getComponent(componentClassE);
                Component<?> componentF = this.world.componentRegistry().getComponent(componentClassF);
                Component<?> componentG = this.world.componentRegistry().getComponent(componentClassG);
                Component<?> componentH = this.world.componentRegistry().getComponent(componentClassH);
                Component<?> componentI = this.world.componentRegistry().getComponent(componentClassI);
                Component<?> componentJ = this.world.componentRegistry().getComponent(componentClassJ);
                Component<?> componentK = this.world.componentRegistry().getComponent(componentClassK);
                Component<?> componentL = this.world.componentRegistry().getComponent(componentClassL);
                Component<?> componentM = this.world.componentRegistry().getComponent(componentClassM);
                Component<?> componentN = this.world.componentRegistry().getComponent(componentClassN);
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
                // Marks the view cache as in use. The finally block always pairs this with
                // exitIteration, even when the callback throws.
                this.world.viewCache().enterIteration();

                try {
                    // The views are fetched once for the whole call and then re-pointed for each
                    // row. The cast is unchecked, so a wrong view type only fails where the
                    // callback uses it.
                    VA componentViewA = (VA) this.world.viewCache().acquireComponentMutView(componentClassA);
                    VB componentViewB = (VB) this.world.viewCache().acquireComponentMutView(componentClassB);
                    VC componentViewC = (VC) this.world.viewCache().acquireComponentMutView(componentClassC);
                    VD componentViewD = (VD) this.world.viewCache().acquireComponentMutView(componentClassD);
                    VE componentViewE = (VE) this.world.viewCache().acquireComponentMutView(componentClassE);
                    VF componentViewF = (VF) this.world.viewCache().acquireComponentMutView(componentClassF);
                    VG componentViewG = (VG) this.world.viewCache().acquireComponentMutView(componentClassG);
                    VH componentViewH = (VH) this.world.viewCache().acquireComponentMutView(componentClassH);
                    VI componentViewI = (VI) this.world.viewCache().acquireComponentMutView(componentClassI);
                    VJ componentViewJ = (VJ) this.world.viewCache().acquireComponentMutView(componentClassJ);
                    VK componentViewK = (VK) this.world.viewCache().acquireComponentMutView(componentClassK);
                    VL componentViewL = (VL) this.world.viewCache().acquireComponentMutView(componentClassL);
                    VM componentViewM = (VM) this.world.viewCache().acquireComponentMutView(componentClassM);
                    VN componentViewN = (VN) this.world.viewCache().acquireComponentMutView(componentClassN);

                    while (flecs_h.ecs_iter_next(iterSeg)) {
                        // Only raw column addresses are kept. The views are moved by plain
                        // arithmetic on these addresses and no slices are created.
                        long baseA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0).address();
                        long baseB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1).address();
                        long baseC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2).address();
                        long baseD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3).address();
                        long baseE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4).address();
                        long baseF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte) 5).address();
                        long baseG = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte) 6).address();
                        long baseH = flecs_h.ecs_field_w_size(iterSeg, sizeH, (byte) 7).address();
                        long baseI = flecs_h.ecs_field_w_size(iterSeg, sizeI, (byte) 8).address();
                        long baseJ = flecs_h.ecs_field_w_size(iterSeg, sizeJ, (byte) 9).address();
                        long baseK = flecs_h.ecs_field_w_size(iterSeg, sizeK, (byte) 10).address();
                        long baseL = flecs_h.ecs_field_w_size(iterSeg, sizeL, (byte) 11).address();
                        long baseM = flecs_h.ecs_field_w_size(iterSeg, sizeM, (byte) 12).address();
                        long baseN = flecs_h.ecs_field_w_size(iterSeg, sizeN, (byte) 13).address();
                        int count = ecs_iter_t.count(iterSeg);
                        // A result without a table still has one row to visit
                        if (count == 0 && ecs_iter_t.table(iterSeg).address() == 0L) {
                            count = 1;
                        }

                        boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                        boolean isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                        boolean isSelfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                        boolean isSelfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                        boolean isSelfE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                        boolean isSelfF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                        boolean isSelfG = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                        boolean isSelfH = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                        boolean isSelfI = flecs_h.ecs_field_is_self(iterSeg, (byte) 8);
                        boolean isSelfJ = flecs_h.ecs_field_is_self(iterSeg, (byte) 9);
                        boolean isSelfK = flecs_h.ecs_field_is_self(iterSeg, (byte) 10);
                        boolean isSelfL = flecs_h.ecs_field_is_self(iterSeg, (byte) 11);
                        boolean isSelfM = flecs_h.ecs_field_is_self(iterSeg, (byte) 12);
                        boolean isSelfN = flecs_h.ecs_field_is_self(iterSeg, (byte) 13);

                        // A self-owned column advances by one component per row; for example, with
                        // 8-byte components the cursor goes base, base+8, base+16. A shared field
                        // has step 0 and stays on its single value.
                        long stepA = isSelfA ? sizeA : 0L;
                        long cursorA = baseA;
                        // Shared fields are pointed once per batch, because their address does not
                        // change from row to row.
                        if (!isSelfA) componentViewA.setBaseAddress(baseA);

                        long stepB = isSelfB ? sizeB : 0L;
                        long cursorB = baseB;
                        if (!isSelfB) componentViewB.setBaseAddress(baseB);

                        long stepC = isSelfC ? sizeC : 0L;
                        long cursorC = baseC;
                        if (!isSelfC) componentViewC.setBaseAddress(baseC);

                        long stepD = isSelfD ? sizeD : 0L;
                        long cursorD = baseD;
                        if (!isSelfD) componentViewD.setBaseAddress(baseD);

                        long stepE = isSelfE ? sizeE : 0L;
                        long cursorE = baseE;
                        if (!isSelfE) componentViewE.setBaseAddress(baseE);

                        long stepF = isSelfF ? sizeF : 0L;
                        long cursorF = baseF;
                        if (!isSelfF) componentViewF.setBaseAddress(baseF);

                        long stepG = isSelfG ? sizeG : 0L;
                        long cursorG = baseG;
                        if (!isSelfG) componentViewG.setBaseAddress(baseG);

                        long stepH = isSelfH ? sizeH : 0L;
                        long cursorH = baseH;
                        if (!isSelfH) componentViewH.setBaseAddress(baseH);

                        long stepI = isSelfI ? sizeI : 0L;
                        long cursorI = baseI;
                        if (!isSelfI) componentViewI.setBaseAddress(baseI);

                        long stepJ = isSelfJ ? sizeJ : 0L;
                        long cursorJ = baseJ;
                        if (!isSelfJ) componentViewJ.setBaseAddress(baseJ);

                        long stepK = isSelfK ? sizeK : 0L;
                        long cursorK = baseK;
                        if (!isSelfK) componentViewK.setBaseAddress(baseK);

                        long stepL = isSelfL ? sizeL : 0L;
                        long cursorL = baseL;
                        if (!isSelfL) componentViewL.setBaseAddress(baseL);

                        long stepM = isSelfM ? sizeM : 0L;
                        long cursorM = baseM;
                        if (!isSelfM) componentViewM.setBaseAddress(baseM);

                        long stepN = isSelfN ? sizeN : 0L;
                        long cursorN = baseN;
                        if (!isSelfN) componentViewN.setBaseAddress(baseN);

                        for (int i = 0; i < count; i++) {
                            // Self-owned views are moved to the current row before the callback
                            // runs. The cursors are only advanced after the callback returns.
                            if (isSelfA) componentViewA.setBaseAddress(cursorA);
                            if (isSelfB) componentViewB.setBaseAddress(cursorB);
                            if (isSelfC) componentViewC.setBaseAddress(cursorC);
                            if (isSelfD) componentViewD.setBaseAddress(cursorD);
                            if (isSelfE) componentViewE.setBaseAddress(cursorE);
                            if (isSelfF) componentViewF.setBaseAddress(cursorF);
                            if (isSelfG) componentViewG.setBaseAddress(cursorG);
                            if (isSelfH) componentViewH.setBaseAddress(cursorH);
                            if (isSelfI) componentViewI.setBaseAddress(cursorI);
                            if (isSelfJ) componentViewJ.setBaseAddress(cursorJ);
                            if (isSelfK) componentViewK.setBaseAddress(cursorK);
                            if (isSelfL) componentViewL.setBaseAddress(cursorL);
                            if (isSelfM) componentViewM.setBaseAddress(cursorM);
                            if (isSelfN) componentViewN.setBaseAddress(cursorN);

                            // The same view objects are handed over for every row and every batch.
                            // A callback that keeps a view past this call will later see it
                            // pointing at another row.
                            callback.accept(componentViewA, componentViewB, componentViewC, componentViewD, componentViewE, componentViewF, componentViewG, componentViewH, componentViewI, componentViewJ, componentViewK, componentViewL, componentViewM, componentViewN);
                            // Shared cursors add 0 here, so they stay on the batch's single value.
                            cursorA += stepA;
                            cursorB += stepB;
                            cursorC += stepC;
                            cursorD += stepD;
                            cursorE += stepE;
                            cursorF += stepF;
                            cursorG += stepG;
                            cursorH += stepH;
                            cursorI += stepI;
                            cursorJ += stepJ;
                            cursorK += stepK;
                            cursorL += stepL;
                            cursorM += stepM;
                            cursorN += stepN;
                        }
                    }
                } finally {
                    // Runs on every exit path, so the view cache never stays marked as iterating.
                    this.world.viewCache().exitIteration();
                }
            }
        }
    }

}
