/*
 * Returns the description of the server's current GC state as the response body, without changing
 * the state.
 */
package com.sohu.searchhub.manager;

/**
 * 用于设置和获取GC状态的服务器端处理器<br>
 */
class GCStateHandler extends CommandHandler {

	@Override
	protected StringBuffer processRequest() {
		StringBuffer output = new StringBuffer();
		ManagerServer server = ManagerServer.getInstance();
		output.append(server.getGCState().getDescription());
		return output;
	}
}
