package io.github.meltevan.flecs;

/**
 * The parent that the jextract leftover __FILE extends, in its plainest form: nothing reads the
 * native struct, so it has no accessors.
 */
public class _IO_FILE {

    _IO_FILE() {
        // Should not be called directly
    }
}
