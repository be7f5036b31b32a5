package io.github.meltevan.flecs;

/**
 * Pure alias of _G_fpos_t; inherited static accessors apply unchanged.
 */
public class __fpos_t extends _G_fpos_t  {
    __fpos_t() {
        // Should not be called directly
    }
}
