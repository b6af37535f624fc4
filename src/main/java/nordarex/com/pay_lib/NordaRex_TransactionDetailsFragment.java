/*
 * Fills a detail screen for one bank statement entry: merchant, pay date, status text, value,
 * transaction id and installments come from the parcelable handed to newInstance. When the
 * statement has a non-empty subscription id, the screen also runs two chained loads.
 * updateSubscriptionData fetches the recurring amount and next payment date, and only after it
 * completes does getLastSubTransaction fetch past transactions for up to six history rows. Both
 * subscribers are kept in fields so onDestroyView can unsubscribe them. The isSubscription
 * argument changes only which views are visible, while the subscription id decides the labels and
 * whether anything is loaded.
 */
package nordarex.com.pay_lib;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import nordarex.com.pay_lib.utils.NordaRex_DateUtils;

import java.text.DecimalFormat;

import org.json.JSONObject;

import retrofit2.adapter.rxjava.HttpException;

import rx.Subscriber;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link NordaRex_TransactionDetailsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class NordaRex_TransactionDetailsFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_STATEMENT = "bank_statement";
    /**
     * Bundle keys written by newInstance and read back in onCreate, so the values survive the
     * fragment being recreated.
     */
    private static final String ARG_SUBSCRIPTION = "is_a_subscription";

    /**
     * Read from the arguments in onCreate; onViewCreated and setValues dereference it with no null
     * check, so the fragment needs a statement passed through newInstance.
     */
    private NordaRex_BankStatements statement;
    /**
     * Affects only view visibility in onViewCreated; whether the statement carries a subscription
     * id is checked separately and can disagree with it.
     */
    private boolean isSubscription;
    /**
     * Set in setValues; the installment row gets text only when this is above 1.
     */
    private int installment;
    /**
     * Kept so onDestroyView can unsubscribe it; each retry overwrites it with a new subscriber, so
     * only the latest one is unsubscribed there.
     */
    private Subscriber<JsonObject> subscriptionSubscriber;
    private Subscriber<JsonObject> historySubscriber;

    /**
     * The framework recreates fragments through this no-argument constructor, which is why all
     * inputs travel in the arguments Bundle instead.
     */
    public NordaRex_TransactionDetailsFragment() {
        // Required empty public constructor
    }

    /**
     * Packs the statement as a Parcelable and the flag as a boolean under the keys above, then
     * attaches them with setArguments before returning.
     */
    public static NordaRex_TransactionDetailsFragment newInstance(NordaRex_BankStatements statement, boolean isSubscription) {
        NordaRex_TransactionDetailsFragment fragment = new NordaRex_TransactionDetailsFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_STATEMENT, statement);
        args.putBoolean(ARG_SUBSCRIPTION, isSubscription);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null only when the fragment was built without newInstance; then statement
        // stays null, and onViewCreated needs it.
        if (getArguments() != null) {
            statement = getArguments().getParcelable(ARG_STATEMENT);
            isSubscription = getArguments().getBoolean(ARG_SUBSCRIPTION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.nordarex_fragment_transaction_details, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The close button pops the activity's back stack, so it removes this screen only if it
        // was added with addToBackStack.
        view.findViewById(R.id.imageview_transactionDetails_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // A subscription id that is present and non-empty starts the subscription loads and makes
        // setValues use subscription labels. The loads report back only through subscriber
        // callbacks, so setValues can fill the static fields right after.
        if (statement.getSubscriptionId() != null && !statement.getSubscriptionId().isEmpty()) {
            updateSubscriptionData();
            setValues(true);
        } else {
            // With no subscription id the whole subscription block is hidden and no network call
            // is made.
            view.findViewById(R.id.frameLayout_transactionDetails_subscriptionData).setVisibility(View.GONE);
            setValues(false);
        }

        // INVISIBLE keeps the pay date's space in the layout while GONE removes the id row. The
        // status badge text is set only by setValues on the subscription-id path, so if this flag
        // is set without an id the badge keeps its layout text.
        if (isSubscription) {
            view.findViewById(R.id.textview_transactionDetails_paydate).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.textview_transactionDetails_transactionId).setVisibility(View.GONE);
            view.findViewById(R.id.textiview_transactionDetails_statusSubscription).setVisibility(View.VISIBLE);
        }

        // Runs after all text is set; typefaces belong to each view, so text set later by the load
        // callbacks keeps the font chosen here.
        overrideFonts(getContext(), view);
    }

    @Override
    public void onDestroyView() {
        // Unsubscribing stops pending callbacks, which call getView(); that returns null once the
        // view is destroyed.
        if (subscriptionSubscriber != null) {
            subscriptionSubscriber.unsubscribe();
        }
        if (historySubscriber != null) {
            historySubscriber.unsubscribe();
        }
        super.onDestroyView();
    }

    /**
     * hasSubscriptionId can differ from the isSubscription argument from newInstance.
     */
    private void setValues(boolean hasSubscriptionId) {
        // The type label depends only on hasSubscriptionId, not on the isSubscription argument.
        if (hasSubscriptionId)
            ((TextView) getView().findViewById(R.id.textview_transactionDetails_transactionType)).setText("Assinatura");
        else
            ((TextView) getView().findViewById(R.id.textview_transactionDetails_transactionType)).setText("Compra");

        ((TextView) getView().findViewById(R.id.textview_transactionDetails_merchant)).setText(statement.getMerchantName());
        // A null or empty address hides the row instead of showing a blank line; the city below
        // follows the same rule.
        if (statement.getMerchantAddress() != null && !statement.getMerchantAddress().equals("")) {
            ((TextView) getView().findViewById(R.id.textview_transactionDetails_merchantAddress)).setText(statement.getMerchantAddress());
        } else {
            getView().findViewById(R.id.textview_transactionDetails_merchantAddress).setVisibility(View.GONE);
        }

        if (statement.getMerchantCity() != null && !statement.getMerchantCity().equals("")) {
            ((TextView) getView().findViewById(R.id.textview_transactionDetails_merchantCity)).setText(statement.getMerchantCity());
        } else {
            getView().findViewById(R.id.textview_transactionDetails_merchantCity).setVisibility(View.GONE);
        }
        ((TextView) getView().findViewById(R.id.textview_transactionDetails_paydate)).setText(NordaRex_DateUtils.getDateFormatedWithTime(statement.getPayDay()));

        // On the subscription path the approval line gets a fixed heading, and the status code
        // instead drives the badge's colour and text.
        if (hasSubscriptionId) {
            ((TextView) getView().findViewById(R.id.textview_transactionDetails_isApproved)).setText("Valor recorrente".toUpperCase());
            TextView textViewStatusSubscription = ((TextView) getView().findViewById(R.id.textiview_transactionDetails_statusSubscription));
            int status = statement.getTransactionStatus();
            // Codes 0 to 10 each pick a colour resource and text, and several share a text but not
            // a colour; for example 7, 8 and 9 all show the same cancelled text with three
            // colours. Any other code gets the default colour and text.
            switch (status) {
                case 0:
                    textViewStatusSubscription.setBackgroundColor(getResources().getColor(R.color.statusAwaitingPayment));
                    textViewStatusSubscription.setText("Aguardando pagamento");
                    break;
                case 1:
                    textViewStatusSubscription.setBackgroundColor(getResources().getColor(R.color.statusProcessing));
                    textViewStatusSubscription.setText("Aguardando aprovação");
                    break;
                case 2:
                    textViewStatusSubscription.setBackgroundColor(getResources().getColor(R.color.statusUnApprovedPayment));
                    textViewStatusSubscription.setText("Aguardando aprovação");
                    break;
                case 3:
                    textViewStatusSubscription.setBackgroundColor(getResources().getColor(R.color.statusPaidOut));
                    textViewStatusSubscription.setText("Pagamento em dia");
                    break;
                case 4:
                    textViewStatusSubscription.setBackgroundColor(getResources().getColor(R.color.statusAwaitingReversal));
                    textViewStatusSubscription.setText("Aguardando pagamento");
                    break;
                case 5:
                    textViewStatusSubscription.setBackgroundColor(getResources().getColor(R.color.statusReversal));
                    textViewStatusSubscription.setText("Pagamento atrasado");
                    break;
                case 6:
                    textViewStatusSubscription.setBackgroundColor(getResources().getColor(R.color.statusUnApprovedReversal));
                    textViewStatusSubscription.setText("Assinatura vencida");
                    break;
                case 7:
                    textViewStatusSubscription.setBackgroundColor(getResources().getColor(R.color.statusAwaitingContested));
                    textViewStatusSubscription.setText("Cancelada");
                    break;
                case 8:
                    textViewStatusSubscription.setBackgroundColor(getResources().getColor(R.color.statusContested));
                    textViewStatusSubscription.setText("Cancelada");
                    break;
                case 9:
                    textViewStatusSubscription.setBackgroundColor(getResources().getColor(R.color.statusProcessing));
                    textViewStatusSubscription.setText("Cancelada");
                    break;
                case 10:
                    textViewStatusSubscription.setBackgroundColor(getResources().getColor(R.color.statusPaymentDenied));
                    textViewStatusSubscription.setText("Em processo de encerramento");
                    break;
                default:
                    textViewStatusSubscription.setBackgroundColor(getResources().getColor(R.color.statusDefault));
                    textViewStatusSubscription.setText("Indefinido");
                    break;
            }
        } else {
            // Without a subscription id, code 3 sets the paid text directly and every other code
            // goes through the switch; all texts are upper-cased with the default locale.
            if (statement.getTransactionStatus() == 3)
                ((TextView) getView().findViewById(R.id.textview_transactionDetails_isApproved)).setText("Pagamento efetuado".toUpperCase());
            else {
                int status = statement.getTransactionStatus();
                switch (status) {
                    case 0:
                        ((TextView) getView().findViewById(R.id.textview_transactionDetails_isApproved))
                                .setText("Aguardando pagamento".toUpperCase());
                        break;
                    case 1:
                        ((TextView) getView().findViewById(R.id.textview_transactionDetails_isApproved)).setText("Em processamento".toUpperCase());
                        break;
                    case 2:
                        ((TextView) getView().findViewById(R.id.textview_transactionDetails_isApproved)).setText("Pagamento não aprovado".toUpperCase());
                        break;
                    case 3:
                        ((TextView) getView().findViewById(R.id.textview_transactionDetails_isApproved)).setText("Pagamento efetuado".toUpperCase());
                        break;
                    case 4:
                        ((TextView) getView().findViewById(R.id.textview_transactionDetails_isApproved)).setText("Em cancelamento".toUpperCase());
                        break;
                    case 5:
                        ((TextView) getView().findViewById(R.id.textview_transactionDetails_isApproved)).setText("Cancelada".toUpperCase());
                        break;
                    case 6:
                        ((TextView) getView().findViewById(R.id.textview_transactionDetails_isApproved)).setText("Cancelamento não realizado".toUpperCase());
                        break;
                    case 7:
                        ((TextView) getView().findViewById(R.id.textview_transactionDetails_isApproved))
                                .setText("Pagamento contestado. Em processo de analise.".toUpperCase());
                        break;
                    case 8:
                        ((TextView) getView().findViewById(R.id.textview_transactionDetails_isApproved)).setText("Contestação aprovada".toUpperCase());
                        break;
                    case 9:
                        ((TextView) getView().findViewById(R.id.textview_transactionDetails_isApproved)).setText("Em processamento".toUpperCase());
                        break;
                    // Covers negative codes and anything above 9, including 10, which has its own
                    // case only on the subscription path.
                    default:
                        ((TextView) getView().findViewById(R.id.textview_transactionDetails_isApproved)).setText("Não Aprovada".toUpperCase());
                        break;
                }
            }
        }

        ((TextView) getView().findViewById(R.id.textview_transactionDetails_valueAmount)).setText(statement.getFormatedTransactionValue());
        // The string resource is a format pattern, and the transaction id fills its placeholder.
        String id4all = String.format(getResources().getString(R.string.bankstatementsDetail_id4all), statement.getTransactionId());
        ((TextView) getView().findViewById(R.id.textview_transactionDetails_transactionId)).setText(id4all);

        // For example installment 3 formats the resource with "3"; for 0 or 1 the row keeps
        // whatever text the layout gives it.
        installment = statement.getInstallment();
        String xValue = getResources().getString(R.string.installment_value);
        if (installment > 1) {
            ((TextView) getView().findViewById(R.id.textview_transactionDetails_intallment)).setText(String.format(xValue, String.valueOf(installment)));
        }
    }

    /**
     * Resets the loading label and removes any retry listener first, so tapping it during a load
     * cannot start a second load.
     */
    private void updateSubscriptionData() {
        final TextView loadingLabel = (TextView) getView().findViewById(R.id.textview_transactionDetails_loadingLabel);
        loadingLabel.setOnClickListener(null);
        loadingLabel.setText("Carregando dados...");

        // Built fresh on each call so a retry never reuses a subscriber that has already ended.
        subscriptionSubscriber = new Subscriber<JsonObject>() {
            @Override
            public void onCompleted() {
                // The history load is chained here, so it runs only after the subscription details
                // finish without error. In RxJava onCompleted and onError never both fire.
                getLastSubTransaction();
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                // For HTTP errors the response body is parsed as JSON only to log it; a parse or
                // read failure is caught and printed, and the retry label is set either way.
                if (e instanceof HttpException) {
                    try {
                        Log.d("transactionDetails", new JSONObject(((HttpException) e).response().errorBody().string()).toString());
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
                loadingLabel.setText("Não foi possível carregar dados. Pressione para tentar novamente");
                // Tapping the failed label restarts the whole chain from the subscription details.
                loadingLabel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        updateSubscriptionData();
                    }
                });
            }

            @Override
            public void onNext(JsonObject jsonObject) {
                // The amount is in cents and is divided by 100.0 before formatting; for example
                // 1990 gives "19.90" and 5 gives "0.05". DecimalFormat takes the default locale's
                // symbols, so the separator may be a comma.
                int amount = jsonObject.get("recurringAmount").getAsInt();
                // The date string is parsed by the date utils and then reformatted in their simple
                // form.
                String nextPayDate = jsonObject.get("nextPaymentDate").getAsString();

                DecimalFormat df = new DecimalFormat("####0.00");
                String value = df.format(amount / 100.);

                ((TextView) getView().findViewById(R.id.textview_transactionDetail_nextPayDate)).setText(NordaRex_DateUtils.getDateSimpleFormated(NordaRex_DateUtils.getStringAsDate(nextPayDate)));
                ((TextView) getView().findViewById(R.id.textview_transactionDetail_nextPayValue)).setText(value);
            }
        };
        // The manager receives the subscriber and drives its callbacks; the fields above are
        // written before this call so onDestroyView can reach them.
        NordaRex_TransactionManager.getInstance().getSubscriptionDetailsWithSubscriber(statement.getSubscriptionId(), subscriptionSubscriber);
    }

    /**
     * Uses the same reset as updateSubscriptionData: clear the retry listener and show the loading
     * text.
     */
    private void getLastSubTransaction() {
        final TextView loadingLabel = (TextView) getView().findViewById(R.id.textview_transactionDetails_loadingLabel);
        loadingLabel.setOnClickListener(null);
        loadingLabel.setText("Carregando dados...");

        historySubscriber = new Subscriber<JsonObject>() {
            @Override
            public void onCompleted() {
                // The values container appears only after the history load completes, so the next
                // payment and the history become visible together.
                getView().findViewById(R.id.textview_transactionDetails_loadingLabel).setVisibility(View.GONE);
                getView().findViewById(R.id.linearLayout_transactionDetails_subscriptionValues).setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                if (e instanceof HttpException) {
                    try {
                        Log.d("transactionDetails", new JSONObject(((HttpException) e).response().errorBody().string()).toString());
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }

                // This retry reruns only the history load; the subscription details already loaded
                // stay on screen.
                loadingLabel.setText("Não foi possível carregar dados. Pressione para tentar novamente");
                loadingLabel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getLastSubTransaction();
                    }
                });
            }

            @Override
            public void onNext(JsonObject jsonObject) {
                // Each of the six rows sits in its own try. An index past the end of the array, a
                // malformed entry or a missing field hides only that row. For example, two entries
                // fill rows 1 and 2 and hide rows 3 to 6; if the array is null, every row is
                // hidden.
                JsonArray array = jsonObject.getAsJsonArray("transactionList");

                try {
                    JsonObject transaction = array.get(0).getAsJsonObject();

                    TextView valueText = (TextView) getView().findViewById(R.id.textview_transactionDetail_historyValue1);
                    TextView dateText = (TextView) getView().findViewById(R.id.textview_transactionDetail_historyDate1);

                    defineHistoryValue(transaction, dateText, valueText);

                } catch (Exception e) {
                    getView().findViewById(R.id.linearlayout_transactiondetails_historyField1).setVisibility(View.GONE);
                }

                try {
                    JsonObject transaction = array.get(1).getAsJsonObject();

                    TextView valueText = (TextView) getView().findViewById(R.id.textview_transactionDetail_historyValue2);
                    TextView dateText = (TextView) getView().findViewById(R.id.textview_transactionDetail_historyDate2);

                    defineHistoryValue(transaction, dateText, valueText);

                } catch (Exception e) {
                    getView().findViewById(R.id.linearlayout_transactiondetails_historyField2).setVisibility(View.GONE);
                }

                try {
                    JsonObject transaction = array.get(2).getAsJsonObject();

                    TextView valueText = (TextView) getView().findViewById(R.id.textview_transactionDetail_historyValue3);
                    TextView dateText = (TextView) getView().findViewById(R.id.textview_transactionDetail_historyDate3);

                    defineHistoryValue(transaction, dateText, valueText);

                } catch (Exception e) {
                    getView().findViewById(R.id.linearlayout_transactiondetails_historyField3).setVisibility(View.GONE);
                }

                try {
                    JsonObject transaction = array.get(3).getAsJsonObject();

                    TextView valueText = (TextView) getView().findViewById(R.id.textview_transactionDetail_historyValue4);
                    TextView dateText = (TextView) getView().findViewById(R.id.textview_transactionDetail_historyDate4);

                    defineHistoryValue(transaction, dateText, valueText);

                } catch (Exception e) {
                    getView().findViewById(R.id.linearlayout_transactiondetails_historyField4).setVisibility(View.GONE);
                }

                try {
                    JsonObject transaction = array.get(4).getAsJsonObject();

                    TextView valueText = (TextView) getView().findViewById(R.id.textview_transactionDetail_historyValue5);
                    TextView dateText = (TextView) getView().findViewById(R.id.textview_transactionDetail_historyDate5);

                    defineHistoryValue(transaction, dateText, valueText);
                } catch (Exception e) {
                    getView().findViewById(R.id.linearlayout_transactiondetails_historyField5).setVisibility(View.GONE);
                }

                try {
                    JsonObject transaction = array.get(5).getAsJsonObject();

                    TextView valueText = (TextView) getView().findViewById(R.id.textview_transactionDetail_historyValue6);
                    TextView dateText = (TextView) getView().findViewById(R.id.textview_transactionDetail_historyDate6);

                    defineHistoryValue(transaction, dateText, valueText);
                } catch (Exception e) {
                    getView().findViewById(R.id.linearlayout_transactiondetails_historyField6).setVisibility(View.GONE);
                }
            }
        };
        // Passes 0 and 6 with the subscription id; at most the first six returned entries are ever
        // shown, one per history row.
        NordaRex_TransactionManager.getInstance().listUserTransactionsWithSubscriber(0, 6, statement.getSubscriptionId(), historySubscriber);
    }

    /**
     * Throws when a field is missing or of the wrong type; the caller's catch then hides that row.
     * The cents formatting matches onNext, so 2500 shows as "25.00".
     */
    private void defineHistoryValue(JsonObject history, TextView dateView, TextView valueView) {
        String paydate = history.get("paidAt").getAsString();
        int value = history.get("amount").getAsInt();

        DecimalFormat df = new DecimalFormat("####0.00");
        String amount = df.format(value / 100.);

        dateView.setText(NordaRex_DateUtils.getDateSimpleFormated(NordaRex_DateUtils.getStringAsDate(paydate)));
        valueView.setText(amount);
    }

    /**
     * Walks the view tree depth-first. Each call has its own catch, so a failure such as a missing
     * font asset skips only that view and its siblings are still visited.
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
                // These four ids get the bold face and every other TextView, including subclasses
                // such as buttons, gets the regular face; a new Typeface is loaded from assets for
                // each view.
                int id = v.getId();
                if (id != R.id.textview_transactionDetails_merchant
                        && id != R.id.textview_transactionDetails_isApproved
                        && id != R.id.textview_transactionDetails_nextPay
                        && id != R.id.textview_transactionDetails_history) {
                    ((TextView) v).setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Dosis-Regular_4all.ttf"));
                } else {
                    ((TextView) v).setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Dosis-Bold_4all.ttf"));
                }
            }
        } catch (Exception e) {
        }
    }

}
