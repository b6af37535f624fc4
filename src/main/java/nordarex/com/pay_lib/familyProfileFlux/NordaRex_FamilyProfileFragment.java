/*
 * Shows the family-profile screen, a list of card sharings in which the user either receives a
 * card or shares one, grouped under fixed headers. onAttach builds the adapter from the locally
 * persisted shared-card details. On view creation and on swipe-to-refresh the card list is fetched
 * from the card manager, and loadCardsAndVerifyNewSharing rebuilds the persisted shared and
 * pending lists from it, raising dialogs for new invitations, acceptances and sharings that
 * disappeared. getSharedCardsList flattens the persisted details into header and item rows, and
 * the adapter maps those rows to view types, resolving each item's card through cardsWithSharing.
 * Tapping an item copies its details into the advanced-details singleton before the host activity
 * opens the details screen.
 */
package nordarex.com.pay_lib.familyProfileFlux;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import nordarex.com.pay_lib.NordaRexPayment;
import nordarex.com.pay_lib.NordaRex_CardDetailsAdvancedPersistence;
import nordarex.com.pay_lib.NordaRex_ConfigManagerActivity;
import nordarex.com.pay_lib.NordaRex_CreditCard;
import nordarex.com.pay_lib.NordaRex_CreditCardManager;
import nordarex.com.pay_lib.NordaRex_CreditCardSharedDetails;
import nordarex.com.pay_lib.NordaRex_Lib4all;
import nordarex.com.pay_lib.NordaRex_LoadingAnimation;
import nordarex.com.pay_lib.NordaRex_PickCardCallback;
import nordarex.com.pay_lib.NordaRex_UserPersistence;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;
import nordarex.com.pay_lib.utils.Schedules;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import retrofit2.Response;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * A simple {@link android.support.v4.app.Fragment}
 * Use the {@link NordaRex_FamilyProfileFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class NordaRex_FamilyProfileFragment extends Fragment {
    private RecyclerView recyclerView;

    /**
     * Root view inflated in onCreateView. onResume applies fonts to it again and onDetach passes
     * it to unbindDrawables.
     */
    private View view;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Created in onAttach and set to null in onDetach. onCreateView relies on it already existing,
     * and the accept callback checks it for null because that callback can fire after detach.
     */
    private DynamicRecyclerAdapter dmAdapter;

    /**
     * Flat row list last built by getSharedCardsList. Item click listeners read from this field by
     * position, not from the adapter's own list.
     */
    private List<Object> sharedCards;
    /**
     * Cards that getCardById searches to give rows their last digits and brand. It starts as the
     * active user's cards in onAttach and is replaced by loadCardsAndVerifyNewSharing with only
     * the cards whose sharings were persisted or accepted.
     */
    private List<NordaRex_CreditCard> cardsWithSharing;

    /**
     * Formats amounts the server sends in cents, once divided by 100. For example 15000 becomes
     * 150.0 and prints as R$ 150.00, with the decimal separator taken from the default locale.
     */
    private DecimalFormat df = new DecimalFormat("R$ 0.00");

    private NordaRex_PickCardCallback callback;

    /**
     * Kinds of header row. getItemViewType maps them to the adapter's LABEL, SHAREDWITHME and
     * ISHARE view types.
     */
    public enum HeaderType {
        HEADER_LABEL, SHARED_WITH_ME, CARD_I_SHARE;

    }

    /**
     * Marker row placed in the flat list so the adapter can tell a header from a
     * NordaRex_CreditCardSharedDetails item.
     */
    private class ObjectHeader {
        private HeaderType headerType;

        public HeaderType getHeaderType() {
            return headerType;
        }

        public void setHeaderType(HeaderType headerType) {
            this.headerType = headerType;
        }
    }

    /**
     * Loading overlay for the accept or decline call. Each dialog button creates a new one, and
     * the callbacks stop whichever one was assigned last.
     */
    private NordaRex_LoadingAnimation load;

    /**
     * The arguments bundle stays empty; the fragment takes its data from persistence singletons.
     */
    public static NordaRex_FamilyProfileFragment newInstance() {
        NordaRex_FamilyProfileFragment fragment = new NordaRex_FamilyProfileFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }
    public NordaRex_FamilyProfileFragment() {
        // Required empty public constructor
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.nordarex_fragment_family_profile, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView_familyProdifle_parents);

        // dmAdapter must already exist here, which holds because onAttach runs before
        // onCreateView. The list shown at first comes from persistence, before any network result
        // arrives.
        setupRecyclerView(dmAdapter);
        // Fetches in the background. The displayed list changes only if the result arrives while
        // the fragment is visible.
        updateSharedCardsList();

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeLayout_familyList_reloadParents);
        swipeRefresh.setColorSchemeColors(getContext().getResources().getColor(R.color.nordaRexGreen));
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Same fetch and rebuild as updateSharedCardsList, but this path also stops the
                // spinner and reports failures with a dialog.
                NordaRex_CreditCardManager.getSharedInstance().getCreditCardList()
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<JsonObject>() {
                        @Override
                        public void call(JsonObject jsonObject) {
                            // Results that arrive once the fragment is no longer visible are
                            // dropped. The dialogs and the adapter update need a live activity.
                            if(NordaRex_FamilyProfileFragment.this.isVisible()){
                                loadCardsAndVerifyNewSharing(jsonObject);
                                dmAdapter.setParentList(getSharedCardsList(NordaRex_FamilyProfilePersistance.getInstance().getSharedCards()));
                                dmAdapter.notifyDataSetChanged();
                                swipeRefresh.setRefreshing(false);
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            if(NordaRex_FamilyProfileFragment.this.isVisible()) {
                                swipeRefresh.setRefreshing(false);
                                new AlertDialog.Builder(getContext())
                                        .setTitle("Erro ao atualizar lista")
                                        .setMessage("Erro ao atualizar lista de cartões compartilhados. Verifique sua conexão.")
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

        // Opens the contact picker in the host activity, which must be a
        // NordaRex_ConfigManagerActivity.
        view.findViewById(R.id.button_parentListFrag_addParent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((NordaRex_ConfigManagerActivity) getActivity()).showChooseContactFragment();
                // Clears whatever an earlier item click stored in the advanced-details singleton
                // before the contact flow starts.
                NordaRex_CardDetailsAdvancedPersistence.getInstance().clear();
            }
        });
        // Sets the Dosis font on every TextView under the inflated root.
        overrideFonts(getContext(),view);
        return view;
    }
    /**
     * Background counterpart of the swipe refresh. It fetches on a new thread, handles the result
     * on the main thread, and ignores errors, so the list built from persistence stays.
     */
    private void updateSharedCardsList(){
        NordaRex_CreditCardManager.getSharedInstance().getCreditCardList()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<JsonObject>() {
                    @Override
                    public void call(JsonObject jsonObject) {
                        if(NordaRex_FamilyProfileFragment.this.isVisible()){
                            loadCardsAndVerifyNewSharing(jsonObject);
                            dmAdapter.setParentList(getSharedCardsList(NordaRex_FamilyProfilePersistance.getInstance().getSharedCards()));
                            dmAdapter.notifyDataSetChanged();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                    }
                });
    }
    /**
     * Rebuilds the persisted shared list from the server's cardList and compares it with what was
     * persisted before. A sharing seen now but not before becomes pending. A received sharing with
     * status 0 opens an accept dialog. A provided sharing that was pending and is now active opens
     * an acceptance notice. Sharings persisted before but missing now open a removal notice. It
     * shows dialogs, so it must run on the main thread with an attached activity.
     */
    private void loadCardsAndVerifyNewSharing(JsonObject jsonObject){
        // Previous shared list, read before the clear below. Entries matched in the loop are
        // removed from it, so only vanished sharings remain at the end.
        List<NordaRex_CreditCardSharedDetails> cardsToBeVerified = NordaRex_FamilyProfilePersistance.getInstance().getSharedCards();
        List<NordaRex_CreditCardSharedDetails> pendingSharedCards = NordaRex_FamilyProfilePersistance.getInstance().getPendingSharedCards();
        // The shared list is rebuilt from scratch; only entries added later in this call survive.
        NordaRex_FamilyProfilePersistance.getInstance().clearSharedCards();
        // If the persisted user has no readable customerId, the exception is printed and this
        // initial value is used in the receiver comparison below.
        String userCustomerId = "";
        try {
            userCustomerId = NordaRexPayment.getPersistedUser().getString("customerId");
        }catch (JSONException e){
            e.printStackTrace();
        }

        // Replaced rather than appended to, so getCardById sees only cards from this response plus
        // any accepted later.
        cardsWithSharing = new ArrayList<>();

        Gson gson=new Gson();
        // Turns the cardList array into plain JsonObjects. Each one must carry cardId, brandId,
        // lastDigits, expirationDate, status, type and shared, because Gson's get returns null for
        // a missing key.
        JsonObject[] list = gson.fromJson(jsonObject.getAsJsonArray("cardList"), JsonObject[].class);
        for(JsonObject elem : list){
            final NordaRex_CreditCard cc = new NordaRex_CreditCard();
            final String cardId = elem.get("cardId").getAsString();
            cc.setCreditCardId(cardId);
            cc.setBrandId(elem.get("brandId").getAsByte());
            cc.setCreditCardNumber(elem.get("lastDigits").getAsString());
            cc.setCredicardExpirationDate(elem.get("expirationDate").getAsString());
            cc.setCreditCardStatus(elem.get("status").getAsByte());
            // The default flag follows whether the key is present, not its value, so "default":
            // false still sets it.
            cc.setDefault(elem.has("default"));
            cc.setCcType(elem.get("type").getAsInt());

            // shared is taken from the server's flag; a sharedDetails array forces it to true just
            // below.
            if (elem.get("shared").getAsBoolean()){
                cc.setShared(elem.get("shared").getAsBoolean());
            }
            else {
                cc.setShared(elem.get("shared").getAsBoolean());
            }
            if (elem.has("sharedDetails")){
                cc.setShared(true);
                JsonArray array = elem.getAsJsonArray("sharedDetails");
                for (int i = 0; i < array.size(); i++){
                    JsonObject sharedDetails= array.get(i).getAsJsonObject();
                    // Validate if credit card is shared with user.
                    final boolean isProvider = sharedDetails.get("provider").getAsBoolean();

                        // shared and not selected
                        final boolean isPending = (sharedDetails.get("status").getAsInt() == 0);
                    final String identifier = sharedDetails.get("identifier").getAsString();
                    final String customerId = sharedDetails.get("customerId").getAsString();
                    // Amount in cents. It is stored as the recurring balance and shown divided by
                    // 100 in the dialogs.
                    final int limit = sharedDetails.get("recurringBalance").getAsInt();
                    // Keeps only entries where this user is the provider, or is the receiver named
                    // by customerId. Entries for other members sharing the same card are skipped.
                    if(isProvider || customerId.equals(userCustomerId)) {
                        final NordaRex_CreditCardSharedDetails details = new NordaRex_CreditCardSharedDetails();
                        details.setCardId(cardId);
                        details.setProvider(isProvider);
                        details.setCustomerId(customerId);
                        details.setIdentifier(identifier);
                        details.setStatus(sharedDetails.get("status").getAsInt());
                        details.setBalance(sharedDetails.get("balance").getAsInt());
                        // Set week days
                        JsonArray aux = (sharedDetails.has("weekdays") && sharedDetails.get("weekdays").isJsonArray()) ? sharedDetails.getAsJsonArray("weekdays") : null;
                        // weekdays and schedules fall back to empty lists when the key is absent
                        // or not an array.
                        ArrayList<Integer> days = new ArrayList<>();
                        if (aux != null) {
                            for(int j = 0; j < aux.size(); j++) {
                                days.add(aux.get(j).getAsInt());
                            }
                        }
                        details.setWeekDays(days);
                        // Set schedules
                        aux = (sharedDetails.has("schedules") && sharedDetails.get("schedules").isJsonArray()) ? sharedDetails.getAsJsonArray("schedules") : null;
                        ArrayList<Schedules> schedules = new ArrayList<>();
                        if (aux != null) {
                            for(int j = 0; j < aux.size(); j++) {
                                JsonObject jo = aux.get(j).getAsJsonObject();
                                String start = jo.get("start").getAsString();
                                String end = jo.get("end").getAsString();
                                schedules.add(new Schedules(start, end));
                            }
                        }
                        details.setSchedules(schedules);
                        // Set transaction limits
                        if (sharedDetails.get("transactionPriceLimit") != JsonNull.INSTANCE) {
                            details.setTransactionPriceLimit(sharedDetails.get("transactionPriceLimit").getAsInt());
                        }
                        if (sharedDetails.get("totalTransactionsLimit") != JsonNull.INSTANCE) {
                            details.setTotalTransactionsLimit(sharedDetails.get("totalTransactionsLimit").getAsInt());
                        }
                        // Total of transactions already made.
                        details.setMadeTransactions(sharedDetails.get("madeTransactions").getAsInt());
                        // Sharing expiration date
                        if(sharedDetails.get("expirationDate") != JsonNull.INSTANCE) {
                            details.setExpirationDate(sharedDetails.get("expirationDate").getAsString());
                        }
                        // Interval type
                        details.setIntervalType(sharedDetails.get("intervalType").getAsInt());
                        // Interval value
                        details.setIntervalValue(sharedDetails.get("intervalValue").getAsInt());
                        // Value to be reloaded.
                        details.setRecurringBalance(limit);
                        // Last reload date.
                        details.setLastRecurringDate(sharedDetails.get("lastRecurringDate").getAsString());
                        // Next reload date.
                        details.setNextRecurringDate(sharedDetails.get("nextRecurringDate").getAsString());
                        // Attaches the details to this card object. A card shared with several
                        // members that pass the filter carries one entry per member.
                        cc.getSharedDetails().add(details);

                        // A sharing is identified by cardId plus customerId, compared ignoring
                        // case.
                        boolean foundInCardsToBeVerified = false;
                        for(NordaRex_CreditCardSharedDetails sd : cardsToBeVerified){
                            if(sd.getCardId().equalsIgnoreCase(cardId) && sd.getCustomerId().equalsIgnoreCase(customerId)){
                                // Removing during the for-each is followed at once by break, so
                                // the iterator never advances after the change and no
                                // ConcurrentModificationException occurs.
                                cardsToBeVerified.remove(sd);
                                foundInCardsToBeVerified = true;
                                break;
                            }
                        }

                        // A sharing not in the previous shared list counts as new. It is recorded
                        // once as pending, both persistently and in the local list, so a later
                        // entry in this same response finds it.
                        if(!foundInCardsToBeVerified) {
                            boolean alreadyInPendingList = false;
                            for(NordaRex_CreditCardSharedDetails sd : pendingSharedCards){
                                if(sd.getCardId().equalsIgnoreCase(cardId) && sd.getCustomerId().equalsIgnoreCase(customerId)){
                                    alreadyInPendingList = true;
                                    break;
                                }
                            }

                            if(!alreadyInPendingList){
                                NordaRex_FamilyProfilePersistance.getInstance().addNewPendingSharedCard(details);
                                pendingSharedCards.add(details);
                            }
                        }

                        // A pending sharing where this user is the receiver is not persisted as
                        // shared here. It is only added after the user taps "Sim" and the accept
                        // call succeeds. Every other case is persisted and added immediately.
                        if (!isProvider && isPending) {
                            //New shared card to be approved
                            final NordaRex_CreditCard newCard = cc;
                            // Captured as finals because the dialog callbacks run later, after
                            // this loop has moved on.
                            final NordaRex_CreditCardSharedDetails newDetails = details;

                            // Example: a limit of 2550 cents prints as R$ 25.50.
                            String formattedLimit = df.format(((double)limit)/100);

                            // The dialog cannot be cancelled, so it closes only through Sim or
                            // Não, and each of these starts a server call.
                            new AlertDialog.Builder(getActivity())
                                    .setTitle("Perfil família")
                                    .setMessage(identifier + " quer compartilhar um limite mensal de " + formattedLimit +". Você aceita?")
                                    .setCancelable(false)
                                    .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, int which) {
                                            // The overlay is attached to the activity's decor
                                            // view, so it covers the whole window while the accept
                                            // call runs.
                                            load = new NordaRex_LoadingAnimation(getContext(), (ViewGroup) getActivity().getWindow().getDecorView()); //create loading animation and start
                                            load.start();

                                            // On success the card and this user's entry are marked
                                            // status 1 and only then persisted as shared. This is
                                            // what keeps a pending received sharing out of the
                                            // list until it is accepted.
                                            NordaRex_FamilyProfileManager.getSharedInstance().acceptSharedCard(newDetails.getCardId(), new Action0() {
                                                public void call() {
                                                    load.stop();
                                                    dialog.dismiss();
                                                    newCard.setStatus(1);

                                                    String customerId = "";
                                                    try {
                                                        customerId = NordaRexPayment.getPersistedUser().getString("customerId");
                                                    }catch (JSONException e){
                                                        e.printStackTrace();
                                                    }

                                                    // Only the entry whose customerId equals this user's
                                                    // is marked accepted; other entries on the card keep
                                                    // their status.
                                                    for(NordaRex_CreditCardSharedDetails details : newCard.getSharedDetails()){
                                                        if(details.getCustomerId().equals(customerId)) {
                                                            details.setStatus(1);
                                                        }
                                                    }

                                                    cardsWithSharing.add(newCard);
                                                    NordaRex_FamilyProfilePersistance.getInstance().addNewSharedCard(newDetails);
                                                    NordaRex_CreditCardManager.getSharedInstance().addCardToPersistance(newCard);
                                                    // The adapter is null once the fragment has
                                                    // detached. Persistence is already updated at this
                                                    // point, so a later attach shows the card.
                                                    if (dmAdapter == null) return;

                                                    dmAdapter.setParentList(getSharedCardsList(NordaRex_FamilyProfilePersistance.getInstance().getSharedCards()));
                                                    dmAdapter.notifyDataSetChanged();

                                                    Toast.makeText(getContext(), "Cartão aceito!", Toast.LENGTH_SHORT).show();
                                                }
                                            }, new Action0() {
                                                // On failure only the overlay stops; nothing is
                                                // persisted here.
                                                @Override
                                                public void call() {
                                                    load.stop();
                                                }
                                            });
                                        }
                                    })
                                    .setNegativeButton("Não", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialog, int i) {
                                            load = new NordaRex_LoadingAnimation(getContext(), (ViewGroup) getActivity().getWindow().getDecorView()); //create loading animation and start
                                            load.start();
                                            // Declining deletes the sharing for this customer and
                                            // card. Nothing local changes, because pending
                                            // received sharings were never added to the shared
                                            // list.
                                            NordaRex_FamilyProfileManager.getSharedInstance().deleteSharedCard(newDetails.getCustomerId(), newDetails.getCardId(), new Action1<Response<Void>>() {
                                                @Override
                                                public void call(Response<Void> voidResponse) {
                                                    load.stop();
                                                    dialog.dismiss();
                                                    // getContext is checked because the response can
                                                    // arrive after the fragment has detached.
                                                    if (getContext() != null) Toast.makeText(getContext(), "Cartão recusado.", Toast.LENGTH_SHORT).show();
                                                }
                                            }, new Action1<Throwable>() {
                                                @Override
                                                public void call(Throwable throwable) {
                                                    throwable.printStackTrace();
                                                    load.stop();
                                                    dialog.dismiss();
                                                    if (getContext() != null) Toast.makeText(getContext(), "Houve um problema ao recusar seu cartão, verifique sua conexão e tente novamente.", Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        }
                                    })
                                    .setIcon(R.drawable.nordarex_logo_4all)
                                    .show();

                        } else {
                            // getCardById returns the first match, so adding the same card object
                            // again for another entry does not change lookups.
                            NordaRex_FamilyProfilePersistance.getInstance().addNewSharedCard(details);
                            cardsWithSharing.add(cc);
                        }

                        // A sharing this user provides that is now active but still sits in the
                        // pending list means the receiver accepted. The user is told once, and the
                        // entry is dropped from the persisted pending list. For example, an entry
                        // stored as pending with status 0 reaches this branch on a later refresh
                        // that reports another status.
                        if (isProvider && !isPending && pendingSharedCards.size() > 0) {
                            for(NordaRex_CreditCardSharedDetails sd : pendingSharedCards){
                                if(sd.getCardId().equalsIgnoreCase(cardId) && sd.getCustomerId().equalsIgnoreCase(customerId)){
                                    String benefitedName = identifier;
                                    int recurringBalance = details.getRecurringBalance();

                                    new AlertDialog.Builder(getActivity())
                                            .setTitle("Perfil família")
                                            .setMessage(benefitedName + " aceitou receber o limite mensal de " + df.format(((double)recurringBalance)/100))
                                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            })
                                            .setIcon(R.drawable.nordarex_logo_4all)
                                            .show();

                                    // Only the persisted pending list is updated. The break limits
                                    // this to one notice per sharing.
                                    NordaRex_FamilyProfilePersistance.getInstance().removePendingSharedCard(sd);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Entries left here were persisted before but are absent from this response. If the
        // change-card flag is set, it is reset and no notices are shown. If nothing is left, the
        // flag is not touched. Otherwise a provider entry means the receiver refused, and a
        // receiver entry means the owner stopped sharing.
        for(NordaRex_CreditCardSharedDetails sd : cardsToBeVerified){
            if(NordaRex_CardDetailsAdvancedPersistence.getInstance().getIsChangeCard()){
                NordaRex_CardDetailsAdvancedPersistence.getInstance().setIsChangeCard(false);
                break;
            }
            String message;
            if(sd.isProvider()) {
                message = sd.getIdentifier() + " recusou receber o limite mensal de " + df.format(((double)sd.getRecurringBalance())/100);
            }else{
                message = sd.getIdentifier() + " deixou de compartilhar o cartão com você";
            }
            new AlertDialog.Builder(getActivity())
                    .setTitle("Perfil família")
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setIcon(R.drawable.nordarex_logo_4all)
                    .show();
        }
    }
    /**
     * Sets the action bar title and shows the bar on every resume. If the host is not an
     * AppCompatActivity or has no action bar, this only prints a stack trace. Then it hides the
     * keyboard and applies fonts to the root view again.
     */
    @Override
    public void onResume() {
        super.onResume();
        try{
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Perfil família");
            ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        }catch (Exception e){
            e.printStackTrace();
        }
        NordaRex_SystemUtils.hideKeyboard(getActivity());
        overrideFonts(getContext(), view);
    }
    @Override
    public void onPause(){
        super.onPause();
        // swipeRefresh is null if onCreateView has not run. The spinner is cleared here, but a
        // fetch still running is not cancelled.
        if(swipeRefresh != null){
            swipeRefresh.setRefreshing(false);
            swipeRefresh.destroyDrawingCache();
            swipeRefresh.clearAnimation();
        }
    }
    /**
     * Runs before onCreateView, so the adapter exists when setupRecyclerView is called.
     * cardsWithSharing holds the active user's full card list until a fetch replaces it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        cardsWithSharing = NordaRex_UserPersistence.getInstance().getActiveUser().getCreditCardList();
        // The local variable shadows the field, but getSharedCardsList also stores the same list
        // in the field.
        List<Object> sharedCards = getSharedCardsList(NordaRex_FamilyProfilePersistance.getInstance().getSharedCards());
        dmAdapter = new DynamicRecyclerAdapter(sharedCards);
    }
    /**
     * Setting dmAdapter to null lets the accept callback see that the fragment is gone. Other late
     * callbacks rely on isVisible or getContext checks instead. Then the view's drawables are
     * unbound and the action bar is hidden, with failures only printed.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        dmAdapter = null;
        NordaRex_Lib4all.unbindDrawables(view);
        try{
            ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Linear search by exact id. It returns null when cardsWithSharing has no such card, and
     * callers then skip the card text or the tap action.
     */
    private NordaRex_CreditCard getCardById(String cardId) {
        for (NordaRex_CreditCard card : cardsWithSharing) {
            if(card.getCreditCardId().equals(cardId))
                return card;
        }return null;
    }
    /**
     * Fills the given adapter with a new row list built from persistence and attaches it with a
     * vertical LinearLayoutManager. recyclerView must already have been found.
     */
    public void setupRecyclerView(DynamicRecyclerAdapter adapter) {
        List<Object> sharedCards = getSharedCardsList(NordaRex_FamilyProfilePersistance.getInstance().getSharedCards());
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(recyclerView.getContext());
        recyclerView.setLayoutManager(layoutManager);
        adapter.setParentList(sharedCards);
        recyclerView.setAdapter(adapter);
    }
    /**
     * Flattens the details into rows in this order: label header, shared-with-me header, received
     * entries, cards-I-share header, provided entries. For example, one received and two provided
     * entries give six rows, with items at positions 2, 4 and 5. An empty input still gives the
     * three header rows. The result is also stored in the sharedCards field.
     */
    private List<Object> getSharedCardsList(List<NordaRex_CreditCardSharedDetails> sharedCardList){
        sharedCards = new ArrayList<>();

        List<NordaRex_CreditCardSharedDetails> cardsIShare = new ArrayList<>();
        List<NordaRex_CreditCardSharedDetails> sharedWithMe = new ArrayList<>();

        for(NordaRex_CreditCardSharedDetails cc : sharedCardList){
            // isProvider decides the section, and the input order is kept within each section.
            if(cc.isProvider()){
                cardsIShare.add(cc);
            }else{
                sharedWithMe.add(cc);
            }
        }

        ObjectHeader header =  new ObjectHeader();
        header.setHeaderType(HeaderType.HEADER_LABEL);
        sharedCards.add(header);

        header =  new ObjectHeader();
        header.setHeaderType(HeaderType.SHARED_WITH_ME);
        sharedCards.add(header);

        for(NordaRex_CreditCardSharedDetails cc : sharedWithMe){
            sharedCards.add(cc);
        }

        header =  new ObjectHeader();
        header.setHeaderType(HeaderType.CARD_I_SHARE);
        sharedCards.add(header);

        for(NordaRex_CreditCardSharedDetails cc : cardsIShare){
            sharedCards.add(cc);
        }

        return sharedCards;
    }

    private class DynamicRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<Object> parentList;
        private int position;

        /**
         * View type ids returned by getItemViewType and switched on in onCreateViewHolder.
         */
        private final  int LABEL = 0,SHAREDWITHME = 1,ISHARE = 2, ITEM = 3 ;

        public DynamicRecyclerAdapter(List<Object> parentList) {
            this.parentList = parentList;
        }

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        /**
         * Only swaps the reference, so callers follow it with notifyDataSetChanged.
         */
        public void setParentList(List<Object> parentList){
            this.parentList = parentList;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // The font is loaded from assets on each call.
            Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/Dosis-Regular_4all.ttf");

            if(viewType == LABEL) {
                TextView header = new TextView(getContext());
                header.setText("Você pode convidar membros para seu Perfil família. Assim você pode compartilhar seus cartões.");
                header.setTypeface(font);
                header.setTextColor(getResources().getColor(R.color.colorNormalGrey));

                LinearLayout view = new LinearLayout(getContext());
                view.addView(header);
                view.setPadding(50,20,50,20);

                // The intro label reuses SharedWithMeHeaderViewHolder; header holders carry no
                // bound data.
                holder = new SharedWithMeHeaderViewHolder(view);
            } else  if(viewType == SHAREDWITHME) {
                TextView header = new TextView(getContext());
                header.setText("Cartões compartilhados comigo");
                header.setTypeface(font);
                header.setTextColor(getResources().getColor(R.color.colorNormalGrey));

                LinearLayout view = new LinearLayout(getContext());
                view.addView(header);
                view.setPadding(50,20,50,20);

                holder = new SharedWithMeHeaderViewHolder(view);
            }else  if(viewType == ISHARE) {
                TextView header = new TextView(getContext());
                header.setText("Cartões que eu compartilhei");
                header.setTypeface(font);
                header.setTextColor(getResources().getColor(R.color.colorNormalGrey));

                LinearLayout view = new LinearLayout(getContext());
                view.setPadding(50,20,50,20);
                view.addView(header);

                holder = new CardsIShareHeaderViewHolder(view);

            }else if(viewType == ITEM){
                View v =  inflater.inflate(R.layout.nordarex_listitem_familylistfragment_parentview, parent, false);
                holder = new FamilyParentViewHolder(v);
            }


            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

            if (position < parentList.size()) {
                if (holder instanceof FamilyParentViewHolder){
                    Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/Dosis-Regular_4all.ttf");
                    NordaRex_CreditCardSharedDetails sharedDetails = (NordaRex_CreditCardSharedDetails)parentList.get(position);
                    // Resolves last digits and brand through cardsWithSharing. When no card
                    // matches, this call sets neither the card text nor the brand image.
                    NordaRex_CreditCard card = getCardById(sharedDetails.getCardId());

                    TextView tv_nickname = (TextView) ((FamilyParentViewHolder)holder).getV().findViewById(R.id.textview_familyItemList_parentNickname);
                    TextView tv_card = (TextView) ((FamilyParentViewHolder)holder).getV().findViewById(R.id.textview_familyItemList_parentCard);
                    ImageView flag = (ImageView) ((FamilyParentViewHolder)holder).getV().findViewById(R.id.imageview_familyItemList_cardFlag);

                    tv_nickname.setText(sharedDetails.getIdentifier());

                    if ( card != null){
                        tv_card.setText(getResources().getString(R.string.component_ccMask) + "   " + card.getCreditCardNumber());
                        // Brand ids 1 to 9 each select one logo; any other id sets no image.
                        if(card.getBrandId() == 1) {
                            flag.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_visalogo));
                        }if(card.getBrandId() == 2) {
                            flag.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_mastercardlogo));
                        }if(card.getBrandId() == 3) {
                            flag.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_diners));
                        }if(card.getBrandId() == 4) {
                            flag.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_elo));
                        }if(card.getBrandId() == 5) {
                            flag.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_amex));
                        }if(card.getBrandId() == 6) {
                            flag.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_discover));
                        }if(card.getBrandId() == 7) {
                            flag.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_aura));
                        }if(card.getBrandId() == 8) {
                            flag.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_jcb));
                        }if(card.getBrandId() == 9) {
                            flag.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_hiper));
                        }
                    }

                    tv_nickname.setTypeface(font);
                    tv_card.setTypeface(font);

                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Reads the fragment's sharedCards list at the position captured at
                            // bind time, not the adapter's parentList.
                            final NordaRex_CreditCardSharedDetails card = (NordaRex_CreditCardSharedDetails) sharedCards.get(position);
                            final NordaRex_CreditCard cardAux = getCardById(((NordaRex_CreditCardSharedDetails) sharedCards.get(position)).getCardId());
                            // The tap does nothing when the card cannot be resolved.
                            if (cardAux == null) {
                                return;
                            }

                            final String lastDigits = cardAux.getCreditCardNumber();
                            final byte brandId = cardAux.getBrandId();

                            // Copies every field of the sharing into the advanced-details
                            // singleton before the host activity is asked to show the details
                            // screen.
                            NordaRex_CardDetailsAdvancedPersistence.getInstance().setIdentifier(card.getIdentifier());
                            NordaRex_CardDetailsAdvancedPersistence.getInstance().setCustomerId(card.getCustomerId());
                            NordaRex_CardDetailsAdvancedPersistence.getInstance().setRecurringBalance(card.getRecurringBalance());
                            NordaRex_CardDetailsAdvancedPersistence.getInstance().setBalance(card.getBalance());
                            NordaRex_CardDetailsAdvancedPersistence.getInstance().setWeekDays(card.getWeekDays());
                            NordaRex_CardDetailsAdvancedPersistence.getInstance().setSchedules(card.getSchedules());
                            NordaRex_CardDetailsAdvancedPersistence.getInstance().setTransactionPriceLimit(card.getTransactionPriceLimit());
                            NordaRex_CardDetailsAdvancedPersistence.getInstance().setTotalTransactionLimit(card.getTotalTransactionsLimit());
                            NordaRex_CardDetailsAdvancedPersistence.getInstance().setMadeTransactions(card.getMadeTransactions());
                            String date = "";
                            // Splits on hyphens and reverses three parts, so a-b-c becomes c/b/a.
                            // Any other number of parts stores an empty date.
                            String[] token = card.getExpirationDate().split("-");
                            if (token.length == 3){
                                date = token[2] + "/" + token[1] + "/" + token[0];
                            }
                            NordaRex_CardDetailsAdvancedPersistence.getInstance().setExpirationDate(date);
                            NordaRex_CardDetailsAdvancedPersistence.getInstance().setIntervalType(card.getIntervalType());
                            NordaRex_CardDetailsAdvancedPersistence.getInstance().setIntervalValue(card.getIntervalValue());
                            NordaRex_CardDetailsAdvancedPersistence.getInstance().setLastRecurringDate(card.getLastRecurringDate());
                            NordaRex_CardDetailsAdvancedPersistence.getInstance().setNextRecurringDate(card.getNextRecurringDate());

                            ((NordaRex_ConfigManagerActivity) getActivity()).showSharedCardDetailsFragment(card, lastDigits, brandId);
                        }
                    });
                }
            }
        }

        @Override
        public int getItemCount() {
            return parentList.size();
        }

        @Override
        public int getItemViewType(int position) {
            // A header maps by its type, and any type other than the first two is treated as
            // ISHARE. Every non-header object is an ITEM, and positions past the list give -1.
            if(position < parentList.size()){
                Object object = parentList.get(position);
                if(object instanceof ObjectHeader){

                    if(((ObjectHeader)object).getHeaderType() == HeaderType.HEADER_LABEL){
                        return LABEL;
                    }else if(((ObjectHeader)object).getHeaderType() == HeaderType.SHARED_WITH_ME){
                        return SHAREDWITHME;
                    }else{
                        return ISHARE;
                    }
                }else{
                    return ITEM;
                }
            }else
            return -1;
        }

        /**
         * Holds the inflated item root, and onBindViewHolder finds the nickname, card text and
         * brand image through getV. It registers itself as the context-menu listener but adds no
         * entries.
         */
        private class FamilyParentViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {

            private View v;

            public FamilyParentViewHolder(View itemView) {
                super(itemView);
                v = itemView;
                v.setOnCreateContextMenuListener(this);

            }

            public View getV() {
                return v;
            }
            @Override
            public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {

            }
        }

        /**
         * Holder for the intro and shared-with-me header rows; it keeps only the built
         * LinearLayout.
         */
        private class SharedWithMeHeaderViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {

            private View v;

            public SharedWithMeHeaderViewHolder(View itemView) {
                super(itemView);
                v = itemView;
                v.setOnCreateContextMenuListener(this);

            }

            public View getV() {
                return v;
            }

            @Override
            public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {

            }
        }

        /**
         * Holder for the cards-I-share header row; it keeps only the built LinearLayout.
         */
        private class CardsIShareHeaderViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {

            private View v;

            public CardsIShareHeaderViewHolder(View itemView) {
                super(itemView);
                v = itemView;
                v.setOnCreateContextMenuListener(this);

            }

            public View getV() {
                return v;
            }

            @Override
            public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {

            }
        }
    }

    /**
     * Walks the view tree depth first and sets the Dosis font on every TextView, including
     * subclasses such as buttons, loading the asset for each one. Each call catches its own
     * exceptions, such as a missing asset, so a failure is printed and the walk goes on with the
     * next sibling.
     */
    private void overrideFonts(final Context context, final View v) {
        try {
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup)v;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    overrideFonts(context, child);
                }
            }
            else if (v instanceof TextView) {
                ((TextView)v).setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Dosis-Regular_4all.ttf"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
