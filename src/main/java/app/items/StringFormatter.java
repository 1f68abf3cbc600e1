package app.items;

/**
 * Contract that builds a string from a serial value plus variable arguments.
 */
public interface StringFormatter {
    String format(String serial, String... args);
}
