/*
 * Tracks one backend host's health and throttles traffic to it. Reported successes and failures
 * fill a per-second sliding window in HostStatisticsTable. At most once per window,
 * adjustHostState moves the host among OK, Unstable, Danger and Error and tunes its error limit
 * and send cap. checkNeedSend gates each request by state and cap, and checkHostState counts real
 * sends. A failed host can come back through a timed probe, and all hosts share the HostManager's
 * active-host count.
 */
package com.sohu.searchhub.connector;

import com.sohu.searchhub.log.LoggerHelper;

import java.net.SocketAddress;

/**
 * the class for host statistics
 */
public class Host {
	
	/**
	 * states for host, record the state in statistics interval
	 */
	enum HostState {
		/**
		 * Retry means one probe is outstanding after Error; Retrying means the probe succeeded and
		 * every other request is let through.
		 */
		OK, Unstable, Danger, Error, Retry, Retrying
	}
	
	public static final byte HOST_LEVEL_MAIN = 0;
	public static final byte HOST_LEVEL_BACK = 1;
	
	/*
	 * some config variable for qps adjust algorithm 
	 */
	public static final double OK_NONE_ERROR_PRESSURE	 = 5.0;
	public static final double OK_DEFAULT_PRESSURE		 = 1.6;
	public static final double OK_MIN_PRESSURE        	 = 0.8;
	public static final double DANGER_DEFAULT_PRESSURE	 = 0.5;
	public static final double DANGER_MIN_PRESSURE    	 = 0.4;
	public static final double MIN_AVALABILITY            = 0.2;
	public static final double MAX_AVALABILITY            = 0.9;
	public static final double ERRORLIMIT_CHANGE_RADIO   = 1.5;
	public static final double ERRORLIMIT_OVERLOOK       = 0.01;

	
	protected HostManager manager;
	protected SocketAddress address;
	protected short circle;
	protected byte level;
	protected byte mirror;
	protected Integer key;
	protected HostState state;              
	protected HostStatisticsTable statTable;
	protected long lastAdjustTime;
	protected int currentMaxQPS;
	protected double currentErrorLimit;
	private int retryingTurn = 0;
	
	public Host(HostManager manager, SocketAddress address, short circle, byte level, byte mirror) {
		this.manager = manager;
		this.address = address;
		this.circle = circle;
		this.level = level;
		this.mirror = mirror;
		// Circle goes in bits 16 and up, level in bits 8-15 and mirror in bits 0-7, e.g. circle 3,
		// level 1, mirror 2 gives 196866.
		this.key = (circle << 16) | (level << 8) | mirror;
		this.statTable = new HostStatisticsTable(this, manager.statisticsTimeSec);
		this.state = HostState.OK;
		this.lastAdjustTime = 0;
		this.currentErrorLimit = manager.minErrorLimit;
		this.currentMaxQPS = -1;		
	}

	/**
	 * report that this host failed the request
	 */
	public void reportFailed() {
		// A zero window disables statistics: nothing is recorded and reports never change the
		// state.
		if(manager.statisticsTimeSec == 0)
			return;
		HostState lastState = state;
		long curTime = System.currentTimeMillis();
		synchronized(this) {
			// In Retry the only request in flight is the probe, so its outcome picks the next
			// state instead of being counted.
			if(state != HostState.Retry) {
				statTable.addError(curTime);
				// Whole seconds are compared, so with a 10-second window 9999 ms since the last
				// adjustment is not enough.
				if((curTime - lastAdjustTime) / 1000 >= manager.statisticsTimeSec) {
					lastAdjustTime = curTime;
					adjustHostState();
				}
			} else {
				// The probe failed; the reset time makes checkNeedSend wait another full window
				// before probing again.
				state = HostState.Error;
				lastAdjustTime = curTime;
			}
		}
		if(state != lastState) {
			LoggerHelper.kernelPrint(LoggerHelper.INFO, this, 
					"reportFailed() host: " + address + ", " + lastState + " -> " + state + statTable.printHostStatistics());
		}
	}

