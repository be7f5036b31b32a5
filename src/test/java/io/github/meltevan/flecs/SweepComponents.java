package io.github.meltevan.flecs;

import io.github.meltevan.flecs.annotation.Component;

/*
 * The 32 distinct components of the arity sweeps: slot k of an overload takes Sweep{k}.
 */
@Component
record Sweep1(int value) {
}

@Component
record Sweep2(int value) {
}

@Component
record Sweep3(int value) {
}

@Component
record Sweep4(int value) {
}

@Component
record Sweep5(int value) {
}

@Component
record Sweep6(int value) {
}

@Component
record Sweep7(int value) {
}

@Component
record Sweep8(int value) {
}

@Component
record Sweep9(int value) {
}

@Component
record Sweep10(int value) {
}

@Component
record Sweep11(int value) {
}

@Component
record Sweep12(int value) {
}

@Component
record Sweep13(int value) {
}

@Component
record Sweep14(int value) {
}

@Component
record Sweep15(int value) {
}

@Component
record Sweep16(int value) {
}

@Component
record Sweep17(int value) {
}

@Component
record Sweep18(int value) {
}

@Component
record Sweep19(int value) {
}

@Component
record Sweep20(int value) {
}

@Component
record Sweep21(int value) {
}

@Component
record Sweep22(int value) {
}

@Component
record Sweep23(int value) {
}

@Component
record Sweep24(int value) {
}

@Component
record Sweep25(int value) {
}

@Component
record Sweep26(int value) {
}

@Component
record Sweep27(int value) {
}

@Component
record Sweep28(int value) {
}

@Component
record Sweep29(int value) {
}

@Component
record Sweep30(int value) {
}

@Component
record Sweep31(int value) {
}

@Component
record Sweep32(int value) {
}
