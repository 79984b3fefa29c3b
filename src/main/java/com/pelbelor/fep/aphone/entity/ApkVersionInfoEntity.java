package com.pelbelor.fep.aphone.entity;

import java.io.Serializable;

/** The newest app version the server offers: its code and name, the apk's url, 1 when forced. */
public class ApkVersionInfoEntity implements Serializable {
    public int version_code;
    public String version_name;
    public String app_url;
    public int if_forced_upgrade;
}
