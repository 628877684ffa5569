package com.talvalia.emayecgmonitor.repository;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Room table user. The id is assigned by SQLite on insert and read back through allUser.
 */
@Entity(tableName = "user")
public class User {
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    public Integer id;
    @ColumnInfo(name = "nickname")
    public String nickname;
    @ColumnInfo(name = "gender")
    public String gender;    // "male" / "female"
    @ColumnInfo(name = "birthday")
    public String birthday;  // yyyy-MM-dd HH:mm:ss
    @ColumnInfo(name = "height")
    public Integer height;   // null when unknown
    @ColumnInfo(name = "weight")
    public Integer weight;   // null when unknown

    /**
     * This leaves id null, and insertUsers returns no ids, so this object's id stays null after
     * the insert.
     */
    public User(String nickname, String gender, String birthday, Integer height, Integer weight) {
        this.nickname = nickname;
        this.gender = gender;
        this.birthday = birthday;
        this.height = height;
        this.weight = weight;
    }
}