	/**
	 * report that this host succeed the request
	 */
	public void reportSucceed(boolean halfSuccess) {
		if(manager.statisticsTimeSec == 0)
			return;
		HostState lastState = state;
		long curTime = System.currentTimeMillis();
		synchronized(this) {
			if(state != HostState.Retry) {
				statTable.addSucc(curTime, halfSuccess);
				if((curTime - lastAdjustTime) / 1000 >= manager.statisticsTimeSec) {
					lastAdjustTime = curTime;
					adjustHostState();
				}
			} else {
				// The probe succeeded; this outcome is not counted, and later outcomes decide
				// through adjustHostState once a window has passed.
				state = HostState.Retrying;
				lastAdjustTime = curTime;
			}
		}
		if(state != lastState) {
			LoggerHelper.kernelPrint(LoggerHelper.INFO, this, 
					"reportSucceed() host: " + address + ", " + lastState + " -> " + state + statTable.printHostStatistics());
		}
	}

	/**
	 * report that this host refused the request
	 */
	public void reportBusy() {
		reportFailed();
	}

	/**
	 * check that this host may handle the current request
	 */
	public boolean checkNeedSend(int retried) {	
		long curTime = System.currentTimeMillis();
		synchronized(this) {
			// Only first attempts count as expected load, so retries do not inflate expectQPS.
			boolean checkQPS = statTable.addExpectSend(curTime, currentMaxQPS, retried == 0);
			switch (state) {
				case OK:
				case Unstable:
				case Danger:
					if(!checkQPS && LoggerHelper.enableAppDebug())
		    			LoggerHelper.kernelPrint(LoggerHelper.TRACE, this, 
		    					"checkNeedSend() Host: " + address + ", reach MaxQPS.");
					return checkQPS;
				case Retrying:
					// Successive calls alternate between pass (still within the cap) and refuse,
					// starting with pass.
					retryingTurn = 1 - retryingTurn;
					return retryingTurn > 0 ? checkQPS : false;
				case Retry:
					return false;
				case Error:
					// After more than a full window, e.g. 11 whole seconds for a 10-second window,
					// this one request goes out as the probe.
					if((curTime - lastAdjustTime) / 1000 > manager.statisticsTimeSec) {
						state = HostState.Retry;
						lastAdjustTime = curTime;
						return true;
					}
					return false;
			}
			return false;
		}
	}

	public boolean checkHostState() {
		long curTime = System.currentTimeMillis();
		synchronized(this) {
			switch (state) {
				case OK:
				case Unstable:
				case Danger:
					statTable.addSend(curTime);
					return true;
				case Retrying:
					return false;
				case Retry:
					return false;
				case Error:
					return false;
			}
			return false;
		}
	}
	
