package com.adventnet.authentication.timer;

import com.adventnet.authentication.UserAccountInfo;
import com.adventnet.authentication.notification.UserAccountNotificationUtil;
import com.adventnet.persistence.Row;

import java.util.Date;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The name, time, period and delay are plain properties. Nothing in this class reads them.
 */
public class SecurityTimerTask extends TimerTask {
    
    private String taskName;
    private Date time;
    private long period;
    private long delay;
    public void setTaskName(String taskName){
        this.taskName=taskName;
    }
    public String getTaskName()
    {
        return taskName;
    }
    public void setTime(Date time){
        this.time=time;
    }
    public Date getTime()
    {
        return time;
    }
    public void setPeriod(long period)
    {
        this.period=period;
    }
    public long getPeriod(){
        return period;
    }
    public void setDelay(long delay){
        this.delay=delay;
    }
    public long getDelay(){
        return delay;
    }
    
       private Logger logger = null;
    
    public SecurityTimerTask(){
        this.logger= Logger.getLogger(SecurityTimerTask.class.getName());
        logger.log(Level.FINEST, "Inside Security Timer Task ");
    }
    public boolean cancel(){
        return super.cancel();
    }
    /**
     * This does no work beyond one FINEST log entry.
     */
    public void run() {
		  logger.log(Level.FINEST, "SECURITY TIMER TASK RUN CALLED - COMMENED - TO FIX");
    }
    
    private void processExpiry(Row accRow){
	 logger.log(Level.FINEST, "PROCESS EXPIRY CALLED - IGNORED - TO FIX");
    }
    /**
     * The cause and row are wrapped in a UserAccountInfo and published. Any exception is swallowed
     * and logged at FINEST without its details, so the caller never sees a failed send.
     */
    public void sendNotification(int cause,Row row){
        UserAccountInfo uao= new UserAccountInfo(cause,row);
        try {
            UserAccountNotificationUtil.sendNotification(uao);
        }
        catch(Exception e){
            logger.log(Level.FINEST, "Exception in sending Notification from TimerTask");
        }
    }
}
