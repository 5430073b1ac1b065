/*
 * Backs the plans screen with LiveData for the plan list, the logged user, the loading state and
 * info messages. init must run first: it stores the Context weakly, builds the local earn list
 * from string resources and sets list mode. fetchPlans then calls the API, and plansResponse
 * stores the server plans, publishes them only in list mode, refreshes the user's votes and keeps
 * the token parameters. changeMode switches the published list between server plans and earn
 * plans.
 */
package com.jalsatra.viewmodels;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.jalsatra.R;
import com.jalsatra.api.JalsatraAPI;
import com.jalsatra.api.ResponseHandler;
import com.jalsatra.fragments.PlansFragment;
import com.jalsatra.models.Plan;
import com.jalsatra.models.TokensParameters;
import com.jalsatra.models.User;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONObject;

public class PlansViewModel extends ViewModel {
    private MutableLiveData<List<Plan>> plansData = new MutableLiveData<>();
    private MutableLiveData<Integer> infoData = new MutableLiveData<>();
    private MutableLiveData<Boolean> loadingData = new MutableLiveData<>();
    private MutableLiveData<User> userData = new MutableLiveData<>();

    /**
     * Held weakly so the view model does not keep the Context alive; the response handler drops
     * results once the Context is gone.
     */
    private WeakReference<Context> context;

    private List<Plan> planList, earnList;
    private TokensParameters tokensParameters;
    private MutableLiveData<Integer> planMode = new MutableLiveData<>();

    public LiveData<List<Plan>> getPlansData() {
        return plansData;
    }
    public LiveData<User> getUserData() {
        return userData;
    }
    public LiveData<Integer> getInfoData() {
        return infoData;
    }
    public LiveData<Boolean> getLoadingData() {
        return loadingData;
    }

    public void init(Context context){
        this.context = new WeakReference<>(context);
        // Built from two parallel resource arrays: the plan names and their descriptions.
        earnList = Plan.initAll(context.getResources().getStringArray(R.array.earn_plans),
                context.getResources().getStringArray(R.array.earn_plans_desc));
        userData.setValue(User.getLogged());
        planMode.setValue(PlansFragment.PLANS_LIST);
    }

    public void fetchPlans(){
        loadingData.setValue(true);
        JalsatraAPI.plans(plansResponse);
    }

    /**
     * Before the first successful fetch planList is null, so choosing PLANS_LIST at that point
     * publishes null.
     */
    public void changeMode(int mode){
        planMode.setValue(mode);
        // PLANS_LIST shows server plans, any other mode shows the earn list.
        plansData.setValue(mode == PlansFragment.PLANS_LIST? planList : earnList);
    }

    private void setupUser(JSONObject params){
        User user = userData.getValue();
        // With no logged user, the votes are neither applied nor saved.
        if(user == null) return;
        user.setupVotes(params);
        User.save(user);
        userData.setValue(user);
    }

    private ResponseHandler plansResponse = new ResponseHandler() {
        @Override
        public void onSuccess(JSONObject response) {
            if(PlansViewModel.this.context.get() == null) return;
            List<Plan> plans = Plan.initAll(response.optJSONArray("plans"));
            // Appends a local entry for buying votes with tokens after the server plans, which is
            // why the Context is needed here.
            plans.add(new Plan(PlansViewModel.this.context.get().getString(R.string.buy_votes_by_tokens), true));
            planList = plans;
            // Only published while still in PLANS_LIST, so an earn list already on screen is not
            // replaced.
            if(planMode.getValue() == PlansFragment.PLANS_LIST) {
                plansData.setValue(plans);
            }

            setupUser(response.optJSONObject("user"));
            loadingData.setValue(false);
            tokensParameters = new TokensParameters(response);
        }

        @Override
        public void onFailure(JSONObject response) {
            loadingData.setValue(false);
            infoData.setValue(R.string.server_problem);
        }
    };

    /**
     * Unboxes planMode, so init must have set a mode first.
     */
    public int getMode() { return planMode.getValue(); }
    public TokensParameters getTokensParameters() { return tokensParameters; }
}
