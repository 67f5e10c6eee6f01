package app.diag;

/**
 * Pairs the default and current path states with the holder's id. Both states start all
 * "unknown".
 */
public final class PathStateHolder {
        public NetworkState defaultState = new NetworkState();
        public NetworkState currentState = new NetworkState();
        public final long createdAtMs;
        public PathStateHolder(final long createdAtMs) {
            this.createdAtMs = createdAtMs;
        }
    }
