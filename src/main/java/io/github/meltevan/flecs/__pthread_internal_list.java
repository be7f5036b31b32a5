package io.github.meltevan.flecs;

/**
 * The parent that the jextract leftover __pthread_list_t extends, in its plainest form: nothing reads the
 * native struct, so it has no accessors.
 */
public class __pthread_internal_list {

    __pthread_internal_list() {
        // Should not be called directly
    }
}
