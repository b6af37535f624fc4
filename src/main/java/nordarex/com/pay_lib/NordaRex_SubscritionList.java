/*
 * Shows the user's subscriptions in a pull-to-refresh list. On each start a fresh adapter is
 * attached, then the list is either restored from the fragment's arguments bundle or fetched
 * through NordaRex_TransactionManager. During a fetch, onNext replaces the adapter's list with
 * parsed entries. onCompleted then redraws the rows, toggles the empty-state view and caches the
 * list back into the arguments. Tapping a row asks the host activity to slide in a details
 * fragment for that subscription, popping the previous details entry first once one has been
 * shown.
 */
package nordarex.com.pay_lib;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import nordarex.com.pay_lib.utils.NordaRex_DateUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONObject;

import retrofit2.adapter.rxjava.HttpException;

import rx.Subscriber;

/**
 * Lists the user's subscriptions.
 * Use the {@link NordaRex_SubscritionList#newInstance} factory method to
 * create an instance of this fragment.
 */
public class NordaRex_SubscritionList extends Fragment {

    /**
     * Arguments key holding the last loaded list; onStart finds it here and skips the network
     * request when the fragment starts again.
     */
    private static final String ARGS_SUB_LIST = "subscription_list_saved";
    private RecyclerView rv;
    private View noItensOnList;
    private SwipeRefreshLayout swipeRefreshLayout;
    private SubscriptionListAdapter adapter;
    /**
     * Set on the first row tap and never cleared in this class; from then on every tap first pops
     * the "transactionDetails" back stack entry.
     */
    private boolean showingDetails = false;

    /**
     * The bundle is empty but non-null, which getData's onCompleted needs because it writes the
     * loaded list into getArguments().
     */
    public static NordaRex_SubscritionList newInstance() {
        NordaRex_SubscritionList fragment = new NordaRex_SubscritionList();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public NordaRex_SubscritionList(){
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.four_all_fragment_subscrition_list, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The bar shown in onResume is hidden again; a host that is not an AppCompatActivity or
        // has no support action bar throws, which is only logged.
        try {
            ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the refresh spinner while paused; the try also covers swipeRefreshLayout still
        // being null if no view was created.
        try {
            swipeRefreshLayout.setRefreshing(false);
            swipeRefreshLayout.destroyDrawingCache();
            swipeRefreshLayout.clearAnimation();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rv = view.findViewById(R.id.recyclerview_subscriptionLists_list);
        swipeRefreshLayout = view.findViewById(R.id.refresh_sublist_reload);
        // A pull gesture reloads the whole list through getData.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getData();
            }
        });
        swipeRefreshLayout.setColorSchemeColors(getContext().getResources().getColor(R.color.nordaRexGreen));
        noItensOnList = view.findViewById(R.id.textview_subscriptionlist_nosubs);

    }

    @Override
    public void onResume() {
        // Assumes the host is an AppCompatActivity with a support action bar, since the casts and
        // calls here are not guarded.
        super.onResume();
        ((AppCompatActivity)getActivity()).getSupportActionBar().show();
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle("Minhas Assinaturas");
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new empty adapter is created on every start, so the cached list must be handed to it
        // afterwards. The cached ArrayList becomes the adapter's own list object, and no request
        // is made in that case.
        setupRecyclerView(rv);
        if(getArguments() != null && getArguments().get(ARGS_SUB_LIST) != null){
            adapter.setSubList(getArguments().getParcelableArrayList(ARGS_SUB_LIST));
        } else {
            getData();
        }
    }

