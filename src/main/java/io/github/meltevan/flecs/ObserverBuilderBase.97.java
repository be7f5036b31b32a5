package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;

/**
 * Base for observer builders; desc is the observer descriptor that each() fills with its callback
 * before build() is called.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
	protected final MemorySegment desc;

	/**
	 * Registers an observer callback that reads 28 components from each iterator row
	 * and passes them, with the iterator and row index, to the user callback.
	 * A component whose field is absent is passed as null; a field that is not owned
	 * by the matched entity (not self) is read from its first element.
	 */
	public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB> Observer each(
			Class<A> componentClassA,
			Class<B> componentClassB,
			Class<C> componentClassC,
			Class<D> componentClassD,
			Class<E> componentClassE,
			Class<F> componentClassF,
			Class<G> componentClassG,
			Class<H> componentClassH,
			Class<I> componentClassI,
			Class<J> componentClassJ,
			Class<K> componentClassK,
			Class<L> componentClassL,
			Class<M> componentClassM,
			Class<N> componentClassN,
			Class<O> componentClassO,
			Class<P> componentClassP,
			Class<Q> componentClassQ,
			Class<R> componentClassR,
			Class<S> componentClassS,
			Class<T> componentClassT,
			Class<U> componentClassU,
			Class<V> componentClassV,
			Class<W> componentClassW,
			Class<X> componentClassX,
			Class<Y> componentClassY,
			Class<Z> componentClassZ,
			Class<AA> componentClassAA,
			Class<AB> componentClassAB,
			Component28WithIterCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB> callback) {

		// Each class is resolved to its registered component once here, not on every event.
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
		Component<X> componentX = world.componentRegistry().getComponent(componentClassX);
		Component<Y> componentY = world.componentRegistry().getComponent(componentClassY);
		Component<Z> componentZ = world.componentRegistry().getComponent(componentClassZ);
		Component<AA> componentAA = world.componentRegistry().getComponent(componentClassAA);
		Component<AB> componentAB = world.componentRegistry().getComponent(componentClassAB);

		// Sizes are read once when the observer is built. Each size is used both to fetch the
		// field and to step through its rows, so both uses always agree.
		final long sizeA = componentA.size();
		final long sizeB = componentB.size();
		final long sizeC = componentC.size();
		final long sizeD = componentD.size();
		final long sizeE = componentE.size();
		final long sizeF = componentF.size();
		final long sizeG = componentG.size();
		final long sizeH = componentH.size();
		final long sizeI = componentI.size();
		final long sizeJ = componentJ.size();
		final long sizeK = componentK.size();
		final long sizeL = componentL.size();
		final long sizeM = componentM.size();
		final long sizeN = componentN.size();
		final long sizeO = componentO.size();
		final long sizeP = componentP.size();
		final long sizeQ = componentQ.size();
		final long sizeR = componentR.size();
		final long sizeS = componentS.size();
		final long sizeT = componentT.size();
		final long sizeU = componentU.size();
		final long sizeV = componentV.size();
		final long sizeW = componentW.size();
		final long sizeX = componentX.size();
		final long sizeY = componentY.size();
		final long sizeZ = componentZ.size();
		final long sizeAA = componentAA.size();
		final long sizeAB = componentAB.size();

		// The upcall stub is allocated in the world arena, so it stays valid only as long as that
		// arena. The lambda captures only the components, the sizes and the user callback.
		MemorySegment callbackStub = ecs_iter_action_t.allocate(iter -> {
			// One Iter wrapper is created per invocation and shared by all rows passed to the
			// callback.
			Iter it = iterFor(iter);
			// Field n is fetched with the size of the nth class, so the query terms must be in the
			// same order as the class arguments (A is field 0, AB is field 27). The field pointers
			// are fetched once per callback invocation, not once per row.
			var fA = flecs_h.ecs_field_w_size(iter, sizeA, (byte) 0);
			var fB = flecs_h.ecs_field_w_size(iter, sizeB, (byte) 1);
			var fC = flecs_h.ecs_field_w_size(iter, sizeC, (byte) 2);
			var fD = flecs_h.ecs_field_w_size(iter, sizeD, (byte) 3);
			var fE = flecs_h.ecs_field_w_size(iter, sizeE, (byte) 4);
			var fF = flecs_h.ecs_field_w_size(iter, sizeF, (byte) 5);
			var fG = flecs_h.ecs_field_w_size(iter, sizeG, (byte) 6);
			var fH = flecs_h.ecs_field_w_size(iter, sizeH, (byte) 7);
			var fI = flecs_h.ecs_field_w_size(iter, sizeI, (byte) 8);
			var fJ = flecs_h.ecs_field_w_size(iter, sizeJ, (byte) 9);
			var fK = flecs_h.ecs_field_w_size(iter, sizeK, (byte) 10);
			var fL = flecs_h.ecs_field_w_size(iter, sizeL, (byte) 11);
			var fM = flecs_h.ecs_field_w_size(iter, sizeM, (byte) 12);
			var fN = flecs_h.ecs_field_w_size(iter, sizeN, (byte) 13);
			var fO = flecs_h.ecs_field_w_size(iter, sizeO, (byte) 14);
			var fP = flecs_h.ecs_field_w_size(iter, sizeP, (byte) 15);
			var fQ = flecs_h.ecs_field_w_size(iter, sizeQ, (byte) 16);
			var fR = flecs_h.ecs_field_w_size(iter, sizeR, (byte) 17);
			var fS = flecs_h.ecs_field_w_size(iter, sizeS, (byte) 18);
			var fT = flecs_h.ecs_field_w_size(iter, sizeT, (byte) 19);
			var fU = flecs_h.ecs_field_w_size(iter, sizeU, (byte) 20);
			var fV = flecs_h.ecs_field_w_size(iter, sizeV, (byte) 21);
			var fW = flecs_h.ecs_field_w_size(iter, sizeW, (byte) 22);
			var fX = flecs_h.ecs_field_w_size(iter, sizeX, (byte) 23);
			var fY = flecs_h.ecs_field_w_size(iter, sizeY, (byte) 24);
			var fZ = flecs_h.ecs_field_w_size(iter, sizeZ, (byte) 25);
			var fAA = flecs_h.ecs_field_w_size(iter, sizeAA, (byte) 26);
			var fAB = flecs_h.ecs_field_w_size(iter, sizeAB, (byte) 27);

			// With a count of 0 the loop body never runs and the user callback is not invoked.
			int count = ecs_iter_t.count(iter);

			// Whether each field is owned by the matched entity is checked once per invocation and
			// reused for every row.
			boolean isSelfA = flecs_h.ecs_field_is_self(iter, (byte) 0);
			boolean isSelfB = flecs_h.ecs_field_is_self(iter, (byte) 1);
			boolean isSelfC = flecs_h.ecs_field_is_self(iter, (byte) 2);
			boolean isSelfD = flecs_h.ecs_field_is_self(iter, (byte) 3);
			boolean isSelfE = flecs_h.ecs_field_is_self(iter, (byte) 4);
			boolean isSelfF = flecs_h.ecs_field_is_self(iter, (byte) 5);
			boolean isSelfG = flecs_h.ecs_field_is_self(iter, (byte) 6);
			boolean isSelfH = flecs_h.ecs_field_is_self(iter, (byte) 7);
			boolean isSelfI = flecs_h.ecs_field_is_self(iter, (byte) 8);
			boolean isSelfJ = flecs_h.ecs_field_is_self(iter, (byte) 9);
			boolean isSelfK = flecs_h.ecs_field_is_self(iter, (byte) 10);
			boolean isSelfL = flecs_h.ecs_field_is_self(iter, (byte) 11);
			boolean isSelfM = flecs_h.ecs_field_is_self(iter, (byte) 12);
			boolean isSelfN = flecs_h.ecs_field_is_self(iter, (byte) 13);
			boolean isSelfO = flecs_h.ecs_field_is_self(iter, (byte) 14);
			boolean isSelfP = flecs_h.ecs_field_is_self(iter, (byte) 15);
			boolean isSelfQ = flecs_h.ecs_field_is_self(iter, (byte) 16);
			boolean isSelfR = flecs_h.ecs_field_is_self(iter, (byte) 17);
			boolean isSelfS = flecs_h.ecs_field_is_self(iter, (byte) 18);
			boolean isSelfT = flecs_h.ecs_field_is_self(iter, (byte) 19);
			boolean isSelfU = flecs_h.ecs_field_is_self(iter, (byte) 20);
			boolean isSelfV = flecs_h.ecs_field_is_self(iter, (byte) 21);
			boolean isSelfW = flecs_h.ecs_field_is_self(iter, (byte) 22);
			boolean isSelfX = flecs_h.ecs_field_is_self(iter, (byte) 23);
			boolean isSelfY = flecs_h.ecs_field_is_self(iter, (byte) 24);
			boolean isSelfZ = flecs_h.ecs_field_is_self(iter, (byte) 25);
			boolean isSelfAA = flecs_h.ecs_field_is_self(iter, (byte) 26);
			boolean isSelfAB = flecs_h.ecs_field_is_self(iter, (byte) 27);

			for (int i = 0; i < count; i++) {
				// Offset is the row index times the component size only for self fields; a field
				// not owned by the matched entity has a single element, so every row reads offset
				// 0. For example, row 3 with an 8-byte component reads at 24 when self and at 0
				// otherwise. An address of 0 means the field has no data, and null is passed
				// instead of reading.
				A valueA = (fA.address() == 0) ? null : componentA.read(fA, (isSelfA ? i : 0) * sizeA);
				B valueB = (fB.address() == 0) ? null : componentB.read(fB, (isSelfB ? i : 0) * sizeB);
				C valueC = (fC.address() == 0) ? null : componentC.read(fC, (isSelfC ? i : 0) * sizeC);
				D valueD = (fD.address() == 0) ? null : componentD.read(fD, (isSelfD ? i : 0) * sizeD);
				E valueE = (fE.address() == 0) ? null : componentE.read(fE, (isSelfE ? i : 0) * sizeE);
				F valueF = (fF.address() == 0) ? null : componentF.read(fF, (isSelfF ? i : 0) * sizeF);
				G valueG = (fG.address() == 0) ? null : componentG.read(fG, (isSelfG ? i : 0) * sizeG);
				H valueH = (fH.address() == 0) ? null : componentH.read(fH, (isSelfH ? i : 0) * sizeH);
				I valueI = (fI.address() == 0) ? null : componentI.read(fI, (isSelfI ? i : 0) * sizeI);
				J valueJ = (fJ.address() == 0) ? null : componentJ.read(fJ, (isSelfJ ? i : 0) * sizeJ);
				K valueK = (fK.address() == 0) ? null : componentK.read(fK, (isSelfK ? i : 0) * sizeK);
				L valueL = (fL.address() == 0) ? null : componentL.read(fL, (isSelfL ? i : 0) * sizeL);
				M valueM = (fM.address() == 0) ? null : componentM.read(fM, (isSelfM ? i : 0) * sizeM);
				N valueN = (fN.address() == 0) ? null : componentN.read(fN, (isSelfN ? i : 0) * sizeN);
				O valueO = (fO.address() == 0) ? null : componentO.read(fO, (isSelfO ? i : 0) * sizeO);
				P valueP = (fP.address() == 0) ? null : componentP.read(fP, (isSelfP ? i : 0) * sizeP);
				Q valueQ = (fQ.address() == 0) ? null : componentQ.read(fQ, (isSelfQ ? i : 0) * sizeQ);
				R valueR = (fR.address() == 0) ? null : componentR.read(fR, (isSelfR ? i : 0) * sizeR);
				S valueS = (fS.address() == 0) ? null : componentS.read(fS, (isSelfS ? i : 0) * sizeS);
				T valueT = (fT.address() == 0) ? null : componentT.read(fT, (isSelfT ? i : 0) * sizeT);
				U valueU = (fU.address() == 0) ? null : componentU.read(fU, (isSelfU ? i : 0) * sizeU);
				V valueV = (fV.address() == 0) ? null : componentV.read(fV, (isSelfV ? i : 0) * sizeV);
				W valueW = (fW.address() == 0) ? null : componentW.read(fW, (isSelfW ? i : 0) * sizeW);
				X valueX = (fX.address() == 0) ? null : componentX.read(fX, (isSelfX ? i : 0) * sizeX);
				Y valueY = (fY.address() == 0) ? null : componentY.read(fY, (isSelfY ? i : 0) * sizeY);
				Z valueZ = (fZ.address() == 0) ? null : componentZ.read(fZ, (isSelfZ ? i : 0) * sizeZ);
				AA valueAA = (fAA.address() == 0) ? null : componentAA.read(fAA, (isSelfAA ? i : 0) * sizeAA);
				AB valueAB = (fAB.address() == 0) ? null : componentAB.read(fAB, (isSelfAB ? i : 0) * sizeAB);
				// The row index i is passed along with the values, so the callback can look up the
				// entity for that row through the iterator.
				callback.accept(
						it,
						i,
						valueA, valueB, valueC, valueD, valueE, valueF, valueG, valueH, valueI,
						valueJ, valueK, valueL, valueM, valueN, valueO, valueP, valueQ,
						valueR, valueS, valueT, valueU, valueV, valueW, valueX, valueY,
						valueZ, valueAA, valueAB);
			}
		}, world.arena());

		// The callback must be stored in desc before build(), which creates the observer from
		// desc.
		ecs_observer_desc_t.callback(desc, callbackStub);

		// Observer creation happens in build(). The callback stub cannot be passed to it any other
		// way than through desc.
		return build();
	}

}