	/**
	 * Called at most once per window under this object's monitor; Error is left only through
	 * checkNeedSend and Retry only through the report methods.
	 */
	protected void adjustHostState() {
		double errorRate = statTable.getErrorRate();
		switch (state) {
			case OK:
				// Errors alone are not enough: sends must also fall below 80% of expected, so
				// expected 100 with 79 sent qualifies and 80 does not.
				if(statTable.getErrorRate() >= currentErrorLimit && 
						statTable.getCurrentQPS() < statTable.getExpectQPS() * (DANGER_MIN_PRESSURE * 2))
					state = HostState.Unstable;
				this.adjustErrorLimit();
				this.adjustMaxQPS();
				// E.g. expected 100 and a cap of 40 gives Danger; a cap at or below zero means no
				// cap and never does.
				if(currentMaxQPS > 0 && currentMaxQPS <= statTable.getExpectQPS() * DANGER_MIN_PRESSURE)
					state = HostState.Danger;
				break;
				
			case Unstable:
				if(statTable.getCurrentQPS() >= statTable.getExpectQPS())
					state = HostState.OK;
				this.adjustErrorLimit();
				this.adjustMaxQPS();
				if(currentMaxQPS > 0 && currentMaxQPS <= statTable.getExpectQPS() * DANGER_MIN_PRESSURE)
					state = HostState.Danger;
				break;
				
			case Danger:
				this.adjustErrorLimit();
				this.adjustMaxQPS();
				// Otherwise, kicking to Error needs spare active hosts, errors at kickErrorLimit
				// and availability of at least 0.2; disableOneHost is tried last, so the active
				// count drops only when the rest hold.
				if(statTable.getCurrentQPS() > statTable.getExpectQPS() * DANGER_DEFAULT_PRESSURE)
					state = HostState.Unstable;
				else if(manager.moreThanLeastHosts() && 
						errorRate >= manager.kickErrorLimit &&
						statTable.getAvailable() >= MIN_AVALABILITY &&
						manager.disableOneHost())
					state = HostState.Error;
				break;
				
			case Retrying:
				// The host returns as Danger with a cautious cap, e.g. 20 for expected 50; an
				// error rate exactly at acceptErrorLimit keeps it Retrying.
				if(errorRate < manager.acceptErrorLimit && statTable.getAvailable() >= MAX_AVALABILITY) {
					manager.enableOneHost();
					state = HostState.Danger;
					currentErrorLimit = manager.acceptErrorLimit;
					currentMaxQPS = (int) (statTable.getExpectQPS() * DANGER_MIN_PRESSURE);

				} else if(errorRate > manager.acceptErrorLimit) {
					state = HostState.Error;
				}
				break;		
			case Retry:
				break;					
		}
	}
	
	/**
	 * Under 1% error the cap opens wide, above 1.5 times the limit it shrinks, and under the limit
	 * it grows; between the limit and 1.5 times it, or below 0.2 availability, it is unchanged.
	 */
	protected void adjustMaxQPS () {
		if(statTable.getAvailable() < MIN_AVALABILITY) 
			return;
		double errorRate = statTable.getErrorRate();
		double newMaxQPS = 0;
		boolean needAdjust = false;
		if(errorRate < ERRORLIMIT_OVERLOOK) {
    		newMaxQPS = statTable.getFutureQPS() * OK_NONE_ERROR_PRESSURE;
    		needAdjust = true;
		} else if(errorRate > currentErrorLimit * ERRORLIMIT_CHANGE_RADIO) {
			switch (state) {
				case OK:
					// E.g. current 100, limit 0.05, error 0.15: 100 × (1 − 0.2) = 80.
					newMaxQPS = statTable.getCurrentQPS() * (1 - (errorRate - currentErrorLimit) * 2);
	    			break;
				case Unstable:
				case Danger:
					// E.g. current 80, expected 100, limit 0.1, error 0.2: 80 − 30 = 50.
					newMaxQPS = statTable.getCurrentQPS() - (errorRate - currentErrorLimit) * 3 * statTable.getExpectQPS();
	    			break;	
			}
			// Floor at 40% of future QPS. Otherwise an existing cap is kept at least one below the
			// current cap, so rising errors never raise it.
			if(newMaxQPS < statTable.getFutureQPS() * DANGER_MIN_PRESSURE)
    			newMaxQPS = statTable.getFutureQPS() * DANGER_MIN_PRESSURE;
			else if(currentMaxQPS > 0 && newMaxQPS > currentMaxQPS - 1)
				newMaxQPS = currentMaxQPS - 1;
    		needAdjust = true;
		} else if(errorRate < currentErrorLimit) {
			switch (state) {
				case OK:
					// E.g. current 100 and future 50 give max(110, 80) = 110.
					double newMaxQPS1 = statTable.getCurrentQPS() * (1 + 10 * ERRORLIMIT_OVERLOOK);
					double newMaxQPS2 = statTable.getFutureQPS() * OK_DEFAULT_PRESSURE;
					newMaxQPS = newMaxQPS1 > newMaxQPS2 ? newMaxQPS1 : newMaxQPS2;
	    			break;
				case Unstable:
				case Danger:
					// E.g. current 30, expected 100, limit 0.1 and error 0.05 give 35, before the
					// ceiling and the floor of one above the current cap are applied.
					newMaxQPS = statTable.getCurrentQPS() + (currentErrorLimit - errorRate) * statTable.getExpectQPS();
					if(newMaxQPS > statTable.getFutureQPS() * OK_DEFAULT_PRESSURE)
						newMaxQPS = statTable.getFutureQPS() * OK_DEFAULT_PRESSURE;
					else if(newMaxQPS < currentMaxQPS + 1)
						newMaxQPS = currentMaxQPS + 1;
	    			break;	
			}
    		needAdjust = true;
		}
		if(needAdjust && currentMaxQPS != (int)newMaxQPS) {
			currentMaxQPS = (int) newMaxQPS;
			LoggerHelper.kernelPrint(LoggerHelper.INFO, this, 
					"adjustMaxQPS() host: " + address + ", state: " + state + ", currentMaxQPS: " + currentMaxQPS + statTable.printHostStatistics());
		}
	}
	
