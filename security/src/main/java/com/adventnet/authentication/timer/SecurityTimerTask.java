package com.adventnet.authentication.timer;

import com.adventnet.authentication.UserAccountInfo;
import com.adventnet.authentication.notification.UserAccountNotificationUtil;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Date;
import java.util.Iterator;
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
     * Goes through the accounts' status rows and expires those whose expiry time has passed.
     */
    public void run() {
        logger.log(Level.FINEST, "checking the expiry of the accounts");
        try {
            Iterator rows = DataAccess.get("AaaAccountStatus", (Criteria)null).getRows("AaaAccountStatus");
            while (rows.hasNext()) {
                processExpiry((Row)rows.next());
            }
        }
        catch(Exception e){
            logger.log(Level.WARNING, "Exception while checking the expiry of the accounts", e);
        }
    }
    
    /**
     * An account whose EXPIREAT (not -1) has passed and that is not yet EXPIRED is marked EXPIRED,
     * and a notification tells whether it had ever been used.
     */
    private void processExpiry(Row accRow) throws Exception {
        long expireAt = ((Long)accRow.get("EXPIREAT")).longValue();
        String status = (String)accRow.get("STATUS");
        if (expireAt == -1 || expireAt >= System.currentTimeMillis() || status.equals("EXPIRED")) {
            return;
        }
        logger.log(Level.FINEST, "account expired : {0}", accRow);
        accRow.set("STATUS", "EXPIRED");
        accRow.set("AFTEREXP_LOGIN", new Integer(0));
        accRow.set("UPDATEDTIME", new Long(System.currentTimeMillis()));
        DataObject accDO = DataAccess.constructDataObject();
        accDO.addRow(accRow);
        AuthDBUtil.getPurePersistenceLite().update(accDO);
        sendNotification(status.equals("NEW") ? UserAccountInfo.USERACCOUNT_NEVER_LOGIN_EXPIRED
            : UserAccountInfo.USERACCOUNT_EXPIRED, accRow);
    }
    /**
     * The cause and row are wrapped in a UserAccountInfo and published. Any exception is swallowed
     * and logged as a warning with its details, so the caller never sees a failed send.
     */
    public void sendNotification(int cause,Row row){
        UserAccountInfo uao= new UserAccountInfo(cause,row);
        try {
            UserAccountNotificationUtil.sendNotification(uao);
        }
        catch(Exception e){
            logger.log(Level.WARNING, "Exception in sending Notification from TimerTask", e);
        }
    }
}
