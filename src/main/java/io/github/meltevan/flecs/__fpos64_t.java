package io.github.meltevan.flecs;

/**
 * Pure alias of _G_fpos64_t; inherited static accessors apply unchanged.
 */
public class __fpos64_t extends _G_fpos64_t  {
    __fpos64_t() {
        // Should not be called directly
    }
}
