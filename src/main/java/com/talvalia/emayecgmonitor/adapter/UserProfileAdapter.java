/*
 * Lists user profiles as rows showing each user's nickname, with a marker icon visible only on
 * entries flagged as selected. The adapter only renders and keeps the caller's list, so selection
 * changes show only after the caller updates the flags and notifies the adapter.
 */
package com.talvalia.emayecgmonitor.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talvalia.emayecgmonitor.R;
import com.talvalia.emayecgmonitor.model.UserModel;

import java.util.List;

public class UserProfileAdapter extends RecyclerView.Adapter<UserProfileAdapter.ViewHolder> {
    private List<UserModel> userModels;

    public UserProfileAdapter(List<UserModel> userModels) {
        this.userModels = userModels;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        View supView;
        TextView nameTV;
        ImageView selectIV;

        public ViewHolder(View view) {
            super(view);
            supView = view;
            nameTV = view.findViewById(R.id.tv_title);
            selectIV = view.findViewById(R.id.iv_title);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_menu_main, parent, false);
        ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        UserModel model = userModels.get(position);
        holder.nameTV.setText(model.getUser().nickname);
        // Visibility is set on every bind in both directions, because a recycled holder may still
        // show the marker from a previously selected row.
        int visibility = model.isSelected() ? View.VISIBLE : View.GONE;
        holder.selectIV.setVisibility(visibility);

    }

    @Override
    public int getItemCount() {
        return userModels.size();
    }


}
