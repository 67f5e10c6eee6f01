package app.diag;

/**
 * One power or battery state read by PowerMonitor.appendState.
 */
public interface StateProbe {
    boolean isEnabled();
}
