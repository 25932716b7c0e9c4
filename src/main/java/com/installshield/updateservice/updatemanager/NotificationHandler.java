/*
 * Default notification handler: each notify call prints one line with the tag and data to standard
 * output. setCustomHandler stores another handler in a field.
 */
package com.installshield.updateservice.updatemanager;

import isus.IMessage;

public class NotificationHandler implements iNotificationHandler
{
	private iNotificationHandler customHandler = null;
	
	public void setCustomHandler(iNotificationHandler handler) {
		customHandler = handler;
	}
	
	public void notify(String sTag, String sNotificationData, IMessage oINFO, iNotificationHandler oCaller) {
		String sNotify = "Default Notification: "+sTag+"; Data: "+sNotificationData;
		System.out.println(sNotify);
	}
	
}
