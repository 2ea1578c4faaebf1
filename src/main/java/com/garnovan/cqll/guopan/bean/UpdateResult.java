/*
 * Holds the version-check reply: the newest version string and its download URL.
 */
package com.garnovan.cqll.guopan.bean;

/**
 * 版本检测的返回: 最新版本号及其apk地址
 */
public class UpdateResult {

    private String version;
    private String url;

    public String getVersion(){return version;}
    public String getUrl(){return url;}
}
