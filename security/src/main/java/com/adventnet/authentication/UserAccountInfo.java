package com.adventnet.authentication;

import java.io.Serializable;

/**
 * used to inform the server side has some information to notify client
 */
public class UserAccountInfo implements Serializable {
    
    public static final int USERACCOUNT_EXPIRED = 20;
    public static final int USERACCOUNT_EARLY_EXPIRY_WARNING = 21;
    public static final int USERACCOUNT_NEVER_LOGIN_EXPIRED = 22;
    
    private int operation ;
    private Object info;
    
    /**
     * using operation & info
     */    
    public UserAccountInfo(int operation, Object info) {
        this.operation =operation;
        this.info = info;
    }
    
    /**
     * returns the operation
     */    
    public int getOperation() {
        return operation;
    }
    
    /**
     * returns the info
     */    
    public Object getInfo() {
        return info;
    }
    
}
