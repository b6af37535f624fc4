/*
 * Shows the user's transactions as a paged list, filtered by a period that the user picks with
 * four radio buttons. onStart attaches one shared check listener to the buttons and builds the
 * RecyclerView with its adapter and endless-scroll listener. It then either loads data or checks
 * the 3-day button, which fires the listener to load. gatherData asks NordaRex_TransactionManager
 * for 30 transactions starting at offset index, using a fresh subscriber from redoSubscriber.
 * onNext appends converted rows until one falls outside the period, which clears enableMore and
 * halts further paging. The fields index, enableMore, listSubscriber and the adapter's list are
 * shared by all of these steps.
 */
package nordarex.com.pay_lib;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcel;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

import retrofit2.adapter.rxjava.HttpException;

import rx.Subscriber;

public class NordaRex_FullStatementList extends Fragment {

    private StatementListAdapter adapter;
    private RecyclerView statementRecyclerView;
    private Subscriber<JsonObject> listSubscriber;
    private RadioButton threeDays;
    private RadioButton thirtyDays;
    private RadioButton ninetyDays;
    private RadioButton year;
    /**
     * True while more pages may be requested. onNext clears it when a transaction lies outside the
     * chosen period, and a period change or onStart sets it back to true.
     */
    private boolean enableMore;
    /**
     * Offset passed as the first argument of each list request. It is 0 for a new period and
     * becomes the loaded item count on load-more.
     */
    private int index;
    /**
     * Set after the first item tap. Later taps first pop the "transactionDetails" back-stack
     * entry, inclusive, so that only one details screen is stacked.
     */
    private boolean showingDetails;
    private CompoundButton.OnCheckedChangeListener onCheck;

    private static final String ARGS_STATEMENT_LIST = "statement_list_saved";


