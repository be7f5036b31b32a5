package io.github.meltevan.flecs;

/**
 * Pure alias of __pthread_internal_list; inherited static accessors apply unchanged.
 */
public class __pthread_list_t extends __pthread_internal_list  {
    __pthread_list_t() {
        // Should not be called directly
    }
}
