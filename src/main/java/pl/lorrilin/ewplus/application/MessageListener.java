package pl.lorrilin.ewplus.application;

import pl.lorrilin.ewplus.entity.Element;

/**
 * The listener interface for receiving message events.
 */
public interface MessageListener {
	
	/**
	 * On message.
	 *
	 * @param messageType
	 *            the message type
	 * @param element
	 *            the element
	 */
	public void onMessage(final String messageType, final Element element);
}
