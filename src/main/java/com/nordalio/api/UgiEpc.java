package com.nordalio.api;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * A tag's EPC, held as bytes and written as upper-case hex. Equal by value.
 */
public class UgiEpc {

    /** The length of a new EPC: 96 bits, as most tags carry. */
    private static final int NEW_EPC_BYTES = 12;

    private static final SecureRandom RANDOM = new SecureRandom();

    private final byte[] bytes;

    /** Parses hex of either case. */
    public UgiEpc(String hex) {
        bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
    }

    /** A new EPC, random and so unique, to program into a tag. */
    public UgiEpc() {
        bytes = new byte[NEW_EPC_BYTES];
        RANDOM.nextBytes(bytes);
    }

    public byte[] toBytes() {
        return bytes.clone();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UgiEpc && Arrays.equals(bytes, ((UgiEpc) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
