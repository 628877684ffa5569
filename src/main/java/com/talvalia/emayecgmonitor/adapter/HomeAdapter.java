/*
 * Lists entries, one row per HomeModel, showing the model's nickname beside its EcgInfo time, hr,
 * duration and result. Binding pulls the EcgInfo from each model and writes formatted text into
 * views cached by the holder, while the row number and the remark marker are derived rather than
 * copied. The adapter only renders rows and sets no click handling.
 */
package com.talvalia.emayecgmonitor.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talvalia.emayecgmonitor.R;
import com.talvalia.emayecgmonitor.model.HomeModel;
import com.talvalia.emayecgmonitor.repository.EcgInfo;

import java.util.List;

public class HomeAdapter extends RecyclerView.Adapter<HomeAdapter.ViewHolder> {
    static class ViewHolder extends RecyclerView.ViewHolder {
        View supView;
        TextView numberTv, nameTv, timeTv, hrTv, durationTv, resultTv;
        ImageView isRemarkIv;

        ViewHolder(View view) {
            super(view);
            supView = view;
            numberTv = (TextView) view.findViewById(R.id.data_numeration_tv);
            nameTv = (TextView) view.findViewById(R.id.ad_name);
            timeTv = (TextView) view.findViewById(R.id.ad_time);
            hrTv = (TextView) view.findViewById(R.id.ad_hr);
            durationTv = (TextView) view.findViewById(R.id.ad_duration);
            resultTv = (TextView) view.findViewById(R.id.ad_result);
            isRemarkIv = (ImageView) view.findViewById(R.id.is_remark_iv);
        }
    }

    private List<HomeModel> homeModels;

    public HomeAdapter(List<HomeModel> homeModels) {
        this.homeModels = homeModels;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_home, null);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        HomeModel model = homeModels.get(position);
        EcgInfo info = model.getInfo();
        // Evaluated left to right, so position + 1 is added first as an int: row 0 shows "1", row
        // 4 shows "5".
        holder.numberTv.setText(position + 1 + "");
        holder.nameTv.setText(model.getNickname());
        holder.timeTv.setText(info.time);
        // Units are appended as text, so hr 72 shows "72bpm" and duration 30 shows "30S".
        holder.hrTv.setText(info.hr + "bpm");
        holder.durationTv.setText(info.duration + "S");
        holder.resultTv.setText(info.result);
        // TextUtils.isEmpty treats both null and "" as empty, so the marker shows only when a
        // remark has text.
        holder.isRemarkIv.setVisibility(TextUtils.isEmpty(info.remark) ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return homeModels.size();
    }


}
