package io.github.meltevan.flecs;

/**
 * The parent that the jextract leftover __fpos64_t extends, in its plainest form: nothing reads the
 * native struct, so it has no accessors.
 */
public class _G_fpos64_t {

    _G_fpos64_t() {
        // Should not be called directly
    }
}
