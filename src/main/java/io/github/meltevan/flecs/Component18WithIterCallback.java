package io.github.meltevan.flecs;

/**
 * Receives the iterator and the row's index in its batch ahead of the eighteen component values.
 */
@FunctionalInterface
public interface Component18WithIterCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R> {
    void accept(Iter iter, int index, A a, B b, C c, D d, E e, F f, G g, H h, I i, J j, K k, L l, M m, N n, O o, P p, Q q, R r);
}
