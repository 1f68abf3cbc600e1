/*
 * Contract that combines a variable number of string arguments into one string.
 */
package app.items;

public interface Joiner {
    String join(String... args);
}
