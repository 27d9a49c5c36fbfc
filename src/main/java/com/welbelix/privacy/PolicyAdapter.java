/*
 * Binds each PermissionPolicy to an item_policy row showing its title, description and icon. A
 * PolicyHolder looks up its three views once when the row is inflated, and onBindViewHolder fills
 * them by position. A null list counts as zero rows.
 */
package com.welbelix.privacy;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class PolicyAdapter extends RecyclerView.Adapter<PolicyAdapter.PolicyHolder> {

    private Context context;
    private List<PermissionPolicy> list;
    /**
     * Created from the constructor's context and reused to inflate every row.
     */
    private LayoutInflater layoutInflater;

    public PolicyAdapter(Context context, List<PermissionPolicy> list) {
        this.context = context;
        this.list = list;
        layoutInflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public PolicyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View inflate = layoutInflater.inflate(R.layout.item_policy, parent, false);
        return new PolicyHolder(inflate);
    }

    @Override
    public void onBindViewHolder(@NonNull PolicyHolder holder, int position) {
        // Position indexes straight into list, which the adapter reads without copying, so later
        // changes to that list show up on the next bind.
        holder.tv_title.setText(list.get(position).getTitle());
        holder.tv_des.setText(list.get(position).getDes());
        holder.iv_icon.setImageResource(list.get(position).getIcon());
    }

    @Override
    public int getItemCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same layout, so a single view type is enough.
        return 0;
    }

    public static class PolicyHolder extends RecyclerView.ViewHolder {

        TextView tv_title, tv_des;
        ImageView iv_icon;

        PolicyHolder(@NonNull View itemView) {
            super(itemView);
            tv_title = itemView.findViewById(R.id.tv_title);
            tv_des = itemView.findViewById(R.id.tv_des);
            iv_icon = itemView.findViewById(R.id.iv_icon);
        }
    }
}
