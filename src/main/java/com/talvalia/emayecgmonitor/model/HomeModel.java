/*
 * Pairs each EcgInfo record with a nickname. homeModelsByEcgInfos wraps a whole list, keeping its
 * order and giving every item the same nickname.
 */
package com.talvalia.emayecgmonitor.model;

import com.talvalia.emayecgmonitor.repository.EcgInfo;

import java.util.ArrayList;
import java.util.List;

public class HomeModel {

    private final EcgInfo info;
    private final String  nickname;

    public HomeModel(EcgInfo info, String nickname) {
        this.info = info;
        this.nickname = nickname;
    }

    public EcgInfo getInfo() {
        return info;
    }

    public String getNickname() {
        return nickname;
    }

    public static List<HomeModel> homeModelsByEcgInfos(List<EcgInfo> list, String nickname) {
        // Presized to the input size so the list never regrows; a null input list throws
        // NullPointerException here.
        List<HomeModel> models = new ArrayList<>(list.size());

        for (EcgInfo ecgInfo : list) {
            models.add(new HomeModel(ecgInfo, nickname));
        }

        return models;
    }

}
