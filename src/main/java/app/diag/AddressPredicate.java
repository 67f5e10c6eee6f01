/*
 * Tests network objects for IPv4 in one of three ways chosen by kind, for use with stream
 * anyMatch. Kind 0 expects a LinkAddress, kind 1 a RouteInfo, and every other kind a plain
 * address. An object of the wrong type for kind 0 or 1 throws ClassCastException.
 */
package app.diag;

import android.net.LinkAddress;
import android.net.RouteInfo;

import java.net.Inet4Address;
import java.util.function.Predicate;

public final class AddressPredicate implements Predicate {
                public final int kind;

                public AddressPredicate(final int kind) {
                    this.kind = kind;
                }

                @Override
                public final boolean test(final Object value) {
                    switch (kind) {
                        case 0:
                            return ((LinkAddress) value).getAddress() instanceof Inet4Address;
                        case 1: {
                            final RouteInfo route = (RouteInfo) value;
                            return route.isDefaultRoute()
                                    && route.getDestination().getAddress() instanceof Inet4Address;
                        }
                        default:
                            return value instanceof Inet4Address;
                    }
                }
            }
