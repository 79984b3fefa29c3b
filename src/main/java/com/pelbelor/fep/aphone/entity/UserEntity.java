/*
 * Holds the signed-in user's profile fields; memberInfo starts non-null with gold 0, so it can be
 * read before any value is set.
 */
package com.pelbelor.fep.aphone.entity;

import java.io.Serializable;

/** The signed-in user. */
public class UserEntity implements Serializable {
    public long user_id;
    public String real_name;
    public String school_name;
    public String class_name;
    public String avatar_url;
    public MemberInfo memberInfo = new MemberInfo();

    public static class MemberInfo implements Serializable {
        public int gold;
    }
}
