package com.pelbelor.fep.aphone.entity.mclass;

import java.io.Serializable;
import java.util.List;

/** A student's profile: base info, gold, praise, PK results and who praised them. */
public class StudentInfoEntity implements Serializable {
    public String real_name;
    public String school_name;
    public String class_name;
    public String avatar_url;
    public int gold;
    public int praise_count;
    public int if_has_praise;
    public int pk_win_count;
    public int pk_lost_count;
    public int pk_draw_count;
    public List<PraiseUserEntity> praise_user_list;

    /** One student who gave praise. */
    public static class PraiseUserEntity implements Serializable {
        public String real_name;
        public String avatar_url;
    }
}
