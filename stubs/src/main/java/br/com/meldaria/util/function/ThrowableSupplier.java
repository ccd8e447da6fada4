// Replacement for br.com.meldaria.util.function.ThrowableSupplier (outside platform code), written from its callers.
package br.com.meldaria.util.function;

@FunctionalInterface
public interface ThrowableSupplier<T, E extends Throwable> {
    T get() throws E;
}
