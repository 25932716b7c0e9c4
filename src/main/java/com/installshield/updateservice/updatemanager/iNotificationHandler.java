package com.installshield.updateservice.updatemanager;

import isus.IMessage;

/**
 * Receives log messages for one product category. The handler parameter lets an implementation
 * pass the call on to another handler.
 */
public interface iNotificationHandler
{
	/**
	 * This is the handler entry-point.  Receives a log message for a product category.
	 * @param szProductID Product ID
	 * @param szCategoryID Category ID
	 * @param msg Message, containing the log information.
	 * @param handler Handler
	 */
	public void notify( String szProductID, String szCategoryID, IMessage msg, iNotificationHandler handler );
}
