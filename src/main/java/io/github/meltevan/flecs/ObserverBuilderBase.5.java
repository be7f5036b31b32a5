package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

// Observer registration methods that take six component types and a callback, in four forms:
// plain each, and eachView with a view callback, an entity callback, or an iter callback.
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
    /**
     * Native observer descriptor. Each method below writes its callback stub into it and then
     * calls build(), so the callback has to be stored before build() runs.
     */
    protected final MemorySegment desc;

    /**
     * The callback receives values read out of component storage, one call per matched row. Field
     * index N is read with the size of the (N+1)th class, so the observer's terms must list these
     * six types in the same order.
     */
    public <A, B, C, D, E, F> Observer each(Class<A> t1, Class<B> t2, Class<C> t3,
                                            Class<D> t4, Class<E> t5, Class<F> t6,
                                            Component6WithIterCallback<A, B, C, D, E, F> callback) {
        Component<A> ca = this.world.componentRegistry().getComponent(t1);
        Component<B> cb = this.world.componentRegistry().getComponent(t2);
        Component<C> cc = this.world.componentRegistry().getComponent(t3);
        Component<D> cd = this.world.componentRegistry().getComponent(t4);
        Component<E> ce = this.world.componentRegistry().getComponent(t5);
        Component<F> cf = this.world.componentRegistry().getComponent(t6);

        // Sizes are looked up once when the observer is built and captured by the lambda, so the
        // registry is not consulted on every event.
        long sA = ca.size();
        long sB = cb.size();
        long sC = cc.size();
        long sD = cd.size();
        long sE = ce.size();
        long sF = cf.size();

        // The upcall stub is allocated in the world arena, so it stays valid for as long as that
        // arena does and not beyond.
        MemorySegment callbackStub = ecs_iter_action_t.allocate(it -> {
            // One Iter is created per event and shared by every row. The row index i is what tells
            // the callback which row it is looking at.
            Iter iter = this.iterFor(it);
            MemorySegment pA = flecs_h.ecs_field_w_size(it, sA, (byte) 0);
            MemorySegment pB = flecs_h.ecs_field_w_size(it, sB, (byte) 1);
            MemorySegment pC = flecs_h.ecs_field_w_size(it, sC, (byte) 2);
            MemorySegment pD = flecs_h.ecs_field_w_size(it, sD, (byte) 3);
            MemorySegment pE = flecs_h.ecs_field_w_size(it, sE, (byte) 4);
            MemorySegment pF = flecs_h.ecs_field_w_size(it, sF, (byte) 5);
            int count = ecs_iter_t.count(it);

            // A field that is not self is shared, with one value for all rows, so row 0 is read
            // every time. For example, with a 12-byte component, row 3 of an owned field is read
            // at offset 36, and a shared field is always read at offset 0.
            boolean sltA = flecs_h.ecs_field_is_self(it, (byte) 0);
            boolean sltB = flecs_h.ecs_field_is_self(it, (byte) 1);
            boolean sltC = flecs_h.ecs_field_is_self(it, (byte) 2);
            boolean sltD = flecs_h.ecs_field_is_self(it, (byte) 3);
            boolean sltE = flecs_h.ecs_field_is_self(it, (byte) 4);
            boolean sltF = flecs_h.ecs_field_is_self(it, (byte) 5);

            for (int i = 0; i < count; i++) {
                // A field with a null address, for instance a term that was not set for this
                // match, is passed to the callback as null instead of being read.
                A valA = pA.address() == 0 ? null : ca.read(pA, (sltA ? i : 0) * sA);
                B valB = pB.address() == 0 ? null : cb.read(pB, (sltB ? i : 0) * sB);
                C valC = pC.address() == 0 ? null : cc.read(pC, (sltC ? i : 0) * sC);
                D valD = pD.address() == 0 ? null : cd.read(pD, (sltD ? i : 0) * sD);
                E valE = pE.address() == 0 ? null : ce.read(pE, (sltE ? i : 0) * sE);
                F valF = pF.address() == 0 ? null : cf.read(pF, (sltF ? i : 0) * sF);
                callback.accept(iter, i, valA, valB, valC, valD, valE, valF);
            }
        }, this.world.arena());
        ecs_observer_desc_t.callback(this.desc, callbackStub);
        return this.build();
    }

    public <A, B, C, D, E, F, VA extends ComponentView, VB extends ComponentView,
            VC extends ComponentView, VD extends ComponentView, VE extends ComponentView,
            VF extends ComponentView> Observer eachView(
            Class<A> t1, Class<B> t2, Class<C> t3, Class<D> t4, Class<E> t5, Class<F> t6,
            ComponentView6Callback<VA, VB, VC, VD, VE, VF> callback) {
        // The view forms hand the callback mutable views over native memory in place of copied
        // values.
        Component<?> ca = this.world.componentRegistry().getComponent(t1);
        Component<?> cb = this.world.componentRegistry().getComponent(t2);
        Component<?> cc = this.world.componentRegistry().getComponent(t3);
        Component<?> cd = this.world.componentRegistry().getComponent(t4);
        Component<?> ce = this.world.componentRegistry().getComponent(t5);
        Component<?> cf = this.world.componentRegistry().getComponent(t6);

        long sA = ca.size(); long sB = cb.size(); long sC = cc.size();
        long sD = cd.size(); long sE = ce.size(); long sF = cf.size();

        MemorySegment callbackStub = ecs_iter_action_t.allocate(it -> {
            // Views are acquired only after enterIteration, and the finally block always pairs it
            // with exitIteration, even when the callback throws.
            this.world.viewCache().enterIteration();
            try {
                // These casts are unchecked, and erasure reduces them to ComponentView. If the
                // caller picks the wrong view type, the ClassCastException surfaces inside the
                // callback rather than here.
                VA vA = (VA) this.world.viewCache().acquireComponentMutView(t1);
                VB vB = (VB) this.world.viewCache().acquireComponentMutView(t2);
                VC vC = (VC) this.world.viewCache().acquireComponentMutView(t3);
                VD vD = (VD) this.world.viewCache().acquireComponentMutView(t4);
                VE vE = (VE) this.world.viewCache().acquireComponentMutView(t5);
                VF vF = (VF) this.world.viewCache().acquireComponentMutView(t6);

                MemorySegment pA = flecs_h.ecs_field_w_size(it, sA, (byte) 0);
                MemorySegment pB = flecs_h.ecs_field_w_size(it, sB, (byte) 1);
                MemorySegment pC = flecs_h.ecs_field_w_size(it, sC, (byte) 2);
                MemorySegment pD = flecs_h.ecs_field_w_size(it, sD, (byte) 3);
                MemorySegment pE = flecs_h.ecs_field_w_size(it, sE, (byte) 4);
                MemorySegment pF = flecs_h.ecs_field_w_size(it, sF, (byte) 5);

                long bA = pA.address(); long bB = pB.address(); long bC = pC.address();
                long bD = pD.address(); long bE = pE.address(); long bF = pF.address();
                int count = ecs_iter_t.count(it);
                // Without a table the event is still handled as a single match
                if (count == 0 && ecs_iter_t.table(it).address() == 0L) {
                    // The callback then runs once, with each view at its field's base address.
                    count = 1;
                }

                boolean sltA = flecs_h.ecs_field_is_self(it, (byte) 0);
                boolean sltB = flecs_h.ecs_field_is_self(it, (byte) 1);
                boolean sltC = flecs_h.ecs_field_is_self(it, (byte) 2);
                boolean sltD = flecs_h.ecs_field_is_self(it, (byte) 3);
                boolean sltE = flecs_h.ecs_field_is_self(it, (byte) 4);
                boolean sltF = flecs_h.ecs_field_is_self(it, (byte) 5);

                // A shared field gets stride 0 and has its view bound once, here. An owned field
                // is rebound on every row inside the loop.
                long strideA = sltA ? sA : 0L; long currentA = bA;
                if (!sltA) vA.setBaseAddress(bA);
                long strideB = sltB ? sB : 0L; long currentB = bB;
                if (!sltB) vB.setBaseAddress(bB);
                long strideC = sltC ? sC : 0L; long currentC = bC;
                if (!sltC) vC.setBaseAddress(bC);
                long strideD = sltD ? sD : 0L; long currentD = bD;
                if (!sltD) vD.setBaseAddress(bD);
                long strideE = sltE ? sE : 0L; long currentE = bE;
                if (!sltE) vE.setBaseAddress(bE);
                long strideF = sltF ? sF : 0L; long currentF = bF;
                if (!sltF) vF.setBaseAddress(bF);

                for (int i = 0; i < count; i++) {
                    // The same view objects are rebound on every row. A view kept after the
                    // callback returns points at whatever row was bound last.
                    if (sltA) vA.setBaseAddress(currentA);
                    if (sltB) vB.setBaseAddress(currentB);
                    if (sltC) vC.setBaseAddress(currentC);
                    if (sltD) vD.setBaseAddress(currentD);
                    if (sltE) vE.setBaseAddress(currentE);
                    if (sltF) vF.setBaseAddress(currentF);

                    callback.accept(vA, vB, vC, vD, vE, vF);
                    // Each owned field advances by its component size. With an 8-byte component,
                    // rows sit at base, base+8, base+16, and so on. Shared fields stay on their
                    // base address.
                    currentA += strideA; currentB += strideB; currentC += strideC;
                    currentD += strideD; currentE += strideE; currentF += strideF;
                }
            } finally {
                this.world.viewCache().exitIteration();
            }
        }, this.world.arena());
        ecs_observer_desc_t.callback(this.desc, callbackStub);
        return this.build();
    }

    public <A, B, C, D, E, F, VA extends ComponentView, VB extends ComponentView,
            VC extends ComponentView, VD extends ComponentView, VE extends ComponentView,
            VF extends ComponentView> Observer eachView(
            Class<A> t1, Class<B> t2, Class<C> t3, Class<D> t4, Class<E> t5, Class<F> t6,
            ComponentView6WithEntityCallback<VA, VB, VC, VD, VE, VF> callback) {
        Component<?> ca = this.world.componentRegistry().getComponent(t1);
        Component<?> cb = this.world.componentRegistry().getComponent(t2);
        Component<?> cc = this.world.componentRegistry().getComponent(t3);
        Component<?> cd = this.world.componentRegistry().getComponent(t4);
        Component<?> ce = this.world.componentRegistry().getComponent(t5);
        Component<?> cf = this.world.componentRegistry().getComponent(t6);

        long sA = ca.size(); long sB = cb.size(); long sC = cc.size();
        long sD = cd.size(); long sE = ce.size(); long sF = cf.size();

        MemorySegment callbackStub = ecs_iter_action_t.allocate(it -> {
            // The bracketing here works as in the plain view form: views are acquired inside
            // enterIteration, and exitIteration is always called in finally.
            this.world.viewCache().enterIteration();
            try {
                VA vA = (VA) this.world.viewCache().acquireComponentMutView(t1);
                VB vB = (VB) this.world.viewCache().acquireComponentMutView(t2);
                VC vC = (VC) this.world.viewCache().acquireComponentMutView(t3);
                VD vD = (VD) this.world.viewCache().acquireComponentMutView(t4);
                VE vE = (VE) this.world.viewCache().acquireComponentMutView(t5);
                VF vF = (VF) this.world.viewCache().acquireComponentMutView(t6);

                // This array holds one 64-bit entity id per row, in the same row order as the
                // owned fields.
                MemorySegment entities = ecs_iter_t.entities(it);
                MemorySegment pA = flecs_h.ecs_field_w_size(it, sA, (byte) 0);
                MemorySegment pB = flecs_h.ecs_field_w_size(it, sB, (byte) 1);
                MemorySegment pC = flecs_h.ecs_field_w_size(it, sC, (byte) 2);
                MemorySegment pD = flecs_h.ecs_field_w_size(it, sD, (byte) 3);
                MemorySegment pE = flecs_h.ecs_field_w_size(it, sE, (byte) 4);
                MemorySegment pF = flecs_h.ecs_field_w_size(it, sF, (byte) 5);

                long bA = pA.address(); long bB = pB.address(); long bC = pC.address();
                long bD = pD.address(); long bE = pE.address(); long bF = pF.address();
                int count = ecs_iter_t.count(it);

                boolean sltA = flecs_h.ecs_field_is_self(it, (byte) 0);
                boolean sltB = flecs_h.ecs_field_is_self(it, (byte) 1);
                boolean sltC = flecs_h.ecs_field_is_self(it, (byte) 2);
                boolean sltD = flecs_h.ecs_field_is_self(it, (byte) 3);
                boolean sltE = flecs_h.ecs_field_is_self(it, (byte) 4);
                boolean sltF = flecs_h.ecs_field_is_self(it, (byte) 5);

                long strideA = sltA ? sA : 0L; long currentA = bA;
                if (!sltA) vA.setBaseAddress(bA);
                long strideB = sltB ? sB : 0L; long currentB = bB;
                if (!sltB) vB.setBaseAddress(bB);
                long strideC = sltC ? sC : 0L; long currentC = bC;
                if (!sltC) vC.setBaseAddress(bC);
                long strideD = sltD ? sD : 0L; long currentD = bD;
                if (!sltD) vD.setBaseAddress(bD);
                long strideE = sltE ? sE : 0L; long currentE = bE;
                if (!sltE) vE.setBaseAddress(bE);
                long strideF = sltF ? sF : 0L; long currentF = bF;
                if (!sltF) vF.setBaseAddress(bF);

                for (int i = 0; i < count; i++) {
                    // The id is read before the views are rebound, so it belongs to the same row
                    // the views point at when the callback runs.
                    long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                    if (sltA) vA.setBaseAddress(currentA);
                    if (sltB) vB.setBaseAddress(currentB);
                    if (sltC) vC.setBaseAddress(currentC);
                    if (sltD) vD.setBaseAddress(currentD);
                    if (sltE) vE.setBaseAddress(currentE);
                    if (sltF) vF.setBaseAddress(currentF);

                    callback.accept(entityId, vA, vB, vC, vD, vE, vF);
                    currentA += strideA; currentB += strideB; currentC += strideC;
                    currentD += strideD; currentE += strideE; currentF += strideF;
                }
            } finally {
                this.world.viewCache().exitIteration();
            }
        }, this.world.arena());
        ecs_observer_desc_t.callback(this.desc, callbackStub);
        return this.build();
    }

    public <A, B, C, D, E, F, VA extends ComponentView, VB extends ComponentView,
            VC extends ComponentView, VD extends ComponentView, VE extends ComponentView,
            VF extends ComponentView> Observer eachView(
            Class<A> t1, Class<B> t2, Class<C> t3, Class<D> t4, Class<E> t5, Class<F> t6,
            ComponentView6WithIterCallback<VA, VB, VC, VD, VE, VF> callback) {
        Component<?> ca = this.world.componentRegistry().getComponent(t1);
        Component<?> cb = this.world.componentRegistry().getComponent(t2);
        Component<?> cc = this.world.componentRegistry().getComponent(t3);
        Component<?> cd = this.world.componentRegistry().getComponent(t4);
        Component<?> ce = this.world.componentRegistry().getComponent(t5);
        Component<?> cf = this.world.componentRegistry().getComponent(t6);

        long sA = ca.size();
        long sB = cb.size();
        long sC = cc.size();
        long sD = cd.size();
        long sE = ce.size();
        long sF = cf.size();

        MemorySegment callbackStub = ecs_iter_action_t.allocate(it -> {
            // This form combines the view handling above with the Iter argument. The views are
            // rebound per row, and the Iter is shared for the whole event.
            this.world.viewCache().enterIteration();
            try {
                VA vA = (VA) this.world.viewCache().acquireComponentMutView(t1);
                VB vB = (VB) this.world.viewCache().acquireComponentMutView(t2);
                VC vC = (VC) this.world.viewCache().acquireComponentMutView(t3);
                VD vD = (VD) this.world.viewCache().acquireComponentMutView(t4);
                VE vE = (VE) this.world.viewCache().acquireComponentMutView(t5);
                VF vF = (VF) this.world.viewCache().acquireComponentMutView(t6);

                Iter iter = this.iterFor(it);
                MemorySegment pA = flecs_h.ecs_field_w_size(it, sA, (byte) 0);
                MemorySegment pB = flecs_h.ecs_field_w_size(it, sB, (byte) 1);
                MemorySegment pC = flecs_h.ecs_field_w_size(it, sC, (byte) 2);
                MemorySegment pD = flecs_h.ecs_field_w_size(it, sD, (byte) 3);
                MemorySegment pE = flecs_h.ecs_field_w_size(it, sE, (byte) 4);
                MemorySegment pF = flecs_h.ecs_field_w_size(it, sF, (byte) 5);
                long bA = pA.address(); long bB = pB.address(); long bC = pC.address();
                long bD = pD.address(); long bE = pE.address(); long bF = pF.address();

                int count = ecs_iter_t.count(it);
                boolean sltA = flecs_h.ecs_field_is_self(it, (byte) 0);
                boolean sltB = flecs_h.ecs_field_is_self(it, (byte) 1);
                boolean sltC = flecs_h.ecs_field_is_self(it, (byte) 2);
                boolean sltD = flecs_h.ecs_field_is_self(it, (byte) 3);
                boolean sltE = flecs_h.ecs_field_is_self(it, (byte) 4);
                boolean sltF = flecs_h.ecs_field_is_self(it, (byte) 5);

                long strideA = sltA ? sA : 0L; long currentA = bA;
                if (!sltA) vA.setBaseAddress(bA);
                long strideB = sltB ? sB : 0L; long currentB = bB;
                if (!sltB) vB.setBaseAddress(bB);
                long strideC = sltC ? sC : 0L; long currentC = bC;
                if (!sltC) vC.setBaseAddress(bC);
                long strideD = sltD ? sD : 0L; long currentD = bD;
                if (!sltD) vD.setBaseAddress(bD);
                long strideE = sltE ? sE : 0L; long currentE = bE;
                if (!sltE) vE.setBaseAddress(bE);
                long strideF = sltF ? sF : 0L; long currentF = bF;
                if (!sltF) vF.setBaseAddress(bF);

                for (int i = 0; i < count; i++) {
                    if (sltA) vA.setBaseAddress(currentA);
                    if (sltB) vB.setBaseAddress(currentB);
                    if (sltC) vC.setBaseAddress(currentC);
                    if (sltD) vD.setBaseAddress(currentD);
                    if (sltE) vE.setBaseAddress(currentE);
                    if (sltF) vF.setBaseAddress(currentF);

                    // The callback gets the row index so it can look up per-row data through the
                    // Iter alongside the views.
                    callback.accept(iter, i, vA, vB, vC, vD, vE, vF);
                    currentA += strideA; currentB += strideB; currentC += strideC;
                    currentD += strideD; currentE += strideE; currentF += strideF;
                }
            } finally {
                this.world.viewCache().exitIteration();
            }
        }, this.world.arena());
        // The callback must be written into desc before build() registers the observer from it.
        ecs_observer_desc_t.callback(this.desc, callbackStub);
        return this.build();
    }
}
