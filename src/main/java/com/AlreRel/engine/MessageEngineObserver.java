package com.AlreRel.engine;

/**
 * Observer for mesage engine operations
 */
public interface MessageEngineObserver {
	/**
	 * Notify about some changes in engine
	 * @param aMsgId aMsgId
	 * @param aState aState
	 */
	public void handleMessageSend(long aMsgId, int aState);
}
