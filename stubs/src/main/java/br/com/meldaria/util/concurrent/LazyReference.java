// Replacement for br.com.meldaria.util.concurrent.LazyReference (outside platform code), written from its callers.
package br.com.meldaria.util.concurrent;

/**
 * A value created on first use, once, by {@link #create()}; {@link #reset()} makes the next get create it again.
 */
public abstract class LazyReference<T> {

    private final Class<T> type;
    private volatile T value;

    protected LazyReference(Class<T> type) {
        this.type = type;
    }

    protected abstract T create() throws Exception;

    public T get() {
        T current = value;
        if (current == null) {
            synchronized (this) {
                current = value;
                if (current == null) {
                    try {
                        current = create();
                    } catch (RuntimeException e) {
                        throw e;
                    } catch (Exception e) {
                        throw new IllegalStateException("Erro ao criar " + type.getName(), e);
                    }
                    value = current;
                }
            }
        }
        return current;
    }

    public synchronized void reset() {
        value = null;
    }
}
