package com.oblaren.gbime.alph.alphabet;

/**
 * Input method of the phone-number keyboard: digits and dialling signs typed directly.
 */
public class PhoneLayout extends AlphabetInputMethod {

    public PhoneLayout() {
    }
}
