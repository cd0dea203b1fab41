package com.velrerix.bikeometer;

/**
 * A thread whose progress is tracked by a state code: 6 is idle, prepare() moves
 * it to 0, transitionTo() and begin() lead on through 1 and 2, and the final
 * states 3, 4 and 5 are taken back to idle by consumeResult().
 */
abstract class StateThread extends Thread 
{
    byte state = 6;

    public synchronized boolean prepare()
    {
        if ( state == 6 )
        {
            state = 0;
            notifyAll();
            return true;
        }
        return false;
    }
    
    public synchronized boolean begin()
    {
        if ( state == 1 )
        {
            state = 2;
            return true;
        }
        return false;
    }
    
    /**
     * Returns the final state and goes back to idle. Returns -1 when no final state has been
     * reached.
     */
    public synchronized byte consumeResult()
    {
    	byte value = -1;
        if ( (state == 4) || (state == 3) || (state == 5) )
        {
        	value = state;
        	state = 6;
        }
        return value;
    }

    public abstract void run();
    
    /**
     * Blocks only while idle. prepare() wakes it by moving to 0.
     */
    protected synchronized void awaitRequest() throws Exception
    {
        if ( state == 6 )
        {
            wait();
        }
    }
    
    /**
     * Allowed moves: 0 to 1, 1 to 4, 2 to 3, and 1 or 2 to 5. Any other request leaves the state
     * unchanged and returns false.
     */
    public synchronized boolean transitionTo(byte value)
    {
        if (    ((value == 5) && (state == 1 || state == 2))
        	||  ((value == 4) && (state == 1))
        	||  ((value == 3) && (state == 2))
        	||  ((value == 1) && (state == 0))
            )
        {
            state = value;
            return true;
        }
        else 
        {
            return false;
        }
    }
    
    public synchronized boolean isRunning()
    {
        if ( state == 2 )
        {
            return true;
        }
        return false;
    }

}
