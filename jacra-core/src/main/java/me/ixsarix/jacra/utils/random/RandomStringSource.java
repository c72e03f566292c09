/*
 * Builds random strings by picking each character uniformly from an alphabet with a
 * caller-supplied generator. It defaults to the 62 ASCII digits and letters.
 */
package me.ixsarix.jacra.utils.random;

import org.apache.commons.math3.random.RandomGenerator;

public class RandomStringSource {

    private static final char[] ALL = alphanumeric();

    public static String generate(int length, RandomGenerator generator) {
        return generate(length, ALL, generator);
    }

    public static String generate(int length, char[] characters, RandomGenerator generator) {
        char[] result = new char[length];
        for(int i = 0; i < length; i++){
            // nextInt(n) returns 0 to n-1 and requires a positive bound, so an empty alphabet
            // fails here. A length of zero returns an empty string without calling the generator.
            int index = generator.nextInt(characters.length);
            result[i] = characters[index];
        }
        return new String(result);
    }

    private static char[] alphanumeric() {
        String numbers = "0123456789";
        String letters = "abcdefghijklmnopqrstuvwxyz";
        String lettersUpcase = letters.toUpperCase();
        // Digits, then lowercase, then uppercase: 10 + 26 + 26 = 62 characters.
        String all = numbers + letters + lettersUpcase;
        return all.toCharArray();

    }

}
