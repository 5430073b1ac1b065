/*
 * Shows a list of transactions in a RecyclerView, one row per Transaction with its vote count,
 * status text and creation date. Each row is inflated once in onCreateViewHolder, which looks up
 * its three text views, and is filled on every bind from the item at that position. The list only
 * grows through addData and empties through clearData.
 */
package com.jalsatra.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalsatra.R;
import com.jalsatra.models.Transaction;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class TransactionsHistoryAdapter extends RecyclerView.Adapter<TransactionsHistoryAdapter.ViewHolder> {

    /**
     * Starts empty, so no rows show until addData is called.
     */
    List<Transaction> data = new ArrayList<>();

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.transactions_history_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        Transaction item = data.get(position);

        holder.votes.setText(String.valueOf(item.getVotes()));
        holder.status.setText(item.getStatus());

        // The pattern prints the day without a leading zero, an abbreviated month name and a
        // four-digit year, so day 5 shows as "5" rather than "05".
        SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy");
        holder.date.setText(sdf.format(item.getCreatedAt().getTime()));

    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    // Appends to the current items; use clearData() to reset
    public void addData(List<Transaction> data) {
        this.data.addAll(data);
    }

    public void clearData() {
        data.clear();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public View view;
        private final TextView votes;
        private final TextView status;
        private final TextView date;

        /**
         * The three lookups run once per inflated row, so binding never has to search the layout
         * again.
         */
        public ViewHolder(View view) {
            super(view);

            this.view = view;

            votes = view.findViewById(R.id.votes);
            status = this.view.findViewById(R.id.status);
            date = this.view.findViewById(R.id.date);
        }
    }
}