    public static NordaRex_FullStatementList newInstance(){
        NordaRex_FullStatementList fragment = new NordaRex_FullStatementList();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.nordarex_fragment_full_statement_list, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity)getActivity()).getSupportActionBar().show();
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle("Minhas Transações");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try{
            ((AppCompatActivity)getActivity()).getSupportActionBar().hide();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Fonts are applied to the whole inflated layout before the individual views are looked
        // up.
        overrideFonts(getContext(), view);

        statementRecyclerView = (RecyclerView) view.findViewById(R.id.rv_fullstatement_statementList);
        threeDays = (RadioButton) view.findViewById(R.id.button_fullstatement_3days);
        thirtyDays = (RadioButton) view.findViewById(R.id.button_fullstatement_30days);
        ninetyDays = (RadioButton) view.findViewById(R.id.button_fullstatement_90days);
        year = (RadioButton) view.findViewById(R.id.button_fullstatement_year);


    }

    @Override
    public void onStart() {
        super.onStart();

        onCheck = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Only a button turning checked triggers a reload, so calls where the state turned
                // to unchecked do nothing.
                if(compoundButton.isChecked()){
                    try{
                        // A new period restarts from offset 0 with paging enabled and an emptied
                        // list, so rows of the old period never mix with the new ones.
                        index = 0;
                        enableMore = true;
                        statementRecyclerView.scrollToPosition(0);
                        statementRecyclerView.stopScroll();
                        adapter.getStatementsArrayList().clear();
                        adapter.notifyDataSetChanged();
                        gatherData();
                        Toast.makeText(getContext(), "Atualizando dados", Toast.LENGTH_SHORT).show();
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                }
            }
        };

        threeDays.setOnCheckedChangeListener(onCheck);
        thirtyDays.setOnCheckedChangeListener(onCheck);
        ninetyDays.setOnCheckedChangeListener(onCheck);
        year.setOnCheckedChangeListener(onCheck);


        // setupRecyclerView must run before any button is checked below, because onCheck and the
        // subscriber both use the adapter.
        setupRecyclerView(statementRecyclerView);

        index = 0;
        enableMore = true;
        // Creates listSubscriber here because gatherData calls listSubscriber.unsubscribe()
        // without a null check.
        redoSubscriber();

        // If a period is already checked, for example when the view state is kept on returning,
        // the data loads directly. Otherwise checking the 3-day button fires onCheck, which does
        // the first load.
        if(threeDays.isChecked() || thirtyDays.isChecked() || ninetyDays.isChecked() || year.isChecked())
            gatherData();
        else
            threeDays.setChecked(true);
    }

    private void setupRecyclerView(RecyclerView rv){
        LinearLayoutManager manager = new WrapContentLinearLayoutManager(getContext());
        adapter = new StatementListAdapter();
        adapter.setStatementsArrayList(new ArrayList<NordaRex_BankStatements>());
        rv.setAdapter(adapter);
        rv.setLayoutManager(manager);
        // The endless-scroll listener shares this layout manager and calls onLoadMore as the list
        // nears its end.
        rv.setOnScrollListener(new NordaRex_EndlessStatements(manager));
    }

    /**
     * Builds one row from a transaction object. The amount, paidAt, merchantInfo
     * name/streetAddress/city, status, transactionId and installments fields are read
     * unconditionally. subscriptionId is set only when present and not JSON null.
     */
    private NordaRex_BankStatements statementFromJson(JsonObject json){
        NordaRex_BankStatements statement = new NordaRex_BankStatements(Parcel.obtain());
        statement.setTransactionValue(json.get("amount").getAsInt());
        statement.setPayDay(json.get("paidAt").getAsString());
        statement.setMerchantName(json.get("merchantInfo").getAsJsonObject().get("name").getAsString());
        statement.setMerchantAddress(json.get("merchantInfo").getAsJsonObject().get("streetAddress").getAsString());
        statement.setMerchantCity(json.get("merchantInfo").getAsJsonObject().get("city").getAsString());
        statement.setTransactionStatus(json.get("status").getAsInt());
        statement.setTransactionId(json.get("transactionId").getAsString());
        statement.setInstallment(json.get("installments").getAsInt());
        if(json.has("subscriptionId")) {
            if (!json.get("subscriptionId").isJsonNull())
                statement.setSubscriptionId(json.get("subscriptionId").getAsString());
        }
        return statement;
    }

    /**
     * When paging is off, this only hides the spinner. Otherwise it cancels the running request
     * and asks for 30 items from index, with a new subscriber that redoSubscriber also stores in
     * listSubscriber.
     */
    public void gatherData(){
        if(!enableMore) {
            getView().findViewById(R.id.progress_statementList_loadingStatements).setVisibility(View.GONE);
            return;
        } else {
            listSubscriber.unsubscribe();
            NordaRex_TransactionManager.getInstance().listUserTransactionsWithSubscriber(index, 30, null, redoSubscriber());
        }
    }

    /**
     * Cancels any existing subscriber and replaces listSubscriber with a new one. The new
     * subscriber is returned so it can be passed straight into the request.
     */
    public Subscriber redoSubscriber(){
        if(listSubscriber!=null)
            listSubscriber.unsubscribe();
        listSubscriber = new Subscriber<JsonObject>() {
            @Override
            public void onCompleted() {
                // onNext adds rows without any notify call, so the notifyDataSetChanged below is
                // what makes them appear. The empty-text view is shown only when the list has no
                // rows at all.
                getView().findViewById(R.id.progress_statementList_loadingStatements).setVisibility(View.GONE);
                if(!adapter.getStatementsArrayList().isEmpty())
                    getView().findViewById(R.id.textview_statementlist_nostatements).setVisibility(View.GONE);
                else
                    getView().findViewById(R.id.textview_statementlist_nostatements).setVisibility(View.VISIBLE);
                statementRecyclerView.getRecycledViewPool().clear();
                adapter.notifyDataSetChanged();
                statementRecyclerView.stopScroll();
            }

            @Override
            public void onError(Throwable e) {
                // Hides the spinner. For an HTTP error the response body is parsed as JSON and
                // logged, and a failure to read or parse it is just printed.
                getView().findViewById(R.id.progress_statementList_loadingStatements).setVisibility(View.GONE);
                if (e instanceof HttpException) {
                    try {
                        Log.d("bankstatementFrag", new JSONObject(((HttpException) e).response().errorBody().string()).toString());
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                } else {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNext(JsonObject jsonObject) {
                // Expects the response to hold a "transactionList" array of transaction objects.
                for(JsonElement elem: jsonObject.getAsJsonArray("transactionList")){
                    NordaRex_BankStatements statement = statementFromJson(elem.getAsJsonObject());
                    // Whole days are counted by integer division by 86,400,000 ms. A payment 2.9
                    // days old gives 2 and stays within the 3-day filter, while one 3.1 days old
                    // gives 3 > 2 and stops paging. The limits 2, 29, 89 and 364 count today as
                    // day 0.
                    int daysFromToday = (int) ((new Date().getTime() - statement.getPayDayAsDate().getTime()) / (24 * 60 * 60 * 1000));
                    // stop paging once a transaction falls outside the selected period
                    if(threeDays.isChecked() && (daysFromToday > 2))
                        enableMore = false;
                    if(thirtyDays.isChecked() && (daysFromToday > 29))
                        enableMore = false;
                    if(ninetyDays.isChecked() && (daysFromToday > 89))
                        enableMore = false;
                    if(year.isChecked() && (daysFromToday > 364))
                        enableMore = false;
                    // The first out-of-period row is not added, and the rest of the page is
                    // skipped.
                    if(!enableMore){
                        break;
                    }

                    adapter.getStatementsArrayList().add(statement);
                }

            }
        };
        return listSubscriber;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Cancels any pending request so that its callbacks no longer reach this fragment's
            // views.
            listSubscriber.unsubscribe();
        } catch (Exception e) {
            e.printStackTrace();
        }
        onCheck = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

            }
        };
    }

    @Override
    public void onStop() {
        super.onStop();
        try{
            // Stops delivery while the fragment is not visible. onStart creates a new subscriber
            // and reloads.
            listSubscriber.unsubscribe();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Walks the view tree depth-first and sets the asset font on each TextView leaf, loading the
     * typeface again for each one. Any exception, such as a missing asset, is silently ignored.
     */
    private void overrideFonts(final Context context, final View v) {
        try {
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    overrideFonts(context, child);
                }
            } else if (v instanceof TextView) {
                ((TextView) v).setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Dosis-Regular_4all.ttf"));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Catches and logs an IndexOutOfBoundsException raised during child layout instead of letting
     * it crash. Such an exception can occur while the list is cleared and refilled.
     */
    private class WrapContentLinearLayoutManager extends LinearLayoutManager {

        public WrapContentLinearLayoutManager(Context context) {
            super(context);
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            try {
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException e) {
                Log.e("probe", "meet a IOOBE in RecyclerView");
            }
        }
    }

    private class NordaRex_EndlessStatements extends NordaRex_EndlessRecyclerListener{

        public NordaRex_EndlessStatements(LinearLayoutManager layoutManager) {
            super(layoutManager);
        }

        /**
         * Does nothing once paging is disabled. Otherwise it continues after the rows already
         * loaded: for example, after 30 items the next request starts at offset 30.
         */
        @Override
        public void onLoadMore(int page, int totalItemsCount) {
            if(enableMore) {
                getView().findViewById(R.id.progress_statementList_loadingStatements).setVisibility(View.VISIBLE);
                index = totalItemsCount;
                gatherData();
            }
        }
    }

    private class StatementListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
        private ArrayList<NordaRex_BankStatements> statementsArrayList;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // An empty anonymous subclass is used because RecyclerView.ViewHolder is abstract, so
            // each bind looks its child views up again.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.nordarex_listitem_bankstatement_statement, parent, false)) {};
        }

        public void setStatementsArrayList(ArrayList<NordaRex_BankStatements> statementsArrayList) {
            this.statementsArrayList = statementsArrayList;
        }

        public ArrayList<NordaRex_BankStatements> getStatementsArrayList() {
            return statementsArrayList;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // Fonts are reapplied on every bind because holders are recycled between rows.
            overrideFonts(getContext(), holder.itemView);
            setStatementValues(statementsArrayList.get(position), (ViewGroup) holder.itemView);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d("fullstatement", "cloquei no botao");
                    // The details fragment is opened only when the host is
                    // NordaRex_ConfigManagerActivity, and the tapped row's statement is passed to
                    // it.
                    if(showingDetails && getContext() instanceof NordaRex_ConfigManagerActivity)
                        ((NordaRex_ConfigManagerActivity) getContext()).getSupportFragmentManager().popBackStack("transactionDetails", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    showingDetails = true;
                    if(getContext() instanceof NordaRex_ConfigManagerActivity) {
                        ((NordaRex_ConfigManagerActivity) getContext()).addFragmentWithSlide(
                                NordaRex_TransactionDetailsFragment.newInstance(statementsArrayList.get(position), false)
                        );
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return statementsArrayList.size();
        }

        /**
         * Copies the formatted date, merchant name, transaction type and formatted value of the
         * statement into the row's text views.
         */
        private void setStatementValues(NordaRex_BankStatements statements, ViewGroup view){
            ((TextView) view.findViewById(R.id.textview_bankstatement_payday)).setText(statements.getPayDayFormated());
            ((TextView) view.findViewById(R.id.textview_bankstatement_merchant)).setText(statements.getMerchantName());
            ((TextView) view.findViewById(R.id.textview_bankstatement_payType)).setText(statements.getTransactionType());
            ((TextView) view.findViewById(R.id.textview_bankstatement_payValue)).setText(statements.getFormatedTransactionValue());
        }
    }
}
