/*
 * Binds a list of User rows to item_menu_main views. Each holder caches its title text and icon,
 * onBindViewHolder fills them by position, and one click listener set per holder reports the row's
 * current position to the optional listener.
 */
package com.talvalia.emayecgmonitor.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talvalia.emayecgmonitor.R;
import com.talvalia.emayecgmonitor.repository.User;

import java.util.List;

/**
 * Lists users by nickname and marks the current one with an icon. It shows the list it was given,
 * so the caller refills that list and notifies.
 */
public class ReportChangeNameAdapter extends RecyclerView.Adapter<ReportChangeNameAdapter.ViewHolder> {
    private List<User> users;
    /**
     * Set only in the constructor, so moving the mark to another user needs a new adapter.
     */
    private int currentUserId;
    /**
     * Null until setOnItemClickListener is called; clicks before that do nothing.
     */
    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onClick(int position);
    }

    public ReportChangeNameAdapter(List<User> users, int currentUserId) {
        this.users = users;
        this.currentUserId = currentUserId;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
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
        final ViewHolder holder = new ViewHolder(view);
        holder.supView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, so it follows later changes to the list.
                if (onItemClickListener != null) {
                    // While a removed row is still on screen this can be RecyclerView.NO_POSITION
                    // (-1), and the listener then receives -1.
                    onItemClickListener.onClick(holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        User user = users.get(position);
        holder.nameTV.setText(user.nickname);
        // user.id is unboxed for the comparison, so every listed user needs a non-null id. With
        // currentUserId 3, only the row whose id is 3 shows the icon, and GONE leaves no gap where
        // the icon is hidden.
        int visibility = user.id == currentUserId ? View.VISIBLE : View.GONE;
        holder.selectIV.setVisibility(visibility);
    }

    @Override
    public int getItemCount() {
        return users.size();
    }
}
