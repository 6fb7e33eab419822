/*
 * Singleton that holds the GC state and runs a localhost-only HTTP server for management commands.
 * Creating the instance at class load starts the ManagerOperator thread. startServer binds the
 * port, stores the passport that CommandHandler checks, and registers the GC and GCState handlers.
 * The state is volatile, so unlocked reads see the latest value, while the handlers and the
 * operator do check-then-set under synchronized on this instance.
 */
package com.sohu.searchhub.manager;

import com.sohu.searchhub.log.LoggerHelper;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

public class ManagerServer {
	// ////////////////////////////////////////////////////////////////////////////
	// / Member Fields
	// ////////////////////////////////////////////////////////////////////////////
	/** Http服务器 */
	private HttpServer server;
	/** 内部维护一个后台工作线程，对于需要长时间执行的工作交给此线程 */
	private ManagerOperator operator;
	/** 服务访问的口令 */
	protected String passport;
	/** 当前的状态 */
	private volatile GCState gcState = GCState.OnService;
	/** 当前ManagerServer实例 */
	static private ManagerServer instance = new ManagerServer();

	public GCState getGCState() {
		return gcState;
	}

	/**
	 * Each transition is logged with the state's constant name.
	 */
	public void setGCState(GCState state) {
		this.gcState = state;
		LoggerHelper.appPrint(LoggerHelper.INFO, this, "setState() Change GC state to " + state);
	}

	public static ManagerServer getInstance() {
		return instance;
	}

	// ////////////////////////////////////////////////////////////////////////////
	// / Functions
	// ////////////////////////////////////////////////////////////////////////////
	/** 构建ManagerServer实例并创建相应的处理器 */
	ManagerServer() {
		// ////////// 创建工作线程 //////////////////
		operator = new ManagerOperator();
		operator.start();
	}

	/**
	 * 启动ManagerServer, Http服务器，内部绑定运行在localhost:port
	 * ，每一个注册处理器对应不同的服务动作，该动作由处理器内部完成响应<br>
	 * 对于内部对应实现的处理器上自定义的,参考GCCommandHandler,GCStateHandler
	 */
	public boolean startServer(int port, String passport) {
		// A second call returns true and keeps the first passport and port.
		if (server != null) {
			return true;
		}
		try {
			this.passport = passport;
			// ////// 绑定运行本地服务 //////////////
			server = HttpServer.create(new InetSocketAddress("localhost", port),
					0);
			// ////// 注册服务处理器 ////////////////
			server.createContext("/GC/", new GCCommandHandler());
			server.createContext("/GCState/", new GCStateHandler());
			// No executor is set, so requests run on the thread that start creates.
			server.start();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			LoggerHelper
					.kernelPrint(LoggerHelper.ERROR,
							this, " Start Manager Server failed");
			return false;
		}
	}
}
