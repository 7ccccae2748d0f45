package pl.lorrilin.ewplus.application;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import pl.lorrilin.ewplus.entity.Element;

/**
 * Message manager implemented to pass informations between GUI panels. It's
 * similiar to SWT events, but much simplier.
 */
public class MessageManager {
	
	/** The Constant ELEMENT_SAVED. */
	public static final String ELEMENT_SAVED = "ELEMENT_SAVED";
			
	/** The Constant ELEMENT_OPEN. */
	public static final String ELEMENT_OPEN = "ELEMENT_OPEN";
			
	/** The Constant ELEMENT_NEW. */
	public static final String ELEMENT_NEW = "ELEMENT_NEW";
			
	/** The Constant ELEMENT_CHANGED. */
	public static final String ELEMENT_CHANGED = "ELEMENT_CHANGE_LOCATION";

	/** The listeners. */
	private Map<String, List<MessageListener>> listeners = new HashMap<>();
	
	/**
	 * Hidden default constructor.
	 */
	protected MessageManager() {
		//Exists to defeat instantiation.
	}
	
	/**
	 * A holder class for MessageManager instance.
	 */
	private static class Holder {
		
		/** The Constant instance. */
		private static final MessageManager instance = new MessageManager();
	}
	
	/**
	 * Gets the single instance of MessageManager.
	 *
	 * @return single instance of MessageManager
	 */
	public static MessageManager getInstance() {
		return Holder.instance;
	}
	
	/**
	 * Adds a listener to specified message. When an Element is dispatched and 
	 * listeners contains specified message, listener is fired with specified message.
	 * 
	 * @param messageType Message to hang listener in.
	 * @param listener The MessageListener instance.
	 */
	public void addMessageListener(final String messageType, final MessageListener listener) {
		// HashMap and LinkedList are unsynchronized, so all register, remove and dispatch calls
		// must come from one thread.
		List<MessageListener> receivers = listeners.get(messageType);
		if (receivers == null) {
			receivers = new LinkedList<>();
			listeners.put(messageType, receivers);
		}
		// Duplicates are not checked. A listener added twice is fired twice per message.
		receivers.add(listener);
	}
	
	/**
	 * Removes the message listener.
	 *
	 * @param messageType the message type
	 * @param listener the listener
	 */
	public void removeMessageListener(final String messageType, final MessageListener listener) {
		List<MessageListener> receivers = listeners.get(messageType);
		if (receivers != null) {
			// Removes only the first occurrence of the listener. An emptied list stays in the map.
			receivers.remove(listener);
		}
	}
	
	/**
	 * Dispatches message with type specified.
	 * 
	 * @param messageType The message type. Listeners hanged to this message type will be executed.
	 * @param element The element will be passed to listeners due to onMessage method of MessageListener.
	 */
	public void dispatchMessage(final String messageType, final Element element) {
		List<MessageListener> receivers = listeners.get(messageType);
		if (receivers != null) {
			// Listeners run synchronously in registration order. Adding or removing a listener of
			// the same type inside onMessage throws ConcurrentModificationException, and any
			// exception stops the remaining listeners.
			for (MessageListener listener : receivers) {
				listener.onMessage(messageType, element);
			}
		}
	}
}
