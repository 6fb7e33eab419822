/*
 * States of the GC cycle, each with a numbered description. toString gives the constant name,
 * which setGCState logs, while getDescription is what the state handler returns.
 */
package com.sohu.searchhub.manager;

public enum GCState {
	/** 1: 已收到GC命令 */
	RequireGC("1: Received GC command."),
	/** 2: 已暂停WebFront */
	PrepareGC("2: All connections from WebFront is closed."),
	/** 3: 正式GC */
	StartGC("3: Started GC."),
	/** 4: GC结束，准备恢复 */
	FinishGC("4: Finished GC."),
	/** 0: 正常映射索引服务 */
	OnService("0: The server is on service.");

	GCState(String description) {
		this.description = description;
	}

	private String description;

	public String getDescription() {
		return description;
	}

	@Override
	public String toString() {
		return this.name();
	}
}
