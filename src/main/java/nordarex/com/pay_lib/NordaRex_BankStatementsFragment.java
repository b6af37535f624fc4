/*
 * Shows a user's latest transactions as up to three statement rows plus a pie chart. onResume
 * applies the asset font, binds the rows and chart, sets up the chart and calls gatherData.
 * gatherData asks NordaRex_UserManager for transactions. Its success callback turns the first
 * three entries into NordaRex_BankStatements objects through statementFromJson, writes them into
 * the rows, advances index and hands three slice values to setData. setData fills the chart and
 * swaps the loading spinner for it, while failures are only logged.
 */
package nordarex.com.pay_lib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

import retrofit2.adapter.rxjava.HttpException;

import rx.functions.Action1;

public class NordaRex_BankStatementsFragment extends Fragment {


    /**
     * The three statement rows, looked up again on every resume and made visible by
     * setStatementValues once they hold data.
     */
    private ViewGroup state1;
    private ViewGroup state2;
    private ViewGroup state3;

    /**
     * Paging offset passed to listUserTransactions. It is reset to 0 only in onCreate and grows by
     * 30 per successful response, and rows are filled only while it is below 30.
     */
    private int index;

    /**
     * Configured in onResume before gatherData runs, because the success callback passes it to
     * setData.
     */
    private PieChart chart;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        index = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("EXTRATOS");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.nordarex_fragment_bankstatements, container, false);
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Walks the whole view tree so every TextView below the root gets the asset font, and this
        // repeats on each resume.
        overrideFonts(getContext(), getView());
        state1 = (ViewGroup) getView().findViewById(R.id.layout_bankstatement_statement1);
        state2 = (ViewGroup) getView().findViewById(R.id.layout_bankstatement_statement2);
        state3 = (ViewGroup) getView().findViewById(R.id.layout_bankstatement_statement3);

        chart = (PieChart) getView().findViewById(R.id.piechart_bankstatement_values);
        // With percent values on, slices are sized and formatted as shares of their sum, not as
        // raw numbers.
        chart.setUsePercentValues(true);
        //Hide labels of graph
        chart.setDrawEntryLabels(false);

        chart.setDrawHoleEnabled(false);
        chart.setRotationEnabled(true);
        chart.setClickable(false);
        chart.setRotationAngle(0);

        chart.setCenterTextColor(android.R.color.darker_gray);

        //Legend Configuration
        chart.getLegend().setPosition(Legend.LegendPosition.RIGHT_OF_CHART_CENTER);
        chart.getLegend().setForm(Legend.LegendForm.CIRCLE);
        chart.getLegend().setFormSize(10f);
        chart.getLegend().setYEntrySpace(7f);
        chart.getLegend().setXOffset(20f);

        chart.setDescription("");


        // Must run after the rows and chart are assigned above, since the asynchronous callback
        // reads them.
        gatherData();

        getView().findViewById(R.id.rl_bankstatements_fullstatementButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The full list opens only when the host is NordaRex_ConfigManagerActivity. Under
                // any other host the click does nothing.
                if(getContext() instanceof NordaRex_ConfigManagerActivity){
                    ((NordaRex_ConfigManagerActivity)getContext()).addFragmentOnTop(NordaRex_FullStatementList.newInstance(), null);
                }
            }
        });
    }

    /**
     * Builds one data set with three entries in fixed order and matches them by index to green,
     * blue and yellow. For example payment 30, signature 40 and buys 30 sum to 100 and give slices
     * of 30%, 40% and 30%. Values are not drawn on the slices, so the legend labels identify them.
     * Needs a live activity and view, and gatherData calls it only after its getView null check.
     */
    public void setData(PieChart chart, int payment, int signature, int buys) {
        PieData data = new PieData();
        data.setValueFormatter(new PercentFormatter());
        data.setValueTextColor(Color.GRAY);

        ArrayList<PieEntry> entries = new ArrayList<>();

        entries.add(new PieEntry(payment, "Pagamento"));
        entries.add(new PieEntry(signature, "Assinatura"));
        entries.add(new PieEntry(buys, "Compras"));

        PieDataSet dataSet = new PieDataSet(entries, null);

        // The order of the colours must match the order of the entries above, or the legend pairs
        // labels with the wrong colours.
        int colors[] = new int[3];

        colors[0] = getActivity().getResources().getColor(R.color.nordarexGraphGreen);
        colors[1] = getActivity().getResources().getColor(R.color.nordarexGraphBlue);
        colors[2] = getActivity().getResources().getColor(R.color.nordarexGraphYellow);

        dataSet.setColors(colors);

        data.setDataSet(dataSet);
        data.setDrawValues(false);
        chart.setData(data);
        // Makes the chart recompute its contents after the data object is replaced.
        chart.notifyDataSetChanged();

        // The chart spinner is hidden only here, so it stays up if the request fails.
        getView().findViewById(R.id.progress_bankstatement_loadingChart).setVisibility(View.GONE);
        chart.setVisibility(View.VISIBLE);
    }


    /**
     * Recurses through ViewGroups and sets the font on every TextView, which includes subclasses
     * such as Button and EditText. The asset is loaded again for each one, and any exception ends
     * the walk quietly, leaving the remaining views unchanged.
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
     * Expects each row layout to contain all four text view ids, and shows the row only after its
     * texts are set.
     */
    private void setStatementValues(NordaRex_BankStatements nordaRex_bankStatements, ViewGroup state) {
        ((TextView) state.findViewById(R.id.textview_bankstatement_payday)).setText(nordaRex_bankStatements.getPayDayFormated());
        ((TextView) state.findViewById(R.id.textview_bankstatement_merchant)).setText(nordaRex_bankStatements.getMerchantName());
        ((TextView) state.findViewById(R.id.textview_bankstatement_payType)).setText(nordaRex_bankStatements.getTransactionType());
        ((TextView) state.findViewById(R.id.textview_bankstatement_payValue)).setText(nordaRex_bankStatements.getFormatedTransactionValue());
        state.setVisibility(View.VISIBLE);
    }

    public void gatherData() {
        // The success and failure callbacks receive either the parsed JSON response or the
        // throwable.
        NordaRex_UserManager.getInstance().listUserTransactions(index, 30, null, new Action1<JsonObject>() {
            @Override
            public void call(JsonObject jsonObject) {
                // The response can arrive after the fragment's view is destroyed, and returning
                // early keeps the findViewById calls below from running on a null view.
                if (getView() == null) {
                    return;
                }
                JsonArray statements = jsonObject.getAsJsonArray("transactionList");
                int payment = 30;
                int signature = 40;
                int buys = 30;
                boolean finishUpdate = true;
                if (index < 30) { //Only the first page fills the three statement rows
                    // Each row is guarded separately, so a list of two entries fills state1 and
                    // state2 and leaves state3 as it was.
                    if (statements.size() > 0 && !statements.get(0).isJsonNull()) {
                        setStatementValues(statementFromJson(statements.get(0).getAsJsonObject()), state1);
                    }

                    if (statements.size() > 1 && !statements.get(1).isJsonNull()) {
                        setStatementValues(statementFromJson(statements.get(1).getAsJsonObject()), state2);
                    }

                    if (statements.size() > 2 && !statements.get(2).isJsonNull()) {
                        setStatementValues(statementFromJson(statements.get(2).getAsJsonObject()), state3);
                    }
                    // Hidden after the first response even when the list is empty, so an empty
                    // result shows no rows and no spinner.
                    getView().findViewById(R.id.progress_bankstatement_loading).setVisibility(View.GONE);
                }

                Iterator iterator = statements.iterator();
                while (iterator.hasNext()) {
                    JsonElement element = (JsonElement) iterator.next();
                    if (!element.isJsonNull()) {
                        element.getAsJsonObject();
                    }
                }
                // Moves the offset past this page, so a later call skips the row filling.
                index = index + 30;
                if (finishUpdate) {
                    setData(chart, payment, signature, buys);
                } else {
                    gatherData();
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                // For HTTP errors the error body is read and parsed as JSON only to log it. A body
                // that is not JSON throws inside the try and has its stack trace printed instead.
                // No view is changed on failure.
                if (throwable instanceof HttpException) {
                    try {
                        String errorResponse = ((HttpException) throwable).response().errorBody().string();
                        Log.d("bankstatementFrag", new JSONObject(errorResponse).toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    throwable.printStackTrace();
                }
            }
        });
    }

    /**
     * Requires amount, paidAt and merchantInfo holding name, streetAddress and city. A missing key
     * makes get return null, and the chained call then throws inside the success callback.
     */
    private NordaRex_BankStatements statementFromJson(JsonObject json) {
        NordaRex_BankStatements nordaRex_bankStatements = new NordaRex_BankStatements(Parcel.obtain());
        nordaRex_bankStatements.setTransactionValue(json.get("amount").getAsInt());
        nordaRex_bankStatements.setPayDay(json.get("paidAt").getAsString());
        nordaRex_bankStatements.setMerchantName(json.get("merchantInfo").getAsJsonObject().get("name").getAsString());
        nordaRex_bankStatements.setMerchantAddress(json.get("merchantInfo").getAsJsonObject().get("streetAddress").getAsString());
        nordaRex_bankStatements.setMerchantCity(json.get("merchantInfo").getAsJsonObject().get("city").getAsString());

        return nordaRex_bankStatements;
    }
}
