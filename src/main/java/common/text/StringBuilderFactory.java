/*
 * Small string helpers: a builder that starts with a given prefix, and a two-part join that goes
 * through that builder.
 */
package common.text;

/**
 * Small string helpers: a builder seeded with a prefix, and the join of two parts.
 */
public class StringBuilderFactory {

    public static StringBuilder create(String prefix) {
        return new StringBuilder(prefix);
    }

    public static String concat(String first, String second) {
        return create(first).append(second).toString();
    }
}
