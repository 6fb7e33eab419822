package com.sohu.searchhub.connector;

import com.sohu.searchhub.log.LoggerHelper;

import java.net.SocketAddress;
import java.util.ArrayList;

/**
 * the class for host manage
 */
public class HostManager {
	
	/**
	 * manager configuration
	 */
	protected String name;
	/**
	 * Group indices given to callers are 1-based, so index i is stored at position i - 1.
	 */
	protected ArrayList<GroupConfig> circleGroups = new ArrayList<GroupConfig>(5);
	protected byte keepAliveCount;
	protected byte statisticsTimeSec;
	protected double kickErrorLimit;
	protected double acceptErrorLimit;
	protected double minErrorLimit;
	protected int hostNum;
	protected int activeHostNum;
	
	private void addOneHost()
	{
		hostNum++;
		activeHostNum++;
	}
	
	public boolean moreThanLeastHosts()
	{
		// Strictly greater, so keepAliveCount hosts always stay active.
		return activeHostNum > keepAliveCount;
	}
	
	/**
	 * Active hosts never exceed hostNum. Only main hosts are counted in hostNum.
	 */
	public synchronized boolean enableOneHost()
	{
		if(activeHostNum < hostNum) {
			activeHostNum++;
			return true;
		} else {
			return false;
		}
	}
	
	public synchronized boolean disableOneHost()
	{
		if(moreThanLeastHosts()) {
			activeHostNum--;
			if(!moreThanLeastHosts())
				LoggerHelper.appPrint(LoggerHelper.WARN, this, " Warning!!! " + name + " Host is not enough!");
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * constructor
	 * @param name host manager name
	 * @param keepAliveCount number to keep alive
	 * @param statisticsTimeSec used to keep success rate and qps, number is seconds
	 * @param kickErrorLimit mark error when error rate reaches this
	 * @param acceptErrorLimit re-enable a retrying host when error rate lower than this
	 * @param minErrorLimit to limit the min error rate
	 */
	public HostManager(String name, byte keepAliveCount, byte statisticsTimeSec, 
			double kickErrorLimit, double acceptErrorLimit, double minErrorLimit) {
		this.name = name;
		this.keepAliveCount = keepAliveCount;
		this.statisticsTimeSec = statisticsTimeSec;
		this.kickErrorLimit = kickErrorLimit;
		this.acceptErrorLimit = acceptErrorLimit;
		this.minErrorLimit = minErrorLimit;
	}

	/**
	 * add a new group to the manager
 	 * @return int index for newly added group
	 */
	public int addCircleGroup() {
		circleGroups.add(new GroupConfig());
		// The size after adding is the new group's 1-based index.
		return circleGroups.size();
	}

	/**
	 * Add a new host for the specified group
	 * @param circle sharding group index returned by addCircleGroup
	 * @param address destination address for the host
	 */
	public void addMainHostInGroup(int circle, SocketAddress address) {
		GroupConfig group = circleGroups.get(circle - 1);
		// Mirror is the 1-based position. It is stored as a byte, and getHost finds only positive
		// mirrors.
		byte mirror = (byte) (group.mainHosts.size() + 1);
		Host host = new Host(this, address, (short) circle, Host.HOST_LEVEL_MAIN, mirror);
		group.mainHosts.add(host);
 		addOneHost();
	}

	/**
	 * Add a new back host for the specified group. it would be used when no main host can take the message
	 * @param circle sharding group index returned by addCircleGroup
	 * @param address destination address for the host
	 */
	public void addBackHostInGroup(int circle, SocketAddress address) {
		GroupConfig group = circleGroups.get(circle - 1);
		byte mirror = (byte) (group.backHosts.size() + 1);
		Host host = new Host(this, address, (short) circle, Host.HOST_LEVEL_BACK, mirror);
		group.backHosts.add(host);
	}

	/**
	 * get the host instance by the host location define
	 * @param circle sharding group index returned by addCircleGroup
	 * @param level main or back host level
	 * @param mirror host index
	 * @return Host instance for get
	 */
	public Host getHost(short circle, byte level, byte mirror) {
		if(circle <= 0 || circle > circleGroups.size())
			return null;
		if(level != Host.HOST_LEVEL_MAIN && level != Host.HOST_LEVEL_BACK)
			return null;
		
		GroupConfig group = circleGroups.get(circle - 1);
		if(level == Host.HOST_LEVEL_MAIN) {
			if(mirror > 0 && mirror <= group.mainHosts.size())
				return group.mainHosts.get(mirror - 1);
			else
				return null;
		} else {
			if(mirror > 0 && mirror <= group.backHosts.size())
				return group.backHosts.get(mirror - 1);
			else
				return null;
		}
	}
	
	public Host getHost(Integer key) {
		short circle = (short) (key >> 16);
		// Reverses the packing done in the Host constructor.
		byte level = (byte) ((key & 0xFF00) >> 8);
		byte mirror = (byte) (key & 0xFF); 
		return getHost(circle, level, mirror);
	}

	/**
	 * get the next host instance by the host location define. the manager would select the valid host for the next message to send
	 * the main hosts are tried first, the back hosts only when no main host can take the message
	 * @param circle sharding group index returned by addCircleGroup
	 * @param retryCount indicate that is used for first time or retry. 0 for the first time
	 * @return Host instance for get
	 */
	public Host getNextHost(short circle, int retryCount) {
		if(circle <= 0 || circle > circleGroups.size())
			return null;

		GroupConfig group = circleGroups.get(circle - 1);
		Host host = null;		
		// Tries each main host once, in round-robin order. checkNeedSend counts expected sends and
		// may move an Error host to Retry, so every try has side effects.
		for(int i = group.mainHosts.size(); i > 0; --i) {
			host = group.nextMainHost();
			if(host.checkNeedSend(retryCount))
				break;
			host = null;
		}
		// Back hosts are tried only when no main host accepted the request.
		if(host == null) {		
			for(int i = group.backHosts.size(); i > 0; --i) {
				host = group.nextBackHost();
				if(host.checkNeedSend(retryCount))
					return host;
				host = null;
			}
		}
		return host;
	}

	/**
	 * return the total host count in the specifed group
	 * @param circle sharding group index returned by addCircleGroup
	 * @return count of host in the specifed group
	 */
	public int getCircleHostCount(short circle) {
		// Circle is not range checked; 0 or too large an index throws IndexOutOfBoundsException.
		GroupConfig group = circleGroups.get(circle - 1);
		return group.mainHosts.size() + group.backHosts.size();
	}

	/**
	 * host group data structure
	 */
	protected static class GroupConfig {
		ArrayList<Host> mainHosts = new ArrayList<Host>(5);
		ArrayList<Host> backHosts = new ArrayList<Host>(5);
		private int mainIterator = 0;
		private int backIterator = 0;
		
		/**
		 * Round robin over main hosts. A single host skips the lock.
		 */
		Host nextMainHost() {
			int count = mainHosts.size();
			if(count == 0)
				return null;
			if(count == 1)
				return mainHosts.get(0);
			Host host = null;
			synchronized(this) {
				host = mainHosts.get(mainIterator);
				mainIterator++;
				if(mainIterator >= count)
					mainIterator = 0;
			}
			return host;
		}
		
		Host nextBackHost() {
			int count = backHosts.size();
			if(count == 0)
				return null;
			if(count == 1)
				return backHosts.get(0);
			Host host = null;
			synchronized(this) {
				host = backHosts.get(backIterator);
				backIterator++;
				if(backIterator >= count)
					backIterator = 0;
			}
			return host;
		}
	}

}
