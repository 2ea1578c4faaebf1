/*
 * Holds the login reply: a numeric code and a nested Data carrying the game page URL.
 */
package com.garnovan.cqll.guopan.bean;

/**
 * 登录页的返回: code为0时data.url是游戏页面
 */
public class LoginResult {

    private int code;
    private Data data;

    public int getCode(){return code;}
    public Data getData(){return data;}

    public static class Data {
        private String url;

        public String getUrl(){return url;}
    }
}
