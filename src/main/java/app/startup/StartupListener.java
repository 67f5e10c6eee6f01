package app.startup;

/**
 * Marks a listener of the core's start-up events.
 */
public interface StartupListener {
}
