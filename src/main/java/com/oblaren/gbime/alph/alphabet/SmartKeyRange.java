package com.oblaren.gbime.alph.alphabet;

/**
 * A range element of a language file: codes start..end are smart (go to the engine) except the
 * excluded characters, or, for an include-only range, just the included characters.
 */
public class SmartKeyRange {
    public int start;
    public int end;
    public String includedKeys;
    public String excludedKeys;
}
