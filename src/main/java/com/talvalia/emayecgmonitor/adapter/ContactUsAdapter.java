/*
 * Shows a list of strings as tappable rows in a RecyclerView and reports the tapped row's position
 * to one listener registered by the caller. Each row's view holder caches its text view once, and
 * binding just copies the string at that position into it.
 */
package com.talvalia.emayecgmonitor.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talvalia.emayecgmonitor.R;

import java.util.List;

public class ContactUsAdapter extends RecyclerView.Adapter<ContactUsAdapter.ViewHolder> {
    private List<String> mTextList;
    static class ViewHolder extends RecyclerView.ViewHolder {
        View supView;
        TextView textView;

        ViewHolder(View view) {
            super(view);
            supView = view;
            textView = (TextView) view.findViewById(R.id.text_view);
        }
    }
    public ContactUsAdapter(List<String> textList) {
        mTextList = textList;
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contact_us, parent, false);
        ViewHolder holder = new ViewHolder(view);
        // The listener is attached once per holder, not on each bind, and reads the position at
        // tap time, so recycled holders report their current row.
        holder.supView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onClick(holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        String s=mTextList.get(position);
        holder.textView.setText(s);
    }

    @Override
    public int getItemCount() {
        return mTextList.size();
    }


    public interface OnItemClickListener{
        void onClick(int position);
    }

    /**
     * Must be set before any row is tapped, since the click handler calls it directly.
     */
    private OnItemClickListener clickListener;
    public void setOnItemClickListener(OnItemClickListener clickListener){
        this.clickListener=clickListener;
    }
}
