package com.evriria.listeners;

/**
 * IEStateMachineListener
 * <p/>
 * Interface that messages from State Machines are sent to
 */
public interface IEStateMachineListener {
    void notifyListener(IEEventObject eio);
}
