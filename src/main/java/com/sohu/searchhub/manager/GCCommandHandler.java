/*
 * Handles the GC command path. Under the server lock it moves the state from OnService to
 * RequireGC; in any other state it only reports that GC is already running.
 */
package com.sohu.searchhub.manager;

/**
 * 用于处理GC命令的服务器端处理器<br>
 */
class GCCommandHandler extends CommandHandler {

	@Override
	protected StringBuffer processRequest() {
		StringBuffer output = new StringBuffer();
		ManagerServer server = ManagerServer.getInstance();
		// ///////// 设置Server的GC请求状态 /////////////////
		synchronized (server) {
			if (server.getGCState() == GCState.OnService) {
				server.setGCState(GCState.RequireGC);
				output.append("GC command received, will excute it soon.");
			} else {
				output.append("GC command have already been excuting...");
			}
		}
		return output;
	}

}
