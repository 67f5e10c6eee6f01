package app.diag;

/**
 * Pairs the default and physical path states with the holder's id. Both states start all
 * "unknown".
 */
public final class PathStateHolder {
        public NetworkState physicalState = new NetworkState();
        public NetworkState defaultState = new NetworkState();
        public final long id;
        public PathStateHolder(final long id) {
            this.id = id;
        }
    }
