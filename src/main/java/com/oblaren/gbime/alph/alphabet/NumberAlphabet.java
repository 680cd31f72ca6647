package com.oblaren.gbime.alph.alphabet;

/**
 * Input method of the number keyboard: digits and symbols are typed directly, with no prediction.
 */
public class NumberAlphabet extends AlphabetInputMethod {

    public NumberAlphabet() {
    }
}
