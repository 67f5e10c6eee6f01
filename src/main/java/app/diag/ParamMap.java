/*
 * A raw HashMap subclass with no members of its own.
 */
package app.diag;

import java.util.HashMap;

public final class ParamMap extends HashMap {
}
