package com.velvalix.booksdk;

import java.io.File;

/**
 * Settings of the book SDK: the platform's address, the app's id and sign key, and where books
 * and cached files go.
 */
public class BookSdkConfig {
    public String appId;
    public String signKey;
    public String baseUrl;
    public File bookRootDir;
    public File cacheRootDir;
    public String token;
}
