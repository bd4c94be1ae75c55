package com.adventnet.authentication;

/**
 *<tt>UserAccountConstants</tt> contains the constants used in user account data object.
 *
 * <p> For example, as <tt>YES</tt>, <tt>NO</tt> used for flag fields, ;
 * <tt>NEW... EXPIRY_TO_BE_NOTIFIED</tt> used in 
 * status field(of AaaUser, AaaUserStatus )
 */
public class UserAccountConstants {
    /**
     * Flag
     */    
    public static final int YES=1;

    /**
     * Flag 
     */    
    public static final int NO=-1;
    
    // Status Constants for AaaUserStatus/ Validation 
    public static final int NEW=0;

    public static final int ENABLED = 1;
    public static final int ACTIVE = 2;
    public static final int LOCKED = 3;
    public static final int DISABLED = 4;
    public static final int EXPIRED = 5;
    public static final int TO_BE_DELETED = 6;
    public static final int EXPIRY_TO_BE_NOTIFIED = 7;
    
    // Status Constants for AaaPasswordStatus
    public static final int PASSWD_NEW = 8;
    public static final int PASSWD_ENABLED = 9;
    public static final int PASSWD_WILL_BE_EXPIRED = 10; 
    public static final int PASSWD_EXPIRED_ALLOWED = 11;    
    public static final int PASSWD_EXPIRED = 12;

    /**
     * Uses the max value of long
     */    
    public static final long NO_EXPIRY = Long.MAX_VALUE;
    
    public static final int NO_WARNING = -1;

    public static final int UN_LIMITED = -1;
    
    /** one day in milliseconds*/    
    public static final long DAY_TO_MS = 1000*60*60*24L; //86400000l
    //for constants in auth.conf
    
    //LOCK and Bad Login strategy
    public static final int DEFAULT_LOCK_PERIOD = 30;
    public static final int DEFAULT_BAD_LOGIN = 3;
    
    //Password strategies
    public static final String DEFAULT_ENCRYPTION_ALGORITHM = "MD";
    
    /** in days*/    
    public static final int PASSWD_UPD_INT = 30;
    public static final boolean REQD_MIXED_CASE = false;
    public static final boolean REQD_SPL_CHAR = false;
    public static final int SPL_CHAR_NUM = 0;    
    public static final boolean STARTWITH_LETTER = false;    
    public static final boolean PASSWD_INDEPENDENT = false; 
    public static final int OLD_PASSWD_NUM = 0;
}
