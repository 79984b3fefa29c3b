package com.velvalix.booksdk.bean;

/**
 * Posted on EventBus when the connection comes or goes.
 */
public class NetConnect {
    public boolean isNetConnect;

    public NetConnect(boolean isNetConnect) {
        this.isNetConnect = isNetConnect;
    }
}
