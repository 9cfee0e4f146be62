/*
 * Holds a notification list plus an Integer total that nothing here computes from the list.
 */
package com.solrodor.racingcourier.json.wrapper;

import com.solrodor.racingcourier.json.ONotificationMessage;

import java.util.List;

public class BNotificationMessageListWrapper {
	public Integer total;
	public List<ONotificationMessage> notifications;
}