	/**
	 * OK lowers the limit to the error rate, floored at minErrorLimit; Danger raises it, capped at
	 * acceptErrorLimit; Unstable leaves it.
	 */
	protected void adjustErrorLimit() {
		if(statTable.getAvailable() < MIN_AVALABILITY) 
			return;
		double errorRate = statTable.getErrorRate();
		boolean needAdjust = false;
		switch (state) {
			case OK:
				if(currentErrorLimit > manager.minErrorLimit && errorRate < currentErrorLimit) {
					if(errorRate < manager.minErrorLimit)
						errorRate = manager.minErrorLimit;
					needAdjust = true;
				}
				break;
			case Danger:
				if(currentErrorLimit < manager.acceptErrorLimit && errorRate > currentErrorLimit) {
					if(errorRate > manager.acceptErrorLimit)
						errorRate = manager.acceptErrorLimit;
					needAdjust = true;
				}
				break;
		}
		if(needAdjust && currentErrorLimit != errorRate) {
			currentErrorLimit = errorRate;
			LoggerHelper.kernelPrint(LoggerHelper.INFO, this, 
					"adjustErrorLimit() host: " + address + ", state: " + state + ", currentErrorLimit: " + currentErrorLimit + statTable.printHostStatistics());
		}
	}
	
	/**
	 * Keeps per-second slots in a ring, indexed by seconds since startTime; Host calls its
	 * mutators only while holding its own monitor.
	 */
	protected static class HostStatisticsTable {
		private static final long INIT_TIME_SEC = 60;
		private Host host;
		private long[] recordSecond;
		private float [] succNumber;
		private int [] totalNumber;
		private int [] sendCount;
		private int [] expectCount;
		private double succRate;
		private double available;
		private double currentQPS;
		private double expectQPS;
		/**
		 * This value never falls; e.g. a maximum of 10 and an expectation of 4 give a future QPS
		 * of 7.
		 */
		private double maxExpectQPS = 10;
		private double [] maxQPS;
		private int size;
		private int currentMaxSend;
		/**
		 * Static, so all hosts share slot boundaries and the 60-second warm-up measured from class
		 * load.
		 */
		private static long startTime = System.currentTimeMillis();
		
		double getSuccRate() { return succRate; }
		double getErrorRate() { return 1 - succRate; }
		double getAvailable() { return available; }
		double getCurrentQPS() { return currentQPS; }
		double getExpectQPS() { return expectQPS; }
		double getFutureQPS() { return (maxExpectQPS + expectQPS) / 2; }
		
		HostStatisticsTable(Host host, int timeSec) {
			this.host = host;
			// One extra slot: the current second's slot is normally just cleared when averages are
			// taken, so availability divides by size - 1.
			size = timeSec + 1;
			recordSecond = new long[size];
			succNumber = new float[size];
			totalNumber = new int[size];
			sendCount = new int[size];
			expectCount = new int[size];
			maxQPS = new double[size];
			succRate = 0;
			available = 0;
		}
		
