package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * Base for queries: keeps the owning world and the native query handle that the iteration methods
 * pass to flecs.
 */
public abstract class QueryBase {

	protected final World world;
	/**
	 * Native query handle; every native call here pairs it with world.worldSeg(), so both must
	 * belong to the same world.
	 */
	protected final MemorySegment querySeg;

	/**
	 * Visits every entity matched by the query and calls callback once per entity with the
	 * iterator, the row index within the current table and 23 component values. The classes map to
	 * field indexes by position, so componentClassA must describe query term 0 and componentClassW
	 * term 22; a different order reads the wrong columns.
	 */
	public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W> void each(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC,
	                                                                                       Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF,
	                                                                                       Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI,
	                                                                                       Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
	                                                                                       Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO,
	                                                                                       Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR,
	                                                                                       Class<S> componentClassS, Class<T> componentClassT, Class<U> componentClassU,
	                                                                                       Class<V> componentClassV, Class<W> componentClassW,
	                                                                                       Component23WithIterCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W> callback) {
		// Fails before any native call if the query was already destroyed.
		checkDestroyed();

		// ecs_query_iter returns the iterator struct by value, so it is copied into this confined
		// arena. The struct is freed when the try block exits and can be touched only by this
		// thread, so neither iterSeg nor iter may outlive the call or reach another thread.
		try (Arena tmpArena = Arena.ofConfined()) {
			MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), this.querySeg);

			// A zero address means no usable iterator, so there is nothing to advance.
			if (iterSeg.address() == 0L) {
				throw new IllegalStateException("ecs_query_iter returned a null iterator");
			}

			// Get components from registry
			Component<A> componentA = world.componentRegistry().getComponent(componentClassA);
			Component<B> componentB = world.componentRegistry().getComponent(componentClassB);
			Component<C> componentC = world.componentRegistry().getComponent(componentClassC);
			Component<D> componentD = world.componentRegistry().getComponent(componentClassD);
			Component<E> componentE = world.componentRegistry().getComponent(componentClassE);
			Component<F> componentF = world.componentRegistry().getComponent(componentClassF);
			Component<G> componentG = world.componentRegistry().getComponent(componentClassG);
			Component<H> componentH = world.componentRegistry().getComponent(componentClassH);
			Component<I> componentI = world.componentRegistry().getComponent(componentClassI);
			Component<J> componentJ = world.componentRegistry().getComponent(componentClassJ);
			Component<K> componentK = world.componentRegistry().getComponent(componentClassK);
			Component<L> componentL = world.componentRegistry().getComponent(componentClassL);
			Component<M> componentM = world.componentRegistry().getComponent(componentClassM);
			Component<N> componentN = world.componentRegistry().getComponent(componentClassN);
			Component<O> componentO = world.componentRegistry().getComponent(componentClassO);
			Component<P> componentP = world.componentRegistry().getComponent(componentClassP);
			Component<Q> componentQ = world.componentRegistry().getComponent(componentClassQ);
			Component<R> componentR = world.componentRegistry().getComponent(componentClassR);
			Component<S> componentS = world.componentRegistry().getComponent(componentClassS);
			Component<T> componentT = world.componentRegistry().getComponent(componentClassT);
			Component<U> componentU = world.componentRegistry().getComponent(componentClassU);
			Component<V> componentV = world.componentRegistry().getComponent(componentClassV);
			Component<W> componentW = world.componentRegistry().getComponent(componentClassW);

			// Get component sizes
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

			// One Iter wrapper serves every table; it is rebound to the same segment after each
			// advance instead of being recreated.
			Iter iter = new Iter(iterSeg, this.world);

