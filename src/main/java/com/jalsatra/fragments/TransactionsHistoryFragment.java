/*
 * Shows the user's charge history in a divided vertical list with pull-to-refresh. The first load
 * and each refresh call the same charges endpoint with one shared handler, and each time a
 * half-transparent loader covers the list. On success the handler stops the refresh spinner,
 * removes the loader and any earlier info panel, and replaces the list contents. On failure it
 * shows a server-problem panel instead.
 */
package com.jalsatra.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jalsatra.R;
import com.jalsatra.adapters.TransactionsHistoryAdapter;
import com.jalsatra.api.JalsatraAPI;
import com.jalsatra.api.ResponseHandler;
import com.jalsatra.helpers.DividerItemDecorator;
import com.jalsatra.helpers.InfoView;
import com.jalsatra.helpers.LoaderView;
import com.jalsatra.helpers.Toolbar;
import com.jalsatra.models.Transaction;

import java.util.List;

import org.json.JSONObject;

public class TransactionsHistoryFragment extends MainFragment {

    private TransactionsHistoryAdapter adapter;

    private RelativeLayout main;
    private RecyclerView recycler;
    private SwipeRefreshLayout refresher;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.transactions_history_fragment, container, false);

        new Toolbar(getActivity(), layout).title(R.string.transactions_history).back();

        recycler = layout.findViewById(R.id.recycler);
        refresher = layout.findViewById(R.id.refresher);
        main = layout.findViewById(R.id.main);

        adapter = new TransactionsHistoryAdapter();

        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        recycler.addItemDecoration(new DividerItemDecorator(getResources().getDrawable(R.drawable.divider)));
        recycler.setAdapter(adapter);

        refresher.setOnRefreshListener(refreshListener);

        JalsatraAPI.charges(chargesResponse);

        LoaderView.prepare(getActivity(), main).alpha(0.5f).render();

        return layout;
    }

    ResponseHandler chargesResponse = new ResponseHandler() {
        @Override
        public void onSuccess(JSONObject data) {
            // Stops the swipe spinner, which is only showing when the load came from a pull.
            refresher.setRefreshing(false);

            // A panel left by an earlier empty or failed load is removed so it doesn't cover the
            // fresh list.
            InfoView.removeFrom(main);
            LoaderView.remove();

            List<Transaction> charges = Transaction.initAll(data.optJSONArray("data"));

            // Clearing before adding makes every load a full replacement, so a refresh never
            // appends a second copy of rows already shown.
            adapter.clearData();
            adapter.addData(charges);
            adapter.notifyDataSetChanged();

            // An empty result still clears the list, and the no-transactions panel is then drawn
            // over it.
            if (charges.size() == 0) {
                InfoView.prepare(main(), main, main().getString(R.string.no_transactions))
                        .render();
            }
        }

        @Override
        public void onFailure(JSONObject data) {
            // On failure the rows from the previous successful load stay in the adapter; only the
            // server-problem panel is added over them.
            refresher.setRefreshing(false);
            LoaderView.remove();

            InfoView.prepare(main(), main, main().getString(R.string.server_problem))
                    .icon(R.drawable.ic_plug)
                    .render();
        }
    };

    SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // A refresh repeats the first request, with the loader drawn over the existing rows at
            // half opacity.
            JalsatraAPI.charges(chargesResponse);

            LoaderView.prepare(main(), main).alpha(0.5f).render();
        }
    };
}
