package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * Holds the world and the native query shared by the iteration methods. Every method that reaches
 * the native query must first check that it has not been destroyed.
 */
public abstract class QueryBase {
   protected final World world;
   protected final MemorySegment querySeg;

   /**
    * Calls the callback once per matched entity with a mutable view for each of 31 components, in
    * argument order. The same view objects are reused for every row and every table, with only
    * their base address moved. A callback must therefore not keep a view, or read it, after its
    * own call returns.
    */
   public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC, AD, AE,
           VA extends ComponentView, VB extends ComponentView, VC extends ComponentView,
           VD extends ComponentView, VE extends ComponentView, VF extends ComponentView,
           VG extends ComponentView, VH extends ComponentView, VI extends ComponentView,
           VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView,
           VM extends ComponentView, VN extends ComponentView, VO extends ComponentView,
           VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView,
           VS extends ComponentView, VT extends ComponentView, VU extends ComponentView,
           VV extends ComponentView, VW extends ComponentView, VX extends ComponentView,
           VY extends ComponentView, VZ extends ComponentView, VAA extends ComponentView,
           VAB extends ComponentView, VAC extends ComponentView, VAD extends ComponentView,
           VAE extends ComponentView> void eachView(
           Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC,
           Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF,
           Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI,
           Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
           Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO,
           Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR,
           Class<S> componentClassS, Class<T> componentClassT, Class<U> componentClassU,
           Class<V> componentClassV, Class<W> componentClassW, Class<X> componentClassX,
           Class<Y> componentClassY, Class<Z> componentClassZ, Class<AA> componentClassAA,
           Class<AB> componentClassAB, Class<AC> componentClassAC, Class<AD> componentClassAD,
           Class<AE> componentClassAE,
           ComponentView31WithIterCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM,
                   VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW, VX, VY, VZ, VAA, VAB, VAC,
                   VAD, VAE> callback) {
      // This check runs before any native call, so a destroyed query fails in Java rather than
      // being handed to ecs_query_iter.
      checkDestroyed();
      // The iterator struct is allocated in this confined arena and is freed when the try block
      // ends. It must therefore stay on this thread and inside this method, and neither it nor the
      // Iter wrapping it may be kept by the callback.
      try (Arena tmpArena = Arena.ofConfined()) {
         MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
         // A zero address would make every later field read point at address 0, so the method
         // fails here before any view is acquired.
         if (iterSeg.address() == 0) throw new IllegalStateException("ecs_query_iter returned a null iterator");

         // Each component is looked up once per call rather than once per table or row. The size
         // it reports is used both to read the field and as the per-row stride.
         Component<?> compA = this.world.componentRegistry().getComponent(componentClassA);
         Component<?> compB = this.world.componentRegistry().getComponent(componentClassB);
         Component<?> compC = this.world.componentRegistry().getComponent(componentClassC);
         Component<?> compD = this.world.componentRegistry().getComponent(componentClassD);
         Component<?> compE = this.world.componentRegistry().getComponent(componentClassE);
         Component<?> compF = this.world.componentRegistry().getComponent(componentClassF);
         Component<?> compG = this.world.componentRegistry().getComponent(componentClassG);
         Component<?> compH = this.world.componentRegistry().getComponent(componentClassH);
         Component<?> compI = this.world.componentRegistry().getComponent(componentClassI);
         Component<?> compJ = this.world.componentRegistry().getComponent(componentClassJ);
         Component<?> compK = this.world.componentRegistry().getComponent(componentClassK);
         Component<?> compL = this.world.componentRegistry().getComponent(componentClassL);
         Component<?> compM = this.world.componentRegistry().getComponent(componentClassM);
         Component<?> compN = this.world.componentRegistry().getComponent(componentClassN);
         Component<?> compO = this.world.componentRegistry().getComponent(componentClassO);
         Component<?> compP = this.world.componentRegistry().getComponent(componentClassP);
         Component<?> compQ = this.world.componentRegistry().getComponent(componentClassQ);
         Component<?> compR = this.world.componentRegistry().getComponent(componentClassR);
         Component<?> compS = this.world.componentRegistry().getComponent(componentClassS);
         Component<?> compT = this.world.componentRegistry().getComponent(componentClassT);
         Component<?> compU = this.world.componentRegistry().getComponent(componentClassU);
         Component<?> compV = this.world.componentRegistry().getComponent(componentClassV);
         Component<?> compW = this.world.componentRegistry().getComponent(componentClassW);
         Component<?> compX = this.world.componentRegistry().getComponent(componentClassX);
         Component<?> compY = this.world.componentRegistry().getComponent(componentClassY);
         Component<?> compZ = this.world.componentRegistry().getComponent(componentClassZ);
         Component<?> compAA = this.world.componentRegistry().getComponent(componentClassAA);
         Component<?> compAB = this.world.componentRegistry().getComponent(componentClassAB);
         Component<?> compAC = this.world.componentRegistry().getComponent(componentClassAC);
         Component<?> compAD = this.world.componentRegistry().getComponent(componentClassAD);
         Component<?> compAE = this.world.componentRegistry().getComponent(componentClassAE);

         long sizeA = compA.size();
         long sizeB = compB.size();
         long sizeC = compC.size();
         long sizeD = compD.size();
         long sizeE = compE.size();
         long sizeF = compF.size();
         long sizeG = compG.size();
         long sizeH = compH.size();
         long sizeI = compI.size();
         long sizeJ = compJ.size();
         long sizeK = compK.size();
         long sizeL = compL.size();
         long sizeM = compM.size();
         long sizeN = compN.size();
         long sizeO = compO.size();
         long sizeP = compP.size();
         long sizeQ = compQ.size();
         long sizeR = compR.size();
         long sizeS = compS.size();
         long sizeT = compT.size();
         long sizeU = compU.size();
         long sizeV = compV.size();
         long sizeW = compW.size();
         long sizeX = compX.size();
         long sizeY = compY.size();
         long sizeZ = compZ.size();
         long sizeAA = compAA.size();
         long sizeAB = compAB.size();
         long sizeAC = compAC.size();
         long sizeAD = compAD.size();
         long sizeAE = compAE.size();

         // Entering is paired with the exit in the finally block, and every acquire happens after
         // entering. If the callback or any acquire throws, iteration is still exited.
         this.world.viewCache().enterIteration();
         try {
            // The cast to a type variable is erased to ComponentView, so it checks nothing more
            // specific. A view of the wrong type only fails where the callback uses it.
            VA vA = (VA) this.world.viewCache().acquireComponentMutView(componentClassA);
            VB vB = (VB) this.world.viewCache().acquireComponentMutView(componentClassB);
            VC vC = (VC) this.world.viewCache().acquireComponentMutView(componentClassC);
            VD vD = (VD) this.world.viewCache().acquireComponentMutView(componentClassD);
            VE vE = (VE) this.world.viewCache().acquireComponentMutView(componentClassE);
            VF vF = (VF) this.world.viewCache().acquireComponentMutView(componentClassF);
            VG vG = (VG) this.world.viewCache().acquireComponentMutView(componentClassG);
            VH vH = (VH) this.world.viewCache().acquireComponentMutView(componentClassH);
            VI vI = (VI) this.world.viewCache().acquireComponentMutView(componentClassI);
            VJ vJ = (VJ) this.world.viewCache().acquireComponentMutView(componentClassJ);
            VK vK = (VK) this.world.viewCache().acquireComponentMutView(componentClassK);
            VL vL = (VL) this.world.viewCache().acquireComponentMutView(componentClassL);
            VM vM = (VM) this.world.viewCache().acquireComponentMutView(componentClassM);
            VN vN = (VN) this.world.viewCache().acquireComponentMutView(componentClassN);
            VO vO = (VO) this.world.viewCache().acquireComponentMutView(componentClassO);
            VP vP = (VP) this.world.viewCache().acquireComponentMutView(componentClassP);
            VQ vQ = (VQ) this.world.viewCache().acquireComponentMutView(componentClassQ);
            VR vR = (VR) this.world.viewCache().acquireComponentMutView(componentClassR);
            VS vS = (VS) this.world.viewCache().acquireComponentMutView(componentClassS);
            VT vT = (VT) this.world.viewCache().acquireComponentMutView(componentClassT);
            VU vU = (VU) this.world.viewCache().acquireComponentMutView(componentClassU);
            VV vV = (VV) this.world.viewCache().acquireComponentMutView(componentClassV);
            VW vW = (VW) this.world.viewCache().acquireComponentMutView(componentClassW);
            VX vX = (VX) this.world.viewCache().acquireComponentMutView(componentClassX);
            VY vY = (VY) this.world.viewCache().acquireComponentMutView(componentClassY);
            VZ vZ = (VZ) this.world.viewCache().acquireComponentMutView(componentClassZ);
            VAA vAA = (VAA) this.world.viewCache().acquireComponentMutView(componentClassAA);
            VAB vAB = (VAB) this.world.viewCache().acquireComponentMutView(componentClassAB);
            VAC vAC = (VAC) this.world.viewCache().acquireComponentMutView(componentClassAC);
            VAD vAD = (VAD) this.world.viewCache().acquireComponentMutView(componentClassAD);
            VAE vAE = (VAE) this.world.viewCache().acquireComponentMutView(componentClassAE);
            // One Iter wraps the native iterator for the whole loop instead of allocating one per
            // table. It is re-bound each time ecs_iter_next advances.
            Iter reusableIter = new Iter(iterSeg, this.world);

            // Each successful ecs_iter_next moves to the next matched table, and a false result
            // ends the loop. The field pointers, self flags and count below are valid only for the
            // current table and are re-read every round.
            while (flecs_h.ecs_iter_next(iterSeg)) {
               reusableIter.setIterSeg(iterSeg);

               // The byte argument is the field index, and it follows argument order:
               // componentClassA is field 0 and componentClassAE is field 30. The query's terms
               // must be declared in that same order, and each size must equal the size of the
               // component actually in that field.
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
               long baseO = flecs_h.ecs_field_w_size(iterSeg, sizeO, (byte) 14).address();
               long baseP = flecs_h.ecs_field_w_size(iterSeg, sizeP, (byte) 15).address();
               long baseQ = flecs_h.ecs_field_w_size(iterSeg, sizeQ, (byte) 16).address();
               long baseR = flecs_h.ecs_field_w_size(iterSeg, sizeR, (byte) 17).address();
               long baseS = flecs_h.ecs_field_w_size(iterSeg, sizeS, (byte) 18).address();
               long baseT = flecs_h.ecs_field_w_size(iterSeg, sizeT, (byte) 19).address();
               long baseU = flecs_h.ecs_field_w_size(iterSeg, sizeU, (byte) 20).address();
               long baseV = flecs_h.ecs_field_w_size(iterSeg, sizeV, (byte) 21).address();
               long baseW = flecs_h.ecs_field_w_size(iterSeg, sizeW, (byte) 22).address();
               long baseX = flecs_h.ecs_field_w_size(iterSeg, sizeX, (byte) 23).address();
               long baseY = flecs_h.ecs_field_w_size(iterSeg, sizeY, (byte) 24).address();
               long baseZ = flecs_h.ecs_field_w_size(iterSeg, sizeZ, (byte) 25).address();
               long baseAA = flecs_h.ecs_field_w_size(iterSeg, sizeAA, (byte) 26).address();
               long baseAB = flecs_h.ecs_field_w_size(iterSeg, sizeAB, (byte) 27).address();
               long baseAC = flecs_h.ecs_field_w_size(iterSeg, sizeAC, (byte) 28).address();
               long baseAD = flecs_h.ecs_field_w_size(iterSeg, sizeAD, (byte) 29).address();
               long baseAE = flecs_h.ecs_field_w_size(iterSeg, sizeAE, (byte) 30).address();

               // This is the number of entities in the current table. When it is 0 the row loop
               // does not run, though views for fields that are not self have already been
               // repointed.
               int count = ecs_iter_t.count(iterSeg);

               // A self field has one value per entity in the matched table, laid out back to
               // back. A field that is not self comes from another source and supplies one value
               // shared by every row of this table, so it must not be strided.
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
               boolean isSelfO = flecs_h.ecs_field_is_self(iterSeg, (byte) 14);
               boolean isSelfP = flecs_h.ecs_field_is_self(iterSeg, (byte) 15);
               boolean isSelfQ = flecs_h.ecs_field_is_self(iterSeg, (byte) 16);
               boolean isSelfR = flecs_h.ecs_field_is_self(iterSeg, (byte) 17);
               boolean isSelfS = flecs_h.ecs_field_is_self(iterSeg, (byte) 18);
               boolean isSelfT = flecs_h.ecs_field_is_self(iterSeg, (byte) 19);
               boolean isSelfU = flecs_h.ecs_field_is_self(iterSeg, (byte) 20);
               boolean isSelfV = flecs_h.ecs_field_is_self(iterSeg, (byte) 21);
               boolean isSelfW = flecs_h.ecs_field_is_self(iterSeg, (byte) 22);
               boolean isSelfX = flecs_h.ecs_field_is_self(iterSeg, (byte) 23);
               boolean isSelfY = flecs_h.ecs_field_is_self(iterSeg, (byte) 24);
               boolean isSelfZ = flecs_h.ecs_field_is_self(iterSeg, (byte) 25);
               boolean isSelfAA = flecs_h.ecs_field_is_self(iterSeg, (byte) 26);
               boolean isSelfAB = flecs_h.ecs_field_is_self(iterSeg, (byte) 27);
               boolean isSelfAC = flecs_h.ecs_field_is_self(iterSeg, (byte) 28);
               boolean isSelfAD = flecs_h.ecs_field_is_self(iterSeg, (byte) 29);
               boolean isSelfAE = flecs_h.ecs_field_is_self(iterSeg, (byte) 30);

               // A step of sizeA moves one element per row, while a step of 0 keeps every row on
               // the same value. A view whose field is not self is pointed at that single value
               // once per table here and is not touched again inside the row loop. For example,
               // with sizeA 8, three rows and a self field based at 1000, the view sees 1000, 1008
               // and 1016.
               long stepA = isSelfA ? sizeA : 0;
               long addrA = baseA;
               if (!isSelfA) vA.setBaseAddress(baseA);
               long stepB = isSelfB ? sizeB : 0;
               long addrB = baseB;
               if (!isSelfB) vB.setBaseAddress(baseB);
               long stepC = isSelfC ? sizeC : 0;
               long addrC = baseC;
               if (!isSelfC) vC.setBaseAddress(baseC);
               long stepD = isSelfD ? sizeD : 0;
               long addrD = baseD;
               if (!isSelfD) vD.setBaseAddress(baseD);
               long stepE = isSelfE ? sizeE : 0;
               long addrE = baseE;
               if (!isSelfE) vE.setBaseAddress(baseE);
               long stepF = isSelfF ? sizeF : 0;
               long addrF = baseF;
               if (!isSelfF) vF.setBaseAddress(baseF);
               long stepG = isSelfG ? sizeG : 0;
               long addrG = baseG;
               if (!isSelfG) vG.setBaseAddress(baseG);
               long stepH = isSelfH ? sizeH : 0;
               long addrH = baseH;
               if (!isSelfH) vH.setBaseAddress(baseH);
               long stepI = isSelfI ? sizeI : 0;
               long addrI = baseI;
               if (!isSelfI) vI.setBaseAddress(baseI);
               long stepJ = isSelfJ ? sizeJ : 0;
               long addrJ = baseJ;
               if (!isSelfJ) vJ.setBaseAddress(baseJ);
               long stepK = isSelfK ? sizeK : 0;
               long addrK = baseK;
               if (!isSelfK) vK.setBaseAddress(baseK);
               long stepL = isSelfL ? sizeL : 0;
               long addrL = baseL;
               if (!isSelfL) vL.setBaseAddress(baseL);
               long stepM = isSelfM ? sizeM : 0;
               long addrM = baseM;
               if (!isSelfM) vM.setBaseAddress(baseM);
               long stepN = isSelfN ? sizeN : 0;
               long addrN = baseN;
               if (!isSelfN) vN.setBaseAddress(baseN);
               long stepO = isSelfO ? sizeO : 0;
               long addrO = baseO;
               if (!isSelfO) vO.setBaseAddress(baseO);
               long stepP = isSelfP ? sizeP : 0;
               long addrP = baseP;
               if (!isSelfP) vP.setBaseAddress(baseP);
               long stepQ = isSelfQ ? sizeQ : 0;
               long addrQ = baseQ;
               if (!isSelfQ) vQ.setBaseAddress(baseQ);
               long stepR = isSelfR ? sizeR : 0;
               long addrR = baseR;
               if (!isSelfR) vR.setBaseAddress(baseR);
               long stepS = isSelfS ? sizeS : 0;
               long addrS = baseS;
               if (!isSelfS) vS.setBaseAddress(baseS);
               long stepT = isSelfT ? sizeT : 0;
               long addrT = baseT;
               if (!isSelfT) vT.setBaseAddress(baseT);
               long stepU = isSelfU ? sizeU : 0;
               long addrU = baseU;
               if (!isSelfU) vU.setBaseAddress(baseU);
               long stepV = isSelfV ? sizeV : 0;
               long addrV = baseV;
               if (!isSelfV) vV.setBaseAddress(baseV);
               long stepW = isSelfW ? sizeW : 0;
               long addrW = baseW;
               if (!isSelfW) vW.setBaseAddress(baseW);
               long stepX = isSelfX ? sizeX : 0;
               long addrX = baseX;
               if (!isSelfX) vX.setBaseAddress(baseX);
               long stepY = isSelfY ? sizeY : 0;
               long addrY = baseY;
               if (!isSelfY) vY.setBaseAddress(baseY);
               long stepZ_ = isSelfZ ? sizeZ : 0;
               long addrZ_ = baseZ;
               if (!isSelfZ) vZ.setBaseAddress(baseZ);
               long stepAA_ = isSelfAA ? sizeAA : 0;
               long addrAA = baseAA;
               if (!isSelfAA) vAA.setBaseAddress(baseAA);
               long stepAB_ = isSelfAB ? sizeAB : 0;
               long addrAB = baseAB;
               if (!isSelfAB) vAB.setBaseAddress(baseAB);
               long stepAC_ = isSelfAC ? sizeAC : 0;
               long addrAC = baseAC;
               if (!isSelfAC) vAC.setBaseAddress(baseAC);
               long stepAD_ = isSelfAD ? sizeAD : 0;
               long addrAD = baseAD;
               if (!isSelfAD) vAD.setBaseAddress(baseAD);
               long stepAE_ = isSelfAE ? sizeAE : 0;
               long addrAE = baseAE;
               if (!isSelfAE) vAE.setBaseAddress(baseAE);

               // Self views are repointed before each callback so that row i sees its own element.
               // Views for fields that are not self keep the address set once for the table.
               for (int i = 0; i < count; i++) {
                  if (isSelfA) vA.setBaseAddress(addrA);
                  if (isSelfB) vB.setBaseAddress(addrB);
                  if (isSelfC) vC.setBaseAddress(addrC);
                  if (isSelfD) vD.setBaseAddress(addrD);
                  if (isSelfE) vE.setBaseAddress(addrE);
                  if (isSelfF) vF.setBaseAddress(addrF);
                  if (isSelfG) vG.setBaseAddress(addrG);
                  if (isSelfH) vH.setBaseAddress(addrH);
                  if (isSelfI) vI.setBaseAddress(addrI);
                  if (isSelfJ) vJ.setBaseAddress(addrJ);
                  if (isSelfK) vK.setBaseAddress(addrK);
                  if (isSelfL) vL.setBaseAddress(addrL);
                  if (isSelfM) vM.setBaseAddress(addrM);
                  if (isSelfN) vN.setBaseAddress(addrN);
                  if (isSelfO) vO.setBaseAddress(addrO);
                  if (isSelfP) vP.setBaseAddress(addrP);
                  if (isSelfQ) vQ.setBaseAddress(addrQ);
                  if (isSelfR) vR.setBaseAddress(addrR);
                  if (isSelfS) vS.setBaseAddress(addrS);
                  if (isSelfT) vT.setBaseAddress(addrT);
                  if (isSelfU) vU.setBaseAddress(addrU);
                  if (isSelfV) vV.setBaseAddress(addrV);
                  if (isSelfW) vW.setBaseAddress(addrW);
                  if (isSelfX) vX.setBaseAddress(addrX);
                  if (isSelfY) vY.setBaseAddress(addrY);
                  if (isSelfZ) vZ.setBaseAddress(addrZ_);
                  if (isSelfAA) vAA.setBaseAddress(addrAA);
                  if (isSelfAB) vAB.setBaseAddress(addrAB);
                  if (isSelfAC) vAC.setBaseAddress(addrAC);
                  if (isSelfAD) vAD.setBaseAddress(addrAD);
                  if (isSelfAE) vAE.setBaseAddress(addrAE);

                  // Every call receives the same Iter and view instances. Only the row index i and
                  // the views' base addresses differ between calls.
                  callback.accept(reusableIter, i, vA, vB, vC, vD, vE, vF, vG,
                          vH, vI, vJ, vK, vL, vM, vN, vO, vP, vQ, vR, vS, vT,
                          vU, vV, vW, vX, vY, vZ, vAA, vAB, vAC, vAD, vAE);

                  // Advancing after the callback keeps the addresses of row i in place for the
                  // whole call. For a field that is not self, the step is 0, so its address never
                  // changes.
                  addrA += stepA;
                  addrB += stepB;
                  addrC += stepC;
                  addrD += stepD;
                  addrE += stepE;
                  addrF += stepF;
                  addrG += stepG;
                  addrH += stepH;
                  addrI += stepI;
                  addrJ += stepJ;
                  addrK += stepK;
                  addrL += stepL;
                  addrM += stepM;
                  addrN += stepN;
                  addrO += stepO;
                  addrP += stepP;
                  addrQ += stepQ;
                  addrR += stepR;
                  addrS += stepS;
                  addrT += stepT;
                  addrU += stepU;
                  addrV += stepV;
                  addrW += stepW;
                  addrX += stepX;
                  addrY += stepY;
                  addrZ_ += stepZ_;
                  addrAA += stepAA_;
                  addrAB += stepAB_;
                  addrAC += stepAC_;
                  addrAD += stepAD_;
                  addrAE += stepAE_;
               }
            }
         } finally {
            // This runs inside the arena's try block, before the arena closes, and on both normal
            // and exceptional exit.
            this.world.viewCache().exitIteration();
         }
      }
   }
}
