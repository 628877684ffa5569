/*
 * Room queries for ecg_info: batch insert and update that abort on constraint conflicts,
 * single-column edits by id, and two lookups.
 */
package com.talvalia.emayecgmonitor.repository;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface EcgInfoDao {

    @Insert(onConflict = OnConflictStrategy.ABORT)
    void insertEcgInfo(List<EcgInfo> ecgInfoList);

    @Update(onConflict = OnConflictStrategy.ABORT)
    void updateEcgInfo(List<EcgInfo> ecgInfoList);

    /**
     * Marks a row deleted without removing it: is_exist becomes 0 and metadata is emptied, so
     * ecgInfoById can still return the row.
     */
    @Query("UPDATE ecg_info SET is_exist = 0, metadata = '' WHERE id = :id")
    void deleteEcgInfoById(int id);

    @Query("UPDATE ecg_info SET remark = :remark WHERE id = :id")
    void updateEcgInfoRemark(int id, String remark);

    @Query("UPDATE ecg_info SET user_id = :newUserId WHERE id = :id")
    void updateEcgInfoUserId(int id, int newUserId);

    /**
     * Leaves metadata out of the select list and excludes rows whose is_exist is not 1.
     */
    @Query("SELECT id, user_id, time, hr, duration, result, remark, is_exist FROM ecg_info WHERE is_exist=1 and user_id=:uid")
    List<EcgInfo> ecgInfosByUserId(int uid);

    @Query("SELECT * FROM ecg_info WHERE id = :id")
    List<EcgInfo> ecgInfoById(int id);

}
