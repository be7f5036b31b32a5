/*
 * A view that is positioned by setting a base address given as a long.
 */
package io.github.meltevan.flecs;

public interface ComponentView {
    void setBaseAddress(long baseAddress);
}
