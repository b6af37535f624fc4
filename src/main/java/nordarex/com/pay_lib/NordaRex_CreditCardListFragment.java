/*
 * Shows the user's stored payment cards in a RecyclerView, filtered by status, card type and
 * sharing rules, with one extra row at the end for adding a card. The list is read from
 * NordaRex_UserManager when the fragment attaches and when the view is built. A pull-to-refresh or
 * a successful delete fetches it again from NordaRex_CreditCardManager, rebuilds local persistence
 * from the JSON and runs it through filterCards again. Tapping a row either hands the card id to a
 * NordaRex_PickCardCallback, makes the card the default, or opens a context menu that
 * onContextItemSelected handles. The adapter's stored position is the state linking a tapped row
 * to the later menu action.
 */
package nordarex.com.pay_lib;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import nordarex.com.pay_lib.familyProfileFlux.NordaRex_FamilyProfilePersistance;
import nordarex.com.pay_lib.utils.NordaRex_AcceptPaymentTypesUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;
import retrofit2.adapter.rxjava.HttpException;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * The host must be an AppCompatActivity with a support action bar, because several lifecycle
 * methods cast getActivity() to it.
 */
public class NordaRex_CreditCardListFragment extends Fragment{
    /**
     * When set, a row tap finishes the host activity and returns the card id through this callback
     * instead of changing the default card.
     */
    private NordaRex_PickCardCallback callback;
    /**
     * Created in onAttach and set to null in onDetach, so it exists only while the fragment is
     * attached; setDefaultCC replaces it with a new instance.
     */
    private DynamicRecyclerAdapter dmAdapter;
    private RecyclerView recyclerView;
    private View view;
    /**
     * When true, the last card row fades in and the add-card row slides in; the add-card row
     * resets it so the effect runs once.
     */
    private boolean animateLast;
    /**
     * Argument keys read back in onCreate; newInstance is the only code shown that writes them.
     */
    private static final String ARG_SHOWPROVIDED = "show_provided_cards_from_third_party";
    private static final String ARG_SHOWCREDITCARDONLY = "show_credit_card_type_only";
    /**
     * When false, filterCards drops cards whose first shared detail is not a provider entry, that
     * is, cards other users shared with this one.
     */
    private boolean showProvidedCards;
    /**
     * In select mode, tapping a card with an accepted brand makes it the default and returns to
     * the previous screen once that succeeds.
     */
    boolean selectCard = false;
    /**
     * When true, filterCards skips every card whose type is 2, the type the rows label as debit.
     */
    private boolean showCreditCardOnly;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Snapshots taken at construction and passed on to NordaRex_ConfigManagerActivity.showAddCard
     * when the add-card button is pressed.
     */
    public ArrayList<PAYTYPE> listPaytypes;
    public ArrayList<Integer> listBrands;

