package io.github.meltevan.flecs;

/**
 * Pure alias of _IO_FILE; inherited static accessors apply unchanged.
 */
public class __FILE extends _IO_FILE  {
    __FILE() {
        // Should not be called directly
    }
}
