/*
 * Maps one row of the Room table ecg_info, with one public field per column. Every field is boxed,
 * so any column can be NULL. Room reads rows through the full constructor, while the @Ignore
 * constructor leaves id null. Inserting such an object lets the autoGenerate primary key assign
 * the id.
 */
package com.talvalia.emayecgmonitor.repository;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

@Entity(tableName = "ecg_info")
public class EcgInfo {
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    public Integer id;
    @ColumnInfo(name = "user_id")
    public Integer userId;  // 用户id
    @ColumnInfo(name = "time")
    public String time;
    @ColumnInfo(name = "hr")
    public Integer hr;
    @ColumnInfo(name = "duration")
    public Integer duration;
    @ColumnInfo(name = "result")
    public String result;
    @ColumnInfo(name = "remark")
    public String remark;
    /**
     * EcgInfoDao treats this as a flag: lookups by user keep only rows where it is 1, and
     * deleteEcgInfoById sets it to 0.
     */
    @ColumnInfo(name = "is_exist")
    public Integer isExist;
    /**
     * Emptied by deleteEcgInfoById, and null in objects from ecgInfosByUserId, because that query
     * does not select it.
     */
    @ColumnInfo(name = "metadata")
    public String metadata;

    public EcgInfo(Integer id, Integer userId, String time, Integer hr, Integer duration, String result, String remark, Integer isExist, String metadata) {
        this.id = id;
        this.userId = userId;
        this.time = time;
        this.hr = hr;
        this.duration = duration;
        this.result = result;
        this.remark = remark;
        this.isExist = isExist;
        this.metadata = metadata;
    }

    @Ignore
    public EcgInfo(Integer userId, String time, Integer hr, Integer duration, String result, String remark, Integer isExist, String metadata) {
        this.userId = userId;
        this.time = time;
        this.hr = hr;
        this.duration = duration;
        this.result = result;
        this.remark = remark;
        this.isExist = isExist;
        this.metadata = metadata;
    }
}
