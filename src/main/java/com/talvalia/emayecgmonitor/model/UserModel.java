/*
 * Wraps each User with a selection flag that can be changed later. userModelsByUsers builds the
 * list in input order and marks every user whose id equals currentUser.
 */
package com.talvalia.emayecgmonitor.model;

import com.talvalia.emayecgmonitor.repository.User;

import java.util.ArrayList;
import java.util.List;

public class UserModel {

    private final User user;
    private boolean isSelected;

    public UserModel(User user, boolean selected) {
        this.user = user;
        this.isSelected = selected;
    }

    public User getUser() {
        return user;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public static List<UserModel> userModelsByUsers(List<User> users, int currentUser) {
        List<UserModel> models = new ArrayList<>(users.size());

        for (User user : users) {
            // With users of id 1, 2, 3 and currentUser 2, only the second model is selected;
            // duplicate ids would each be selected.
            models.add(new UserModel(user, user.id == currentUser));
        }

        return models;
    }

}
