package com.oblaren.gbime.alph.alphabet;

/**
 * A dead key: the character typed and its composed (spacing) form. Entries are equal when their
 * typed characters are, so a list can be searched with a probe entry.
 */
public class DeadKeyEntry {
    public int simpleUnicode;
    public int composedUnicode;

    public DeadKeyEntry(int simpleUnicode, int composedUnicode) {
        this.simpleUnicode = simpleUnicode;
        this.composedUnicode = composedUnicode;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DeadKeyEntry && ((DeadKeyEntry) o).simpleUnicode == simpleUnicode;
    }

    @Override
    public int hashCode() {
        return simpleUnicode;
    }
}
