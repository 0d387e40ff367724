/*
 * Shows the visible setting entries in a RecyclerView. replaceData copies the given list, drops
 * entries whose show flag is 0, and refreshes. Each row binds its title, hides the divider on the
 * last row, and reports clicks to the optional listener with that row's entry.
 */
package com.valrozo.hls.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valrozo.hls.R;
import com.valrozo.hls.mvp.model.SettingItemModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UserCenterSettingAdapter extends RecyclerView.Adapter<UserCenterSettingAdapter.SettingItemViewHolder> {
    private Context mContext;
    private List<SettingItemModel.SettingItemDetails> mDatas = new ArrayList<>();

    private OnSettingItemClickListener onSettingItemClickListener;

    public UserCenterSettingAdapter(Context context) {
        this.mContext = context;
    }

    public void setOnSettingItemClickListener(OnSettingItemClickListener onSettingItemClickListener) {
        this.onSettingItemClickListener = onSettingItemClickListener;
    }

    /**
     * Null or empty input is ignored and the current rows stay shown. For example, entries with
     * show flags 1, 0, 1 produce 2 rows.
     */
    public void replaceData(List<SettingItemModel.SettingItemDetails> datas) {
        if (datas != null && datas.size() > 0) {
            mDatas.clear();
            mDatas.addAll(datas);
            // Removing through the iterator avoids a ConcurrentModificationException while
            // filtering.
            Iterator<SettingItemModel.SettingItemDetails> iterator = mDatas.iterator();
            while (iterator.hasNext()) {
                SettingItemModel.SettingItemDetails detailsModel = iterator.next();
                if (detailsModel.getShow() == 0) {
                    iterator.remove();
                }
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public SettingItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SettingItemViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_setting_data, parent, false));
    }

    @Override
    public void onBindViewHolder(SettingItemViewHolder holder, int position) {
        holder.tvTitle.setText(mDatas.get(position).getTitle());
        // The divider is hidden only on the last row: with 4 rows, position 3 gives 3 + 1 == 4.
        holder.vLine.setVisibility((position + 1) == mDatas.size() ? View.GONE : View.VISIBLE);
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onSettingItemClickListener != null) {
                    // Uses the position captured at bind time and reads the entry at that index
                    // when clicked; nothing happens without a listener.
                    onSettingItemClickListener.onSettingItemClick(mDatas.get(position));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    public class SettingItemViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        TextView tvTitle;
        View vLine;

        public SettingItemViewHolder(View itemView) {
            super(itemView);
            // The whole item view is kept as the click target for the row.
            this.rootView = itemView;
            tvTitle = (TextView) itemView.findViewById(R.id.tv_item_setting_title);
            vLine = itemView.findViewById(R.id.v_item_setting_line);
        }
    }

    public interface OnSettingItemClickListener {
        void onSettingItemClick(SettingItemModel.SettingItemDetails settingItemModel);
    }
}
