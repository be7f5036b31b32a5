package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;

/**
 * This base class holds the native system descriptor. Its each(...) overloads register a run
 * callback on that descriptor and then build the system.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {
    protected final MemorySegment desc;

    /**
     * Registers a run callback over nineteen components that reads each component's field for every
     * entity in an iteration and passes the values to the callback, then builds the system.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S> FlecsSystem each(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE,
            Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ,
            Class<K> componentClassK, Class<L> componentClassL, Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO,
            Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS,
            Component19WithIterCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S> callback) {

        // Components are resolved from the registry once, when the system is built, rather than on
        // every row of every run.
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

        // Sizes are read once into final locals so the lambda can capture them. Each one serves
        // both as the expected field size and as the row stride.
        final long sizeA = componentA.size(), sizeB = componentB.size(), sizeC = componentC.size(), sizeD = componentD.size();
        final long sizeE = componentE.size(), sizeF = componentF.size(), sizeG = componentG.size(), sizeH = componentH.size();
        final long sizeI = componentI.size(), sizeJ = componentJ.size(), sizeK = componentK.size(), sizeL = componentL.size();
        final long sizeM = componentM.size(), sizeN = componentN.size(), sizeO = componentO.size(), sizeP = componentP.size();
        final long sizeQ = componentQ.size(), sizeR = componentR.size(), sizeS = componentS.size();

        // The upcall stub is allocated in the world's arena, so it stays valid only while that
        // arena is open. Native code may call it on any later run, so the arena must outlive the
        // system.
        MemorySegment callbackStub = ecs_run_action_t.allocate((iterSegment) -> {
            // A run callback drives iteration itself. Each ecs_iter_next call moves to the next
            // batch of matched entities, and the loop ends when it returns false.
            while (flecs_h.ecs_iter_next(iterSegment)) {
                Iter iter = iterFor(iterSegment);
                // Field index N is read as the Nth component class argument, so the system's terms
                // must list these components in the same order. Passing the size lets the native
                // side check it against the field's real element size.
                MemorySegment fa = flecs_h.ecs_field_w_size(iterSegment, sizeA, (byte) 0);
                MemorySegment fb = flecs_h.ecs_field_w_size(iterSegment, sizeB, (byte) 1);
                MemorySegment fc = flecs_h.ecs_field_w_size(iterSegment, sizeC, (byte) 2);
                MemorySegment fd = flecs_h.ecs_field_w_size(iterSegment, sizeD, (byte) 3);
                MemorySegment fe = flecs_h.ecs_field_w_size(iterSegment, sizeE, (byte) 4);
                MemorySegment ff = flecs_h.ecs_field_w_size(iterSegment, sizeF, (byte) 5);
                MemorySegment fg = flecs_h.ecs_field_w_size(iterSegment, sizeG, (byte) 6);
                MemorySegment fh = flecs_h.ecs_field_w_size(iterSegment, sizeH, (byte) 7);
                MemorySegment fi = flecs_h.ecs_field_w_size(iterSegment, sizeI, (byte) 8);
                MemorySegment fj = flecs_h.ecs_field_w_size(iterSegment, sizeJ, (byte) 9);
                MemorySegment fk = flecs_h.ecs_field_w_size(iterSegment, sizeK, (byte) 10);
                MemorySegment fl = flecs_h.ecs_field_w_size(iterSegment, sizeL, (byte) 11);
                MemorySegment fm = flecs_h.ecs_field_w_size(iterSegment, sizeM, (byte) 12);
                MemorySegment fn = flecs_h.ecs_field_w_size(iterSegment, sizeN, (byte) 13);
                MemorySegment fo = flecs_h.ecs_field_w_size(iterSegment, sizeO, (byte) 14);
                MemorySegment fp = flecs_h.ecs_field_w_size(iterSegment, sizeP, (byte) 15);
                MemorySegment fq = flecs_h.ecs_field_w_size(iterSegment, sizeQ, (byte) 16);
                MemorySegment fr = flecs_h.ecs_field_w_size(iterSegment, sizeR, (byte) 17);
                MemorySegment fs = flecs_h.ecs_field_w_size(iterSegment, sizeS, (byte) 18);

                // This is the number of entities in the current batch only. It can be 0, in which
                // case no callback is made for that batch.
                int count = ecs_iter_t.count(iterSegment);

                // Whether a field is owned by the entity itself can differ between batches, so it
                // is checked once per batch and not once per row.
                boolean as_a = flecs_h.ecs_field_is_self(iterSegment, (byte) 0);
                boolean as_b = flecs_h.ecs_field_is_self(iterSegment, (byte) 1);
                boolean as_c = flecs_h.ecs_field_is_self(iterSegment, (byte) 2);
                boolean as_d = flecs_h.ecs_field_is_self(iterSegment, (byte) 3);
                boolean as_e = flecs_h.ecs_field_is_self(iterSegment, (byte) 4);
                boolean as_f = flecs_h.ecs_field_is_self(iterSegment, (byte) 5);
                boolean as_g = flecs_h.ecs_field_is_self(iterSegment, (byte) 6);
                boolean as_h = flecs_h.ecs_field_is_self(iterSegment, (byte) 7);
                boolean as_i = flecs_h.ecs_field_is_self(iterSegment, (byte) 8);
                boolean as_j = flecs_h.ecs_field_is_self(iterSegment, (byte) 9);
                boolean as_k = flecs_h.ecs_field_is_self(iterSegment, (byte) 10);
                boolean as_l = flecs_h.ecs_field_is_self(iterSegment, (byte) 11);
                boolean as_m = flecs_h.ecs_field_is_self(iterSegment, (byte) 12);
                boolean as_n = flecs_h.ecs_field_is_self(iterSegment, (byte) 13);
                boolean as_o = flecs_h.ecs_field_is_self(iterSegment, (byte) 14);
                boolean as_p = flecs_h.ecs_field_is_self(iterSegment, (byte) 15);
                boolean as_q = flecs_h.ecs_field_is_self(iterSegment, (byte) 16);
                boolean as_r = flecs_h.ecs_field_is_self(iterSegment, (byte) 17);
                boolean as_s = flecs_h.ecs_field_is_self(iterSegment, (byte) 18);

                // An element's offset is its index times the component size. For example, row 3 of
                // a 12-byte component starts at byte 36. The int row is widened to long before the
                // multiply, so the offset does not wrap at int range. A field whose address is 0
                // has no data in this batch, and the callback gets null for it.
                for (int row = 0; row < count; row++) {
                    // A field that is not owned by the entity itself holds one shared value at offset 0
                    A valA = (fa.address() == 0) ? null : componentA.read(fa, (as_a ? row : 0) * sizeA);
                    B valB = (fb.address() == 0) ? null : componentB.read(fb, (as_b ? row : 0) * sizeB);
                    C valC = (fc.address() == 0) ? null : componentC.read(fc, (as_c ? row : 0) * sizeC);
                    D valD = (fd.address() == 0) ? null : componentD.read(fd, (as_d ? row : 0) * sizeD);
                    E valE = (fe.address() == 0) ? null : componentE.read(fe, (as_e ? row : 0) * sizeE);
                    F valF = (ff.address() == 0) ? null : componentF.read(ff, (as_f ? row : 0) * sizeF);
                    G valG = (fg.address() == 0) ? null : componentG.read(fg, (as_g ? row : 0) * sizeG);
                    H valH = (fh.address() == 0) ? null : componentH.read(fh, (as_h ? row : 0) * sizeH);
                    I valI = (fi.address() == 0) ? null : componentI.read(fi, (as_i ? row : 0) * sizeI);
                    J valJ = (fj.address() == 0) ? null : componentJ.read(fj, (as_j ? row : 0) * sizeJ);
                    K valK = (fk.address() == 0) ? null : componentK.read(fk, (as_k ? row : 0) * sizeK);
                    L valL = (fl.address() == 0) ? null : componentL.read(fl, (as_l ? row : 0) * sizeL);
                    M valM = (fm.address() == 0) ? null : componentM.read(fm, (as_m ? row : 0) * sizeM);
                    N valN = (fn.address() == 0) ? null : componentN.read(fn, (as_n ? row : 0) * sizeN);
                    O valO = (fo.address() == 0) ? null : componentO.read(fo, (as_o ? row : 0) * sizeO);
                    P valP = (fp.address() == 0) ? null : componentP.read(fp, (as_p ? row : 0) * sizeP);
                    Q valQ = (fq.address() == 0) ? null : componentQ.read(fq, (as_q ? row : 0) * sizeQ);
                    R valR = (fr.address() == 0) ? null : componentR.read(fr, (as_r ? row : 0) * sizeR);
                    S valS = (fs.address() == 0) ? null : componentS.read(fs, (as_s ? row : 0) * sizeS);

                    // All rows of a batch share the same Iter, and values are read fresh for each
                    // row before the callback runs.
                    callback.accept(iter, row, valA, valB, valC, valD, valE, valF, valG, valH, valI, valJ, valK, valL, valM, valN, valO, valP, valQ, valR, valS);
                }
            }
        }, this.world.arena());

        // The run action must be set on the descriptor before build(), because build() creates the
        // system from the descriptor as it stands.
        ecs_system_desc_t.run(this.desc, callbackStub);
        return build();
    }
}
