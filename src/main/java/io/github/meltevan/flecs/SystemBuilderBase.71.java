package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for system builders that write settings into the native system descriptor. Each terminal
 * method installs a run action there and then calls build().
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {

    /**
     * Native ecs_system_desc_t that build() reads. The run action below is stored into it, so this
     * segment must still be valid when build() runs.
     */
    protected final MemorySegment desc;

    /**
     * The suppression covers the casts of cached views to VA..VW. Generics are erased, so those
     * casts only check ComponentView at runtime. A view class that does not match the declared
     * type parameter fails only when the callback is invoked.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView,
            VD extends ComponentView, VE extends ComponentView, VF extends ComponentView,
            VG extends ComponentView, VH extends ComponentView, VI extends ComponentView,
            VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView,
            VM extends ComponentView, VN extends ComponentView, VO extends ComponentView,
            VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView,
            VS extends ComponentView, VT extends ComponentView, VU extends ComponentView,
            VV extends ComponentView, VW extends ComponentView> FlecsSystem eachView(
            final Class<A> componentClassA,
            final Class<B> componentClassB,
            final Class<C> componentClassC,
            final Class<D> componentClassD,
            final Class<E> componentClassE,
            final Class<F> componentClassF,
            final Class<G> componentClassG,
            final Class<H> componentClassH,
            final Class<I> componentClassI,
            final Class<J> componentClassJ,
            final Class<K> componentClassK,
            final Class<L> componentClassL,
            final Class<M> componentClassM,
            final Class<N> componentClassN,
            final Class<O> componentClassO,
            final Class<P> componentClassP,
            final Class<Q> componentClassQ,
            final Class<R> componentClassR,
            final Class<S> componentClassS,
            final Class<T> componentClassT,
            final Class<U> componentClassU,
            final Class<V> componentClassV,
            final Class<W> componentClassW,
            final ComponentView23WithEntityCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW> callback) {
        // Components are resolved once, when the system is built, not on every run. Field n of the
        // iterator is read with the size of class n. The query terms must therefore list these 23
        // components in the same order, or each column is read with the wrong element size.
        final Component<?> aRes = this.world.componentRegistry().getComponent(componentClassA);
        final Component<?> bRes = this.world.componentRegistry().getComponent(componentClassB);
        final Component<?> cRes = this.world.componentRegistry().getComponent(componentClassC);
        final Component<?> dRes = this.world.componentRegistry().getComponent(componentClassD);
        final Component<?> eRes = this.world.componentRegistry().getComponent(componentClassE);
        final Component<?> fRes = this.world.componentRegistry().getComponent(componentClassF);
        final Component<?> gRes = this.world.componentRegistry().getComponent(componentClassG);
        final Component<?> hRes = this.world.componentRegistry().getComponent(componentClassH);
        final Component<?> iRes = this.world.componentRegistry().getComponent(componentClassI);
        final Component<?> jRes = this.world.componentRegistry().getComponent(componentClassJ);
        final Component<?> kRes = this.world.componentRegistry().getComponent(componentClassK);
        final Component<?> lRes = this.world.componentRegistry().getComponent(componentClassL);
        final Component<?> mRes = this.world.componentRegistry().getComponent(componentClassM);
        final Component<?> nRes = this.world.componentRegistry().getComponent(componentClassN);
        final Component<?> oRes = this.world.componentRegistry().getComponent(componentClassO);
        final Component<?> pRes = this.world.componentRegistry().getComponent(componentClassP);
        final Component<?> qRes = this.world.componentRegistry().getComponent(componentClassQ);
        final Component<?> rRes = this.world.componentRegistry().getComponent(componentClassR);
        final Component<?> sRes = this.world.componentRegistry().getComponent(componentClassS);
        final Component<?> tRes = this.world.componentRegistry().getComponent(componentClassT);
        final Component<?> uRes = this.world.componentRegistry().getComponent(componentClassU);
        final Component<?> vRes = this.world.componentRegistry().getComponent(componentClassV);
        final Component<?> wRes = this.world.componentRegistry().getComponent(componentClassW);

        // Sizes are copied into primitives so the native callback does no registry lookups per
        // table. Each size is both the element size passed to ecs_field_w_size and the per-entity
        // stride of an owned column.
        final long aSize = aRes.size();
        final long bSize = bRes.size();
        final long cSize = cRes.size();
        final long dSize = dRes.size();
        final long eSize = eRes.size();
        final long fSize = fRes.size();
        final long gSize = gRes.size();
        final long hSize = hRes.size();
        final long iSize = iRes.size();
        final long jSize = jRes.size();
        final long kSize = kRes.size();
        final long lSize = lRes.size();
        final long mSize = mRes.size();
        final long nSize = nRes.size();
        final long oSize = oRes.size();
        final long pSize = pRes.size();
        final long qSize = qRes.size();
        final long rSize = rRes.size();
        final long sSize = sRes.size();
        final long tSize = tRes.size();
        final long uSize = uRes.size();
        final long vSize = vRes.size();
        final long wSize = wRes.size();

        // The upcall stub lives in the world's arena, so it stays callable for as long as the
        // world does. A shorter-lived arena would free the stub while the system can still be run.
        final MemorySegment callbackStub = ecs_run_action_t.allocate(
                iterSegment -> {
                    // Views come from the iterator's world, not this.world. The run action may be
                    // handed a stage rather than the root world, and each stage then uses its own
                    // view cache.
                    final World stageWorld = iterFor(iterSegment).world();
                    // Iteration must be entered before any view is acquired. The finally block
                    // pairs it with exitIteration even if the callback or a native call throws.
                    stageWorld.viewCache().enterIteration();
                    try {
                        // Views are acquired once per run and reused for every table and entity.
                        // The callback gets the same objects each time with a moved base address,
                        // so it must not keep a view after it returns.
                        final VA aView = (VA) stageWorld.viewCache().acquireComponentMutView(componentClassA);
                        final VB bView = (VB) stageWorld.viewCache().acquireComponentMutView(componentClassB);
                        final VC cView = (VC) stageWorld.viewCache().acquireComponentMutView(componentClassC);
                        final VD dView = (VD) stageWorld.viewCache().acquireComponentMutView(componentClassD);
                        final VE eView = (VE) stageWorld.viewCache().acquireComponentMutView(componentClassE);
                        final VF fView = (VF) stageWorld.viewCache().acquireComponentMutView(componentClassF);
                        final VG gView = (VG) stageWorld.viewCache().acquireComponentMutView(componentClassG);
                        final VH hView = (VH) stageWorld.viewCache().acquireComponentMutView(componentClassH);
                        final VI iView = (VI) stageWorld.viewCache().acquireComponentMutView(componentClassI);
                        final VJ jView = (VJ) stageWorld.viewCache().acquireComponentMutView(componentClassJ);
                        final VK kView = (VK) stageWorld.viewCache().acquireComponentMutView(componentClassK);
                        final VL lView = (VL) stageWorld.viewCache().acquireComponentMutView(componentClassL);
                        final VM mView = (VM) stageWorld.viewCache().acquireComponentMutView(componentClassM);
                        final VN nView = (VN) stageWorld.viewCache().acquireComponentMutView(componentClassN);
                        final VO oView = (VO) stageWorld.viewCache().acquireComponentMutView(componentClassO);
                        final VP pView = (VP) stageWorld.viewCache().acquireComponentMutView(componentClassP);
                        final VQ qView = (VQ) stageWorld.viewCache().acquireComponentMutView(componentClassQ);
                        final VR rView = (VR) stageWorld.viewCache().acquireComponentMutView(componentClassR);
                        final VS sView = (VS) stageWorld.viewCache().acquireComponentMutView(componentClassS);
                        final VT tView = (VT) stageWorld.viewCache().acquireComponentMutView(componentClassT);
                        final VU uView = (VU) stageWorld.viewCache().acquireComponentMutView(componentClassU);
                        final VV vView = (VV) stageWorld.viewCache().acquireComponentMutView(componentClassV);
                        final VW wView = (VW) stageWorld.viewCache().acquireComponentMutView(componentClassW);
                        // As the run action, this stub drives the iterator itself. Each
                        // ecs_iter_next call yields one table's worth of matched entities until it
                        // returns false.
                        while (flecs_h.ecs_iter_next(iterSegment)) {
                            // The entity ids line up by index with the component rows. Entity i
                            // reads row i of every owned column.
                            final MemorySegment entities = ecs_iter_t.entities(iterSegment);
                            // The field index is narrowed to a byte because that is what the
                            // native call takes. Indices 0..22 fit, and index n must match the nth
                            // query term.
                            final long aCol = flecs_h.ecs_field_w_size(iterSegment, aSize, (byte)0).address();
                            final long bCol = flecs_h.ecs_field_w_size(iterSegment, bSize, (byte)1).address();
                            final long cCol = flecs_h.ecs_field_w_size(iterSegment, cSize, (byte)2).address();
                            final long dCol = flecs_h.ecs_field_w_size(iterSegment, dSize, (byte)3).address();
                            final long eCol = flecs_h.ecs_field_w_size(iterSegment, eSize, (byte)4).address();
                            final long fCol = flecs_h.ecs_field_w_size(iterSegment, fSize, (byte)5).address();
                            final long gCol = flecs_h.ecs_field_w_size(iterSegment, gSize, (byte)6).address();
                            final long hCol = flecs_h.ecs_field_w_size(iterSegment, hSize, (byte)7).address();
                            final long iCol = flecs_h.ecs_field_w_size(iterSegment, iSize, (byte)8).address();
                            final long jCol = flecs_h.ecs_field_w_size(iterSegment, jSize, (byte)9).address();
                            final long kCol = flecs_h.ecs_field_w_size(iterSegment, kSize, (byte)10).address();
                            final long lCol = flecs_h.ecs_field_w_size(iterSegment, lSize, (byte)11).address();
                            final long mCol = flecs_h.ecs_field_w_size(iterSegment, mSize, (byte)12).address();
                            final long nCol = flecs_h.ecs_field_w_size(iterSegment, nSize, (byte)13).address();
                            final long oCol = flecs_h.ecs_field_w_size(iterSegment, oSize, (byte)14).address();
                            final long pCol = flecs_h.ecs_field_w_size(iterSegment, pSize, (byte)15).address();
                            final long qCol = flecs_h.ecs_field_w_size(iterSegment, qSize, (byte)16).address();
                            final long rCol = flecs_h.ecs_field_w_size(iterSegment, rSize, (byte)17).address();
                            final long sCol = flecs_h.ecs_field_w_size(iterSegment, sSize, (byte)18).address();
                            final long tCol = flecs_h.ecs_field_w_size(iterSegment, tSize, (byte)19).address();
                            final long uCol = flecs_h.ecs_field_w_size(iterSegment, uSize, (byte)20).address();
                            final long vCol = flecs_h.ecs_field_w_size(iterSegment, vSize, (byte)21).address();
                            final long wCol = flecs_h.ecs_field_w_size(iterSegment, wSize, (byte)22).address();
                            // Count can be zero, in which case the per-entity loop is skipped.
                            // Shared bases are still set, but the callback is never called.
                            final int count = ecs_iter_t.count(iterSegment);

                            // A field that is not self points at one value held outside this
                            // table's rows. That value is the same for every entity in the batch.
                            final boolean isSelfA = flecs_h.ecs_field_is_self(iterSegment, (byte)0);
                            final boolean isSelfB = flecs_h.ecs_field_is_self(iterSegment, (byte)1);
                            final boolean isSelfC = flecs_h.ecs_field_is_self(iterSegment, (byte)2);
                            final boolean isSelfD = flecs_h.ecs_field_is_self(iterSegment, (byte)3);
                            final boolean isSelfE = flecs_h.ecs_field_is_self(iterSegment, (byte)4);
                            final boolean isSelfF = flecs_h.ecs_field_is_self(iterSegment, (byte)5);
                            final boolean isSelfG = flecs_h.ecs_field_is_self(iterSegment, (byte)6);
                            final boolean isSelfH = flecs_h.ecs_field_is_self(iterSegment, (byte)7);
                            final boolean isSelfI = flecs_h.ecs_field_is_self(iterSegment, (byte)8);
                            final boolean isSelfJ = flecs_h.ecs_field_is_self(iterSegment, (byte)9);
                            final boolean isSelfK = flecs_h.ecs_field_is_self(iterSegment, (byte)10);
                            final boolean isSelfL = flecs_h.ecs_field_is_self(iterSegment, (byte)11);
                            final boolean isSelfM = flecs_h.ecs_field_is_self(iterSegment, (byte)12);
                            final boolean isSelfN = flecs_h.ecs_field_is_self(iterSegment, (byte)13);
                            final boolean isSelfO = flecs_h.ecs_field_is_self(iterSegment, (byte)14);
                            final boolean isSelfP = flecs_h.ecs_field_is_self(iterSegment, (byte)15);
                            final boolean isSelfQ = flecs_h.ecs_field_is_self(iterSegment, (byte)16);
                            final boolean isSelfR = flecs_h.ecs_field_is_self(iterSegment, (byte)17);
                            final boolean isSelfS = flecs_h.ecs_field_is_self(iterSegment, (byte)18);
                            final boolean isSelfT = flecs_h.ecs_field_is_self(iterSegment, (byte)19);
                            final boolean isSelfU = flecs_h.ecs_field_is_self(iterSegment, (byte)20);
                            final boolean isSelfV = flecs_h.ecs_field_is_self(iterSegment, (byte)21);
                            final boolean isSelfW = flecs_h.ecs_field_is_self(iterSegment, (byte)22);

                            // Fields not owned by the entity share one address; owned fields advance per entity.
                            final long aStep = isSelfA ? aSize : 0;
                            // Cursors restart from each table's column address because they are
                            // declared inside the while loop. Carrying them across tables would
                            // read past the previous table.
                            long aCursor = aCol;
                            if (!isSelfA) {
                                // A shared field is rebased only here, once per table. Inside the
                                // loop only owned fields are rebased, so this call is the sole
                                // place a shared view is pointed at its data.
                                aView.setBaseAddress(aCol);
                            }

                            final long bStep = isSelfB ? bSize : 0;
                            long bCursor = bCol;
                            if (!isSelfB) {
                                bView.setBaseAddress(bCol);
                            }

                            final long cStep = isSelfC ? cSize : 0;
                            long cCursor = cCol;
                            if (!isSelfC) {
                                cView.setBaseAddress(cCol);
                            }

                            final long dStep = isSelfD ? dSize : 0;
                            long dCursor = dCol;
                            if (!isSelfD) {
                                dView.setBaseAddress(dCol);
                            }

                            final long eStep = isSelfE ? eSize : 0;
                            long eCursor = eCol;
                            if (!isSelfE) {
                                eView.setBaseAddress(eCol);
                            }

                            final long fStep = isSelfF ? fSize : 0;
                            long fCursor = fCol;
                            if (!isSelfF) {
                                fView.setBaseAddress(fCol);
                            }

                            final long gStep = isSelfG ? gSize : 0;
                            long gCursor = gCol;
                            if (!isSelfG) {
                                gView.setBaseAddress(gCol);
                            }

                            final long hStep = isSelfH ? hSize : 0;
                            long hCursor = hCol;
                            if (!isSelfH) {
                                hView.setBaseAddress(hCol);
                            }

                            final long iStep = isSelfI ? iSize : 0;
                            long iCursor = iCol;
                            if (!isSelfI) {
                                iView.setBaseAddress(iCol);
                            }

                            final long jStep = isSelfJ ? jSize : 0;
                            long jCursor = jCol;
                            if (!isSelfJ) {
                                jView.setBaseAddress(jCol);
                            }

                            final long kStep = isSelfK ? kSize : 0;
                            long kCursor = kCol;
                            if (!isSelfK) {
                                kView.setBaseAddress(kCol);
                            }

                            final long lStep = isSelfL ? lSize : 0;
                            long lCursor = lCol;
                            if (!isSelfL) {
                                lView.setBaseAddress(lCol);
                            }

                            final long mStep = isSelfM ? mSize : 0;
                            long mCursor = mCol;
                            if (!isSelfM) {
                                mView.setBaseAddress(mCol);
                            }

                            final long nStep = isSelfN ? nSize : 0;
                            long nCursor = nCol;
                            if (!isSelfN) {
                                nView.setBaseAddress(nCol);
                            }

                            final long oStep = isSelfO ? oSize : 0;
                            long oCursor = oCol;
                            if (!isSelfO) {
                                oView.setBaseAddress(oCol);
                            }

                            final long pStep = isSelfP ? pSize : 0;
                            long pCursor = pCol;
                            if (!isSelfP) {
                                pView.setBaseAddress(pCol);
                            }

                            final long qStep = isSelfQ ? qSize : 0;
                            long qCursor = qCol;
                            if (!isSelfQ) {
                                qView.setBaseAddress(qCol);
                            }

                            final long rStep = isSelfR ? rSize : 0;
                            long rCursor = rCol;
                            if (!isSelfR) {
                                rView.setBaseAddress(rCol);
                            }

                            final long sStep = isSelfS ? sSize : 0;
                            long sCursor = sCol;
                            if (!isSelfS) {
                                sView.setBaseAddress(sCol);
                            }

                            final long tStep = isSelfT ? tSize : 0;
                            long tCursor = tCol;
                            if (!isSelfT) {
                                tView.setBaseAddress(tCol);
                            }

                            final long uStep = isSelfU ? uSize : 0;
                            long uCursor = uCol;
                            if (!isSelfU) {
                                uView.setBaseAddress(uCol);
                            }

                            final long vStep = isSelfV ? vSize : 0;
                            long vCursor = vCol;
                            if (!isSelfV) {
                                vView.setBaseAddress(vCol);
                            }

                            final long wStep = isSelfW ? wSize : 0;
                            long wCursor = wCol;
                            if (!isSelfW) {
                                wView.setBaseAddress(wCol);
                            }

                            // One callback per entity. The views must point at the current row
                            // before the call, and the cursors move only after the call returns.
                            for (int i = 0; i < count; i++) {
                                final long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                                // An owned view is rebased for every entity. Skipping this would
                                // hand the callback the previous entity's data.
                                if (isSelfA) {
                                    aView.setBaseAddress(aCursor);
                                }
                                if (isSelfB) {
                                    bView.setBaseAddress(bCursor);
                                }
                                if (isSelfC) {
                                    cView.setBaseAddress(cCursor);
                                }
                                if (isSelfD) {
                                    dView.setBaseAddress(dCursor);
                                }
                                if (isSelfE) {
                                    eView.setBaseAddress(eCursor);
                                }
                                if (isSelfF) {
                                    fView.setBaseAddress(fCursor);
                                }
                                if (isSelfG) {
                                    gView.setBaseAddress(gCursor);
                                }
                                if (isSelfH) {
                                    hView.setBaseAddress(hCursor);
                                }
                                if (isSelfI) {
                                    iView.setBaseAddress(iCursor);
                                }
                                if (isSelfJ) {
                                    jView.setBaseAddress(jCursor);
                                }
                                if (isSelfK) {
                                    kView.setBaseAddress(kCursor);
                                }
                                if (isSelfL) {
                                    lView.setBaseAddress(lCursor);
                                }
                                if (isSelfM) {
                                    mView.setBaseAddress(mCursor);
                                }
                                if (isSelfN) {
                                    nView.setBaseAddress(nCursor);
                                }
                                if (isSelfO) {
                                    oView.setBaseAddress(oCursor);
                                }
                                if (isSelfP) {
                                    pView.setBaseAddress(pCursor);
                                }
                                if (isSelfQ) {
                                    qView.setBaseAddress(qCursor);
                                }
                                if (isSelfR) {
                                    rView.setBaseAddress(rCursor);
                                }
                                if (isSelfS) {
                                    sView.setBaseAddress(sCursor);
                                }
                                if (isSelfT) {
                                    tView.setBaseAddress(tCursor);
                                }
                                if (isSelfU) {
                                    uView.setBaseAddress(uCursor);
                                }
                                if (isSelfV) {
                                    vView.setBaseAddress(vCursor);
                                }
                                if (isSelfW) {
                                    wView.setBaseAddress(wCursor);
                                }
                                // The callback receives the entity id followed by the views in the
                                // same order as the class arguments. All of them are valid only
                                // for the duration of this call.
                                callback.accept(
                                        entityId,
                                        aView,
                                        bView,
                                        cView,
                                        dView,
                                        eView,
                                        fView,
                                        gView,
                                        hView,
                                        iView,
                                        jView,
                                        kView,
                                        lView,
                                        mView,
                                        nView,
                                        oView,
                                        pView,
                                        qView,
                                        rView,
                                        sView,
                                        tView,
                                        uView,
                                        vView,
                                        wView
                                );
                                // Each cursor advances after the callback so the next entity gets
                                // the next row. A step of zero leaves shared fields on their
                                // single value.
                                aCursor += aStep;
                                bCursor += bStep;
                                cCursor += cStep;
                                dCursor += dStep;
                                eCursor += eStep;
                                fCursor += fStep;
                                gCursor += gStep;
                                hCursor += hStep;
                                iCursor += iStep;
                                jCursor += jStep;
                                kCursor += kStep;
                                lCursor += lStep;
                                mCursor += mStep;
                                nCursor += nStep;
                                oCursor += oStep;
                                pCursor += pStep;
                                qCursor += qStep;
                                rCursor += rStep;
                                sCursor += sStep;
                                tCursor += tStep;
                                uCursor += uStep;
                                vCursor += vStep;
                                wCursor += wStep;
                            }
                        }
                    } finally {
                        // Leaving the iteration releases the cache's iteration state on every exit
                        // path. That includes exceptions thrown by the callback.
                        stageWorld.viewCache().exitIteration();
                    }
                },
                this.world.arena());

        // The run action is written into the descriptor before build() so the created system uses
        // it. The stub replaces per-row dispatch with the loop above.
        ecs_system_desc_t.run(this.desc, callbackStub);
        // Builds the system from the fully configured descriptor. This must stay the last step,
        // after the run action has been set.
        return this.build();
    }
    
}
