package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

/**
 * Base for system builders. Each method here installs a run action in desc that walks the matched
 * tables row by row, then builds the system.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {
    protected final MemorySegment desc;

    /**
     * Runs the callback once per matched row with 14 reusable views, one per component class. The
     * classes must be given in the same order as the query's terms, because class N is read from
     * field index N.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView> FlecsSystem eachView(Class<A> aClass, Class<B> bClass, Class<C> cClass, Class<D> dClass, Class<E> eClass, Class<F> fClass, Class<G> gClass, Class<H> hClass, Class<I> iClass, Class<J> jClass, Class<K> kClass, Class<L> lClass, Class<M> mClass, Class<N> nClass, ComponentView14WithIterCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN> callback) {
        Component<?> ca = this.world.componentRegistry().getComponent(aClass);
        Component<?> cb = this.world.componentRegistry().getComponent(bClass);
        Component<?> cc = this.world.componentRegistry().getComponent(cClass);
        Component<?> cd = this.world.componentRegistry().getComponent(dClass);
        Component<?> ce = this.world.componentRegistry().getComponent(eClass);
        Component<?> cf = this.world.componentRegistry().getComponent(fClass);
        Component<?> cg = this.world.componentRegistry().getComponent(gClass);
        Component<?> ch = this.world.componentRegistry().getComponent(hClass);
        Component<?> ci = this.world.componentRegistry().getComponent(iClass);
        Component<?> cj = this.world.componentRegistry().getComponent(jClass);
        Component<?> ck = this.world.componentRegistry().getComponent(kClass);
        Component<?> cl = this.world.componentRegistry().getComponent(lClass);
        Component<?> cm = this.world.componentRegistry().getComponent(mClass);
        Component<?> cn = this.world.componentRegistry().getComponent(nClass);
        // Sizes are resolved once at build time and captured by the run action, so registry
        // lookups are not repeated on every run.
        long sa = ca.size();
        long sb = cb.size();
        long sc = cc.size();
        long sd = cd.size();
        long se = ce.size();
        long sf = cf.size();
        long sg = cg.size();
        long sh = ch.size();
        long si = ci.size();
        long sj = cj.size();
        long sk = ck.size();
        long sl = cl.size();
        long sm = cm.size();
        long sn = cn.size();

        // The upcall stub is allocated in the world's arena, so it stays valid only as long as
        // that arena does. The system must not run after the arena is closed.
        MemorySegment run = ecs_run_action_t.allocate((iterPtr) -> {
            // Views come from the cache of the world reported by the iterator, not from
            // this.world.
            World stageWorld = this.iterFor(iterPtr).world();
            // Every enterIteration must be matched by the exitIteration in the finally block, even
            // when the callback throws.
            stageWorld.viewCache().enterIteration();
            try {
                // The views are acquired once per run and repointed for every table and row.
                // Because of erasure the cast is unchecked, so a view type that does not match the
                // class only fails when the callback receives it.
                VA va = (VA) stageWorld.viewCache().acquireComponentMutView(aClass);
                VB vb = (VB) stageWorld.viewCache().acquireComponentMutView(bClass);
                VC vc = (VC) stageWorld.viewCache().acquireComponentMutView(cClass);
                VD vd = (VD) stageWorld.viewCache().acquireComponentMutView(dClass);
                VE ve = (VE) stageWorld.viewCache().acquireComponentMutView(eClass);
                VF vf = (VF) stageWorld.viewCache().acquireComponentMutView(fClass);
                VG vg = (VG) stageWorld.viewCache().acquireComponentMutView(gClass);
                VH vh = (VH) stageWorld.viewCache().acquireComponentMutView(hClass);
                VI vi = (VI) stageWorld.viewCache().acquireComponentMutView(iClass);
                VJ vj = (VJ) stageWorld.viewCache().acquireComponentMutView(jClass);
                VK vk = (VK) stageWorld.viewCache().acquireComponentMutView(kClass);
                VL vl = (VL) stageWorld.viewCache().acquireComponentMutView(lClass);
                VM vm = (VM) stageWorld.viewCache().acquireComponentMutView(mClass);
                VN vn = (VN) stageWorld.viewCache().acquireComponentMutView(nClass);
    
                // Each pass of this loop handles one table. Addresses, self flags and count must
                // be read again each time because they change between tables.
                while (flecs_h.ecs_iter_next(iterPtr)) {
                    Iter iter = this.iterFor(iterPtr);
                    MemorySegment ia = flecs_h.ecs_field_w_size(iterPtr, sa, (byte) 0);
                    MemorySegment ib = flecs_h.ecs_field_w_size(iterPtr, sb, (byte) 1);
                    MemorySegment ic = flecs_h.ecs_field_w_size(iterPtr, sc, (byte) 2);
                    MemorySegment id = flecs_h.ecs_field_w_size(iterPtr, sd, (byte) 3);
                    MemorySegment ie = flecs_h.ecs_field_w_size(iterPtr, se, (byte) 4);
                    MemorySegment iff = flecs_h.ecs_field_w_size(iterPtr, sf, (byte) 5);
                    MemorySegment ig = flecs_h.ecs_field_w_size(iterPtr, sg, (byte) 6);
                    MemorySegment ih = flecs_h.ecs_field_w_size(iterPtr, sh, (byte) 7);
                    MemorySegment ii = flecs_h.ecs_field_w_size(iterPtr, si, (byte) 8);
                    MemorySegment ij = flecs_h.ecs_field_w_size(iterPtr, sj, (byte) 9);
                    MemorySegment ik = flecs_h.ecs_field_w_size(iterPtr, sk, (byte) 10);
                    MemorySegment il = flecs_h.ecs_field_w_size(iterPtr, sl, (byte) 11);
                    MemorySegment im = flecs_h.ecs_field_w_size(iterPtr, sm, (byte) 12);
                    MemorySegment in = flecs_h.ecs_field_w_size(iterPtr, sn, (byte) 13);
                    int count = ecs_iter_t.count(iterPtr);
    
                    // A self field has one value per row in the table column. A shared field has a
                    // single value for the whole table.
                    boolean sA = flecs_h.ecs_field_is_self(iterPtr, (byte) 0);
                    boolean sB = flecs_h.ecs_field_is_self(iterPtr, (byte) 1);
                    boolean sC = flecs_h.ecs_field_is_self(iterPtr, (byte) 2);
                    boolean sD = flecs_h.ecs_field_is_self(iterPtr, (byte) 3);
                    boolean sE = flecs_h.ecs_field_is_self(iterPtr, (byte) 4);
                    boolean sF = flecs_h.ecs_field_is_self(iterPtr, (byte) 5);
                    boolean sG = flecs_h.ecs_field_is_self(iterPtr, (byte) 6);
                    boolean sH = flecs_h.ecs_field_is_self(iterPtr, (byte) 7);
                    boolean sI = flecs_h.ecs_field_is_self(iterPtr, (byte) 8);
                    boolean sJ = flecs_h.ecs_field_is_self(iterPtr, (byte) 9);
                    boolean sK = flecs_h.ecs_field_is_self(iterPtr, (byte) 10);
                    boolean sL = flecs_h.ecs_field_is_self(iterPtr, (byte) 11);
                    boolean sMb = flecs_h.ecs_field_is_self(iterPtr, (byte) 12);
                    boolean sNb = flecs_h.ecs_field_is_self(iterPtr, (byte) 13);
    
                    // Shared (non-self) fields point at one value for the whole table, so their view is set once
                    long stpA = sA ? sa : 0L; long baseA = ia.address(); long curA = baseA;
                    if (!sA) va.setBaseAddress(baseA);
                    long stpB = sB ? sb : 0L; long baseB = ib.address(); long curB = baseB;
                    if (!sB) vb.setBaseAddress(baseB);
                    long stpC = sC ? sc : 0L; long baseC = ic.address(); long curC = baseC;
                    if (!sC) vc.setBaseAddress(baseC);
                    long stpD = sD ? sd : 0L; long baseD = id.address(); long curD = baseD;
                    if (!sD) vd.setBaseAddress(baseD);
                    long stpE = sE ? se : 0L; long baseE = ie.address(); long curE = baseE;
                    if (!sE) ve.setBaseAddress(baseE);
                    long stpF = sF ? sf : 0L; long baseF = iff.address(); long curF = baseF;
                    if (!sF) vf.setBaseAddress(baseF);
                    long stpG = sG ? sg : 0L; long baseG = ig.address(); long curG = baseG;
                    if (!sG) vg.setBaseAddress(baseG);
                    long stpH = sH ? sh : 0L; long baseH = ih.address(); long curH = baseH;
                    if (!sH) vh.setBaseAddress(baseH);
                    long stpI = sI ? si : 0L; long baseI = ii.address(); long curI = baseI;
                    if (!sI) vi.setBaseAddress(baseI);
                    long stpJ = sJ ? sj : 0L; long baseJ = ij.address(); long curJ = baseJ;
                    if (!sJ) vj.setBaseAddress(baseJ);
                    long stpK = sK ? sk : 0L; long baseK = ik.address(); long curK = baseK;
                    if (!sK) vk.setBaseAddress(baseK);
                    long stpL = sL ? sl : 0L; long baseL = il.address(); long curL = baseL;
                    if (!sL) vl.setBaseAddress(baseL);
                    long stpM = sMb ? sm : 0L; long baseM = im.address(); long curM = baseM;
                    if (!sMb) vm.setBaseAddress(baseM);
                    long stpN = sNb ? sn : 0L; long baseN = in.address(); long curN = baseN;
                    if (!sNb) vn.setBaseAddress(baseN);
    
                    for (int i = 0; i < count; i++) {
                        // Only self fields need repointing per row. Shared views keep the address
                        // that was set once for the table.
                        if (sA) va.setBaseAddress(curA); 
                        if (sB) vb.setBaseAddress(curB);
                        if (sC) vc.setBaseAddress(curC);
                        if (sD) vd.setBaseAddress(curD);
                        if (sE) ve.setBaseAddress(curE);
                        if (sF) vf.setBaseAddress(curF);
                        if (sG) vg.setBaseAddress(curG);
                        if (sH) vh.setBaseAddress(curH);
                        if (sI) vi.setBaseAddress(curI);
                        if (sJ) vj.setBaseAddress(curJ);
                        if (sK) vk.setBaseAddress(curK);
                        if (sL) vl.setBaseAddress(curL);
                        if (sMb) vm.setBaseAddress(curM);
                        if (sNb) vn.setBaseAddress(curN);
    
                        // The same view objects are repointed after this call returns, so the
                        // callback must not keep them for later use.
                        callback.accept(iter, i, va, vb, vc, vd, ve, vf, vg, vh, vi, vj, vk, vl, vm, vn);
    
                        // Example: for a 12-byte self field, row 3 reads base + 36. A shared field
                        // keeps the same address because its stride is 0.
                        curA += stpA; curB += stpB; curC += stpC; curD += stpD; curE += stpE; 
                        curF += stpF; curG += stpG; curH += stpH; curI += stpI; curJ += stpJ; 
                        curK += stpK; curL += stpL; curM += stpM; curN += stpN;
                    }
                }
            } finally {
                stageWorld.viewCache().exitIteration();
            }
        }, this.world.arena());
    
        // The run action must be stored in desc before build() reads the descriptor.
        ecs_system_desc_t.run(this.desc, run);
        return this.build();
    }

    /**
     * Runs the callback once per matched row with 15 component values read from the fields. The
     * classes must follow the query's term order, because class N maps to field index N.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O> FlecsSystem each(Class<A> aClass, Class<B> bClass, Class<C> cClass, Class<D> dClass, Class<E> eClass, Class<F> fClass, Class<G> gClass, Class<H> hClass, Class<I> iClass, Class<J> jClass, Class<K> kClass, Class<L> lClass, Class<M> mClass, Class<N> nClass, Class<O> oClass, Component15Callback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O> callback) {
        Component<A> ca = this.world.componentRegistry().getComponent(aClass);
        Component<B> cb = this.world.componentRegistry().getComponent(bClass);
        Component<C> cc = this.world.componentRegistry().getComponent(cClass);
        Component<D> cd = this.world.componentRegistry().getComponent(dClass);
        Component<E> ce = this.world.componentRegistry().getComponent(eClass);
        Component<F> cf = this.world.componentRegistry().getComponent(fClass);
        Component<G> cg = this.world.componentRegistry().getComponent(gClass);
        Component<H> ch = this.world.componentRegistry().getComponent(hClass);
        Component<I> ci = this.world.componentRegistry().getComponent(iClass);
        Component<J> cj = this.world.componentRegistry().getComponent(jClass);
        Component<K> ck = this.world.componentRegistry().getComponent(kClass);
        Component<L> cl = this.world.componentRegistry().getComponent(lClass);
        Component<M> cm = this.world.componentRegistry().getComponent(mClass);
        Component<N> cn = this.world.componentRegistry().getComponent(nClass);
        Component<O> co = this.world.componentRegistry().getComponent(oClass);

        long sa = ca.size();
        long sb = cb.size();
        long sc = cc.size();
        long sd = cd.size();
        long se = ce.size();
        long sf = cf.size();
        long sg = cg.size();
        long sh = ch.size();
        long si = ci.size();
        long sj = cj.size();
        long sk = ck.size();
        long sl = cl.size();
        long sm = cm.size();
        long sn = cn.size();
        long so = co.size();

        MemorySegment run = ecs_run_action_t.allocate((iterPtr) -> {
            while (flecs_h.ecs_iter_next(iterPtr)) {
                // The field index is the position of the term in the query. Reordering the classes
                // without reordering the terms reads the wrong columns.
                MemorySegment fieldA = flecs_h.ecs_field_w_size(iterPtr, sa, (byte) 0);
                MemorySegment fieldB = flecs_h.ecs_field_w_size(iterPtr, sb, (byte) 1);
                MemorySegment fieldC = flecs_h.ecs_field_w_size(iterPtr, sc, (byte) 2);
                MemorySegment fieldD = flecs_h.ecs_field_w_size(iterPtr, sd, (byte) 3);
                MemorySegment fieldE = flecs_h.ecs_field_w_size(iterPtr, se, (byte) 4);
                MemorySegment fieldF = flecs_h.ecs_field_w_size(iterPtr, sf, (byte) 5);
                MemorySegment fieldG = flecs_h.ecs_field_w_size(iterPtr, sg, (byte) 6);
                MemorySegment fieldH = flecs_h.ecs_field_w_size(iterPtr, sh, (byte) 7);
                MemorySegment fieldI = flecs_h.ecs_field_w_size(iterPtr, si, (byte) 8);
                MemorySegment fieldJ = flecs_h.ecs_field_w_size(iterPtr, sj, (byte) 9);
                MemorySegment fieldK = flecs_h.ecs_field_w_size(iterPtr, sk, (byte) 10);
                MemorySegment fieldL = flecs_h.ecs_field_w_size(iterPtr, sl, (byte) 11);
                MemorySegment fieldM = flecs_h.ecs_field_w_size(iterPtr, sm, (byte) 12);
                MemorySegment fieldN = flecs_h.ecs_field_w_size(iterPtr, sn, (byte) 13);
                MemorySegment fieldO = flecs_h.ecs_field_w_size(iterPtr, so, (byte) 14);
                
                int count = ecs_iter_t.count(iterPtr);
                // An iteration without a table still gets one callback invocation
                if (count == 0 && ecs_iter_t.table(iterPtr).address() == 0L) {
                    count = 1;
                }
                
                // Self flags are read per table, since the same term can be self in one table and
                // shared in another.
                boolean sA = flecs_h.ecs_field_is_self(iterPtr, (byte) 0);
                boolean sB = flecs_h.ecs_field_is_self(iterPtr, (byte) 1);
                boolean sC = flecs_h.ecs_field_is_self(iterPtr, (byte) 2);
                boolean sD = flecs_h.ecs_field_is_self(iterPtr, (byte) 3);
                boolean sE = flecs_h.ecs_field_is_self(iterPtr, (byte) 4);
                boolean sF = flecs_h.ecs_field_is_self(iterPtr, (byte) 5);
                boolean sG = flecs_h.ecs_field_is_self(iterPtr, (byte) 6);
                boolean sH = flecs_h.ecs_field_is_self(iterPtr, (byte) 7);
                boolean sI = flecs_h.ecs_field_is_self(iterPtr, (byte) 8);
                boolean sJ = flecs_h.ecs_field_is_self(iterPtr, (byte) 9);
                boolean sK = flecs_h.ecs_field_is_self(iterPtr, (byte) 10);
                boolean sL = flecs_h.ecs_field_is_self(iterPtr, (byte) 11);
                boolean sM = flecs_h.ecs_field_is_self(iterPtr, (byte) 12);
                boolean sN = flecs_h.ecs_field_is_self(iterPtr, (byte) 13);
                boolean sO = flecs_h.ecs_field_is_self(iterPtr, (byte) 14);

                for (int idx = 0; idx < count; idx++) {
                    // A field with address 0 has no data, so the callback receives null for it.
                    // Otherwise the offset is row × size for self fields and always 0 for shared
                    // fields. Example: row 5 of an 8-byte component is read at offset 40. The
                    // product is computed as a long.
                    A compA = (fieldA.address() == 0L) ? null : ca.read(fieldA, (sA ? idx : 0) * sa);
                    B compB = (fieldB.address() == 0L) ? null : cb.read(fieldB, (sB ? idx : 0) * sb);
                    C compC = (fieldC.address() == 0L) ? null : cc.read(fieldC, (sC ? idx : 0) * sc);
                    D compD = (fieldD.address() == 0L) ? null : cd.read(fieldD, (sD ? idx : 0) * sd);
                    E compE = (fieldE.address() == 0L) ? null : ce.read(fieldE, (sE ? idx : 0) * se);
                    F compF = (fieldF.address() == 0L) ? null : cf.read(fieldF, (sF ? idx : 0) * sf);
                    G compG = (fieldG.address() == 0L) ? null : cg.read(fieldG, (sG ? idx : 0) * sg);
                    H compH = (fieldH.address() == 0L) ? null : ch.read(fieldH, (sH ? idx : 0) * sh);
                    I compI = (fieldI.address() == 0L) ? null : ci.read(fieldI, (sI ? idx : 0) * si);
                    J compJ = (fieldJ.address() == 0L) ? null : cj.read(fieldJ, (sJ ? idx : 0) * sj);
                    K compK = (fieldK.address() == 0L) ? null : ck.read(fieldK, (sK ? idx : 0) * sk);
                    L compL = (fieldL.address() == 0L) ? null : cl.read(fieldL, (sL ? idx : 0) * sl);
                    M compM = (fieldM.address() == 0L) ? null : cm.read(fieldM, (sM ? idx : 0) * sm);
                    N compN = (fieldN.address() == 0L) ? null : cn.read(fieldN, (sN ? idx : 0) * sn);
                    O compO = (fieldO.address() == 0L) ? null : co.read(fieldO, (sO ? idx : 0) * so);

                    // The callback is invoked once per row. A tableless iteration gets exactly one
                    // call.
                    callback.accept(compA, compB, compC, compD, compE, compF, compG, compH, compI, compJ, compK, compL, compM, compN, compO);
                }
            }
        }, this.world.arena());

        ecs_system_desc_t.run(this.desc, run);
        return this.build();
    }

}
