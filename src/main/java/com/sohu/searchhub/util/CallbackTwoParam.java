/*
 * Callback that takes two typed arguments and returns an int.
 */
package com.sohu.searchhub.util;

public interface CallbackTwoParam<P1, P2> {
	int callback(P1 t1, P2 t2);
}
