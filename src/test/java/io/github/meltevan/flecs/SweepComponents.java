/*
 * Declares the components that Sweep and SystemTest build and read by reflection. Each record
 * pairs an int value, which the tests set and compare, with a byte array whose annotated length
 * grows by 4 from one index to the next. The one-argument constructors are the ones Sweep.record
 * reaches through getDeclaredConstructor(int.class), so tests only ever supply the value and the
 * padding is left zero-filled.
 */
package io.github.meltevan.flecs;

import io.github.meltevan.flecs.annotation.Component;
import io.github.meltevan.flecs.annotation.FixedArray;

/*
 * The 32 distinct components of the arity sweeps: slot k of an overload takes Sweep{k}. Each has
 * its own size (4 + 4k bytes), so a size paired with the wrong slot reads the wrong rows.
 */
@Component
record Sweep1(int value, @FixedArray(length = 4) byte[] padding) {
    /**
     * The array length must equal the FixedArray length of 4, or the record would not match its
     * declared layout.
     */
    Sweep1(int value) {
        this(value, new byte[4]);
    }
}

@Component
record Sweep2(int value, @FixedArray(length = 8) byte[] padding) {
    /**
     * 8 bytes of padding against Sweep1's 4, so these two neighbouring slots never share a size.
     */
    Sweep2(int value) {
        this(value, new byte[8]);
    }
}

@Component
record Sweep3(int value, @FixedArray(length = 12) byte[] padding) {
    /**
     * 12 bytes: the index 3 times 4, the same rule that every constructor here follows.
     */
    Sweep3(int value) {
        this(value, new byte[12]);
    }
}

@Component
record Sweep4(int value, @FixedArray(length = 16) byte[] padding) {
    Sweep4(int value) {
        this(value, new byte[16]);
    }
}

@Component
record Sweep5(int value, @FixedArray(length = 20) byte[] padding) {
    Sweep5(int value) {
        this(value, new byte[20]);
    }
}

@Component
record Sweep6(int value, @FixedArray(length = 24) byte[] padding) {
    Sweep6(int value) {
        // Sweep6: 6 * 4 = 24 bytes, matching its annotation.
        this(value, new byte[24]);
    }
}

@Component
record Sweep7(int value, @FixedArray(length = 28) byte[] padding) {
    Sweep7(int value) {
        this(value, new byte[28]);
    }
}

@Component
record Sweep8(int value, @FixedArray(length = 32) byte[] padding) {
    Sweep8(int value) {
        this(value, new byte[32]);
    }
}

@Component
record Sweep9(int value, @FixedArray(length = 36) byte[] padding) {
    Sweep9(int value) {
        this(value, new byte[36]);
    }
}

@Component
record Sweep10(int value, @FixedArray(length = 40) byte[] padding) {
    Sweep10(int value) {
        // Sweep10: 10 * 4 = 40 bytes of zeroed padding.
        this(value, new byte[40]);
    }
}

@Component
record Sweep11(int value, @FixedArray(length = 44) byte[] padding) {
    Sweep11(int value) {
        this(value, new byte[44]);
    }
}

@Component
record Sweep12(int value, @FixedArray(length = 48) byte[] padding) {
    Sweep12(int value) {
        this(value, new byte[48]);
    }
}

@Component
record Sweep13(int value, @FixedArray(length = 52) byte[] padding) {
    Sweep13(int value) {
        this(value, new byte[52]);
    }
}

@Component
record Sweep14(int value, @FixedArray(length = 56) byte[] padding) {
    Sweep14(int value) {
        this(value, new byte[56]);
    }
}

@Component
record Sweep15(int value, @FixedArray(length = 60) byte[] padding) {
    Sweep15(int value) {
        this(value, new byte[60]);
    }
}

@Component
record Sweep16(int value, @FixedArray(length = 64) byte[] padding) {
    /**
     * Sweep16: 16 * 4 = 64 bytes, the midpoint of the sweep.
     */
    Sweep16(int value) {
        this(value, new byte[64]);
    }
}

@Component
record Sweep17(int value, @FixedArray(length = 68) byte[] padding) {
    Sweep17(int value) {
        this(value, new byte[68]);
    }
}

@Component
record Sweep18(int value, @FixedArray(length = 72) byte[] padding) {
    Sweep18(int value) {
        this(value, new byte[72]);
    }
}

@Component
record Sweep19(int value, @FixedArray(length = 76) byte[] padding) {
    Sweep19(int value) {
        this(value, new byte[76]);
    }
}

@Component
record Sweep20(int value, @FixedArray(length = 80) byte[] padding) {
    /**
     * Sweep20: 20 * 4 = 80 bytes; a reader using Sweep19's 76 or Sweep21's 84 here would land on
     * the wrong row offsets.
     */
    Sweep20(int value) {
        this(value, new byte[80]);
    }
}

@Component
record Sweep21(int value, @FixedArray(length = 84) byte[] padding) {
    Sweep21(int value) {
        this(value, new byte[84]);
    }
}

@Component
record Sweep22(int value, @FixedArray(length = 88) byte[] padding) {
    Sweep22(int value) {
        this(value, new byte[88]);
    }
}

@Component
record Sweep23(int value, @FixedArray(length = 92) byte[] padding) {
    Sweep23(int value) {
        this(value, new byte[92]);
    }
}

@Component
record Sweep24(int value, @FixedArray(length = 96) byte[] padding) {
    /**
     * Sweep24: 24 * 4 = 96 bytes.
     */
    Sweep24(int value) {
        this(value, new byte[96]);
    }
}

@Component
record Sweep25(int value, @FixedArray(length = 100) byte[] padding) {
    Sweep25(int value) {
        this(value, new byte[100]);
    }
}

@Component
record Sweep26(int value, @FixedArray(length = 104) byte[] padding) {
    Sweep26(int value) {
        this(value, new byte[104]);
    }
}

@Component
record Sweep27(int value, @FixedArray(length = 108) byte[] padding) {
    Sweep27(int value) {
        this(value, new byte[108]);
    }
}

@Component
record Sweep28(int value, @FixedArray(length = 112) byte[] padding) {
    /**
     * Sweep28: 28 * 4 = 112 bytes.
     */
    Sweep28(int value) {
        this(value, new byte[112]);
    }
}

@Component
record Sweep29(int value, @FixedArray(length = 116) byte[] padding) {
    Sweep29(int value) {
        this(value, new byte[116]);
    }
}

@Component
record Sweep30(int value, @FixedArray(length = 120) byte[] padding) {
    Sweep30(int value) {
        this(value, new byte[120]);
    }
}

@Component
record Sweep31(int value, @FixedArray(length = 124) byte[] padding) {
    /**
     * Sweep31 is the last component that rows 4..5 of the sweep test hold, so systems of arity up
     * to 31 match those rows too.
     */
    Sweep31(int value) {
        this(value, new byte[124]);
    }
}

@Component
record Sweep32(int value, @FixedArray(length = 128) byte[] padding) {
    /**
     * Sweep32 is set only on rows 1..3 of the sweep test, so arity-32 systems must match just
     * those rows; its padding is 32 * 4 = 128 bytes.
     */
    Sweep32(int value) {
        this(value, new byte[128]);
    }
}
