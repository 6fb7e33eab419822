/*
 * Lets a request assemble its reply from several partial messages before the waiting caller is
 * woken.
 */
package com.sohu.searchhub.connector.sync;

public interface SyncCheckable<recvType> {
	
	boolean isMessageComplete(recvType recvMsg);
	
	void saveUncompleteMessage(recvType recvMsg);
	
	recvType loadRecvedMessage(recvType recvMsg);
}
