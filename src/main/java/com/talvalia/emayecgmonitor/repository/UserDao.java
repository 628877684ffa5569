/*
 * Room turns these methods into SQL on the user table; each list write runs in one transaction.
 */
package com.talvalia.emayecgmonitor.repository;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface UserDao {

    /**
     * ABORT: an id already in the table fails the insert, while a null id is assigned by SQLite.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    void insertUsers(List<User> users);

    @Update(onConflict = OnConflictStrategy.ABORT)
    void updateUsers(List<User> users);

    @Delete
    void deleteUsers(List<User> users);

    @Query("SELECT * FROM user")
    List<User> allUser();

    /**
     * Returns null when no user has this id.
     */
    @Query("SELECT * FROM user WHERE id = :id")
    User userById(int id);

}