			// Each successful advance moves to the next matched table. Component lookups and sizes
			// above are taken once so the per-entity work is only reads.
			while (flecs_h.ecs_iter_next(iterSeg)) {
				iter.setIterSeg(iterSeg);

				// Get field data for all components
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

				// The byte argument is the field index, so component K must be the eleventh term
				// of the query.
				MemorySegment fieldK = flecs_h.ecs_field_w_size(iterSeg, sizeK, (byte) 10);
				MemorySegment fieldL = flecs_h.ecs_field_w_size(iterSeg, sizeL, (byte) 11);
				MemorySegment fieldM = flecs_h.ecs_field_w_size(iterSeg, sizeM, (byte) 12);
				MemorySegment fieldN = flecs_h.ecs_field_w_size(iterSeg, sizeN, (byte) 13);
				MemorySegment fieldO = flecs_h.ecs_field_w_size(iterSeg, sizeO, (byte) 14);
				MemorySegment fieldP = flecs_h.ecs_field_w_size(iterSeg, sizeP, (byte) 15);
				MemorySegment fieldQ = flecs_h.ecs_field_w_size(iterSeg, sizeQ, (byte) 16);
				MemorySegment fieldR = flecs_h.ecs_field_w_size(iterSeg, sizeR, (byte) 17);
				MemorySegment fieldS = flecs_h.ecs_field_w_size(iterSeg, sizeS, (byte) 18);
				MemorySegment fieldT = flecs_h.ecs_field_w_size(iterSeg, sizeT, (byte) 19);
				MemorySegment fieldU = flecs_h.ecs_field_w_size(iterSeg, sizeU, (byte) 20);
				MemorySegment fieldV = flecs_h.ecs_field_w_size(iterSeg, sizeV, (byte) 21);
				MemorySegment fieldW = flecs_h.ecs_field_w_size(iterSeg, sizeW, (byte) 22);

				// Number of entities in the current table; when it is zero the row loop does not
				// run.
				int count = ecs_iter_t.count(iterSeg);

				// Shared (non-self) fields hold a single value for every entity in the table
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

				// A self field is an array with one value per row, so row i sits at i * size; with
				// size 12, row 3 starts at byte 36. A shared field holds one value, so every row
				// reads offset 0.
				for (int i = 0; i < count; i++) {
					// Read component instances
					A componentInstanceA = (fieldA.address() == 0L) ? null : componentA.read(fieldA, (isSelfA ? i : 0) * sizeA);
					// A zero field address means the table supplies no data for that term, and the
					// callback gets null for it, as for the other components.
					B componentInstanceB = (fieldB.address() == 0L) ? null : componentB.read(fieldB, (isSelfB ? i : 0) * sizeB);
					C componentInstanceC = (fieldC.address() == 0L) ? null : componentC.read(fieldC, (isSelfC ? i : 0) * sizeC);
					D componentInstanceD = (fieldD.address() == 0L) ? null : componentD.read(fieldD, (isSelfD ? i : 0) * sizeD);
					E componentInstanceE = (fieldE.address() == 0L) ? null : componentE.read(fieldE, (isSelfE ? i : 0) * sizeE);
					F componentInstanceF = (fieldF.address() == 0L) ? null : componentF.read(fieldF, (isSelfF ? i : 0) * sizeF);
					G componentInstanceG = (fieldG.address() == 0L) ? null : componentG.read(fieldG, (isSelfG ? i : 0) * sizeG);
					H componentInstanceH = (fieldH.address() == 0L) ? null : componentH.read(fieldH, (isSelfH ? i : 0) * sizeH);
					I componentInstanceI = (fieldI.address() == 0L) ? null : componentI.read(fieldI, (isSelfI ? i : 0) * sizeI);
					J componentInstanceJ = (fieldJ.address() == 0L) ? null : componentJ.read(fieldJ, (isSelfJ ? i : 0) * sizeJ);

					K componentInstanceK = (fieldK.address() == 0L) ? null : componentK.read(fieldK, (isSelfK ? i : 0) * sizeK);
					L componentInstanceL = (fieldL.address() == 0L) ? null : componentL.read(fieldL, (isSelfL ? i : 0) * sizeL);
					M componentInstanceM = (fieldM.address() == 0L) ? null : componentM.read(fieldM, (isSelfM ? i : 0) * sizeM);
					N componentInstanceN = (fieldN.address() == 0L) ? null : componentN.read(fieldN, (isSelfN ? i : 0) * sizeN);
					O componentInstanceO = (fieldO.address() == 0L) ? null : componentO.read(fieldO, (isSelfO ? i : 0) * sizeO);
					P componentInstanceP = (fieldP.address() == 0L) ? null : componentP.read(fieldP, (isSelfP ? i : 0) * sizeP);
					Q componentInstanceQ = (fieldQ.address() == 0L) ? null : componentQ.read(fieldQ, (isSelfQ ? i : 0) * sizeQ);
					R componentInstanceR = (fieldR.address() == 0L) ? null : componentR.read(fieldR, (isSelfR ? i : 0) * sizeR);
					S componentInstanceS = (fieldS.address() == 0L) ? null : componentS.read(fieldS, (isSelfS ? i : 0) * sizeS);
					T componentInstanceT = (fieldT.address() == 0L) ? null : componentT.read(fieldT, (isSelfT ? i : 0) * sizeT);
					U componentInstanceU = (fieldU.address() == 0L) ? null : componentU.read(fieldU, (isSelfU ? i : 0) * sizeU);
					V componentInstanceV = (fieldV.address() == 0L) ? null : componentV.read(fieldV, (isSelfV ? i : 0) * sizeV);
					W componentInstanceW = (fieldW.address() == 0L) ? null : componentW.read(fieldW, (isSelfW ? i : 0) * sizeW);

					// i counts rows within the current table and starts again at 0 for each table;
					// it is not a running total across the query.
					callback.accept(iter, i, componentInstanceA, componentInstanceB, componentInstanceC, componentInstanceD, componentInstanceE, componentInstanceF, componentInstanceG, componentInstanceH, componentInstanceI, componentInstanceJ, componentInstanceK, componentInstanceL, componentInstanceM, componentInstanceN, componentInstanceO, componentInstanceP, componentInstanceQ, componentInstanceR, componentInstanceS, componentInstanceT, componentInstanceU, componentInstanceV, componentInstanceW);
				}
			}
		}
	}

}
