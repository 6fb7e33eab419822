package com.sohu.searchhub.manager;

import com.sohu.searchhub.log.LoggerHelper;
import com.sohu.searchhub.util.StringHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * 基于HttpServer的服务的一般处理器用于处理具体的命令服务，<br>
 * 每一个服务命令都是不影响线上服务、简单执行、资源占用量小的指令<br>
 */
public abstract class CommandHandler implements HttpHandler {
	/**
	 * Basic authentication: the decoded header value is hashed and compared with the server
	 * passport. A null or "." passport accepts any header that decodes. A request that fails the
	 * check gets 401 with no body and is closed.
	 */
	@Override
	public void handle(HttpExchange t) throws IOException {
		// /////////// 处理请求认证 ////////////////
		boolean validRequest = false;
		List<String> auth = t.getRequestHeaders().get("Authorization");
		if (auth != null && auth.size() > 0) {
			String passport = auth.get(0);
			if (passport.startsWith("Basic ")) {
				// Drops the 6-character "Basic " prefix before Base64 decoding.
				passport = passport.substring(6, passport.length());
				passport = StringHelper.decodeBase64(passport);
				LoggerHelper.kernelPrint(LoggerHelper.INFO, this,
						"handle() Request a command");
				if (passport != null) {
					passport = StringHelper.hash(passport);
					ManagerServer server = ManagerServer.getInstance();
					if (server.passport == null || server.passport.equals(".")
							|| server.passport.equals(passport)) {
						validRequest = true;
					}
				}
			}
		}
		if (!validRequest) {
			t.getResponseHeaders().set("WWW-Authenticate", "Basic");
			t.sendResponseHeaders(401, -1);
			t.close();
			return;
		}
		// /////////// 处理请求内容 ////////////////
		StringBuffer output = processRequest();
		// ///// 返回处理结果到Response ///////////
		t.sendResponseHeaders(200, output.length());
		OutputStream os = t.getResponseBody();
		os.write(output.toString().getBytes());
		os.close();
	}

	/** 处理请求，返回操作结果描述 */
	protected abstract StringBuffer processRequest();

}
