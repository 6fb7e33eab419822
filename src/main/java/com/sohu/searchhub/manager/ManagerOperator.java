/*
 * Background thread that runs the GC step of the cycle. About every 500 ms it checks for
 * PrepareGC; then, under the server lock, it sets StartGC, calls System.gc five times with 50 ms
 * waits, and sets FinishGC.
 */
package com.sohu.searchhub.manager;

/**
 * 用于储存各种管理操作
 */
@SuppressWarnings("unused")
public class ManagerOperator extends Thread {
	/** 正式执行GC前，等待GC准备动作的时间 */
	public static final int GC_STEP_DELAY_MS = 50;
	/** 每次管理操作之后的反应等待时间 */
	public static final int REACTION_TIME_MS = 500;
	/** 每一次GC会重复申请GC请求 */
	public static final int GC_DEEP = 5;

	@Override
	public void run() {
		ManagerServer server = ManagerServer.getInstance();
		while (true) {
			try {
				// ////////////////// 检测是否可以执行垃圾回收 //////////////////
				synchronized (this) {
					wait(REACTION_TIME_MS);
				}
				if (server.getGCState() == GCState.PrepareGC) {
					synchronized (server) {
						// The state is checked again under the lock, so a change made between the
						// two reads is not overwritten.
						if (server.getGCState() == GCState.PrepareGC) {
							server.setGCState(GCState.StartGC);
							// 建议JVM执行垃圾回收，可重复提交
							for (int i = 1; i <= GC_DEEP; i++) {
								synchronized (this) {
									wait(GC_STEP_DELAY_MS);
								}
								System.gc();
							}
							// 建议JVM恢复WebFront的访问
							server.setGCState(GCState.FinishGC);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// 如果已开始建议垃圾回收，如果失败，将状态设定为恢复正常状态
				if (server.getGCState() == GCState.StartGC) {
					synchronized (server) {
						if (server.getGCState() == GCState.StartGC) {
							server.setGCState(GCState.FinishGC);
						}
					}
				}
			}
		}
	}
}