		private int checkRecords(long time) {
			long currentSecond = (time - startTime) / 1000;
			int index = (int) ((currentSecond) % size);
			// During the first 60 seconds nothing is cleared or averaged, so the error rate reads
			// 1; afterwards only the first call in each second recomputes.
			if(currentSecond < INIT_TIME_SEC || recordSecond[index] >= currentSecond)
				return index;
		
			int validCount = 0;
			int replyCount = 0;
			double sum = 0;
			int sumSend = 0;
			int sumExpect = 0;
			for(int i = 0; i < size; i++) {
				// E.g. size 11 at second 125 gives index 4, and stamps up to 114 are cleared,
				// including this slot's old one.
				if(recordSecond[i] <= currentSecond - size) {
					totalNumber[i] = 0;
					succNumber[i] = 0;
					sendCount[i] = 0;
					expectCount[i] = 0;
					maxQPS[i] = 0;
				}
				if(totalNumber[i] != 0 || sendCount[i] != 0) {
					validCount++;
					// Each slot's success ratio counts equally, whatever its request count; a slot
					// with sends but no replies yet has no ratio.
					if(totalNumber[i] != 0) {
						replyCount++;
						sum += succNumber[i] / totalNumber[i];
					}
					sumSend += sendCount[i];
					sumExpect += expectCount[i];
				}
			}
			recordSecond[index] = currentSecond;
			succRate = replyCount == 0 ? 0 : sum / replyCount;
			// Integer division: 25 sends over 4 slots give 6.
			currentQPS = validCount == 0 ? 0 : sumSend / validCount;
			expectQPS = validCount == 0 ? 0 : sumExpect / validCount;
			if(maxExpectQPS < expectQPS)
				maxExpectQPS = expectQPS;
			available = (double) validCount / (size - 1);
			return index;
		}
		
		boolean addExpectSend(long currentTime, int currentMaxQPS, boolean isFirst)
		{
			int index = checkRecords(currentTime);
			if(isFirst)
				expectCount[index]++;
			// The budget is computed on the first call in a slot that has a cap; the slot's
			// nonzero maxQPS marks it as done.
			if(maxQPS[index] == 0 && currentMaxQPS > 0) {
				maxQPS[index] = currentMaxQPS;
				double canSend = 0;
				int curIndex = index + 1;
				double lastMaxQPS = -1;
				// From the oldest slot to the current one, each slot adds its cap (no more than
				// the present cap) minus its sends.
				for(int i = 1; i <= size; i++, curIndex++) {
					if(curIndex == size)
						curIndex = 0;
					if(maxQPS[curIndex] > 0) {
						// A deficit is dropped when the cap fell. E.g. with cap 10, a slot capped
						// at 20 with 25 sent gives -15. A slot capped at 10 with 4 sent resets it
						// and adds 6, and the current slot with no sends adds 10, allowing 16.
						if(lastMaxQPS > maxQPS[curIndex] && canSend < 0)
							canSend = 0;
						canSend += (maxQPS[curIndex] > currentMaxQPS ? currentMaxQPS : maxQPS[curIndex]) - sendCount[curIndex];
						lastMaxQPS = maxQPS[curIndex];
					}
				}
				currentMaxSend = (int) canSend;
				if(LoggerHelper.enableAppDebug())
	    			LoggerHelper.kernelPrint(LoggerHelper.DEBUG, this, 
							"addExpectSend() host: " + host.address + ", canSend: " + currentMaxSend + printHostStatistics());
			}
			if(currentMaxQPS > 0)
				return sendCount[index] < currentMaxSend;
			else 
				return true;
		}
		
		void addSend(long currentTime) {
			int index = checkRecords(currentTime);
			sendCount[index]++;
		}

		void addSucc(long currentTime, boolean halfSucc) {
			int index = checkRecords(currentTime);
			// E.g. one full success, one half success and one error give a slot ratio of 1.5 / 3.
			succNumber[index] += halfSucc ? 0.5 : 1;
			totalNumber[index]++;
		}
		
		void addError(long currentTime) {
			int index = checkRecords(currentTime);
			totalNumber[index]++;
		}

		String printHostStatistics() {
			return   ", succ: " + succRate + ", qps: " + currentQPS + ", expect: " + expectQPS + ", available: " + available;
		}
	}
	
}
