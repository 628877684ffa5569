package com.talvalia.emayecgmonitor.repository;

import android.content.Context;

import java.util.List;

/**
 * The screens' entry to the database. Constructing it does not touch the database; every other
 * method runs a query, so it must be called off the main thread.
 */
public class EmRepository {

    private final EcgInfoDao ecgInfoDao;
    private final UserDao userDao;

    public EmRepository(Context context) {
        // getInstance keeps only the application context, so passing an Activity does not hold on
        // to it.
        AppDatabase db = AppDatabase.getInstance(context);
        ecgInfoDao = db.ecgInfoDao();
        userDao = db.userDao();
    }

    public void insertUsers(List<User> users) {
        // Under ABORT, a user whose id already exists makes this call throw.
        userDao.insertUsers(users);
    }

    public List<User> allUser() {
        return userDao.allUser();
    }

    /**
     * Returns null when no user has this id.
     */
    public User userById(int id) {
        return userDao.userById(id);
    }

    public void updateUsers(List<User> users) {
        // Rows are matched by id. A user whose id matches no row changes nothing.
        userDao.updateUsers(users);
    }

    public void deleteUsers(List<User> users) {
        // Rows are matched by primary key only, so each user needs its id.
        userDao.deleteUsers(users);
    }

    public void insertEcgInfo(List<EcgInfo> ecgInfos) {
        ecgInfoDao.insertEcgInfo(ecgInfos);
    }

    /**
     * The records come without their metadata (see EcgInfoDao.ecgInfosByUserId).
     */
    public List<EcgInfo> ecgInfosByUserId(int userId) {
        return ecgInfoDao.ecgInfosByUserId(userId);
    }

    public void deleteEcgInfoById(int id) {
        ecgInfoDao.deleteEcgInfoById(id);
    }

    /**
     * The one record with this id, metadata included, or null when there is none.
     */
    public EcgInfo ecgInfoById(int id) {
        List<EcgInfo> list = ecgInfoDao.ecgInfoById(id);
        // id is the primary key, so the list holds at most one row. An empty list gives null.
        return list.isEmpty() ? null : list.get(0);
    }

    public void updateEcgInfoRemark(int id, String remark) {
        ecgInfoDao.updateEcgInfoRemark(id, remark);
    }

    public void updateEcgInfoUserId(int id, int newUserId) {
        ecgInfoDao.updateEcgInfoUserId(id, newUserId);
    }
}
