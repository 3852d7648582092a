package com.evriria.listeners;

/**
 * IEUIListener
 * <p/>
 * Interface that messages sent to the UI and controller are sent to
 */
public interface IEUIListener {
    void notifyListener(IEEventObject eio);
}
