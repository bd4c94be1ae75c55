/*
 * A Timer that records the task most recently passed to any of its six schedule methods, so that
 * cancel also cancels that task. Each override stores the task, then delegates to Timer with the
 * same arguments.
 */
package com.adventnet.authentication.timer;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class SecurityTimer extends Timer {
    
    /**
     * Holds only the latest task; each schedule call overwrites the earlier one.
     */
    TimerTask task = null;
    public SecurityTimer()
    {
        super();
    }
    public SecurityTimer( boolean isDaemon )
    {
        super( isDaemon ); 
    }
    public TimerTask getTask(){
        return task;
    }
    /**
     * Needs at least one prior schedule call, because task is dereferenced before the timer itself
     * is cancelled.
     */
    public void cancel( )
    {
        
        task.cancel();
        super.cancel();
    }
    public void schedule( TimerTask task, Date time ) throws IllegalStateException , IllegalArgumentException
    {
        // The task is stored before delegating, so if Timer rejects it, the field still refers to
        // it.
        this.task=task;
        super.schedule(task,time);
    }
    public void schedule( TimerTask task, Date firstTime, long period ) throws IllegalStateException , IllegalArgumentException
    {
        this.task=task;
        super.schedule(task,firstTime,period);
    }
    public void schedule( TimerTask task, long delay ) throws IllegalStateException , IllegalArgumentException
    {
        this.task=task;
        super.schedule(task,delay);
    }
    public void schedule( TimerTask task, long delay, long period ) throws IllegalStateException , IllegalArgumentException
    {
        this.task=task;
        super.schedule(task,delay,period);
    }
    public void scheduleAtFixedRate( TimerTask task, Date firstTime, long period ) throws IllegalStateException , IllegalArgumentException
    {
        this.task=task;
        super.scheduleAtFixedRate(task,firstTime,period);
    }
    public void scheduleAtFixedRate( TimerTask task, long delay, long period ) throws IllegalStateException , IllegalArgumentException
    {
        this.task=task;
        super.scheduleAtFixedRate(task,delay,period);
    }
}
