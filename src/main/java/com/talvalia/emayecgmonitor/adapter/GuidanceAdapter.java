/*
 * Renders guidance items, each a map of resource ids, as rows with a localized caption and a
 * picture, and forwards the tapped row's position to a listener set by the caller. Rows are
 * inflated from the item layout, their text and image views are found once in the holder, and each
 * bind fills them from the map at that position.
 */
package com.talvalia.emayecgmonitor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talvalia.emayecgmonitor.R;

import java.util.List;
import java.util.Map;

public class GuidanceAdapter extends RecyclerView.Adapter<GuidanceAdapter.ViewHolder> {
    /**
     * Each map must hold the key "name", a string resource id, and the key "pic", a drawable id;
     * both are unboxed to int when a row is bound.
     */
    private List<Map<String,Integer>> mTextList;
    private Context mContext;
    static class ViewHolder extends RecyclerView.ViewHolder {
        View supView;
        TextView textView;
        ImageView imageView;
        ViewHolder(View view) {
            super(view);
            supView = view;
            textView = (TextView) view.findViewById(R.id.knowledge_tv1);
            imageView = (ImageView) view.findViewById(R.id.knowledge_iv);
        }
    }
    public GuidanceAdapter(Context context, List<Map<String,Integer>> textList) {
        mContext=context;
        mTextList = textList;
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_knowledge, parent, false);
        ViewHolder holder = new ViewHolder(view);
        holder.supView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the holder's position at the time of the tap, so it stays right after rows
                // are recycled; the listener must already be set.
                clickListener.onClick(holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        String s=mContext.getString(mTextList.get(position).get("name"));
        holder.textView.setText(s);

        holder.imageView.setImageResource(mTextList.get(position).get("pic"));
    }

    @Override
    public int getItemCount() {
        return mTextList.size();
    }


    public interface OnItemClickListener{
        void onClick(int position);
    }

    private OnItemClickListener clickListener;
    public void setOnItemClickListener(OnItemClickListener clickListener){
        this.clickListener=clickListener;
    }
}
