package com.evriria.listeners;

/**
 * IEResponseDelegate
 * <p/>
 * Interface used as a delegate for Async Tasks to return task information
 */
public interface IEResponseDelegate {
    void responseReceived(IETaskResponseObject result);
}
