/*
 * Holds one session id in a single eagerly created shared instance that other code sets and reads.
 */
package com.garnovan.cqll.guopan.bean;

public class AccountInfo {

    private static final AccountInfo instance = new AccountInfo();
    private String sid;

    public static final AccountInfo instance(){
        return instance;
    }

    public void setSid(String sid){this.sid=sid;}
    public String getSid(){return sid;}
}
