package com.sohu.searchhub.connector;

import com.sohu.searchhub.log.LoggerHelper;

/**
 * define the interface for sendable data transmit
 * @param <sendType> type of the object transmitted to destination
 */
public interface Sendable<sendType> extends LoggerHelper.Traceable {
	
	/**
	 * choose the group that the message is sent to
	 * @param circleCount group count that can be used
	 * @return the group index
	 */
	short chooseCircleIndex(int circleCount);
	
	/**
	 * real object transmitted to destination
	 * @return object instantce
	 */
	sendType toSendFormat();

	/**
	 * this method may or may not have the retry request sent
	 * @return Yes or No
	 */
	boolean needRetry();

	/**
	 * mark the message already send
	 */
	void markSend();
	
	/**
	 * mark the message already recived
	 */
	void markRecv();

	/**
	 * return cost time for the message sent
	 * @return message time in ms
	 */
	long getCostTimeMs();
	
	/**
	 * cancel the message send
	 */
	void cancel();
}
