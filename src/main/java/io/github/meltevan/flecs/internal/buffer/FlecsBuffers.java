/*
 * Groups the three native scratch buffers so one object owns them, and a single close frees the
 * string ring, component buffer and entity-description buffer in that order.
 */
package io.github.meltevan.flecs.internal.buffer;

public record FlecsBuffers(
    StringRing stringRing,
    ComponentBuffer componentBuffer,
    EntityDescBuffer entityDescBuffer
) implements AutoCloseable {
    public FlecsBuffers() {
        // 8 slots de 64 bytes, extensibles si besoin
        this(new StringRing(8, 64L), new ComponentBuffer(256L), new EntityDescBuffer());
    }

    @Override
    public void close() {
        stringRing.close();
        componentBuffer.close();
        entityDescBuffer.close();
    }
}
