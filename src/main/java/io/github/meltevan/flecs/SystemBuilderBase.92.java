package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Shared base for system builders that fills a native system descriptor and turns typed callbacks
 * into native run actions.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {
	/**
	 * Native system descriptor that the builder fills in and build() consumes.
	 */
	protected final MemorySegment desc;

	/**
	 * Builds a system that calls the callback for each matched entity with typed component data.
	 * This overload receives 27 component types.
	 *
	 * @param cb the system callback to invoke for each matched row
	 * @return a new system handle
	 */
	public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA> FlecsSystem each(
		Class<A> clazzA, Class<B> clazzB, Class<C> clazzC, Class<D> clazzD, Class<E> clazzE,
		Class<F> clazzF, Class<G> clazzG, Class<H> clazzH, Class<I> clazzI, Class<J> clazzJ,
		Class<K> clazzK, Class<L> clazzL, Class<M> clazzM, Class<N> clazzN, Class<O> clazzO,
		Class<P> clazzP, Class<Q> clazzQ, Class<R> clazzR, Class<S> clazzS, Class<T> clazzT,
		Class<U> clazzU, Class<V> clazzV, Class<W> clazzW, Class<X> clazzX, Class<Y> clazzY,
		Class<Z> clazzZ, Class<AA> clazzAA,
		Component27WithEntityCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA> cb) {
		// Each class is resolved to its registered component once, before any iteration starts.
		Component<A> compA = this.world.componentRegistry().getComponent(clazzA);
		Component<B> compB = this.world.componentRegistry().getComponent(clazzB);
		Component<C> compC = this.world.componentRegistry().getComponent(clazzC);
		Component<D> compD = this.world.componentRegistry().getComponent(clazzD);
		Component<E> compE = this.world.componentRegistry().getComponent(clazzE);
		Component<F> compF = this.world.componentRegistry().getComponent(clazzF);
		Component<G> compG = this.world.componentRegistry().getComponent(clazzG);
		Component<H> compH = this.world.componentRegistry().getComponent(clazzH);
		Component<I> compI = this.world.componentRegistry().getComponent(clazzI);
		Component<J> compJ = this.world.componentRegistry().getComponent(clazzJ);
		Component<K> compK = this.world.componentRegistry().getComponent(clazzK);
		Component<L> compL = this.world.componentRegistry().getComponent(clazzL);
		Component<M> compM = this.world.componentRegistry().getComponent(clazzM);
		Component<N> compN = this.world.componentRegistry().getComponent(clazzN);
		Component<O> compO = this.world.componentRegistry().getComponent(clazzO);
		Component<P> compP = this.world.componentRegistry().getComponent(clazzP);
		Component<Q> compQ = this.world.componentRegistry().getComponent(clazzQ);
		Component<R> compR = this.world.componentRegistry().getComponent(clazzR);
		Component<S> compS = this.world.componentRegistry().getComponent(clazzS);
		Component<T> compT = this.world.componentRegistry().getComponent(clazzT);
		Component<U> compU = this.world.componentRegistry().getComponent(clazzU);
		Component<V> compV = this.world.componentRegistry().getComponent(clazzV);
		Component<W> compW = this.world.componentRegistry().getComponent(clazzW);
		Component<X> compX = this.world.componentRegistry().getComponent(clazzX);
		Component<Y> compY = this.world.componentRegistry().getComponent(clazzY);
		Component<Z> compZ = this.world.componentRegistry().getComponent(clazzZ);
		Component<AA> compAA = this.world.componentRegistry().getComponent(clazzAA);

		// Sizes are read once at build time and captured by the lambda, so no lookups happen per
		// row.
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

		// The native upcall stub is allocated in the world arena, so it lives only as long as that
		// arena. The system must not run after the arena is closed.
		MemorySegment callbackStub = ecs_run_action_t.allocate((itPtr) -> {
			// The run action drives iteration itself, so it loops until ecs_iter_next returns
			// false. Each pass covers one batch of rows.
			while (flecs_h.ecs_iter_next(itPtr)) {
				MemorySegment entities = ecs_iter_t.entities(itPtr);
				// Field indices 0 to 26 follow the order of the type parameters and must match the
				// order of the query terms. Passing the size lets flecs check it against the
				// field's actual type.
				MemorySegment ptrA = flecs_h.ecs_field_w_size(itPtr, sizeA, (byte) 0);
				MemorySegment ptrB = flecs_h.ecs_field_w_size(itPtr, sizeB, (byte) 1);
				MemorySegment ptrC = flecs_h.ecs_field_w_size(itPtr, sizeC, (byte) 2);
				MemorySegment ptrD = flecs_h.ecs_field_w_size(itPtr, sizeD, (byte) 3);
				MemorySegment ptrE = flecs_h.ecs_field_w_size(itPtr, sizeE, (byte) 4);
				MemorySegment ptrF = flecs_h.ecs_field_w_size(itPtr, sizeF, (byte) 5);
				MemorySegment ptrG = flecs_h.ecs_field_w_size(itPtr, sizeG, (byte) 6);
				MemorySegment ptrH = flecs_h.ecs_field_w_size(itPtr, sizeH, (byte) 7);
				MemorySegment ptrI = flecs_h.ecs_field_w_size(itPtr, sizeI, (byte) 8);
				MemorySegment ptrJ = flecs_h.ecs_field_w_size(itPtr, sizeJ, (byte) 9);
				MemorySegment ptrKComp = flecs_h.ecs_field_w_size(itPtr, sizeK, (byte) 10);
				MemorySegment ptrL = flecs_h.ecs_field_w_size(itPtr, sizeL, (byte) 11);
				MemorySegment ptrM = flecs_h.ecs_field_w_size(itPtr, sizeM, (byte) 12);
				MemorySegment ptrN = flecs_h.ecs_field_w_size(itPtr, sizeN, (byte) 13);
				MemorySegment ptrO = flecs_h.ecs_field_w_size(itPtr, sizeO, (byte) 14);
				MemorySegment ptrP = flecs_h.ecs_field_w_size(itPtr, sizeP, (byte) 15);
				MemorySegment ptrQ = flecs_h.ecs_field_w_size(itPtr, sizeQ, (byte) 16);
				MemorySegment ptrR = flecs_h.ecs_field_w_size(itPtr, sizeR, (byte) 17);
				MemorySegment ptrS = flecs_h.ecs_field_w_size(itPtr, sizeS, (byte) 18);
				MemorySegment ptrT = flecs_h.ecs_field_w_size(itPtr, sizeT, (byte) 19);
				MemorySegment ptrU = flecs_h.ecs_field_w_size(itPtr, sizeU, (byte) 20);
				MemorySegment ptrV = flecs_h.ecs_field_w_size(itPtr, sizeV, (byte) 21);
				MemorySegment ptrW = flecs_h.ecs_field_w_size(itPtr, sizeW, (byte) 22);
				MemorySegment ptrX = flecs_h.ecs_field_w_size(itPtr, sizeX, (byte) 23);
				MemorySegment ptrY = flecs_h.ecs_field_w_size(itPtr, sizeY, (byte) 24);
				MemorySegment ptrZ = flecs_h.ecs_field_w_size(itPtr, sizeZ, (byte) 25);
				MemorySegment ptrAA = flecs_h.ecs_field_w_size(itPtr, sizeAA, (byte) 26);
				// Number of rows in this batch; when it is zero, no callback runs for the batch.
				int count = ecs_iter_t.count(itPtr);
				// The self flag is fixed for a whole batch, so it is read once here rather than
				// per row.
				boolean isSelfA = flecs_h.ecs_field_is_self(itPtr, (byte) 0);
				boolean isSelfB = flecs_h.ecs_field_is_self(itPtr, (byte) 1);
				boolean isSelfC = flecs_h.ecs_field_is_self(itPtr, (byte) 2);
				boolean isSelfD = flecs_h.ecs_field_is_self(itPtr, (byte) 3);
				boolean isSelfE = flecs_h.ecs_field_is_self(itPtr, (byte) 4);
				boolean isSelfF = flecs_h.ecs_field_is_self(itPtr, (byte) 5);
				boolean isSelfG = flecs_h.ecs_field_is_self(itPtr, (byte) 6);
				boolean isSelfH = flecs_h.ecs_field_is_self(itPtr, (byte) 7);
				boolean isSelfI = flecs_h.ecs_field_is_self(itPtr, (byte) 8);
				boolean isSelfJ = flecs_h.ecs_field_is_self(itPtr, (byte) 9);
				boolean isSelfK = flecs_h.ecs_field_is_self(itPtr, (byte) 10);
				boolean isSelfL = flecs_h.ecs_field_is_self(itPtr, (byte) 11);
				boolean isSelfM = flecs_h.ecs_field_is_self(itPtr, (byte) 12);
				boolean isSelfN = flecs_h.ecs_field_is_self(itPtr, (byte) 13);
				boolean isSelfO = flecs_h.ecs_field_is_self(itPtr, (byte) 14);
				boolean isSelfP = flecs_h.ecs_field_is_self(itPtr, (byte) 15);
				boolean isSelfQ = flecs_h.ecs_field_is_self(itPtr, (byte) 16);
				boolean isSelfR = flecs_h.ecs_field_is_self(itPtr, (byte) 17);
				boolean isSelfS = flecs_h.ecs_field_is_self(itPtr, (byte) 18);
				boolean isSelfT = flecs_h.ecs_field_is_self(itPtr, (byte) 19);
				boolean isSelfU = flecs_h.ecs_field_is_self(itPtr, (byte) 20);
				boolean isSelfV = flecs_h.ecs_field_is_self(itPtr, (byte) 21);
				boolean isSelfW = flecs_h.ecs_field_is_self(itPtr, (byte) 22);
				boolean isSelfX = flecs_h.ecs_field_is_self(itPtr, (byte) 23);
				boolean isSelfY = flecs_h.ecs_field_is_self(itPtr, (byte) 24);
				boolean isSelfZ = flecs_h.ecs_field_is_self(itPtr, (byte) 25);
				boolean isSelfAA = flecs_h.ecs_field_is_self(itPtr, (byte) 26);

				for (int i = 0; i < count; i++) {
					// Entity ids are 64-bit values, one per row, in the same order as the field
					// data.
					long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);
					// A field pointer with address 0 means the field has no data in this batch,
					// and the callback then gets null for it. Otherwise a self field holds one
					// value per row, while a field matched elsewhere holds a single shared value
					// at offset 0. For example, with sizeA = 12, row 3 of a self field is read at
					// offset 36, and a shared field is always read at offset 0. Because i is
					// widened to long before the multiply, the offset cannot overflow int.
					A valA = (ptrA.address() == 0) ? null : compA.read(ptrA, (isSelfA ? i : 0) * sizeA);
					B valB = (ptrB.address() == 0) ? null : compB.read(ptrB, (isSelfB ? i : 0) * sizeB);
					C valC = (ptrC.address() == 0) ? null : compC.read(ptrC, (isSelfC ? i : 0) * sizeC);
					D valD = (ptrD.address() == 0) ? null : compD.read(ptrD, (isSelfD ? i : 0) * sizeD);
					E valE = (ptrE.address() == 0) ? null : compE.read(ptrE, (isSelfE ? i : 0) * sizeE);
					F valF = (ptrF.address() == 0) ? null : compF.read(ptrF, (isSelfF ? i : 0) * sizeF);
					G valG = (ptrG.address() == 0) ? null : compG.read(ptrG, (isSelfG ? i : 0) * sizeG);
					H valH = (ptrH.address() == 0) ? null : compH.read(ptrH, (isSelfH ? i : 0) * sizeH);
					I valI = (ptrI.address() == 0) ? null : compI.read(ptrI, (isSelfI ? i : 0) * sizeI);
					J valJ = (ptrJ.address() == 0) ? null : compJ.read(ptrJ, (isSelfJ ? i : 0) * sizeJ);
					K valK = (ptrKComp.address() == 0) ? null : compK.read(ptrKComp, (isSelfK ? i : 0) * sizeK);
					L valL = (ptrL.address() == 0) ? null : compL.read(ptrL, (isSelfL ? i : 0) * sizeL);
					M valM = (ptrM.address() == 0) ? null : compM.read(ptrM, (isSelfM ? i : 0) * sizeM);
					N valN = (ptrN.address() == 0) ? null : compN.read(ptrN, (isSelfN ? i : 0) * sizeN);
					O valO = (ptrO.address() == 0) ? null : compO.read(ptrO, (isSelfO ? i : 0) * sizeO);
					P valP = (ptrP.address() == 0) ? null : compP.read(ptrP, (isSelfP ? i : 0) * sizeP);
					Q valQ = (ptrQ.address() == 0) ? null : compQ.read(ptrQ, (isSelfQ ? i : 0) * sizeQ);
					R valR = (ptrR.address() == 0) ? null : compR.read(ptrR, (isSelfR ? i : 0) * sizeR);
					S valS = (ptrS.address() == 0) ? null : compS.read(ptrS, (isSelfS ? i : 0) * sizeS);
					T valT = (ptrT.address() == 0) ? null : compT.read(ptrT, (isSelfT ? i : 0) * sizeT);
					U valU = (ptrU.address() == 0) ? null : compU.read(ptrU, (isSelfU ? i : 0) * sizeU);
					V valV = (ptrV.address() == 0) ? null : compV.read(ptrV, (isSelfV ? i : 0) * sizeV);
					W valW = (ptrW.address() == 0) ? null : compW.read(ptrW, (isSelfW ? i : 0) * sizeW);
					X valX = (ptrX.address() == 0) ? null : compX.read(ptrX, (isSelfX ? i : 0) * sizeX);
					Y valY = (ptrY.address() == 0) ? null : compY.read(ptrY, (isSelfY ? i : 0) * sizeY);
					Z valZ = (ptrZ.address() == 0) ? null : compZ.read(ptrZ, (isSelfZ ? i : 0) * sizeZ);
					AA valAA = (ptrAA.address() == 0) ? null : compAA.read(ptrAA, (isSelfAA ? i : 0) * sizeAA);

					// The callback runs once per row, receiving the entity id and 27 values, any
					// of which may be null.
					cb.accept(entityId, valA, valB, valC, valD, valE, valF, valG, valH, valI, valJ,
						valK, valL, valM, valN, valO, valP, valQ, valR, valS, valT, valU, valV,
						valW, valX, valY, valZ, valAA);
				}
			}
		}, world.arena());

		// The stub is set as the run action, not the per-entity callback, so it takes over the
		// whole iteration. It must be set before build() consumes the descriptor.
		ecs_system_desc_t.run(desc, callbackStub);
		return build();
	}

}
