/*
 * Lists plans, each with a title and an optional add-ons line, and sends row taps to a listener
 * supplied by the owner. setData swaps the backing list without notifying, so the owner must
 * trigger the redraw. A null list shows no rows.
 */
package com.jalsatra.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvovio.framework.FD;
import com.jalsatra.R;
import com.jalsatra.models.Plan;

import java.util.ArrayList;
import java.util.List;

public class PlansAdapter extends RecyclerView.Adapter<PlansAdapter.ViewHolder>{

    private final Context context;
    List<Plan> data = new ArrayList<>();
    private View.OnClickListener planClick;

    public PlansAdapter(Context context, View.OnClickListener planClick) {
        this.context = context;
        this.planClick = planClick;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                                     int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.plan_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final PlansAdapter.ViewHolder holder, final int position) {
        Plan item = this.data.get(position);
        holder.title.setText(item.getTitle(context));
        holder.addons.setText(item.getAddons(context));
        // The add-ons text is always set, but when the plan reports no add-ons the line is GONE
        // and takes no space.
        holder.addons.setVisibility(item.hasAddons() ? View.VISIBLE : View.GONE);
        // Earn plans tag the row with their Integer position, and other plans tag it with the Plan
        // itself, so planClick must check the tag's type before casting it.
        holder.view.setTag(item.isEarn() ? position : item);
        FD.view().click(holder.view, this.planClick);
    }

    @Override
    public int getItemCount() {
        return this.data == null ? 0 : this.data.size();
    }

    public void setData(List<Plan> list) {
        this.data = list;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View view;
        private final TextView title;
        private final TextView addons;

        public ViewHolder(View itemView) {
            super(itemView);
            this.view = itemView;
            this.title = itemView.findViewById(R.id.title);
            this.addons = itemView.findViewById(R.id.addons);
        }
    }
}
