/*
 * Holds one process-wide status object. Its identifier is a random UUID fixed when the class
 * loads, and it also carries a started flag and a start time that other code sets.
 */
package dravedor.erp.framework.core;

import java.util.Date;
import java.util.UUID;

/**
 * 服务器运行状态，每次JVM运行有唯一的标识
 */
public class ServerStat {
	private static final ServerStat stat = new ServerStat();

	private final String serverStatId = UUID.randomUUID().toString();
	/**
	 * Volatile, so a value set by one thread is visible to other threads reading the status.
	 */
	private volatile boolean started;
	private volatile Date serverStartedTime;

	public static ServerStat getStat() {
		return stat;
	}

	public String getServerStatId() {
		return serverStatId;
	}

	public boolean isStarted() {
		return started;
	}

	public void setStarted(boolean started) {
		this.started = started;
	}

	public Date getServerStartedTime() {
		return serverStartedTime;
	}

	public void setServerStartedTime(Date serverStartedTime) {
		this.serverStartedTime = serverStartedTime;
	}
}
