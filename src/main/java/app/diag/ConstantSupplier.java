/*
 * Wraps a fixed detail string as a Supplier so logEvent can reuse submit's lazily evaluated path.
 */
package app.diag;

import java.util.function.Supplier;

public final class ConstantSupplier implements Supplier {
    public final String value;

    public ConstantSupplier(String value) {
        this.value = value;
    }

    @Override // java.util.function.Supplier
    public final Object get() {
        return this.value;
    }
}