    public void getData() {
        // The spinner stays on until onCompleted or onError turns it off.
        swipeRefreshLayout.setRefreshing(true);
        NordaRex_TransactionManager.getInstance().listUserSubscriptionsWithSubscriber(0, 30, new Subscriber<JsonObject>() {
            @Override
            public void onCompleted() {
                // onNext has already filled the list by now, so one notify redraws every row.
                adapter.notifyDataSetChanged();

                if(adapter.getSubList().isEmpty()){
                    noItensOnList.setVisibility(View.VISIBLE);
                } else {
                    noItensOnList.setVisibility(View.GONE);
                }

                swipeRefreshLayout.setRefreshing(false);
                // The same ArrayList the adapter holds is stored, so the next onStart reuses it
                // without a request.
                getArguments().putParcelableArrayList(ARGS_SUB_LIST, adapter.getSubList());
            }

            @Override
            public void onError(Throwable e) {

                // On failure the list keeps its previous contents and the empty-state view is not
                // changed.
                swipeRefreshLayout.setRefreshing(false);

                // For HTTP errors the error body is parsed as JSON and logged; a non-JSON or
                // missing body throws, which is only printed.
                if (e instanceof HttpException) {
                    try {
                        Log.d("bankstatementFrag", new JSONObject(((HttpException) e)
                                .response().errorBody().string()).toString());
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                } else {
                    e.printStackTrace();
                }


            }


            @Override
            public void onNext(JsonObject jsonObject) {
                JsonArray subArray = jsonObject.getAsJsonArray("subscriptionList");

                // Clearing first makes a reload replace the list rather than append to it.
                adapter.getSubList().clear();
                for (JsonElement element : subArray) {
                    Gson gson = new GsonBuilder().create();
                    JsonObject subJson = element.getAsJsonObject();
                    NordaRex_SubscriptionDetail sub = gson.fromJson(subJson, NordaRex_SubscriptionDetail.class);

                    // Merchant fields come from the nested merchantInfo object; if merchantInfo or
                    // any of name, streetAddress, city or state is absent, get returns null and
                    // the call throws.
                    JsonObject merchantJSON = subJson.get("merchantInfo").getAsJsonObject();
                    sub.setMerchantName(merchantJSON.get("name").getAsString());
                    sub.setMerchantAddress(merchantJSON.get("streetAddress").getAsString());
                    sub.setMerchantCity(merchantJSON.get("city").getAsString());
                    sub.setMerchantState(merchantJSON.get("state").getAsString());
                    adapter.getSubList().add(sub);
                }
            }
        });
    }

    /**
     * Attaches a new adapter and a linear layout manager to the recycler view
     * @param rv the recycler view showing the subscriptions
     */
    private void setupRecyclerView(RecyclerView rv) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        // Replaces any previous adapter and its list; the content arrives afterwards from onStart
        // or getData.
        adapter = new SubscriptionListAdapter();
        rv.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        rv.setLayoutManager(layoutManager);
    }

    private class SubscriptionListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

        /**
         * Either swapped whole by setSubList or mutated in place by getData; getItemCount and
         * binding read it directly.
         */
        private ArrayList<NordaRex_SubscriptionDetail> subList = new ArrayList<>();

        public ArrayList<NordaRex_SubscriptionDetail> getSubList() {
            return subList;
        }

        public void setSubList(ArrayList<NordaRex_SubscriptionDetail> subList) {
            this.subList = subList;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // An anonymous holder is enough because binding looks each view up with findViewById;
            // rows reuse the bank statement item layout.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.nordarex_listitem_bankstatement_statement, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

            // Positions past the end of the list are left unbound.
            if(position<subList.size()) {
                NordaRex_SubscriptionDetail sub = subList.get(position);
                View v = holder.itemView;
                ((TextView)v.findViewById(R.id.textview_bankstatement_merchant)).setText(sub.getMerchantName());
                ((TextView)v.findViewById(R.id.textview_bankstatement_payday)).setText("Próx. venc: "+ NordaRex_DateUtils.getDateFormated(sub.getNextPaymentDate()));
                // The amount is treated as hundredths: 1234 gives 12.34 and 5 gives 0.05, with at
                // least one integer digit and two decimals. The separator follows the default
                // locale, so it may print as 12,34.
                DecimalFormat df = new DecimalFormat("####0.00");
                ((TextView)v.findViewById(R.id.textview_bankstatement_payValue)).setText(df.format(sub.getRecurringAmount().intValue()/100.0));
                ((TextView)v.findViewById(R.id.textview_bankstatement_payType)).setText("Val. recorrente:");

                // The listener is set again on every bind and captures the position from that
                // bind.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(showingDetails && getContext() instanceof NordaRex_ConfigManagerActivity){
                            ((NordaRex_ConfigManagerActivity)getContext()).getSupportFragmentManager()
                                    .popBackStack("transactionDetails", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        }
                        // Set before the details are added, so the next tap pops this one.
                        showingDetails = true;
                        // The details screen is only added when the host is
                        // NordaRex_ConfigManagerActivity.
                        if(getContext() instanceof NordaRex_ConfigManagerActivity) {
                            ((NordaRex_ConfigManagerActivity)getContext()).addFragmentWithSlide(NordaRex_TransactionDetailsFragment.newInstance(subList.get(position).toStatement(), true));
                        }
                    }
                });
            }
        }



        @Override
        public int getItemCount() {
            return subList.size();
        }
    }

}
