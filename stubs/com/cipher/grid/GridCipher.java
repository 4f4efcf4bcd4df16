/*
 * Stand-in for the grid cipher that hides this library's strings. Its real code and the encoded data are absent, and
 * the owner's rule is that nothing is decoded: every method compiles and throws, so decodeString never reaches it.
 */
package com.cipher.grid;

public final class GridCipher {

    private GridCipher() {
    }

    public static int rowOf(char c, char size) {
        throw new UnsupportedOperationException();
    }

    public static int columnOf(char c, char size) {
        throw new UnsupportedOperationException();
    }

    public static int next(int index, char size) {
        throw new UnsupportedOperationException();
    }

    public static int cellAt(int row, int column, char size) {
        throw new UnsupportedOperationException();
    }
}
