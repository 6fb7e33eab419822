/*
 * Callback that takes three typed arguments and returns an int.
 */
package com.sohu.searchhub.util;

public interface CallbackThreeParam<P1, P2, P3> {
	int callback(P1 t1, P2 t2, P3 t3);
}
