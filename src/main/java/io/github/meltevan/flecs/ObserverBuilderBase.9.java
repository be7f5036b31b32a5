package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Turns typed per-row callbacks into native iteration callbacks and stores them in the observer
 * descriptor. Each overload writes the callback into desc and then calls build().
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
    /**
     * Native ecs_observer_desc_t memory that every overload writes its callback into before
     * building.
     */
    protected final MemorySegment desc;

    @SuppressWarnings("unchecked")
    public <A, B, C, D, E, F, G, H, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView> Observer eachView(
            Class<A> ca, Class<B> cb, Class<C> cc, Class<D> cd, Class<E> ce, Class<F> cf, Class<G> cg, Class<H> ch,
            ComponentView8WithIterCallback<VA, VB, VC, VD, VE, VF, VG, VH> callback
    ) {
        // Components are resolved once, when the observer is built. Their sizes are captured by
        // the native callback and never looked up again per event.
        Component<?> a = world.componentRegistry().getComponent(ca);
        Component<?> b = world.componentRegistry().getComponent(cb);
        Component<?> c = world.componentRegistry().getComponent(cc);
        Component<?> d = world.componentRegistry().getComponent(cd);
        Component<?> e = world.componentRegistry().getComponent(ce);
        Component<?> f = world.componentRegistry().getComponent(cf);
        Component<?> g = world.componentRegistry().getComponent(cg);
        Component<?> h = world.componentRegistry().getComponent(ch);

        long sa = a.size(), sb = b.size(), sc = c.size(), sd = d.size(), se = e.size(), sf = f.size(), sg = g.size(), sh = h.size();

        // The upcall stub is allocated in the world arena, so it lives as long as that arena. The
        // captured classes and sizes stay fixed for the observer's lifetime.
        MemorySegment cb2 = ecs_iter_action_t.allocate((it) -> {
            // Views are acquired only between enterIteration and exitIteration. The finally block
            // makes sure exit still runs when the callback throws.
            world.viewCache().enterIteration();
            try {
                // These views are reused across every row of this invocation, and only their base
                // address changes. The callback should not keep a view past its own call.
                VA va = (VA) world.viewCache().acquireComponentMutView(ca);
                VB vb = (VB) world.viewCache().acquireComponentMutView(cb);
                VC vc = (VC) world.viewCache().acquireComponentMutView(cc);
                VD vd = (VD) world.viewCache().acquireComponentMutView(cd);
                VE ve = (VE) world.viewCache().acquireComponentMutView(ce);
                VF vf = (VF) world.viewCache().acquireComponentMutView(cf);
                VG vg = (VG) world.viewCache().acquireComponentMutView(cg);
                VH vh = (VH) world.viewCache().acquireComponentMutView(ch);

                Iter iter = iterFor(it);

                // Field indexes 0 to 7 follow the order of the class arguments, which must match
                // the term order of the query. The size passed has to be the registered size of
                // that component.
                long fa = flecs_h.ecs_field_w_size(it, sa, (byte) 0).address();
                long fb = flecs_h.ecs_field_w_size(it, sb, (byte) 1).address();
                long fc = flecs_h.ecs_field_w_size(it, sc, (byte) 2).address();
                long fd = flecs_h.ecs_field_w_size(it, sd, (byte) 3).address();
                long fe = flecs_h.ecs_field_w_size(it, se, (byte) 4).address();
                long ff = flecs_h.ecs_field_w_size(it, sf, (byte) 5).address();
                long fg = flecs_h.ecs_field_w_size(it, sg, (byte) 6).address();
                long fh = flecs_h.ecs_field_w_size(it, sh, (byte) 7).address();

                int count = ecs_iter_t.count(it);

                boolean issa = flecs_h.ecs_field_is_self(it, (byte) 0);
                boolean issb = flecs_h.ecs_field_is_self(it, (byte) 1);
                boolean issc = flecs_h.ecs_field_is_self(it, (byte) 2);
                boolean issd = flecs_h.ecs_field_is_self(it, (byte) 3);
                boolean isse = flecs_h.ecs_field_is_self(it, (byte) 4);
                boolean issf = flecs_h.ecs_field_is_self(it, (byte) 5);
                boolean issg = flecs_h.ecs_field_is_self(it, (byte) 6);
                boolean issh = flecs_h.ecs_field_is_self(it, (byte) 7);

                // Fields not owned by the entity itself stay at their base address for every row
                long psa = issa ? sa : 0L, psb = issb ? sb : 0L, psc = issc ? sc : 0L, psd = issd ? sd : 0L;
                long pse = isse ? se : 0L, psf = issf ? sf : 0L, psg = issg ? sg : 0L, psh = issh ? sh : 0L;

                // Running cursors, one per field. They start at the field base and advance by the
                // stride given above.
                long oa = fa, ob = fb, oc = fc, od = fd, oe = fe, of = ff, og = fg, oh = fh;

                // A shared field, such as one matched on a parent or prefab, gets its address
                // once, because it does not move between rows.
                if (!issa) va.setBaseAddress(fa);
                if (!issb) vb.setBaseAddress(fb);
                if (!issc) vc.setBaseAddress(fc);
                if (!issd) vd.setBaseAddress(fd);
                if (!isse) ve.setBaseAddress(fe);
                if (!issf) vf.setBaseAddress(ff);
                if (!issg) vg.setBaseAddress(fg);
                if (!issh) vh.setBaseAddress(fh);

                // With a count of 0 the loop body never runs, so the callback is not invoked for
                // this event.
                for (int i = 0; i < count; i++) {
                    // Owned fields are repositioned before every row. For example, with a size of
                    // 16, row 3 sees the field's base address plus 48.
                    if (issa) va.setBaseAddress(oa);
                    if (issb) vb.setBaseAddress(ob);
                    if (issc) vc.setBaseAddress(oc);
                    if (issd) vd.setBaseAddress(od);
                    if (isse) ve.setBaseAddress(oe);
                    if (issf) vf.setBaseAddress(of);
                    if (issg) vg.setBaseAddress(og);
                    if (issh) vh.setBaseAddress(oh);

                    callback.accept(iter, i, va, vb, vc, vd, ve, vf, vg, vh);

                    // A stride of 0 keeps shared cursors fixed. Owned cursors move by one element
                    // per row.
                    oa += psa;
                    ob += psb;
                    oc += psc;
                    od += psd;
                    oe += pse;
                    of += psf;
                    og += psg;
                    oh += psh;
                }
            } finally {
                world.viewCache().exitIteration();
            }
        }, this.world.arena());

        // The upcall is written into the descriptor before build(), so the observer is created
        // with this callback.
        ecs_observer_desc_t.callback(desc, cb2);
        return build();
    }

    public <A, B, C, D, E, F, G, H, I> Observer each(
            Class<A> ca, Class<B> cb, Class<C> cc, Class<D> cd, Class<E> ce,
            Class<F> cf, Class<G> cg, Class<H> ch, Class<I> ci,
            Component9Callback<A, B, C, D, E, F, G, H, I> callback
    ) {
        Component<A> a = world.componentRegistry().getComponent(ca);
        Component<B> b = world.componentRegistry().getComponent(cb);
        Component<C> c = world.componentRegistry().getComponent(cc);
        Component<D> d = world.componentRegistry().getComponent(cd);
        Component<E> e = world.componentRegistry().getComponent(ce);
        Component<F> f = world.componentRegistry().getComponent(cf);
        Component<G> g = world.componentRegistry().getComponent(cg);
        Component<H> h = world.componentRegistry().getComponent(ch);
        Component<I> i = world.componentRegistry().getComponent(ci);

        long sa = a.size(), sb = b.size(), sc = c.size(), sd = d.size(), se = e.size(), sf = f.size(), sg = g.size(), sh = h.size(), si = i.size();
        MemorySegment cb2 = ecs_iter_action_t.allocate((it) -> {
            // Field segments for indexes 0 to 8 are fetched once per invocation, not once per row.
            // Their order must match the term order.
            MemorySegment fa = flecs_h.ecs_field_w_size(it, sa, (byte) 0);
            MemorySegment fb = flecs_h.ecs_field_w_size(it, sb, (byte) 1);
            MemorySegment fc = flecs_h.ecs_field_w_size(it, sc, (byte) 2);
            MemorySegment fd = flecs_h.ecs_field_w_size(it, sd, (byte) 3);
            MemorySegment fe = flecs_h.ecs_field_w_size(it, se, (byte) 4);
            MemorySegment ff = flecs_h.ecs_field_w_size(it, sf, (byte) 5);
            MemorySegment fg = flecs_h.ecs_field_w_size(it, sg, (byte) 6);
            MemorySegment fh = flecs_h.ecs_field_w_size(it, sh, (byte) 7);
            MemorySegment fi = flecs_h.ecs_field_w_size(it, si, (byte) 8);

            int count = ecs_iter_t.count(it);
            // Without a table the callback still runs once
            if (count == 0 && ecs_iter_t.table(it).address() == 0) count = 1;

            boolean issa = flecs_h.ecs_field_is_self(it, (byte) 0);
            boolean issb = flecs_h.ecs_field_is_self(it, (byte) 1);
            boolean issc = flecs_h.ecs_field_is_self(it, (byte) 2);
            boolean issd = flecs_h.ecs_field_is_self(it, (byte) 3);
            boolean isse = flecs_h.ecs_field_is_self(it, (byte) 4);
            boolean issf = flecs_h.ecs_field_is_self(it, (byte) 5);
            boolean issg = flecs_h.ecs_field_is_self(it, (byte) 6);
            boolean issh = flecs_h.ecs_field_is_self(it, (byte) 7);
            boolean issi = flecs_h.ecs_field_is_self(it, (byte) 8);

            // When the table-less case forces count to 1, row 0 is read from each field.
            for (int idx = 0; idx < count; idx++) {
                // A field whose address is 0 is passed to the callback as null, so callbacks must
                // accept null for optional or unset terms. Owned fields are read at idx times
                // size, for example idx 2 with a size of 8 gives an offset of 16. Shared fields
                // are always read at offset 0.
                A ia = fa.address() == 0 ? null : a.read(fa, (issa ? idx : 0) * sa);
                B ib = fb.address() == 0 ? null : b.read(fb, (issb ? idx : 0) * sb);
                C ic = fc.address() == 0 ? null : c.read(fc, (issc ? idx : 0) * sc);
                D id = fd.address() == 0 ? null : d.read(fd, (issd ? idx : 0) * sd);
                E ie = fe.address() == 0 ? null : e.read(fe, (isse ? idx : 0) * se);
                F iff = ff.address() == 0 ? null : f.read(ff, (issf ? idx : 0) * sf);
                G ig = fg.address() == 0 ? null : g.read(fg, (issg ? idx : 0) * sg);
                H ih = fh.address() == 0 ? null : h.read(fh, (issh ? idx : 0) * sh);
                I ii = fi.address() == 0 ? null : i.read(fi, (issi ? idx : 0) * si);

                // Each row gets freshly read values from Component.read and no view objects,
                // unlike eachView.
                callback.accept(ia, ib, ic, id, ie, iff, ig, ih, ii);
            }
        }, this.world.arena());
        ecs_observer_desc_t.callback(desc, cb2);
        return build();
    }

    public <A, B, C, D, E, F, G, H, I> Observer each(
            Class<A> ca, Class<B> cb, Class<C> cc, Class<D> cd, Class<E> ce,
            Class<F> cf, Class<G> cg, Class<H> ch, Class<I> ci,
            Component9WithEntityCallback<A, B, C, D, E, F, G, H, I> callback
    ) {
        Component<A> a = world.componentRegistry().getComponent(ca);
        Component<B> b = world.componentRegistry().getComponent(cb);
        Component<C> c = world.componentRegistry().getComponent(cc);
        Component<D> d = world.componentRegistry().getComponent(cd);
        Component<E> e = world.componentRegistry().getComponent(ce);
        Component<F> f = world.componentRegistry().getComponent(cf);
        Component<G> g = world.componentRegistry().getComponent(cg);
        Component<H> h = world.componentRegistry().getComponent(ch);
        Component<I> i = world.componentRegistry().getComponent(ci);

        long sa = a.size(), sb = b.size(), sc = c.size(), sd = d.size(), se = e.size(), sf = f.size(), sg = g.size(), sh = h.size(), si = i.size();
        MemorySegment cb2 = ecs_iter_action_t.allocate((it) -> {
            // Entity ids for the rows of this invocation, one long per row, in the same order as
            // the field data.
            MemorySegment es = ecs_iter_t.entities(it);
            MemorySegment fa = flecs_h.ecs_field_w_size(it, sa, (byte) 0);
            MemorySegment fb = flecs_h.ecs_field_w_size(it, sb, (byte) 1);
            MemorySegment fc = flecs_h.ecs_field_w_size(it, sc, (byte) 2);
            MemorySegment fd = flecs_h.ecs_field_w_size(it, sd, (byte) 3);
            MemorySegment fe = flecs_h.ecs_field_w_size(it, se, (byte) 4);
            MemorySegment ff = flecs_h.ecs_field_w_size(it, sf, (byte) 5);
            MemorySegment fg = flecs_h.ecs_field_w_size(it, sg, (byte) 6);
            MemorySegment fh = flecs_h.ecs_field_w_size(it, sh, (byte) 7);
            MemorySegment fi = flecs_h.ecs_field_w_size(it, si, (byte) 8);

            // Unlike the overload without an entity, a count of 0 is not raised to 1. So this
            // callback never runs when no rows are reported, and it never reads the entity array
            // out of range.
            int count = ecs_iter_t.count(it);
            boolean issa = flecs_h.ecs_field_is_self(it, (byte) 0);
            boolean issb = flecs_h.ecs_field_is_self(it, (byte) 1);
            boolean issc = flecs_h.ecs_field_is_self(it, (byte) 2);
            boolean issd = flecs_h.ecs_field_is_self(it, (byte) 3);
            boolean isse = flecs_h.ecs_field_is_self(it, (byte) 4);
            boolean issf = flecs_h.ecs_field_is_self(it, (byte) 5);
            boolean issg = flecs_h.ecs_field_is_self(it, (byte) 6);
            boolean issh = flecs_h.ecs_field_is_self(it, (byte) 7);
            boolean issi = flecs_h.ecs_field_is_self(it, (byte) 8);

            for (int idx = 0; idx < count; idx++) {
                // The entity at row idx lines up with field data at the same idx for owned fields.
                long entity = es.getAtIndex(ValueLayout.JAVA_LONG, idx);
                // Reads follow the same rules as the overload without an entity: null for a field
                // address of 0, and offset 0 for shared fields.
                A ia = fa.address() == 0 ? null : a.read(fa, (issa ? idx : 0) * sa);
                B ib = fb.address() == 0 ? null : b.read(fb, (issb ? idx : 0) * sb);
                C ic = fc.address() == 0 ? null : c.read(fc, (issc ? idx : 0) * sc);
                D id = fd.address() == 0 ? null : d.read(fd, (issd ? idx : 0) * sd);
                E ie = fe.address() == 0 ? null : e.read(fe, (isse ? idx : 0) * se);
                F iff = ff.address() == 0 ? null : f.read(ff, (issf ? idx : 0) * sf);
                G ig = fg.address() == 0 ? null : g.read(fg, (issg ? idx : 0) * sg);
                H ih = fh.address() == 0 ? null : h.read(fh, (issh ? idx : 0) * sh);
                I ii = fi.address() == 0 ? null : i.read(fi, (issi ? idx : 0) * si);
                callback.accept(entity, ia, ib, ic, id, ie, iff, ig, ih, ii);
            }
        }, this.world.arena());
        ecs_observer_desc_t.callback(desc, cb2);
        return build();
    }

    public <A, B, C, D, E, F, G, H, I> Observer each(
            Class<A> ca, Class<B> cb, Class<C> cc, Class<D> cd, Class<E> ce,
            Class<F> cf, Class<G> cg, Class<H> ch, Class<I> ci,
            Component9WithIterCallback<A, B, C, D, E, F, G, H, I> callback
    ) {
        Component<A> a = world.componentRegistry().getComponent(ca);
        Component<B> b = world.componentRegistry().getComponent(cb);
        Component<C> c = world.componentRegistry().getComponent(cc);
        Component<D> d = world.componentRegistry().getComponent(cd);
        Component<E> e = world.componentRegistry().getComponent(ce);
        Component<F> f = world.componentRegistry().getComponent(cf);
        Component<G> g = world.componentRegistry().getComponent(cg);
        Component<H> h = world.componentRegistry().getComponent(ch);
        Component<I> i = world.componentRegistry().getComponent(ci);

        long sa = a.size(), sb = b.size(), sc = c.size(), sd = d.size(), se = e.size(), sf = f.size(), sg = g.size(), sh = h.size(), si = i.size();
        MemorySegment cb2 = ecs_iter_action_t.allocate((it) -> {
            // One Iter wraps the native iterator for the whole invocation and is passed to every
            // row together with the row index.
            Iter iter = iterFor(it);
            MemorySegment fa = flecs_h.ecs_field_w_size(it, sa, (byte) 0);
            MemorySegment fb = flecs_h.ecs_field_w_size(it, sb, (byte) 1);
            MemorySegment fc = flecs_h.ecs_field_w_size(it, sc, (byte) 2);
            MemorySegment fd = flecs_h.ecs_field_w_size(it, sd, (byte) 3);
            MemorySegment fe = flecs_h.ecs_field_w_size(it, se, (byte) 4);
            MemorySegment ff = flecs_h.ecs_field_w_size(it, sf, (byte) 5);
            MemorySegment fg = flecs_h.ecs_field_w_size(it, sg, (byte) 6);
            MemorySegment fh = flecs_h.ecs_field_w_size(it, sh, (byte) 7);
            MemorySegment fi = flecs_h.ecs_field_w_size(it, si, (byte) 8);

            // A count of 0 is not raised here either, so nothing runs for events that report no
            // rows.
            int count = ecs_iter_t.count(it);
            boolean issa = flecs_h.ecs_field_is_self(it, (byte) 0);
            boolean issb = flecs_h.ecs_field_is_self(it, (byte) 1);
            boolean issc = flecs_h.ecs_field_is_self(it, (byte) 2);
            boolean issd = flecs_h.ecs_field_is_self(it, (byte) 3);
            boolean isse = flecs_h.ecs_field_is_self(it, (byte) 4);
            boolean issf = flecs_h.ecs_field_is_self(it, (byte) 5);
            boolean issg = flecs_h.ecs_field_is_self(it, (byte) 6);
            boolean issh = flecs_h.ecs_field_is_self(it, (byte) 7);
            boolean issi = flecs_h.ecs_field_is_self(it, (byte) 8);

            for (int idx = 0; idx < count; idx++) {
                A ia = fa.address() == 0 ? null : a.read(fa, (issa ? idx : 0) * sa);
                B ib = fb.address() == 0 ? null : b.read(fb, (issb ? idx : 0) * sb);
                C ic = fc.address() == 0 ? null : c.read(fc, (issc ? idx : 0) * sc);
                D id = fd.address() == 0 ? null : d.read(fd, (issd ? idx : 0) * sd);
                E ie = fe.address() == 0 ? null : e.read(fe, (isse ? idx : 0) * se);
                F iff = ff.address() == 0 ? null : f.read(ff, (issf ? idx : 0) * sf);
                G ig = fg.address() == 0 ? null : g.read(fg, (issg ? idx : 0) * sg);
                H ih = fh.address() == 0 ? null : h.read(fh, (issh ? idx : 0) * sh);
                I ii = fi.address() == 0 ? null : i.read(fi, (issi ? idx : 0) * si);

                // The idx passed on is the row within this invocation, so it can be used with iter
                // to look up per-row data.
                callback.accept(iter, idx, ia, ib, ic, id, ie, iff, ig, ih, ii);
            }
        }, this.world.arena());
        ecs_observer_desc_t.callback(desc, cb2);
        return build();
    }

}
