package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

/**
 * Base for system builders. The native system descriptor is held in desc, and the builder methods
 * fill it in before build() is called.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {
	protected final MemorySegment desc;

	// Registers a run callback that walks every matched row and hands the callback one view per component,
	// then builds the system.
	public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC, AD, AE, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView, VU extends ComponentView, VV extends ComponentView, VW extends ComponentView, VX extends ComponentView, VY extends ComponentView, VZ extends ComponentView, VAA extends ComponentView, VAB extends ComponentView, VAC extends ComponentView, VAD extends ComponentView, VAE extends ComponentView> FlecsSystem eachView(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL, Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT, Class<U> componentClassU, Class<V> componentClassV, Class<W> componentClassW, Class<X> componentClassX, Class<Y> componentClassY, Class<Z> componentClassZ, Class<AA> componentClassAA, Class<AB> componentClassAB, Class<AC> componentClassAC, Class<AD> componentClassAD, Class<AE> componentClassAE, ComponentView31WithIterCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW, VX, VY, VZ, VAA, VAB, VAC, VAD, VAE> callback) {
		// Run at build time, so a class the registry cannot resolve fails here rather than inside
		// the native callback.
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
		Component<?> componentO = this.world.componentRegistry().getComponent(componentClassO);
		Component<?> componentP = this.world.componentRegistry().getComponent(componentClassP);
		Component<?> componentQ = this.world.componentRegistry().getComponent(componentClassQ);
		Component<?> componentR = this.world.componentRegistry().getComponent(componentClassR);
		Component<?> componentS = this.world.componentRegistry().getComponent(componentClassS);
		Component<?> componentT = this.world.componentRegistry().getComponent(componentClassT);
		Component<?> componentU = this.world.componentRegistry().getComponent(componentClassU);
		Component<?> componentV = this.world.componentRegistry().getComponent(componentClassV);
		Component<?> componentW = this.world.componentRegistry().getComponent(componentClassW);
		Component<?> componentX = this.world.componentRegistry().getComponent(componentClassX);
		Component<?> componentY = this.world.componentRegistry().getComponent(componentClassY);
		Component<?> componentZ = this.world.componentRegistry().getComponent(componentClassZ);
		Component<?> componentAA = this.world.componentRegistry().getComponent(componentClassAA);
		Component<?> componentAB = this.world.componentRegistry().getComponent(componentClassAB);
		Component<?> componentAC = this.world.componentRegistry().getComponent(componentClassAC);
		Component<?> componentAD = this.world.componentRegistry().getComponent(componentClassAD);
		Component<?> componentAE = this.world.componentRegistry().getComponent(componentClassAE);
		// Each size serves two roles: the element size passed to ecs_field_w_size, and the byte
		// stride between consecutive rows of a self-owned field.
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
		long sizeT = componentT.size();
		long sizeU = componentU.size();
		long sizeV = componentV.size();
		long sizeW = componentW.size();
		long sizeX = componentX.size();
		long sizeY = componentY.size();
		long sizeZ = componentZ.size();
		long sizeAA = componentAA.size();
		long sizeAB = componentAB.size();
		long sizeAC = componentAC.size();
		long sizeAD = componentAD.size();
		long sizeAE = componentAE.size();
		// The stub is allocated in the world arena, so it stays callable for as long as that arena
		// lives. It captures the classes, sizes and callback by value.
		MemorySegment callbackStub = ecs_run_action_t.allocate(
			iterSegment -> {
				// The view cache comes from the world attached to this iterator, not from
				// this.world. Each stage therefore works with its own cached views.
				World stageWorld = this.iterFor(iterSegment).world();
				// Paired with exitIteration in the finally block, so the cache leaves iteration
				// mode even if the callback throws.
				stageWorld.viewCache().enterIteration();
				try {
					// Views are acquired once per run invocation and reused for every table and
					// every row. The casts are unchecked, so the view type the cache returns for
					// each class must match the type the callback declares. Otherwise a
					// ClassCastException surfaces inside the callback.
					VA viewA = (VA) stageWorld.viewCache().acquireComponentMutView(componentClassA);
					VB viewB = (VB) stageWorld.viewCache().acquireComponentMutView(componentClassB);
					VC viewC = (VC) stageWorld.viewCache().acquireComponentMutView(componentClassC);
					VD viewD = (VD) stageWorld.viewCache().acquireComponentMutView(componentClassD);
					VE viewE = (VE) stageWorld.viewCache().acquireComponentMutView(componentClassE);
					VF viewF = (VF) stageWorld.viewCache().acquireComponentMutView(componentClassF);
					VG viewG = (VG) stageWorld.viewCache().acquireComponentMutView(componentClassG);
					VH viewH = (VH) stageWorld.viewCache().acquireComponentMutView(componentClassH);
					VI viewI = (VI) stageWorld.viewCache().acquireComponentMutView(componentClassI);
					VJ viewJ = (VJ) stageWorld.viewCache().acquireComponentMutView(componentClassJ);
					VK viewK = (VK) stageWorld.viewCache().acquireComponentMutView(componentClassK);
					VL viewL = (VL) stageWorld.viewCache().acquireComponentMutView(componentClassL);
					VM viewM = (VM) stageWorld.viewCache().acquireComponentMutView(componentClassM);
					VN viewN = (VN) stageWorld.viewCache().acquireComponentMutView(componentClassN);
					VO viewO = (VO) stageWorld.viewCache().acquireComponentMutView(componentClassO);
					VP viewP = (VP) stageWorld.viewCache().acquireComponentMutView(componentClassP);
					VQ viewQ = (VQ) stageWorld.viewCache().acquireComponentMutView(componentClassQ);
					VR viewR = (VR) stageWorld.viewCache().acquireComponentMutView(componentClassR);
					VS viewS = (VS) stageWorld.viewCache().acquireComponentMutView(componentClassS);
					VT viewT = (VT) stageWorld.viewCache().acquireComponentMutView(componentClassT);
					VU viewU = (VU) stageWorld.viewCache().acquireComponentMutView(componentClassU);
					VV viewV = (VV) stageWorld.viewCache().acquireComponentMutView(componentClassV);
					VW viewW = (VW) stageWorld.viewCache().acquireComponentMutView(componentClassW);
					VX viewX = (VX) stageWorld.viewCache().acquireComponentMutView(componentClassX);
					VY viewY = (VY) stageWorld.viewCache().acquireComponentMutView(componentClassY);
					VZ viewZ = (VZ) stageWorld.viewCache().acquireComponentMutView(componentClassZ);
					VAA viewAA = (VAA) stageWorld.viewCache().acquireComponentMutView(componentClassAA);
					VAB viewAB = (VAB) stageWorld.viewCache().acquireComponentMutView(componentClassAB);
					VAC viewAC = (VAC) stageWorld.viewCache().acquireComponentMutView(componentClassAC);
					VAD viewAD = (VAD) stageWorld.viewCache().acquireComponentMutView(componentClassAD);
					VAE viewAE = (VAE) stageWorld.viewCache().acquireComponentMutView(componentClassAE);
					// This run action drives iteration itself. It keeps calling ecs_iter_next
					// until the native iterator reports no more tables.
					while (flecs_h.ecs_iter_next(iterSegment)) {
						// Fetched once per table rather than per row, so every row in the same
						// table receives the same Iter object.
						Iter iter = this.iterFor(iterSegment);
						// Field indexes 0 to 30 follow argument order and fit in a byte. Each base
						// is the address of the first row's value in this table, or of the single
						// shared value for a non-self field.
						long baseA = flecs_h.ecs_field_w_size(iterSegment, sizeA, (byte) 0).address();
						long baseB = flecs_h.ecs_field_w_size(iterSegment, sizeB, (byte) 1).address();
						long baseC = flecs_h.ecs_field_w_size(iterSegment, sizeC, (byte) 2).address();
						long baseD = flecs_h.ecs_field_w_size(iterSegment, sizeD, (byte) 3).address();
						long baseE = flecs_h.ecs_field_w_size(iterSegment, sizeE, (byte) 4).address();
						long baseF = flecs_h.ecs_field_w_size(iterSegment, sizeF, (byte) 5).address();
						long baseG = flecs_h.ecs_field_w_size(iterSegment, sizeG, (byte) 6).address();
						long baseH = flecs_h.ecs_field_w_size(iterSegment, sizeH, (byte) 7).address();
						long baseI = flecs_h.ecs_field_w_size(iterSegment, sizeI, (byte) 8).address();
						long baseJ = flecs_h.ecs_field_w_size(iterSegment, sizeJ, (byte) 9).address();
						long baseK = flecs_h.ecs_field_w_size(iterSegment, sizeK, (byte) 10).address();
						long baseL = flecs_h.ecs_field_w_size(iterSegment, sizeL, (byte) 11).address();
						long baseM = flecs_h.ecs_field_w_size(iterSegment, sizeM, (byte) 12).address();
						long baseN = flecs_h.ecs_field_w_size(iterSegment, sizeN, (byte) 13).address();
						long baseO = flecs_h.ecs_field_w_size(iterSegment, sizeO, (byte) 14).address();
						long baseP = flecs_h.ecs_field_w_size(iterSegment, sizeP, (byte) 15).address();
						long baseQ = flecs_h.ecs_field_w_size(iterSegment, sizeQ, (byte) 16).address();
						long baseR = flecs_h.ecs_field_w_size(iterSegment, sizeR, (byte) 17).address();
						long baseS = flecs_h.ecs_field_w_size(iterSegment, sizeS, (byte) 18).address();
						long baseT = flecs_h.ecs_field_w_size(iterSegment, sizeT, (byte) 19).address();
						long baseU = flecs_h.ecs_field_w_size(iterSegment, sizeU, (byte) 20).address();
						long baseV = flecs_h.ecs_field_w_size(iterSegment, sizeV, (byte) 21).address();
						long baseW = flecs_h.ecs_field_w_size(iterSegment, sizeW, (byte) 22).address();
						long baseX = flecs_h.ecs_field_w_size(iterSegment, sizeX, (byte) 23).address();
						long baseY = flecs_h.ecs_field_w_size(iterSegment, sizeY, (byte) 24).address();
						long baseZ = flecs_h.ecs_field_w_size(iterSegment, sizeZ, (byte) 25).address();
						long baseAA = flecs_h.ecs_field_w_size(iterSegment, sizeAA, (byte) 26).address();
						long baseAB = flecs_h.ecs_field_w_size(iterSegment, sizeAB, (byte) 27).address();
						long baseAC = flecs_h.ecs_field_w_size(iterSegment, sizeAC, (byte) 28).address();
						long baseAD = flecs_h.ecs_field_w_size(iterSegment, sizeAD, (byte) 29).address();
						long baseAE = flecs_h.ecs_field_w_size(iterSegment, sizeAE, (byte) 30).address();
						// Number of rows in the current table. When it is zero, the row loop below
						// does not run and the callback is not called for this table.
						int count = ecs_iter_t.count(iterSegment);
						// A field that is not self was matched on another entity. One value then
						// serves every row, rather than one value per row.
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
						boolean isSelfT = flecs_h.ecs_field_is_self(iterSegment, (byte) 19);
						boolean isSelfU = flecs_h.ecs_field_is_self(iterSegment, (byte) 20);
						boolean isSelfV = flecs_h.ecs_field_is_self(iterSegment, (byte) 21);
						boolean isSelfW = flecs_h.ecs_field_is_self(iterSegment, (byte) 22);
						boolean isSelfX = flecs_h.ecs_field_is_self(iterSegment, (byte) 23);
						boolean isSelfY = flecs_h.ecs_field_is_self(iterSegment, (byte) 24);
						boolean isSelfZ = flecs_h.ecs_field_is_self(iterSegment, (byte) 25);
						boolean isSelfAA = flecs_h.ecs_field_is_self(iterSegment, (byte) 26);
						boolean isSelfAB = flecs_h.ecs_field_is_self(iterSegment, (byte) 27);
						boolean isSelfAC = flecs_h.ecs_field_is_self(iterSegment, (byte) 28);
						boolean isSelfAD = flecs_h.ecs_field_is_self(iterSegment, (byte) 29);
						boolean isSelfAE = flecs_h.ecs_field_is_self(iterSegment, (byte) 30);
						// Self fields step by their size, while shared fields step by 0. Example:
						// with size 12 and base 1000, a self view points at 1000, 1012, 1024 for
						// rows 0, 1, 2. A shared view stays at 1000 and is set once here, outside
						// the row loop.
						long stepA = isSelfA ? sizeA : 0L;
						long cursorA = baseA;
						if (!isSelfA) viewA.setBaseAddress(baseA);
						long stepB = isSelfB ? sizeB : 0L;
						long cursorB = baseB;
						if (!isSelfB) viewB.setBaseAddress(baseB);
						long stepC = isSelfC ? sizeC : 0L;
						long cursorC = baseC;
						if (!isSelfC) viewC.setBaseAddress(baseC);
						long stepD = isSelfD ? sizeD : 0L;
						long cursorD = baseD;
						if (!isSelfD) viewD.setBaseAddress(baseD);
						long stepE = isSelfE ? sizeE : 0L;
						long cursorE = baseE;
						if (!isSelfE) viewE.setBaseAddress(baseE);
						long stepF = isSelfF ? sizeF : 0L;
						long cursorF = baseF;
						if (!isSelfF) viewF.setBaseAddress(baseF);
						long stepG = isSelfG ? sizeG : 0L;
						long cursorG = baseG;
						if (!isSelfG) viewG.setBaseAddress(baseG);
						long stepH = isSelfH ? sizeH : 0L;
						long cursorH = baseH;
						if (!isSelfH) viewH.setBaseAddress(baseH);
						long stepI = isSelfI ? sizeI : 0L;
						long cursorI = baseI;
						if (!isSelfI) viewI.setBaseAddress(baseI);
						long stepJ = isSelfJ ? sizeJ : 0L;
						long cursorJ = baseJ;
						if (!isSelfJ) viewJ.setBaseAddress(baseJ);
						long stepK = isSelfK ? sizeK : 0L;
						long cursorK = baseK;
						if (!isSelfK) viewK.setBaseAddress(baseK);
						long stepL = isSelfL ? sizeL : 0L;
						long cursorL = baseL;
						if (!isSelfL) viewL.setBaseAddress(baseL);
						long stepM = isSelfM ? sizeM : 0L;
						long cursorM = baseM;
						if (!isSelfM) viewM.setBaseAddress(baseM);
						long stepN = isSelfN ? sizeN : 0L;
						long cursorN = baseN;
						if (!isSelfN) viewN.setBaseAddress(baseN);
						long stepO = isSelfO ? sizeO : 0L;
						long cursorO = baseO;
						if (!isSelfO) viewO.setBaseAddress(baseO);
						long stepP = isSelfP ? sizeP : 0L;
						long cursorP = baseP;
						if (!isSelfP) viewP.setBaseAddress(baseP);
						long stepQ = isSelfQ ? sizeQ : 0L;
						long cursorQ = baseQ;
						if (!isSelfQ) viewQ.setBaseAddress(baseQ);
						long stepR = isSelfR ? sizeR : 0L;
						long cursorR = baseR;
						if (!isSelfR) viewR.setBaseAddress(baseR);
						long stepS = isSelfS ? sizeS : 0L;
						long cursorS = baseS;
						if (!isSelfS) viewS.setBaseAddress(baseS);
						long stepT = isSelfT ? sizeT : 0L;
						long cursorT = baseT;
						if (!isSelfT) viewT.setBaseAddress(baseT);
						long stepU = isSelfU ? sizeU : 0L;
						long cursorU = baseU;
						if (!isSelfU) viewU.setBaseAddress(baseU);
						long stepV = isSelfV ? sizeV : 0L;
						long cursorV = baseV;
						if (!isSelfV) viewV.setBaseAddress(baseV);
						long stepW = isSelfW ? sizeW : 0L;
						long cursorW = baseW;
						if (!isSelfW) viewW.setBaseAddress(baseW);
						long stepX = isSelfX ? sizeX : 0L;
						long cursorX = baseX;
						if (!isSelfX) viewX.setBaseAddress(baseX);
						long stepY = isSelfY ? sizeY : 0L;
						long cursorY = baseY;
						if (!isSelfY) viewY.setBaseAddress(baseY);
						long stepZ = isSelfZ ? sizeZ : 0L;
						long cursorZ = baseZ;
						if (!isSelfZ) viewZ.setBaseAddress(baseZ);
						long stepAA = isSelfAA ? sizeAA : 0L;
						long cursorAA = baseAA;
						if (!isSelfAA) viewAA.setBaseAddress(baseAA);
						long stepAB = isSelfAB ? sizeAB : 0L;
						long cursorAB = baseAB;
						if (!isSelfAB) viewAB.setBaseAddress(baseAB);
						long stepAC = isSelfAC ? sizeAC : 0L;
						long cursorAC = baseAC;
						if (!isSelfAC) viewAC.setBaseAddress(baseAC);
						long stepAD = isSelfAD ? sizeAD : 0L;
						long cursorAD = baseAD;
						if (!isSelfAD) viewAD.setBaseAddress(baseAD);
						long stepAE = isSelfAE ? sizeAE : 0L;
						long cursorAE = baseAE;
						if (!isSelfAE) viewAE.setBaseAddress(baseAE);
						// Only self views are repositioned per row. Shared views keep the address
						// set above for the whole table.
						for (int i = 0; i < count; ++i) {
							if (isSelfA) viewA.setBaseAddress(cursorA);
							if (isSelfB) viewB.setBaseAddress(cursorB);
							if (isSelfC) viewC.setBaseAddress(cursorC);
							if (isSelfD) viewD.setBaseAddress(cursorD);
							if (isSelfE) viewE.setBaseAddress(cursorE);
							if (isSelfF) viewF.setBaseAddress(cursorF);
							if (isSelfG) viewG.setBaseAddress(cursorG);
							if (isSelfH) viewH.setBaseAddress(cursorH);
							if (isSelfI) viewI.setBaseAddress(cursorI);
							if (isSelfJ) viewJ.setBaseAddress(cursorJ);
							if (isSelfK) viewK.setBaseAddress(cursorK);
							if (isSelfL) viewL.setBaseAddress(cursorL);
							if (isSelfM) viewM.setBaseAddress(cursorM);
							if (isSelfN) viewN.setBaseAddress(cursorN);
							if (isSelfO) viewO.setBaseAddress(cursorO);
							if (isSelfP) viewP.setBaseAddress(cursorP);
							if (isSelfQ) viewQ.setBaseAddress(cursorQ);
							if (isSelfR) viewR.setBaseAddress(cursorR);
							if (isSelfS) viewS.setBaseAddress(cursorS);
							if (isSelfT) viewT.setBaseAddress(cursorT);
							if (isSelfU) viewU.setBaseAddress(cursorU);
							if (isSelfV) viewV.setBaseAddress(cursorV);
							if (isSelfW) viewW.setBaseAddress(cursorW);
							if (isSelfX) viewX.setBaseAddress(cursorX);
							if (isSelfY) viewY.setBaseAddress(cursorY);
							if (isSelfZ) viewZ.setBaseAddress(cursorZ);
							if (isSelfAA) viewAA.setBaseAddress(cursorAA);
							if (isSelfAB) viewAB.setBaseAddress(cursorAB);
							if (isSelfAC) viewAC.setBaseAddress(cursorAC);
							if (isSelfAD) viewAD.setBaseAddress(cursorAD);
							if (isSelfAE) viewAE.setBaseAddress(cursorAE);
							// The callback receives the same view instances on every row, and they
							// are moved afterwards. A view kept past this call will read whatever
							// row it is pointed at next, not the row it was handed for.
							callback.accept(iter, i, viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH, viewI, viewJ, viewK, viewL, viewM, viewN, viewO, viewP, viewQ, viewR, viewS, viewT, viewU, viewV, viewW, viewX, viewY, viewZ, viewAA, viewAB, viewAC, viewAD, viewAE);
							// Cursors advance only after the callback, so row i always sees base +
							// i * size. For shared fields the step is 0, so they stay in place.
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
							cursorO += stepO;
							cursorP += stepP;
							cursorQ += stepQ;
							cursorR += stepR;
							cursorS += stepS;
							cursorT += stepT;
							cursorU += stepU;
							cursorV += stepV;
							cursorW += stepW;
							cursorX += stepX;
							cursorY += stepY;
							cursorZ += stepZ;
							cursorAA += stepAA;
							cursorAB += stepAB;
							cursorAC += stepAC;
							cursorAD += stepAD;
							cursorAE += stepAE;
						}
					}
				} finally {
					// Runs on both normal exit and exceptions thrown by the callback or the native
					// calls above.
					stageWorld.viewCache().exitIteration();
				}
			},
			this.world.arena()
		);
		// The stub is written into the descriptor's run slot before build() reads the descriptor.
		// Calling build() before this line would register the system without this callback.
		ecs_system_desc_t.run(this.desc, callbackStub);
		return this.build();
	}

}
