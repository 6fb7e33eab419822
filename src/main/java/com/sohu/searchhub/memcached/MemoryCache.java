/*
 * Wrapper over a named memcached client and socket pool. The constructor binds both to cacheName;
 * initialize configures and starts the pool against one server; load and store read and write
 * MemoryCacheable values. Until initialize runs, this class gives the pool no servers, so it
 * belongs before any load or store.
 */
package com.sohu.searchhub.memcached;

import com.whalin.MemCached.MemCachedClient;
import com.whalin.MemCached.SockIOPool;

/**
 * MemoryCache用于对存在于Memecached上的对象进行匹配。<br>
 * ，非ManagedMemoryCache中，不存在删除单个Key的功能。
 */
public class MemoryCache {
	/** 连接Memcached的超时时间 */
	protected static final int CONNECT_TIMEOUT_MS = 5;
	/** MemCached Socket Pool的连接缓存清理时间 */
	protected static final int MAINTAIN_TIME_SEC = 60;
	/** MemCached Socket Pool的默认最大连接数量，*1/2=最小连接数量 */
	protected static final int DEFAULT_CONNECT_NUMBER = 16;
	/** 命令执行超时时间 */
	protected static final int DEFAULT_COMMAND_TIMEOUT_MS = 5;
	/** Memecached客户端 */
	protected MemCachedClient client;
	/** MemCached Socket Pool，缓存和管理连接 */
	protected SockIOPool pool;
	/** 缓冲名称，同时用作连接池和客户端的名称 */
	protected String cacheName;

	public String getCacheName() {
		return cacheName;
	}

	/**
	 * 构建MemoryCache实例，按cacheName获取对应的连接池并创建同名的MemCached客户端
	 * 
	 * @param cacheName
	 */
	public MemoryCache(String cacheName) {
		this.cacheName = cacheName;
		// Instances that share a cacheName get the same pool from SockIOPool.getInstance, so a
		// later initialize on either one reconfigures it for both.
		pool = SockIOPool.getInstance(this.cacheName);
		client = new MemCachedClient(this.cacheName);
	}

	public void initialize(String memcachedServer) {
		initialize(memcachedServer, DEFAULT_CONNECT_NUMBER,
				DEFAULT_COMMAND_TIMEOUT_MS);
	}

	/**
	 * 初始化连接池参数并初始化MemCached客户端
	 * 
	 * @param memcachedServer
	 *            Memcached服务地址以":"分隔，例如"10.10.0.183:11211"
	 * @param connectCount
	 *            连接池上最大链接数量，最小连接数是其一半，描述为InitConn
	 * @param commandTimeoutMs
	 *            Memcached命令执行超时设置
	 */
	public void initialize(String memcachedServer, int connectCount,
			int commandTimeoutMs) {
		// 设置服务的地址，并将Socket交给连接池管理
		String[] servers = { memcachedServer };
		pool.setServers(servers);
		// 每一个服务器初始化的连接数量
		pool.setInitConn(connectCount / 2);
		// 每一个服务器最少维持的连接数量
		pool.setMinConn(connectCount / 2);
		// 每一个服务器最多维持的连接数量
		pool.setMaxConn(connectCount);
		// 设置连接池的维护线程一次运行操作的等待时间
		pool.setMaintSleep(MAINTAIN_TIME_SEC);
		// 设置Socket对象是否使用Nagle算法
		pool.setNagle(false);
		// Socket命令执行的最大阻塞时间
		pool.setSocketTO(commandTimeoutMs);
		// 连接的最大阻塞时间
		pool.setSocketConnectTO(CONNECT_TIMEOUT_MS);
		// 初始化连接组件，包括维护线程、连接池大小、建立初始化的连接
		pool.initialize();
	}

	/**
	 * 返回key在Memcached上对应的缓冲对象，key为null或不存在时返回null
	 */
	public MemoryCacheable load(String key) {
		if (key != null) {
			// The cast throws ClassCastException if the key holds an object that is not
			// MemoryCacheable.
			return (MemoryCacheable) client.get(key);
		}
		return null;
	}

	/**
	 * 新增或覆盖key对应的value，过期时间取value.getExpireDate()
	 */
	public boolean store(String key, MemoryCacheable value) {
		// A null key or value returns false without contacting the server.
		if (key != null && value != null) {
			return client.set(key, value, value.getExpireDate());
		}
		return false;
	}
}