    /**
     * Runs on every instantiation, including when the system recreates the fragment, so both lists
     * are re-read from their singletons each time.
     */
    public NordaRex_CreditCardListFragment() {
        listPaytypes = NordaRex_Lib4all.getPaymentType();
        listBrands = NordaRex_AcceptedCards.getInstance().getAcceptedCards();
    }
    /**
     * Stores both flags in the arguments bundle, so they survive recreation and are read back in
     * onCreate.
     */
    public static NordaRex_CreditCardListFragment newInstance(boolean showProvidedCards, boolean showCreditCardOnly){
        NordaRex_CreditCardListFragment frag = new NordaRex_CreditCardListFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_SHOWPROVIDED, showProvidedCards);
        args.putBoolean(ARG_SHOWCREDITCARDONLY, showCreditCardOnly);
        frag.setArguments(args);
        return frag;
    }
    /**
     * Inflates the list layout, attaches the adapter built in onAttach, and wires pull-to-refresh
     * to reload the card list from the server. Also shows the action bar with its title.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.nordarex_fragment_cardlists, container,
                false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView_cardList_cards);
        // dmAdapter must already exist here; onAttach creates it, and onAttach runs before
        // onCreateView.
        setupRecyclerView(dmAdapter);
        // Long-press and tap on a row open this context menu, and each view holder fills in its
        // items.
        registerForContextMenu(recyclerView);
        swipeRefresh = (SwipeRefreshLayout)view.findViewById(R.id.swipeLayout_cardList_reloadCCs);
        // Sets the refresh spinner to the library's green color resource.
        swipeRefresh.setColorSchemeColors(getContext().getResources().getColor(R.color.nordaRexGreen));
        ((AppCompatActivity)getActivity()).getSupportActionBar().show();
            ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle("Meus cartões");
        // A refresh clears the locally stored card list and rebuilds it from the server response,
        // so local state follows the server after each successful pull.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The request runs on a new thread and its result is delivered on the main thread,
                // so the views can be updated directly in the callbacks.
                NordaRex_CreditCardManager.getSharedInstance().getCreditCardList().subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<JsonObject>() {
                    @Override
                    public void call(JsonObject jsonObject) {
                        // If the fragment is no longer visible, the result is dropped and the
                        // stored list stays as it was. The spinner is then stopped by onPause or
                        // onStop instead.
                        if (isVisible()) {
                            // The stored list is cleared before the loop, so a card missing from
                            // the response does not survive the refresh.
                            NordaRex_UserPersistence.getInstance().clearCardList();
                            Gson gson = new Gson();
                            // The response must contain a "cardList" array; each element becomes
                            // one NordaRex_CreditCard.
                            JsonObject[] list = gson.fromJson(jsonObject.getAsJsonArray("cardList"), JsonObject[].class);
                            for (JsonObject elem : list) {
                                NordaRex_CreditCard cc = new NordaRex_CreditCard();
                                cc.setCreditCardId(elem.get("cardId").getAsString());
                                cc.setBrandId(elem.get("brandId").getAsByte());
                                cc.setCreditCardNumber(elem.get("lastDigits").getAsString());
                                cc.setCredicardExpirationDate(elem.get("expirationDate").getAsString());
                                cc.setCreditCardStatus(elem.get("status").getAsByte());
                                // Only the presence of the "default" key counts. Its value is
                                // never read.
                                cc.setDefault(elem.has("default"));
                                cc.setCcType(elem.get("type").getAsInt());
                                cc.setShared(elem.get("shared").getAsBoolean());
                                // Only shared-detail entries whose customerId equals the persisted
                                // user's id are kept, so each card holds just this user's view of
                                // the sharing.
                                if(elem.has("sharedDetails")){
                                    JsonArray array = elem.getAsJsonArray("sharedDetails");
                                    if(array.size()>0){
                                        // If the persisted user cannot be read, customerId stays
                                        // empty and any entry with a non-empty customerId is
                                        // skipped.
                                        String customerId = "";
                                        try {
                                            customerId = NordaRexPayment.getPersistedUser().getString("customerId");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        for(int i = 0; i < array.size();i++){

                                            JsonObject sharedDetails = array.get(i).getAsJsonObject();
                                            // The comparison is case-sensitive here, while
                                            // hasAcceptedProvidedCard compares ids ignoring case.
                                            if(sharedDetails.get("customerId").getAsString().equals(customerId)) {
                                                NordaRex_CreditCardSharedDetails details = new NordaRex_CreditCardSharedDetails();
                                                details.setCardId(elem.get("cardId").getAsString());
                                                details.setProvider(sharedDetails.get("provider").getAsBoolean());
                                                details.setCustomerId(sharedDetails.get("customerId").getAsString());
                                                details.setIdentifier(sharedDetails.get("identifier").getAsString());
                                                details.setStatus(sharedDetails.get("status").getAsInt());
                                                details.setBalance(sharedDetails.get("balance").getAsInt());
                                                details.setIntervalType(sharedDetails.get("intervalType").getAsInt());
                                                details.setIntervalValue(sharedDetails.get("intervalValue").getAsInt());
                                                details.setRecurringBalance(sharedDetails.get("recurringBalance").getAsInt());
                                                details.setLastRecurringDate(sharedDetails.get("lastRecurringDate").getAsString());
                                                details.setNextRecurringDate(sharedDetails.get("nextRecurringDate").getAsString());
                                                cc.getSharedDetails().add(details);
                                            }
                                        }
                                    }
                                }
                                // Each parsed card goes back into local persistence through the
                                // manager, and the filtered list below is read from that store.
                                NordaRex_CreditCardManager.getSharedInstance().addCardToPersistance(cc);
                            }
                            // setCcListItens also sorts the filtered list by numeric card id
                            // before the adapter is told to redraw.
                            dmAdapter.setCcListItens(filterCards(NordaRex_UserManager.getInstance().getUserCardList()));
                            dmAdapter.notifyDataSetChanged();
                            // The spinner is stopped only after the new data is in the adapter.
                            swipeRefresh.setRefreshing(false);
                            // Newly bound rows get the fragment's font, since rows bound earlier
                            // by the RecyclerView may not have it yet.
                            overrideFonts(getContext(), getView());
                        }
                    }
                }, new Action1<Throwable>() {
                    // On failure the stored list is left untouched, the spinner stops, and a
                    // connection error dialog is shown if the fragment is still visible.
                    @Override
                    public void call(Throwable throwable) {
                        if(isVisible()) {
                            throwable.printStackTrace();
                            swipeRefresh.setRefreshing(false);
                            new AlertDialog.Builder(getContext())
                                    .setTitle("Erro ao atualizar lista")
                                    .setMessage("Erro ao atualizar lista de cartões. Verifique sua conexão.")
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .setIcon(R.drawable.nordarex_logo_4all)
                                    .show();
                        }
                    }
                });
            }
        });
        // The font walk runs over the whole inflated tree once, before the view is returned.
        overrideFonts(getContext(), view);
        return view;
    }
    /**
     * Must be called before the user taps a row, since the click handler reads the flag at tap
     * time.
     */
    public void setSelectCard(boolean selectCard){
        this.selectCard = selectCard;
    }

    /**
     * Reads the two display flags. Without arguments, as when the fragment is built with the bare
     * constructor, provided cards are shown and credit-only filtering is off.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            showProvidedCards = getArguments().getBoolean(ARG_SHOWPROVIDED);
            showCreditCardOnly = getArguments().getBoolean(ARG_SHOWCREDITCARDONLY);
        } else {
            showProvidedCards = true;
            showCreditCardOnly = false;
        }
    }

    /**
     * Shows the action bar again and warns the user if the active card's brand is not one of the
     * accepted payment types.
     */
    @Override
    public void onResume() {
        super.onResume();
        // A missing action bar or a non-AppCompat host throws here; the exception is caught and
        // printed so resuming goes on.
        try {
            ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        }catch (Exception e){
            e.printStackTrace();
        }
        NordaRex_AcceptPaymentTypesUtil paymentConfigUtil = NordaRex_AcceptPaymentTypesUtil.getInstance();
        // No warning when there is no active card. The dialog only informs the user and does not
        // change the active card.
        if(NordaRex_Lib4all.getActiveCC() != null && !(paymentConfigUtil.listContainsBrandId(NordaRex_Lib4all.getActiveCC().getBrandId()))){
            new AlertDialog.Builder(getContext())
                    .setTitle("Erro")
                    .setMessage("Seu cartão principal não é aceito neste aplicativo. Por favor, escolha outro cartão.")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setIcon(R.drawable.nordarex_logo_4all)
                    .show();
        }
    }

    /**
     * The adapter is first filled with the unfiltered user list. setupRecyclerView then replaces
     * it with the filtered list once the view exists.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        dmAdapter = new DynamicRecyclerAdapter(
                (NordaRex_UserManager.getInstance().getUserCardList()));
    }

    /**
     * Installs a vertical linear layout and fills the adapter with the filtered, sorted user list.
     * setDefaultCC calls it again to swap in a freshly built adapter.
     */
    public void setupRecyclerView(DynamicRecyclerAdapter adapter){
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(recyclerView.getContext());
        recyclerView.setLayoutManager(layoutManager);
        // Reads the list again from NordaRex_UserManager instead of using what the adapter already
        // holds, so local changes made since attach show up.
        ArrayList<NordaRex_CreditCard> userCardList = NordaRex_UserManager.getInstance().getUserCardList();
        adapter.setCcListItens(filterCards(userCardList));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Returns a new list; the input list is not changed. Only cards with status 1 pass.
     * Credit-only mode drops type 2. A card with no shared details is kept. A card whose first
     * shared detail is a provider entry is kept. Any other shared card is kept only when provided
     * cards are shown and this user has accepted it. Example: status 1, type 1, first detail not a
     * provider, showProvidedCards true, user's detail status 1, gives kept.
     */
    public ArrayList<NordaRex_CreditCard> filterCards(ArrayList<NordaRex_CreditCard> userCardList){
        ArrayList<NordaRex_CreditCard> aux = new ArrayList<NordaRex_CreditCard>();
        for(NordaRex_CreditCard auxCC:userCardList){
            // Cards with any other status, in any mode, never reach the list.
            if(auxCC.getCreditCardStatus() == 1) {
                // The type check runs before the sharing checks, so a debit card is dropped in
                // credit-only mode even if it is a provider card.
                if(showCreditCardOnly){
                    if(auxCC.getCcType() == 2 ){
                        continue;
                    }
                }
                // Only the first shared detail decides provider versus received. The refresh and
                // delete parsers store only entries matching this user, so that first entry is
                // this user's own.
                if (!auxCC.getSharedDetails().isEmpty()) {
                    // The owner or sharer of the card sees it regardless of showProvidedCards.
                    if (auxCC.getSharedDetails().get(0).isProvider()) {
                        aux.add(auxCC);
                    }
                    else if(this.showProvidedCards){
                        if(hasAcceptedProvidedCard(auxCC)){
                            aux.add(auxCC);
                        }
                    }
                } else {
                    // Plain unshared cards always pass once status and type checks are met.
                    aux.add(auxCC);
                }
            }
        }
        return aux;
    }

    /**
     * True when any shared detail matches the persisted user's id, ignoring case, and has status
     * 1. The loop stops at the first such match. If the persisted user cannot be read, the result
     * is false.
     */
    private boolean hasAcceptedProvidedCard(NordaRex_CreditCard card) {
        boolean hasAccepted = false;
        try {
            String customerId = NordaRexPayment.getPersistedUser().getString("customerId");
            for(NordaRex_CreditCardSharedDetails sharedDetails:card.getSharedDetails()){
                // Ids are compared ignoring case, so "ABC" and "abc" match here.
                if(sharedDetails.getCustomerId().equalsIgnoreCase(customerId)){
                    // Status 1 is the only value counted as accepted; a matching entry with any
                    // other status does not stop the loop.
                    if(sharedDetails.getStatus()==1){
                        hasAccepted = true;
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            // A read failure means the card is treated as not accepted and filterCards hides it.
            e.printStackTrace();
            hasAccepted = false;
        }
        return hasAccepted;
    }

    /**
     * Assumes swipeRefresh was set in onCreateView; stopping here keeps the spinner from still
     * running when the fragment returns.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Clears any running refresh spinner and animation without cancelling the pending network
        // request.
        swipeRefresh.setRefreshing(false);
        swipeRefresh.clearAnimation();
    }

    /**
     * Unlike onStop, this checks for null, since pause can happen before a view exists.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Stopping the spinner here means a refresh result that arrives while the fragment is
        // hidden still leaves the spinner off.
        if(swipeRefresh!=null){
            swipeRefresh.setRefreshing(false);
            swipeRefresh.destroyDrawingCache();
            swipeRefresh.clearAnimation();
        }
    }

    /**
     * Releases the adapter and the view's drawables and hides the action bar that onCreateView and
     * onResume showed.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // Nulling the adapter means any later callback that reaches dmAdapter would throw, so
        // callbacks must not outlive the attachment.
        dmAdapter = null;
        // The view inflated in onCreateView is handed over so its drawables can be released.
        NordaRex_Lib4all.unbindDrawables(view);
        // Exceptions, including a null or non-AppCompat host, are caught and printed so detaching
        // always finishes.
        try {
            ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Set before any row is tapped, since the click handler checks it at tap time.
     */
    public void setCallback(NordaRex_PickCardCallback callback) {
        this.callback = callback;
    }

    /**
     * Shows one row per card plus a final add-card row, and remembers the last tapped row position
     * for the context menu. ccListItens is also read and replaced directly from the outer
     * fragment.
     */
    private class DynamicRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Card rows return this type, and the add-card row returns -1 from getItemViewType.
         */
        private final int CREDITCARD = 0;
        /**
         * Set by row tap and long-press handlers; onContextItemSelected and deleteCreditCard use
         * it to find the chosen card.
         */
        private int position;
        /**
         * Holds the filtered, sorted list installed by setCcListItens or assigned directly after a
         * delete.
         */
        private ArrayList<NordaRex_CreditCard> ccListItens;

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public DynamicRecyclerAdapter(ArrayList<NordaRex_CreditCard> ccList) {

            this.ccListItens = ccList;
        }

        /**
         * Chooses the card-row layout for CREDITCARD and the add-card layout for any other type.
         * Both are wrapped in CreditCardViewHolder, which registers the context menu listener.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View v;

            // Any type other than CREDITCARD, in practice -1 from getItemViewType, gets the
            // add-card layout.
            if (viewType == CREDITCARD) {
                v = inflater.inflate(R.layout.nordarex_listitem_cardlistfragment_ccview, parent, false);
            } else {
                v = inflater.inflate(R.layout.nordarex_listitem_cardlistfragment_addcard, parent, false);
            }
            // The add-card row also uses CreditCardViewHolder, so the same holder class serves
            // both row types.
            return new CreditCardViewHolder(v);
        }

        /**
         * Positions below the list size bind a card; the one extra position binds the add-card
         * row. Click handlers capture this position, so a later tap refers to the index it was
         * bound with.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // Example: with 3 cards, positions 0 to 2 bind cards and position 3 falls to the
            // add-card branch.
            if (position < ccListItens.size()) {
                final NordaRex_CreditCard aux = ccListItens.get(position);
                ((CreditCardViewHolder) holder).setCc(aux);
                TextView tv = (TextView) ((CreditCardViewHolder) holder).getV().findViewById(R.id.textview_ccItemList_mask);
                ImageView defaultIcon = (ImageView) ((CreditCardViewHolder) holder).getV().findViewById(R.id.imageview_ccItemList_defaultCreditCard);
                // Removes any double-quote characters from the stored last digits. For example
                // "\"1234\"" is shown as "1234" after the mask prefix and three spaces.
                tv.setText(getResources().getString(R.string.component_ccMask) + "   " + aux.getCreditCardNumber().replaceAll("\"", ""));
                // The font is loaded from assets on every bind. overrideFonts at the end of this
                // method then applies the fragment-wide font to every TextView in the row,
                // including this one.
                Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Regular.ttf");
                tv.setTypeface(font);
                ImageView brandLogo = (ImageView) ((CreditCardViewHolder) holder).getV().findViewById(R.id.imageview_ccItemList_cardDetails);
                // Brand ids 1 through 9 each pick their own logo drawable. Any other id leaves
                // whatever image the layout or a recycled holder already had.
                if (aux.getBrandId() == 1) {
                    brandLogo.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_visalogo));
                }
                if (aux.getBrandId() == 2) {
                    brandLogo.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_mastercardlogo));
                }
                if (aux.getBrandId() == 3) {
                    brandLogo.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_diners));
                }
                if (aux.getBrandId() == 4) {
                    brandLogo.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_elo));
                }
                if (aux.getBrandId() == 5) {
                    brandLogo.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_amex));
                }
                if (aux.getBrandId() == 6) {
                    brandLogo.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_discover));
                }
                if (aux.getBrandId() == 7) {
                    brandLogo.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_aura));
                }
                if (aux.getBrandId() == 8) {
                    brandLogo.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_jcb));
                }
                if (aux.getBrandId() == 9) {
                    brandLogo.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_hiper));
                }
                TextView ccType = (TextView) ((CreditCardViewHolder) holder).getV().findViewById(R.id.textview_ccItemList_ccType);

                // Types 1, 2 and 3 set a label; other values leave the previous text, which can
                // come from a recycled row.
                if (aux.getCcType() == 2) ccType.setText("DEBITO");
                if (aux.getCcType() == 1) ccType.setText("CREDITO");
                if (aux.getCcType() == 3) ccType.setText("DEBITO E CREDITO");
                boolean isSharedDetails;
                // Checks for any shared-detail entry, which decides whether the label below is
                // replaced.
                if (aux.getSharedDetails().size() > 0) {
                    isSharedDetails = true;
                } else {
                    isSharedDetails = false;
                }
                // For a card another user shared with this one, the sharing identifier replaces
                // the type label; the provider's own shared card keeps its type label.
                if (isSharedDetails && !aux.getSharedDetails().get(0).isProvider()) {
                    ccType.setText(aux.getSharedDetails().get(0).getIdentifier());
                }
                // The default-card icon is shown or hidden on every bind, so recycled rows never
                // keep a stale icon.
                if (aux.isDefault()) {
                    tv.setTextColor(getActivity().getResources().getColor(R.color.colorStrongGrey));
                    defaultIcon.setVisibility(View.VISIBLE);
                } else {
                    defaultIcon.setVisibility(View.INVISIBLE);
                }
                tv.setTextColor(getActivity().getResources().getColor(R.color.colorNormalGrey));
                // Only the last card row fades in. The flag is cleared only when the add-card row
                // is bound.
                if (isAnimateLast() && (ccListItens.size() - 1) == position) {
                    Animation fadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.nordarex_fadein_animation);
                    ((CreditCardViewHolder) holder).getV().startAnimation(fadeIn);

                }

                // A long-press records the row position before opening the menu, so
                // onContextItemSelected reads the pressed card.
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // This must run before openContextMenu, because onContextItemSelected
                        // reads the position later.
                        setPosition(position);
                        Log.d("cc list frag", "pos " + position);
                        getActivity().openContextMenu(v);
                        return true;
                    }
                });
                // Tap behavior, in order of priority: return the card through the callback, set it
                // as default in select mode, or open the context menu.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // The host activity is finished before the callback runs. The callback
                        // receives only the card id, not the card object.
                        if(callback!=null){
                            getActivity().finish();
                            callback.callBack(ccListItens.get(position).getCreditCardId());
                        }else {
                            setPosition(position);
                            Log.d("cc list frag", "pos " + position);
                            // Select mode still requires the brand to be in
                            // NordaRex_AcceptedCards; other cards get the menu instead.
                            if (selectCard && (NordaRex_AcceptedCards.getInstance().listContains(aux.getBrandId()))) {
                                setDefaultCC(ccListItens.get(position));
                            } else {
                                getActivity().openContextMenu(v);
                            }
                        }
                    }
                });
            } else {
                // The add-card row plays the slide animation once and then clears animateLast.
                View addCardRow = ((CreditCardViewHolder) holder).getV();
                // Clearing the flag here means later binds play no animation until
                // setAnimateLast(true) is called again.
                if (isAnimateLast()) {
                    Animation translate = AnimationUtils.loadAnimation(getContext(), R.anim.nordarex_godown_animation);
                    addCardRow.startAnimation(translate);
                    setAnimateLast(false);
                }
                addCardRow.findViewById(R.id.button_cardListFrag_addCard).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // The limit counts the filtered list, so hidden cards are not counted.
                        // Example: with five visible cards the dialog appears; with four the
                        // add-card screen opens.
                        if (dmAdapter.ccListItens.size() >= 5) {
                            new AlertDialog.Builder(getContext())
                                    .setTitle(R.string.networkOperationErrorTitle)
                                    .setMessage(R.string.cardlist_fullCCList)
                                    .setPositiveButton(R.string.button_bloquedPassword_dialog, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                        }
                                    })
                                    .setIcon(R.drawable.nordarex_logo_4all)
                                    .show();
                        } else {
                            // The host must be either NordaRex_CreditCardListManager or
                            // NordaRex_ConfigManagerActivity. Any other activity makes the cast
                            // throw.
                            if (getActivity() instanceof NordaRex_CreditCardListManager) {
                                ((NordaRex_CreditCardListManager) getActivity()).showAddCard();
                            } else{
                                ((NordaRex_ConfigManagerActivity) getActivity()).showAddCard(listPaytypes,listBrands);
                            }
                        }
                    }
                });
            }
            overrideFonts(getContext(), holder.itemView);
        }

        /**
         * Empties the current list in place; the adapter must still be notified for the screen to
         * update.
         */
        private void clearList() {
            this.ccListItens.clear();
        }

        /**
         * Sorts the given list in place, so the caller's list is reordered too.
         */
        public void setCcListItens(ArrayList<NordaRex_CreditCard> ccListItens) {
            this.ccListItens = ccListItens;
            // Sorting happens on every install, so rows always follow ascending numeric card id.
            Collections.sort(this.ccListItens, new Comparator<NordaRex_CreditCard>() {
                @Override
                public int compare(NordaRex_CreditCard lhs, NordaRex_CreditCard rhs) {
                    // Ids are compared as integers. Example: "12" and "3" sort as 3 then 12, where
                    // text order would put 12 first. A non-numeric id throws
                    // NumberFormatException.
                    return Integer.parseInt(lhs.getCreditCardId()) - Integer.parseInt(rhs.getCreditCardId());
                }
            });
        }

        /**
         * Appends to the end without sorting or notifying the adapter.
         */
        private void addCreditCard(NordaRex_CreditCard cc) {
            this.ccListItens.add(cc);
        }

        /**
         * One row more than the card count, for the add-card row. An empty list still shows that
         * single row.
         */
        @Override
        public int getItemCount() {
            return this.ccListItens.size() + 1;
        }

        /**
         * Positions at or past the list size get -1, which onCreateViewHolder maps to the add-card
         * layout.
         */
        @Override
        public int getItemViewType(int position) {
            if (position < this.ccListItens.size())
                return CREDITCARD;
            else
                return -1;
        }

        /**
         * Keeps the bound card and its root view and builds the context menu from that card.
         */
        private class CreditCardViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
            private NordaRex_CreditCard cc;
            private View v;

            /**
             * Registers itself as the menu listener at creation, so every row, the add-card row
             * included, can open the context menu.
             */
            public CreditCardViewHolder(View itemView) {
                super(itemView);
                this.v = itemView;
                // Menu items come from the card last passed to setCc.
                this.v.setOnCreateContextMenuListener(this);
            }

            public void setCc(NordaRex_CreditCard cc) {
                this.cc = cc;
            }

            public View getV() {
                return v;
            }

            /**
             * Adds up to three items. Id 1 sets the default card, id 2 deletes, and Cancel has id
             * Menu.NONE, which onContextItemSelected ignores.
             */
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // The set-default item appears only when the card's brand is among the accepted
                // payment types, so unaccepted cards can only be deleted.
                if(NordaRex_AcceptPaymentTypesUtil.getInstance().listContainsBrandId(cc.getBrandId()))
                    menu.add(Menu.NONE, 1, Menu.NONE, "Definir como cartão padrão");
                menu.add(Menu.NONE, 2, 2, "Deletar cartão");
                // Cancel has id Menu.NONE (0), which falls to the default branch of
                // onContextItemSelected and returns false.
                menu.add(Menu.NONE, Menu.NONE, 2, "Cancelar");
            }
        }
    }

    /**
     * Does nothing when the card is already default. Otherwise it asks NordaRex_Lib4all to change
     * the default and rebuilds the list in either outcome.
     */
    public void setDefaultCC(final NordaRex_CreditCard auxCC) {
        // Skipping a card that is already default avoids a needless request and the loading
        // overlay.
        if (!auxCC.isDefault()) {
            // Passed false before the request starts; the code shown never passes true.
            NordaRex_Lib4all.getInstance().enableChangeCC(false);
            // The loading overlay is attached to the activity's decor view, so it covers the whole
            // window until stopped.
            final NordaRex_LoadingAnimation load = new NordaRex_LoadingAnimation(getContext(), (ViewGroup) getActivity().getWindow().getDecorView());
            load.start();
            // Success and failure are handled by the two callbacks passed here: Action0 on
            // success, Action1 with the error on failure.
            NordaRex_Lib4all.getInstance().setDefaultCreditCard(auxCC, new Action0() {
                @Override
                public void call() {
                    // A new adapter is built and installed, replacing the one from onAttach, then
                    // filled from the updated user list.
                    dmAdapter = new DynamicRecyclerAdapter((NordaRex_UserManager.getInstance().getUserCardList()));
                    setupRecyclerView(dmAdapter);
                    dmAdapter.notifyDataSetChanged();
                    load.stop();
                    // In select mode, a successful change returns to the previous screen.
                    if (selectCard) {
                        getActivity().onBackPressed();
                    }
                }

            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    load.stop();
                    // On failure the card is still marked default in local persistence, so the
                    // list shows it as default even though the remote call failed.
                    NordaRex_CreditCardPersistence.getInstance().setDefaultCreditCard(auxCC.getCreditCardId());
                    dmAdapter = new DynamicRecyclerAdapter((NordaRex_UserManager.getInstance().getUserCardList()));
                    setupRecyclerView(dmAdapter);
                    dmAdapter.notifyDataSetChanged();
                }
            });
        }
    }
    /**
     * Read by the adapter when binding the last card and the add-card rows.
     */
    public boolean isAnimateLast() {
        return animateLast;
    }

    public void setAnimateLast(boolean animateLast) {
        this.animateLast = animateLast;
    }

    /**
     * Deletes a card remotely. If the response carries code "18.13", an error dialog is shown.
     * Otherwise the card at the adapter's stored position is removed locally, the list is fetched
     * again, and the rows are rebuilt. Network errors show at most one dialog per attempt.
     */
    public void deleteCreditCard(final NordaRex_CreditCard cc) {
        final NordaRex_LoadingAnimation load = new NordaRex_LoadingAnimation(getContext(), (ViewGroup) getActivity().getWindow().getDecorView());
        load.start();
        // Message and code parsed from the error body. They are kept in an array so the callbacks
        // can write them, since captured locals must be effectively final.
        final String[]error = new String[2];
        // the error dialog is shown only once per delete attempt
        final int[]countErrors = {0};
        // Whether the card is shared is sent with the delete request.
        final boolean isShared = cc.isShared();
        // The success callback receives the raw Response, so an HTTP error can arrive here rather
        // than in the error callback and is checked by hand.
        NordaRex_CreditCardManager.getSharedInstance().deleteCreditCard(cc.getCreditCardId(),isShared,null, new Action1<Response<Void>>() {
            @Override
            public void call(Response<Void> voidResponse) {

                try {
                    // Expects a body like {"error":{"message":...,"code":...}}. Any parse failure,
                    // including a missing error body, is caught and leaves the array unchanged.
                    JSONObject json = new JSONObject(voidResponse.errorBody().string());
                    error[0] = json.getJSONObject("error").getString("message");
                    error[1] = json.getJSONObject("error").getString("code");
                }catch (Exception e){
                    e.printStackTrace();
                }
                // Only a failed response with code "18.13" gets the message dialog. Every other
                // response continues to local removal.
                if(!voidResponse.isSuccessful() && error[1].equals("18.13") && countErrors[0] == 0){
                    new AlertDialog.Builder(getContext())
                            .setTitle("Erro ao deletar cartao")
                            .setMessage(error[0])
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setIcon(R.drawable.nordarex_logo_4all)
                            .show();
                    load.stop();
                    countErrors[0]+=1;
                }else {
                    // The card is taken from the adapter's stored position, not from the cc
                    // parameter; the two match when the delete came from the context menu on that
                    // row.
                    NordaRex_FamilyProfilePersistance.getInstance().removeSharedCardsByCardId(dmAdapter.ccListItens.get(dmAdapter.getPosition()).getCreditCardId());
                    NordaRex_CreditCardPersistence.getInstance().removeCreditCard(dmAdapter.ccListItens.get(dmAdapter.getPosition()));
                    // Refetches the full list so the local store matches the server after the
                    // delete.
                    NordaRex_CreditCardManager.getSharedInstance().getCreditCardList().observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.newThread()).subscribe(new Action1<JsonObject>() {
                        @Override
                        public void call(JsonObject jsonObject) {
                            Gson gson = new Gson();
                            JsonObject[] list = gson.fromJson(jsonObject.getAsJsonArray("cardList"), JsonObject[].class);
                                       // The stored list is cleared and refilled from the
                                       // response, as in the pull-to-refresh handler.
                                       NordaRex_UserPersistence.getInstance().clearCardList();
                                       for(JsonObject elem:list){
                                           NordaRex_CreditCard cc = new NordaRex_CreditCard();
                                           cc.setCreditCardId(elem.get("cardId").getAsString());
                                           cc.setBrandId(elem.get("brandId").getAsByte());
                                           cc.setCreditCardNumber(elem.get("lastDigits").getAsString());
                                           cc.setCredicardExpirationDate(elem.get("expirationDate").getAsString());
                                           cc.setCreditCardStatus(elem.get("status").getAsByte());
                                           cc.setDefault(elem.has("default"));
                                           cc.setCcType(elem.get("type").getAsInt());
                                           cc.setShared(elem.get("shared").getAsBoolean());
                                           if(elem.has("sharedDetails")){
                                               JsonArray array = elem.getAsJsonArray("sharedDetails");
                                               if(array.size()>0){
                                                   String customerId = "";
                                                   try {
                                                       customerId = NordaRexPayment.getPersistedUser().getString("customerId");
                                                   } catch (JSONException e) {
                                                       e.printStackTrace();
                                                   }
                                                   for(int i = 0; i < array.size();i++){
                                                       
                                                       JsonObject sharedDetails = array.get(i).getAsJsonObject();
                                                       if(sharedDetails.get("customerId").getAsString().equals(customerId)) {
                                                           NordaRex_CreditCardSharedDetails details = new NordaRex_CreditCardSharedDetails();
                                                           details.setCardId(elem.get("cardId").getAsString());
                                                           details.setProvider(sharedDetails.get("provider").getAsBoolean());
                                                           details.setCustomerId(sharedDetails.get("customerId").getAsString());
                                                           details.setIdentifier(sharedDetails.get("identifier").getAsString());
                                                           details.setStatus(sharedDetails.get("status").getAsInt());
                                                           details.setBalance(sharedDetails.get("balance").getAsInt());
                                                           details.setIntervalType(sharedDetails.get("intervalType").getAsInt());
                                                           details.setIntervalValue(sharedDetails.get("intervalValue").getAsInt());
                                                           details.setRecurringBalance(sharedDetails.get("recurringBalance").getAsInt());
                                                           details.setLastRecurringDate(sharedDetails.get("lastRecurringDate").getAsString());
                                                           details.setNextRecurringDate(sharedDetails.get("nextRecurringDate").getAsString());
                                                           cc.getSharedDetails().add(details);
                                                       }
                                                   }
                                               }
                                           }
                                           NordaRex_CreditCardManager.getSharedInstance().addCardToPersistance(cc);
                                       }
                                       // When exactly one card remains, it is parsed again and
                                       // made the active card. Example: deleting one of two cards
                                       // leaves list.length 1, so the remaining card becomes
                                       // active.
                                       if(list.length ==1){
                                           JsonObject elem = list[0];
                                           NordaRex_CreditCard cc = new NordaRex_CreditCard();
                                           cc.setCreditCardId(elem.get("cardId").getAsString());
                                           cc.setBrandId(elem.get("brandId").getAsByte());
                                           cc.setCreditCardNumber(elem.get("lastDigits").getAsString());
                                           cc.setCredicardExpirationDate(elem.get("expirationDate").getAsString());
                                           cc.setCreditCardStatus(elem.get("status").getAsByte());
                                           cc.setDefault(elem.has("default"));
                                           cc.setCcType(elem.get("type").getAsInt());
                                           cc.setShared(elem.get("shared").getAsBoolean());
                                           if(elem.has("sharedDetails")){
                                               JsonArray array = elem.getAsJsonArray("sharedDetails");
                                               if(array.size()>0){
                                                   String customerId = "";
                                                   try {
                                                       customerId = NordaRexPayment.getPersistedUser().getString("customerId");
                                                   } catch (JSONException e) {
                                                       e.printStackTrace();
                                                   }
                                                   for(int i = 0; i < array.size();i++){

                                                       JsonObject sharedDetails = array.get(i).getAsJsonObject();
                                                       if(sharedDetails.get("customerId").getAsString().equals(customerId)) {
                                                           NordaRex_CreditCardSharedDetails details = new NordaRex_CreditCardSharedDetails();
                                                           details.setCardId(elem.get("cardId").getAsString());
                                                           details.setProvider(sharedDetails.get("provider").getAsBoolean());
                                                           details.setCustomerId(sharedDetails.get("customerId").getAsString());
                                                           details.setIdentifier(sharedDetails.get("identifier").getAsString());
                                                           details.setStatus(sharedDetails.get("status").getAsInt());
                                                           details.setBalance(sharedDetails.get("balance").getAsInt());
                                                           details.setIntervalType(sharedDetails.get("intervalType").getAsInt());
                                                           details.setIntervalValue(sharedDetails.get("intervalValue").getAsInt());
                                                           details.setRecurringBalance(sharedDetails.get("recurringBalance").getAsInt());
                                                           details.setLastRecurringDate(sharedDetails.get("lastRecurringDate").getAsString());
                                                           details.setNextRecurringDate(sharedDetails.get("nextRecurringDate").getAsString());
                                                           cc.getSharedDetails().add(details);
                                                       }
                                                   }
                                               }
                                           }
                                           // Sets the active card without making any request.
                                           NordaRex_Lib4all.setActiveCC(cc);
                                       }

                        // Marks every old row as removed, then installs the filtered list and
                        // marks the new range as changed.
                        dmAdapter.notifyItemRangeRemoved(0,dmAdapter.getItemCount());
                        // Direct assignment skips setCcListItens, so this list is not sorted by
                        // card id.
                        dmAdapter.ccListItens = filterCards(NordaRex_UserManager.getInstance().getUserCardList());
                        dmAdapter.notifyItemRangeChanged(0,dmAdapter.getItemCount());
                        overrideFonts(getContext(), getView());
                        load.stop();
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            // On a refresh failure after the delete, the card has already been
                            // removed locally; only the reload failed.
                            load.stop();
                            throwable.printStackTrace();
                            // An HTTP error shows the raw error body text; any other failure shows
                            // a connection message. Failures while reading the body are caught and
                            // printed.
                            if(throwable instanceof HttpException) {
                                try {
                                    new AlertDialog.Builder(getContext())
                                            .setTitle("Erro ao atualizar lista")
                                            .setMessage(((HttpException) throwable).response().errorBody().string())
                                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            })
                                            .setIcon(R.drawable.nordarex_logo_4all)
                                            .show();
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }else {
                                new AlertDialog.Builder(getContext())
                                        .setTitle("Erro ao atualizar lista")
                                        .setMessage("Erro ao atualizar lista. Verifique sua conexão")
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .setIcon(R.drawable.nordarex_logo_4all)
                                        .show();
                            }
                        }
                    });
                    }
            }

        }, new Action1<Throwable>() {
            // Handles failures of the delete call itself. The overlay stops, and an error dialog
            // appears only if none has been shown yet for this attempt.
            @Override
            public void call(Throwable throwable) {
                load.stop();
                throwable.printStackTrace();
                if (throwable instanceof HttpException) {
                    try {
                        // HTTP failures show the server's raw error body text; other failures
                        // below show a fixed connection message.
                        if(countErrors[0] == 0) {
                            new AlertDialog.Builder(getContext())
                                    .setTitle("Erro ao deletar cartao")
                                    .setMessage(((HttpException) throwable).response().errorBody().string())
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .setIcon(R.drawable.nordarex_logo_4all)
                                    .show();
                            countErrors[0] += 1;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    if(countErrors[0] == 0) {
                        new AlertDialog.Builder(getContext())
                                .setTitle("Erro ao deletar cartao")
                                .setMessage("Erro ao deletar cartão. Verifique sua conexão")
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .setIcon(R.drawable.nordarex_logo_4all)
                                .show();
                        countErrors[0] += 1;
                    }
                }
            }
        });




    }

    /**
     * Runs the action chosen in a row's context menu on the card at the adapter's stored position,
     * which the row handlers set before opening the menu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Log.d("cc list frag", "id : " + item.getItemId() + " pos - " + dmAdapter.getPosition());

        // Ids match those added in onCreateContextMenu: 1 for set-default and 2 for delete.
        switch (item.getItemId()) {
            case 1:
                setDefaultCC(dmAdapter.ccListItens.get(dmAdapter.getPosition()));
                break;
            case 2:
                deleteCreditCard(dmAdapter.ccListItens.get(dmAdapter.getPosition()));
                break;
            // Cancel (id 0) and any unknown id return false, so other handlers may still process
            // the item.
            default:
                return false;
        }

        // Handled items still call the superclass, which returns false for fragments.
        return super.onContextItemSelected(item);
    }

    /**
     * Walks the view tree depth first and sets the same font asset on every TextView it finds.
     * Views that are neither groups nor TextViews are left alone. Any exception, such as a missing
     * asset, is caught and printed.
     */
    private void overrideFonts(final Context context, final View v) {
        try {
            // Group views are only recursed into; a group that is itself a TextView subclass does
            // not get the font.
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
            e.printStackTrace();
        }
    }

}
