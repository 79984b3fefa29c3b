package com.pelbelor.fep.aphone.entity;

import java.io.Serializable;

/** The patch the server offers for an app version: the url of its file. */
public class PatchInfoEntity implements Serializable {
    public String patch_url;
}
