package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/** Shared base for observer builders. */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
    /**
     * This is the native observer descriptor that the builder fills. eachView writes its callback
     * into it before build() reads it.
     */
    protected final MemorySegment desc;

    /**
     * This registers an observer that calls the callback once per matched entity. The callback
     * receives the entity id and one mutable view per component class, in argument order. It
     * returns the observer produced by build().
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView,
            VD extends ComponentView, VE extends ComponentView, VF extends ComponentView,
            VG extends ComponentView, VH extends ComponentView, VI extends ComponentView,
            VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView,
            VM extends ComponentView, VN extends ComponentView, VO extends ComponentView,
            VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView,
            VS extends ComponentView> Observer eachView(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC,
            Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF,
            Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI,
            Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
            Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO,
            Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR,
            Class<S> componentClassS,
            ComponentView19WithEntityCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS> callback) {
        // Components are resolved once, when the observer is built, not on every event. A class
        // that the registry cannot resolve fails here, before any native callback exists.
        Component<?> ca1 = world.componentRegistry().getComponent(componentClassA);
        Component<?> cb1 = world.componentRegistry().getComponent(componentClassB);
        Component<?> cc1 = world.componentRegistry().getComponent(componentClassC);
        Component<?> cd1 = world.componentRegistry().getComponent(componentClassD);
        Component<?> ce1 = world.componentRegistry().getComponent(componentClassE);
        Component<?> cf1 = world.componentRegistry().getComponent(componentClassF);
        Component<?> cg1 = world.componentRegistry().getComponent(componentClassG);
        Component<?> ch1 = world.componentRegistry().getComponent(componentClassH);
        Component<?> ci1 = world.componentRegistry().getComponent(componentClassI);
        Component<?> cj1 = world.componentRegistry().getComponent(componentClassJ);
        Component<?> ck1 = world.componentRegistry().getComponent(componentClassK);
        Component<?> cl1 = world.componentRegistry().getComponent(componentClassL);
        Component<?> cm1 = world.componentRegistry().getComponent(componentClassM);
        Component<?> cn1 = world.componentRegistry().getComponent(componentClassN);
        Component<?> co1 = world.componentRegistry().getComponent(componentClassO);
        Component<?> cp1 = world.componentRegistry().getComponent(componentClassP);
        Component<?> cq1 = world.componentRegistry().getComponent(componentClassQ);
        Component<?> cr1 = world.componentRegistry().getComponent(componentClassR);
        Component<?> cs1 = world.componentRegistry().getComponent(componentClassS);
        // Sizes are captured as finals for the callback. Each size serves two purposes: it is the
        // expected size given to ecs_field_w_size and the per-entity stride of a self field.
        final long sz1A = ca1.size();
        final long sz1B = cb1.size();
        final long sz1C = cc1.size();
        final long sz1D = cd1.size();
        final long sz1E = ce1.size();
        final long sz1F = cf1.size();
        final long sz1G = cg1.size();
        final long sz1H = ch1.size();
        final long sz1I = ci1.size();
        final long sz1J = cj1.size();
        final long sz1K = ck1.size();
        final long sz1L = cl1.size();
        final long sz1M = cm1.size();
        final long sz1N = cn1.size();
        final long sz1O = co1.size();
        final long sz1P = cp1.size();
        final long sz1Q = cq1.size();
        final long sz1R = cr1.size();
        final long sz1S = cs1.size();
        // The native callback stub is allocated in the world's arena. It stays callable only while
        // that arena is open, which must outlast the observer. Native code invokes it once per
        // matched batch, with count entities each.
        MemorySegment mhCb = ecs_iter_action_t.allocate(iter -> {
            // enterIteration comes before any view is acquired and is always paired with
            // exitIteration in the finally block. The pair holds even when the callback throws or
            // count is 0.
            world.viewCache().enterIteration();
            try {
                // Each view object is taken once per callback batch and then re-pointed for every
                // entity. A view kept by the callback after accept returns will point at a later
                // entity's data. The cast is unchecked, so a mismatch between VA and the view for
                // componentClassA shows up only where the callback uses the view.
                VA view1A = (VA) world.viewCache().acquireComponentMutView(componentClassA);
                VB view1B = (VB) world.viewCache().acquireComponentMutView(componentClassB);
                VC view1C = (VC) world.viewCache().acquireComponentMutView(componentClassC);
                VD view1D = (VD) world.viewCache().acquireComponentMutView(componentClassD);
                VE view1E = (VE) world.viewCache().acquireComponentMutView(componentClassE);
                VF view1F = (VF) world.viewCache().acquireComponentMutView(componentClassF);
                VG view1G = (VG) world.viewCache().acquireComponentMutView(componentClassG);
                VH view1H = (VH) world.viewCache().acquireComponentMutView(componentClassH);
                VI view1I = (VI) world.viewCache().acquireComponentMutView(componentClassI);
                VJ view1J = (VJ) world.viewCache().acquireComponentMutView(componentClassJ);
                VK view1K = (VK) world.viewCache().acquireComponentMutView(componentClassK);
                VL view1L = (VL) world.viewCache().acquireComponentMutView(componentClassL);
                VM view1M = (VM) world.viewCache().acquireComponentMutView(componentClassM);
                VN view1N = (VN) world.viewCache().acquireComponentMutView(componentClassN);
                VO view1O = (VO) world.viewCache().acquireComponentMutView(componentClassO);
                VP view1P = (VP) world.viewCache().acquireComponentMutView(componentClassP);
                VQ view1Q = (VQ) world.viewCache().acquireComponentMutView(componentClassQ);
                VR view1R = (VR) world.viewCache().acquireComponentMutView(componentClassR);
                VS view1S = (VS) world.viewCache().acquireComponentMutView(componentClassS);
                MemorySegment entities = ecs_iter_t.entities(iter);
                // Field indices 0 through 18 follow the order of the class arguments, so the terms
                // in desc must list the components in that same order. The size passed is the
                // component size read above. A field whose size or position differs would read the
                // wrong column.
                long base1A = flecs_h.ecs_field_w_size(iter, sz1A, (byte) 0).address();
                long base1B = flecs_h.ecs_field_w_size(iter, sz1B, (byte) 1).address();
                long base1C = flecs_h.ecs_field_w_size(iter, sz1C, (byte) 2).address();
                long base1D = flecs_h.ecs_field_w_size(iter, sz1D, (byte) 3).address();
                long base1E = flecs_h.ecs_field_w_size(iter, sz1E, (byte) 4).address();
                long base1F = flecs_h.ecs_field_w_size(iter, sz1F, (byte) 5).address();
                long base1G = flecs_h.ecs_field_w_size(iter, sz1G, (byte) 6).address();
                long base1H = flecs_h.ecs_field_w_size(iter, sz1H, (byte) 7).address();
                long base1I = flecs_h.ecs_field_w_size(iter, sz1I, (byte) 8).address();
                long base1J = flecs_h.ecs_field_w_size(iter, sz1J, (byte) 9).address();
                long base1K = flecs_h.ecs_field_w_size(iter, sz1K, (byte) 10).address();
                long base1L = flecs_h.ecs_field_w_size(iter, sz1L, (byte) 11).address();
                long base1M = flecs_h.ecs_field_w_size(iter, sz1M, (byte) 12).address();
                long base1N = flecs_h.ecs_field_w_size(iter, sz1N, (byte) 13).address();
                long base1O = flecs_h.ecs_field_w_size(iter, sz1O, (byte) 14).address();
                long base1P = flecs_h.ecs_field_w_size(iter, sz1P, (byte) 15).address();
                long base1Q = flecs_h.ecs_field_w_size(iter, sz1Q, (byte) 16).address();
                long base1R = flecs_h.ecs_field_w_size(iter, sz1R, (byte) 17).address();
                long base1S = flecs_h.ecs_field_w_size(iter, sz1S, (byte) 18).address();
                // The loop uses count. When it is 0, the callback is never invoked, but views are
                // still acquired and the cache is still exited.
                int count = ecs_iter_t.count(iter);
                boolean self1A = flecs_h.ecs_field_is_self(iter, (byte) 0);
                boolean self1B = flecs_h.ecs_field_is_self(iter, (byte) 1);
                boolean self1C = flecs_h.ecs_field_is_self(iter, (byte) 2);
                boolean self1D = flecs_h.ecs_field_is_self(iter, (byte) 3);
                boolean self1E = flecs_h.ecs_field_is_self(iter, (byte) 4);
                boolean self1F = flecs_h.ecs_field_is_self(iter, (byte) 5);
                boolean self1G = flecs_h.ecs_field_is_self(iter, (byte) 6);
                boolean self1H = flecs_h.ecs_field_is_self(iter, (byte) 7);
                boolean self1I = flecs_h.ecs_field_is_self(iter, (byte) 8);
                boolean self1J = flecs_h.ecs_field_is_self(iter, (byte) 9);
                boolean self1K = flecs_h.ecs_field_is_self(iter, (byte) 10);
                boolean self1L = flecs_h.ecs_field_is_self(iter, (byte) 11);
                boolean self1M = flecs_h.ecs_field_is_self(iter, (byte) 12);
                boolean self1N = flecs_h.ecs_field_is_self(iter, (byte) 13);
                boolean self1O = flecs_h.ecs_field_is_self(iter, (byte) 14);
                boolean self1P = flecs_h.ecs_field_is_self(iter, (byte) 15);
                boolean self1Q = flecs_h.ecs_field_is_self(iter, (byte) 16);
                boolean self1R = flecs_h.ecs_field_is_self(iter, (byte) 17);
                boolean self1S = flecs_h.ecs_field_is_self(iter, (byte) 18);
                // Shared (non-self) fields point at a single value, so they do not advance per entity.
                long stride1A = self1A ? sz1A : 0;
                // A shared field gets its view pointed once, before the loop. Because its stride
                // is 0, base1A_iter never moves and the view keeps reading the same single value
                // for every entity.
                long base1A_iter = base1A;
                if (!self1A) {
                    view1A.setBaseAddress(base1A);
                }
                long stride1B = self1B ? sz1B : 0;
                long base1B_iter = base1B;
                if (!self1B) {
                    view1B.setBaseAddress(base1B);
                }
                long stride1C = self1C ? sz1C : 0;
                long base1C_iter = base1C;
                if (!self1C) {
                    view1C.setBaseAddress(base1C);
                }
                long stride1D = self1D ? sz1D : 0;
                long base1D_iter = base1D;
                if (!self1D) {
                    view1D.setBaseAddress(base1D);
                }
                long stride1E = self1E ? sz1E : 0;
                long base1E_iter = base1E;
                if (!self1E) {
                    view1E.setBaseAddress(base1E);
                }
                long stride1F = self1F ? sz1F : 0;
                long base1F_iter = base1F;
                if (!self1F) {
                    view1F.setBaseAddress(base1F);
                }
                long stride1G = self1G ? sz1G : 0;
                long base1G_iter = base1G;
                if (!self1G) {
                    view1G.setBaseAddress(base1G);
                }
                long stride1H = self1H ? sz1H : 0;
                long base1H_iter = base1H;
                if (!self1H) {
                    view1H.setBaseAddress(base1H);
                }
                long stride1I = self1I ? sz1I : 0;
                long base1I_iter = base1I;
                if (!self1I) {
                    view1I.setBaseAddress(base1I);
                }
                long stride1J = self1J ? sz1J : 0;
                long base1J_iter = base1J;
                if (!self1J) {
                    view1J.setBaseAddress(base1J);
                }
                long stride1K = self1K ? sz1K : 0;
                long base1K_iter = base1K;
                if (!self1K) {
                    view1K.setBaseAddress(base1K);
                }
                long stride1L = self1L ? sz1L : 0;
                long base1L_iter = base1L;
                if (!self1L) {
                    view1L.setBaseAddress(base1L);
                }
                long stride1M = self1M ? sz1M : 0;
                long base1M_iter = base1M;
                if (!self1M) {
                    view1M.setBaseAddress(base1M);
                }
                long stride1N = self1N ? sz1N : 0;
                long base1N_iter = base1N;
                if (!self1N) {
                    view1N.setBaseAddress(base1N);
                }
                long stride1O = self1O ? sz1O : 0;
                long base1O_iter = base1O;
                if (!self1O) {
                    view1O.setBaseAddress(base1O);
                }
                long stride1P = self1P ? sz1P : 0;
                long base1P_iter = base1P;
                if (!self1P) {
                    view1P.setBaseAddress(base1P);
                }
                long stride1Q = self1Q ? sz1Q : 0;
                long base1Q_iter = base1Q;
                if (!self1Q) {
                    view1Q.setBaseAddress(base1Q);
                }
                long stride1R = self1R ? sz1R : 0;
                long base1R_iter = base1R;
                if (!self1R) {
                    view1R.setBaseAddress(base1R);
                }
                long stride1S = self1S ? sz1S : 0;
                long base1S_iter = base1S;
                if (!self1S) {
                    view1S.setBaseAddress(base1S);
                }
                for (int i = 0; i < count; i++) {
                    // Entity ids are 64-bit values read from the iterator's entities array at
                    // position i. They are read in step with the field addresses.
                    long eid = entities.getAtIndex(java.lang.foreign.ValueLayout.JAVA_LONG, i);
                    // Only self fields are re-pointed for each entity. At this point the
                    // per-entity address is base plus i times the size. For example, with a size
                    // of 12 and i = 4, the view reads base + 48.
                    if (self1A) {
                        view1A.setBaseAddress(base1A_iter);
                    }
                    if (self1B) {
                        view1B.setBaseAddress(base1B_iter);
                    }
                    if (self1C) {
                        view1C.setBaseAddress(base1C_iter);
                    }
                    if (self1D) {
                        view1D.setBaseAddress(base1D_iter);
                    }
                    if (self1E) {
                        view1E.setBaseAddress(base1E_iter);
                    }
                    if (self1F) {
                        view1F.setBaseAddress(base1F_iter);
                    }
                    if (self1G) {
                        view1G.setBaseAddress(base1G_iter);
                    }
                    if (self1H) {
                        view1H.setBaseAddress(base1H_iter);
                    }
                    if (self1I) {
                        view1I.setBaseAddress(base1I_iter);
                    }
                    if (self1J) {
                        view1J.setBaseAddress(base1J_iter);
                    }
                    if (self1K) {
                        view1K.setBaseAddress(base1K_iter);
                    }
                    if (self1L) {
                        view1L.setBaseAddress(base1L_iter);
                    }
                    if (self1M) {
                        view1M.setBaseAddress(base1M_iter);
                    }
                    if (self1N) {
                        view1N.setBaseAddress(base1N_iter);
                    }
                    if (self1O) {
                        view1O.setBaseAddress(base1O_iter);
                    }
                    if (self1P) {
                        view1P.setBaseAddress(base1P_iter);
                    }
                    if (self1Q) {
                        view1Q.setBaseAddress(base1Q_iter);
                    }
                    if (self1R) {
                        view1R.setBaseAddress(base1R_iter);
                    }
                    if (self1S) {
                        view1S.setBaseAddress(base1S_iter);
                    }
                    callback.accept(eid, view1A, view1B, view1C, view1D, view1E, view1F, view1G, view1H, view1I, view1J, view1K, view1L, view1M, view1N, view1O, view1P, view1Q, view1R, view1S);
                    // Addresses advance only after the callback returns, so the callback always
                    // sees entity i's data. A shared field adds 0 here.
                    base1A_iter += stride1A;
                    base1B_iter += stride1B;
                    base1C_iter += stride1C;
                    base1D_iter += stride1D;
                    base1E_iter += stride1E;
                    base1F_iter += stride1F;
                    base1G_iter += stride1G;
                    base1H_iter += stride1H;
                    base1I_iter += stride1I;
                    base1J_iter += stride1J;
                    base1K_iter += stride1K;
                    base1L_iter += stride1L;
                    base1M_iter += stride1M;
                    base1N_iter += stride1N;
                    base1O_iter += stride1O;
                    base1P_iter += stride1P;
                    base1Q_iter += stride1Q;
                    base1R_iter += stride1R;
                    base1S_iter += stride1S;
                }
            } finally {
                // This runs on every exit from the native callback, including exceptions from user
                // code, so the view cache never stays in iteration mode.
                world.viewCache().exitIteration();
            }
        }, world.arena());

        // The callback is written into desc just before build(), so the observer is created with
        // this stub as its action.
        ecs_observer_desc_t.callback(desc, mhCb);
        return build();
    }

}
