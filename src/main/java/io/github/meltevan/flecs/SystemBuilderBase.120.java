package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

/**
 * Base for system builders; it keeps the native system descriptor that methods here fill in before
 * build() creates the system.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {
    /**
     * Native ecs_system_desc_t memory; each() writes the run callback into it, so this builder
     * must not be reused once that has happened.
     */
    protected final MemorySegment desc;

    // Builds a system that runs the callback once per matched entity with 32 components
    // read from the iterator fields, then returns the built system.
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC, AD, AE, AF> FlecsSystem each(
            Class<A> cA, Class<B> cB, Class<C> cC, Class<D> cD, Class<E> cE, Class<F> cF, Class<G> cG, Class<H> cH, Class<I> cI, Class<J> cJ,
            Class<K> cK, Class<L> cL, Class<M> cM, Class<N> cN, Class<O> cO, Class<P> cP, Class<Q> cQ, Class<R> cR, Class<S> cS, Class<T> cT,
            Class<U> cU, Class<V> cV, Class<W> cW, Class<X> cX, Class<Y> cY, Class<Z> cZ, Class<AA> cAA, Class<AB> cAB, Class<AC> cAC, Class<AD> cAD,
            Class<AE> cAE, Class<AF> cAF,
            Component32Callback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC, AD, AE, AF> callback) {
        
        // Component handles are resolved once here and captured by the callback, so they are not
        // looked up again during iteration.
        Component<A> comA = world.componentRegistry().getComponent(cA);
        Component<B> comB = world.componentRegistry().getComponent(cB);
        Component<C> comC = world.componentRegistry().getComponent(cC);
        Component<D> comD = world.componentRegistry().getComponent(cD);
        Component<E> comE = world.componentRegistry().getComponent(cE);
        Component<F> comF = world.componentRegistry().getComponent(cF);
        Component<G> comG = world.componentRegistry().getComponent(cG);
        Component<H> comH = world.componentRegistry().getComponent(cH);
        Component<I> comI = world.componentRegistry().getComponent(cI);
        Component<J> comJ = world.componentRegistry().getComponent(cJ);
        Component<K> comK = world.componentRegistry().getComponent(cK);
        Component<L> comL = world.componentRegistry().getComponent(cL);
        Component<M> comM = world.componentRegistry().getComponent(cM);
        Component<N> comN = world.componentRegistry().getComponent(cN);
        Component<O> comO = world.componentRegistry().getComponent(cO);
        Component<P> comP = world.componentRegistry().getComponent(cP);
        Component<Q> comQ = world.componentRegistry().getComponent(cQ);
        Component<R> comR = world.componentRegistry().getComponent(cR);
        Component<S> comS = world.componentRegistry().getComponent(cS);
        Component<T> comT = world.componentRegistry().getComponent(cT);
        Component<U> comU = world.componentRegistry().getComponent(cU);
        Component<V> comV = world.componentRegistry().getComponent(cV);
        Component<W> comW = world.componentRegistry().getComponent(cW);
        Component<X> comX = world.componentRegistry().getComponent(cX);
        Component<Y> comY = world.componentRegistry().getComponent(cY);
        Component<Z> comZ = world.componentRegistry().getComponent(cZ);
        Component<AA> comAA = world.componentRegistry().getComponent(cAA);
        Component<AB> comAB = world.componentRegistry().getComponent(cAB);
        Component<AC> comAC = world.componentRegistry().getComponent(cAC);
        Component<AD> comAD = world.componentRegistry().getComponent(cAD);
        Component<AE> comAE = world.componentRegistry().getComponent(cAE);
        Component<AF> comAF = world.componentRegistry().getComponent(cAF);

        // Sizes are read once at build time into effectively final locals, so the lambda captures
        // plain longs instead of querying each component on every batch.
        long sizeA = comA.size(); long sizeB = comB.size(); long sizeC = comC.size(); long sizeD = comD.size(); long sizeE = comE.size();
        long sizeF = comF.size(); long sizeG = comG.size(); long sizeH = comH.size(); long sizeI = comI.size(); long sizeJ = comJ.size();
        long sizeK = comK.size(); long sizeL = comL.size(); long sizeM = comM.size(); long sizeN = comN.size(); long sizeO = comO.size();
        long sizeP = comP.size(); long sizeQ = comQ.size(); long sizeR = comR.size(); long sizeS = comS.size(); long sizeT = comT.size();
        long sizeU = comU.size(); long sizeV = comV.size(); long sizeW = comW.size(); long sizeX = comX.size(); long sizeY = comY.size();
        long sizeZ = comZ.size(); long sizeAA = comAA.size(); long sizeAB = comAB.size(); long sizeAC = comAC.size(); long sizeAD = comAD.size();
        long sizeAE = comAE.size(); long sizeAF = comAF.size();

        // The upcall stub is allocated in the world arena and lives exactly as long as that arena.
        // Running the system after the arena closes would call into freed code.
        MemorySegment callbackStub = ecs_run_action_t.allocate(iterSegment -> {
            // The stub is installed as the run action, so it drives the iterator itself: each
            // ecs_iter_next step yields one batch of rows, and the loop ends when there are no
            // more results.
            while (flecs_h.ecs_iter_next(iterSegment)) {
                // Field indexes 0 to 31 are positional, so field N is read as the Nth class
                // argument's component. The sizes passed here match the strides used when reading
                // rows.
                MemorySegment fA = flecs_h.ecs_field_w_size(iterSegment, sizeA, (byte) 0);
                MemorySegment fB = flecs_h.ecs_field_w_size(iterSegment, sizeB, (byte) 1);
                MemorySegment fC = flecs_h.ecs_field_w_size(iterSegment, sizeC, (byte) 2);
                MemorySegment fD = flecs_h.ecs_field_w_size(iterSegment, sizeD, (byte) 3);
                MemorySegment fE = flecs_h.ecs_field_w_size(iterSegment, sizeE, (byte) 4);
                MemorySegment fF = flecs_h.ecs_field_w_size(iterSegment, sizeF, (byte) 5);
                MemorySegment fG = flecs_h.ecs_field_w_size(iterSegment, sizeG, (byte) 6);
                MemorySegment fH = flecs_h.ecs_field_w_size(iterSegment, sizeH, (byte) 7);
                MemorySegment fI = flecs_h.ecs_field_w_size(iterSegment, sizeI, (byte) 8);
                MemorySegment fJ = flecs_h.ecs_field_w_size(iterSegment, sizeJ, (byte) 9);
                MemorySegment fK = flecs_h.ecs_field_w_size(iterSegment, sizeK, (byte) 10);
                MemorySegment fL = flecs_h.ecs_field_w_size(iterSegment, sizeL, (byte) 11);
                MemorySegment fM = flecs_h.ecs_field_w_size(iterSegment, sizeM, (byte) 12);
                MemorySegment fN = flecs_h.ecs_field_w_size(iterSegment, sizeN, (byte) 13);
                MemorySegment fO = flecs_h.ecs_field_w_size(iterSegment, sizeO, (byte) 14);
                MemorySegment fP = flecs_h.ecs_field_w_size(iterSegment, sizeP, (byte) 15);
                MemorySegment fQ = flecs_h.ecs_field_w_size(iterSegment, sizeQ, (byte) 16);
                MemorySegment fR = flecs_h.ecs_field_w_size(iterSegment, sizeR, (byte) 17);
                MemorySegment fS = flecs_h.ecs_field_w_size(iterSegment, sizeS, (byte) 18);
                MemorySegment fT = flecs_h.ecs_field_w_size(iterSegment, sizeT, (byte) 19);
                MemorySegment fU = flecs_h.ecs_field_w_size(iterSegment, sizeU, (byte) 20);
                MemorySegment fV = flecs_h.ecs_field_w_size(iterSegment, sizeV, (byte) 21);
                MemorySegment fW = flecs_h.ecs_field_w_size(iterSegment, sizeW, (byte) 22);
                MemorySegment fX = flecs_h.ecs_field_w_size(iterSegment, sizeX, (byte) 23);
                MemorySegment fY = flecs_h.ecs_field_w_size(iterSegment, sizeY, (byte) 24);
                MemorySegment fZ = flecs_h.ecs_field_w_size(iterSegment, sizeZ, (byte) 25);
                MemorySegment fAA = flecs_h.ecs_field_w_size(iterSegment, sizeAA, (byte) 26);
                MemorySegment fAB = flecs_h.ecs_field_w_size(iterSegment, sizeAB, (byte) 27);
                MemorySegment fAC = flecs_h.ecs_field_w_size(iterSegment, sizeAC, (byte) 28);
                MemorySegment fAD = flecs_h.ecs_field_w_size(iterSegment, sizeAD, (byte) 29);
                MemorySegment fAE = flecs_h.ecs_field_w_size(iterSegment, sizeAE, (byte) 30);
                MemorySegment fAF = flecs_h.ecs_field_w_size(iterSegment, sizeAF, (byte) 31);

                // This is the row count of the current batch; the check below can raise it from 0
                // to 1.
                int count = ecs_iter_t.count(iterSegment);
                // Results without a table still run the callback once
                if (count == 0 && ecs_iter_t.table(iterSegment).address() == 0) count = 1;

                // Self-ness can differ from batch to batch, so it is queried once per batch rather
                // than once per system or once per row.
                boolean isS_A = flecs_h.ecs_field_is_self(iterSegment, (byte) 0); boolean isS_B = flecs_h.ecs_field_is_self(iterSegment, (byte) 1); boolean isS_C = flecs_h.ecs_field_is_self(iterSegment, (byte) 2); boolean isS_D = flecs_h.ecs_field_is_self(iterSegment, (byte) 3); boolean isS_E = flecs_h.ecs_field_is_self(iterSegment, (byte) 4);
                boolean isS_F = flecs_h.ecs_field_is_self(iterSegment, (byte) 5); boolean isS_G = flecs_h.ecs_field_is_self(iterSegment, (byte) 6); boolean isS_H = flecs_h.ecs_field_is_self(iterSegment, (byte) 7); boolean isS_I = flecs_h.ecs_field_is_self(iterSegment, (byte) 8); boolean isS_J = flecs_h.ecs_field_is_self(iterSegment, (byte) 9);
                boolean isS_K = flecs_h.ecs_field_is_self(iterSegment, (byte) 10); boolean isS_L = flecs_h.ecs_field_is_self(iterSegment, (byte) 11); boolean isS_M = flecs_h.ecs_field_is_self(iterSegment, (byte) 12); boolean isS_N = flecs_h.ecs_field_is_self(iterSegment, (byte) 13); boolean isS_O = flecs_h.ecs_field_is_self(iterSegment, (byte) 14);
                boolean isS_P = flecs_h.ecs_field_is_self(iterSegment, (byte) 15); boolean isS_Q = flecs_h.ecs_field_is_self(iterSegment, (byte) 16); boolean isS_R = flecs_h.ecs_field_is_self(iterSegment, (byte) 17); boolean isS_S = flecs_h.ecs_field_is_self(iterSegment, (byte) 18); boolean isS_T = flecs_h.ecs_field_is_self(iterSegment, (byte) 19);
                boolean isS_U = flecs_h.ecs_field_is_self(iterSegment, (byte) 20); boolean isS_V = flecs_h.ecs_field_is_self(iterSegment, (byte) 21); boolean isS_W = flecs_h.ecs_field_is_self(iterSegment, (byte) 22); boolean isS_X = flecs_h.ecs_field_is_self(iterSegment, (byte) 23); boolean isS_Y = flecs_h.ecs_field_is_self(iterSegment, (byte) 24);
                boolean isS_Z = flecs_h.ecs_field_is_self(iterSegment, (byte) 25); boolean isS_AA = flecs_h.ecs_field_is_self(iterSegment, (byte) 26); boolean isS_AB = flecs_h.ecs_field_is_self(iterSegment, (byte) 27); boolean isS_AC = flecs_h.ecs_field_is_self(iterSegment, (byte) 28); boolean isS_AD = flecs_h.ecs_field_is_self(iterSegment, (byte) 29);
                boolean isS_AE = flecs_h.ecs_field_is_self(iterSegment, (byte) 30); boolean isS_AF = flecs_h.ecs_field_is_self(iterSegment, (byte) 31);

                // For table-less results, count was forced to 1, and i stays 0 for every field, so
                // each field's value comes from offset 0.
                for (int i = 0; i < count; i++) {
                    // Self fields hold one value per row, so row i is at offset i * size (sizeA
                    // 12, row 3 gives offset 36). Other fields hold a single shared value at
                    // offset 0 that every row receives. A field with address 0 has no data and
                    // reaches the callback as null.
                    A a = fA.address() == 0 ? null : comA.read(fA, (isS_A ? i : 0) * sizeA); B b = fB.address() == 0 ? null : comB.read(fB, (isS_B ? i : 0) * sizeB);
                    C c = fC.address() == 0 ? null : comC.read(fC, (isS_C ? i : 0) * sizeC); D d = fD.address() == 0 ? null : comD.read(fD, (isS_D ? i : 0) * sizeD);
                    E e = fE.address() == 0 ? null : comE.read(fE, (isS_E ? i : 0) * sizeE); F f = fF.address() == 0 ? null : comF.read(fF, (isS_F ? i : 0) * sizeF);
                    G g = fG.address() == 0 ? null : comG.read(fG, (isS_G ? i : 0) * sizeG); H h = fH.address() == 0 ? null : comH.read(fH, (isS_H ? i : 0) * sizeH);
                    I id1 = fI.address() == 0 ? null : comI.read(fI, (isS_I ? i : 0) * sizeI); J id2 = fJ.address() == 0 ? null : comJ.read(fJ, (isS_J ? i : 0) * sizeJ);
                    K k = fK.address() == 0 ? null : comK.read(fK, (isS_K ? i : 0) * sizeK); L l = fL.address() == 0 ? null : comL.read(fL, (isS_L ? i : 0) * sizeL);
                    M m = fM.address() == 0 ? null : comM.read(fM, (isS_M ? i : 0) * sizeM); N n = fN.address() == 0 ? null : comN.read(fN, (isS_N ? i : 0) * sizeN);
                    O o = fO.address() == 0 ? null : comO.read(fO, (isS_O ? i : 0) * sizeO); P p = fP.address() == 0 ? null : comP.read(fP, (isS_P ? i : 0) * sizeP);
                    Q q = fQ.address() == 0 ? null : comQ.read(fQ, (isS_Q ? i : 0) * sizeQ); R r = fR.address() == 0 ? null : comR.read(fR, (isS_R ? i : 0) * sizeR);
                    S s = fS.address() == 0 ? null : comS.read(fS, (isS_S ? i : 0) * sizeS); T t = fT.address() == 0 ? null : comT.read(fT, (isS_T ? i : 0) * sizeT);
                    U u = fU.address() == 0 ? null : comU.read(fU, (isS_U ? i : 0) * sizeU); V v = fV.address() == 0 ? null : comV.read(fV, (isS_V ? i : 0) * sizeV);
                    W w = fW.address() == 0 ? null : comW.read(fW, (isS_W ? i : 0) * sizeW); X x = fX.address() == 0 ? null : comX.read(fX, (isS_X ? i : 0) * sizeX);
                    Y y = fY.address() == 0 ? null : comY.read(fY, (isS_Y ? i : 0) * sizeY); Z z = fZ.address() == 0 ? null : comZ.read(fZ, (isS_Z ? i : 0) * sizeZ);
                    AA a2 = fAA.address() == 0 ? null : comAA.read(fAA, (isS_AA ? i : 0) * sizeAA); AB b2 = fAB.address() == 0 ? null : comAB.read(fAB, (isS_AB ? i : 0) * sizeAB);
                    AC c2 = fAC.address() == 0 ? null : comAC.read(fAC, (isS_AC ? i : 0) * sizeAC); AD d2 = fAD.address() == 0 ? null : comAD.read(fAD, (isS_AD ? i : 0) * sizeAD);
                    AE e2 = fAE.address() == 0 ? null : comAE.read(fAE, (isS_AE ? i : 0) * sizeAE); AF f2 = fAF.address() == 0 ? null : comAF.read(fAF, (isS_AF ? i : 0) * sizeAF);
                    // The callback runs once per row, with arguments in the same order as the
                    // class parameters; any absent field is passed as null.
                    callback.accept(a,b,c,d,e,f,g,h,id1,id2,k,l,m,n,o,p,q,r,s,t,u,v,w,x,y,z,a2,b2,c2,d2,e2,f2);
                }
            }
        }, world.arena());

        // The descriptor holds the stub as its run callback before build() is called.
        ecs_system_desc_t.run(this.desc, callbackStub);
        return build();
    }
}
