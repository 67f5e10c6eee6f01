/*
 * Pairs a ResultCallback with an isFinal flag; both are set once in the constructor.
 */
package app.diag;

import app.callback.ResultCallback;

public final class PendingCall {
        public final ResultCallback callback;
        public final boolean isFinal;
        public PendingCall(final ResultCallback callback, final boolean isFinal) {
            this.callback = callback;
            this.isFinal = isFinal;
        }
    }
