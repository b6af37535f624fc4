/*
 * Lets the user pick a set of weekdays for a shared card, shown as seven tappable rows with an
 * active or inactive icon. The selection lives in daysOfWeek, a seven-entry list whose index
 * equals each day's number. onClick is the one place that flips an entry and its icon, and
 * loadData replays onClick for stored days, so restoring and tapping share one code path. Save
 * turns the checked entries into weekDays and either hands them straight to
 * NordaRex_CardDetailsAdvancedPersistence or, when editing an existing shared card, sends them to
 * NordaRex_FamilyProfileManager and persists them only on success. The view must be inflated
 * before loadData or onClick run, since both look up child views through the view field.
 */
package nordarex.com.pay_lib.familyProfileFlux;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import nordarex.com.pay_lib.NordaRex_CardDetailsAdvancedPersistence;
import nordarex.com.pay_lib.NordaRex_LoadingAnimation;
import nordarex.com.pay_lib.R;

import java.util.ArrayList;

import rx.functions.Action0;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link NordaRex_EditDaysOfWeek#newInstance} factory method to
 * create an instance of this fragment.
 */
public class NordaRex_EditDaysOfWeek extends Fragment implements View.OnClickListener{

    /**
     * Bundle keys that newInstance writes and onCreate reads back; if they differ, the values
     * arrive as defaults (false for the boolean, null for the list and strings).
     */
    private static final String ARG_ADDSHARED_CARD = "arg_add_shared_card";
    private static final String ARG_WEEKS_DAY = "arg_week_days";
    private static final String ARG_CARD_ID = "arg_card_id";
    private static final String ARG_CUSTOMER_ID = "arg_customer_id";
    /**
     * Seeded from the ARG_WEEKS_DAY argument; refreshList replaces it on save with the ids of the
     * checked days, in Sunday-to-Saturday order.
     */
    private ArrayList<Integer> weekDays;
    private String cardId;
    private String customerId;
    /**
     * True when the selection is for a card still being added; save then writes straight to
     * persistence and leaves, with no server call.
     */
    private boolean addSharedCard;
    /**
     * Loading overlay on the activity's decor view; it is started only on the server-update save
     * path and stopped in each branch of updateWeekDays.
     */
    private NordaRex_LoadingAnimation load;
    /**
     * Each day's int doubles as its index in daysOfWeek, so these values must stay 0 to 6 and
     * match the add order in onCreate, which isChecked and onClick rely on.
     */
    static final int SUNDAY_INT    =   0;
    static final String SUNDAY     =   "sunday";
    static final int MONDAY_INT    =   1;
    static final String MONDAY     =   "monday";
    static final int TUESDAY_INT   =   2;
    static final String TUESDAY    =   "tuesday";
    static final int WEDNESDAY_INT =   3;
    static final String WEDNESDAY  =   "wednesday";
    static final int THURSDAY_INT  =   4;
    static final String THURSDAY   =   "thursday";
    static final int FRIDAY_INT    =   5;
    static final String FRIDAY     =   "friday";
    static final int SATURDAY_INT  =   6;
    static final String SATURDAY   =   "saturday";

    View view;
    private FrameLayout layout_cancel_button, layout_save_button;
    RelativeLayout  layout_sunday, layout_monday, layout_tuesday,
                    layout_wednesday, layout_thursday, layout_friday,
                    layout_saturday;

    /**
     * One DayOfWeek per day, filled in onCreate; index 3 holds Wednesday because WEDNESDAY_INT is
     * 3.
     */
    private ArrayList<DayOfWeek> daysOfWeek = new ArrayList<>();


    /**
     * Fragments need a public no-argument constructor so the system can recreate them; parameters
     * go through newInstance instead.
     */
    public NordaRex_EditDaysOfWeek() {

    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *  @return A new instance of fragment NordaRex_EditDaysOfWeek.
     */
    public static NordaRex_EditDaysOfWeek newInstance(boolean addSharedCard, ArrayList<Integer> days, String cardId, String customerId) {
        // Keeps the values in the argument bundle rather than in fields so they survive recreation
        // of the fragment; onCreate copies them out.
        NordaRex_EditDaysOfWeek fragment = new NordaRex_EditDaysOfWeek();
        Bundle args = new Bundle();
        args.putBoolean(ARG_ADDSHARED_CARD, addSharedCard);
        args.putIntegerArrayList(ARG_WEEKS_DAY, days);
        args.putString(ARG_CARD_ID,cardId);
        args.putString(ARG_CUSTOMER_ID,customerId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments all four fields keep their defaults, leaving weekDays null until a
        // save rebuilds it.
        if (getArguments() != null) {
            addSharedCard = getArguments().getBoolean(ARG_ADDSHARED_CARD);
            weekDays = getArguments().getIntegerArrayList(ARG_WEEKS_DAY);
            cardId = getArguments().getString(ARG_CARD_ID);
            customerId = getArguments().getString(ARG_CUSTOMER_ID);
        }

        // Needs the fragment attached, since both the context and the window come from the host
        // activity; the cast on the next line also requires that host to be an AppCompatActivity
        // with a support action bar.
        load = new NordaRex_LoadingAnimation(getContext(), (ViewGroup) getActivity().getWindow().getDecorView());

        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle("Definir dias da semana");
        // Every entry starts unchecked and loadData checks the stored ones afterwards; adding them
        // in order 0 to 6 is what makes list index equal day id.
        daysOfWeek.add(new DayOfWeek(SUNDAY_INT, SUNDAY, false));
        daysOfWeek.add(new DayOfWeek(MONDAY_INT, MONDAY, false));
        daysOfWeek.add(new DayOfWeek(TUESDAY_INT, TUESDAY, false));
        daysOfWeek.add(new DayOfWeek(WEDNESDAY_INT, WEDNESDAY, false));
        daysOfWeek.add(new DayOfWeek(THURSDAY_INT, THURSDAY, false));
        daysOfWeek.add(new DayOfWeek(FRIDAY_INT, FRIDAY, false));
        daysOfWeek.add(new DayOfWeek(SATURDAY_INT, SATURDAY, false));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_four_all_edit_days_of_week, container, false);
        // initViews attaches the click listeners before loadData replays clicks. overrideFonts
        // runs last, over the finished tree.
        initViews();
        loadData();
        overrideFonts(getContext(), view);

        return view;
    }

    @Override
    public void onResume(){
        super.onResume();

        // Runs after onCreateView on each resume. Because loadData only ever checks days, a day
        // present in persistence is checked again even if the user cleared it before the pause,
        // while days the user added stay checked.
        loadData();
    }

    /**
     * Finds the seven day rows and two buttons and registers this fragment as the listener for all
     * nine; onClick tells them apart by view id.
     */
    private void initViews() {
        layout_sunday = (RelativeLayout) view.findViewById(R.id.layout_sunday);
        layout_monday = (RelativeLayout) view.findViewById(R.id.layout_monday);
        layout_tuesday = (RelativeLayout) view.findViewById(R.id.layout_tuesday);
        layout_wednesday = (RelativeLayout) view.findViewById(R.id.layout_wednesday);
        layout_thursday = (RelativeLayout) view.findViewById(R.id.layout_thursday);
        layout_friday = (RelativeLayout) view.findViewById(R.id.layout_friday);
        layout_saturday = (RelativeLayout) view.findViewById(R.id.layout_saturday);
        layout_save_button = (FrameLayout) view.findViewById(R.id.button_sharedetails_salvar);
        layout_cancel_button = (FrameLayout) view.findViewById(R.id.button_sharedetails_cancel);

        layout_sunday.setOnClickListener(this);
        layout_monday.setOnClickListener(this);
        layout_tuesday.setOnClickListener(this);
        layout_wednesday.setOnClickListener(this);
        layout_thursday.setOnClickListener(this);
        layout_friday.setOnClickListener(this);
        layout_saturday.setOnClickListener(this);
        layout_save_button.setOnClickListener(this);
        layout_cancel_button.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // imgView stays null unless a day row was tapped, which lets the icon step near the end
        // skip the save and cancel buttons.
        ImageView imgView = null;
        boolean checked = false;

        // Each day block flips its entry and records the new state in checked; a tap on an already
        // checked Sunday stores false and later shows the inactive icon.
        if (v.getId() == R.id.layout_sunday) {
            imgView = (ImageView) view.findViewById(R.id.img_sunday);
            if (isChecked(SUNDAY_INT)) {
                daysOfWeek.get(SUNDAY_INT).setChecked(false);
                checked = false;
            }else {
                daysOfWeek.get(SUNDAY_INT).setChecked(true);
                checked = true;
            }
        }

        if (v.getId() == R.id.layout_monday) {
            imgView = (ImageView) view.findViewById(R.id.img_monday);
            if (isChecked(MONDAY_INT)) {
                daysOfWeek.get(MONDAY_INT).setChecked(false);
                checked = false;
            }else {
                daysOfWeek.get(MONDAY_INT).setChecked(true);
                checked = true;
            }
        }

        if (v.getId() == R.id.layout_tuesday) {
            imgView = (ImageView) view.findViewById(R.id.img_tuesday);
            if (isChecked(TUESDAY_INT)) {
                daysOfWeek.get(TUESDAY_INT).setChecked(false);
                checked = false;
            }else {
                daysOfWeek.get(TUESDAY_INT).setChecked(true);
                checked = true;
            }
        }

        if (v.getId() == R.id.layout_wednesday) {
            imgView = (ImageView) view.findViewById(R.id.img_wednesday);
            if (isChecked(WEDNESDAY_INT)) {
                daysOfWeek.get(WEDNESDAY_INT).setChecked(false);
                checked = false;
            }else {
                daysOfWeek.get(WEDNESDAY_INT).setChecked(true);
                checked = true;
            }
        }

        if (v.getId() == R.id.layout_thursday) {
            imgView = (ImageView) view.findViewById(R.id.img_thursday);
            if (isChecked(THURSDAY_INT)) {
                daysOfWeek.get(THURSDAY_INT).setChecked(false);
                checked = false;
            }else {
                daysOfWeek.get(THURSDAY_INT).setChecked(true);
                checked = true;
            }
        }

        if (v.getId() == R.id.layout_friday) {
            imgView = (ImageView) view.findViewById(R.id.img_friday);
            if (isChecked(FRIDAY_INT)) {
                daysOfWeek.get(FRIDAY_INT).setChecked(false);
                checked = false;
            }else {
                daysOfWeek.get(FRIDAY_INT).setChecked(true);
                checked = true;
            }
        }

        if (v.getId() == R.id.layout_saturday) {
            imgView = (ImageView) view.findViewById(R.id.img_saturday);
            if (isChecked(SATURDAY_INT)) {
                daysOfWeek.get(SATURDAY_INT).setChecked(false);
                checked = false;
            }else {
                daysOfWeek.get(SATURDAY_INT).setChecked(true);
                checked = true;
            }
        }


        if (v.getId() == R.id.button_sharedetails_salvar){
            // Rebuilds weekDays from the checkboxes. The update branch writes them to persistence
            // only once the server accepts them.
            refreshList();

            /**
             * Esta atualizando o cartao compartilhado em edicao do card family
             */

            if (!addSharedCard) {
                load.start();
                updateWeekDays(weekDays);
            }else{

                // The add-card path skips the server: the list goes to persistence, where loadData
                // reads it on the next visit, and back navigation closes the fragment.
                NordaRex_CardDetailsAdvancedPersistence.getInstance().setWeekDays(weekDays);
                getActivity().onBackPressed();

            }
        }

        // Runs after the day blocks so the icon matches the state just written; a first tap on
        // Monday sets checked to true and shows nordarex_icon_active.
        if (imgView != null) {
            if (checked) {
                imgView.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_icon_active));
            }
            else {
                imgView.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_icon_inactive));
            }
        }

        // Cancel leaves without writing weekDays or persistence, so toggles made on this screen
        // are dropped.
        if (v.getId() == R.id.button_sharedetails_cancel) {
            getActivity().onBackPressed();
        }
    }

    /**
     * Walks daysOfWeek in index order and keeps the ids of checked entries; with Monday and Friday
     * checked weekDays becomes [1, 5], and with none checked it becomes an empty list, which
     * updateWeekDays rejects.
     */
    private void refreshList() {
        ArrayList<Integer> list =new ArrayList<>();

        for (DayOfWeek day : daysOfWeek) {
            if (day.isChecked()) {
                list.add(day.getId());
            }
        }

        weekDays = list;
    }

    /**
     * Indexes daysOfWeek directly by day number, so a value outside 0 to 6 would throw
     * IndexOutOfBoundsException.
     */
    private boolean isChecked(int day) {
        return daysOfWeek.get(day).isChecked();
    }

    /**
     * Restores the selection from NordaRex_CardDetailsAdvancedPersistence, not from the
     * ARG_WEEKS_DAY argument. The argument only seeds weekDays, which the save path then
     * overwrites. This method needs the inflated view, so it must not run before onCreateView.
     */
    public void loadData() {
        // A null list leaves every day unchecked. Values outside 0 to 6 match no branch and are
        // ignored, and a repeated value is skipped the second time because that day is already
        // checked.
        ArrayList<Integer> list = NordaRex_CardDetailsAdvancedPersistence.getInstance().getWeekDays();

        if (list != null) {
            // Only select days that are not already selected, since onClick toggles
            for (Integer day: list) {
                if (day.equals(SUNDAY_INT) && !isChecked(SUNDAY_INT)) {
                    // Going through onClick rather than setting the flag also switches the row's
                    // icon to active.
                    onClick(view.findViewById(R.id.layout_sunday));
                }
                if (day.equals(MONDAY_INT) && !isChecked(MONDAY_INT)) {
                    onClick(view.findViewById(R.id.layout_monday));
                }
            if (day.equals(TUESDAY_INT) && !isChecked(TUESDAY_INT)) {
                onClick(view.findViewById(R.id.layout_tuesday));
            }
            if (day.equals(WEDNESDAY_INT) && !isChecked(WEDNESDAY_INT)) {
                onClick(view.findViewById(R.id.layout_wednesday));
            }
            if (day.equals(THURSDAY_INT) && !isChecked(THURSDAY_INT)) {
                onClick(view.findViewById(R.id.layout_thursday));
            }
            if (day.equals(FRIDAY_INT) && !isChecked(FRIDAY_INT)) {
                onClick(view.findViewById(R.id.layout_friday));
            }
            if (day.equals(SATURDAY_INT) && !isChecked(SATURDAY_INT)) {
                onClick(view.findViewById(R.id.layout_saturday));
            }
            }
        }
    }

    /**
     * Walks the view tree depth first and gives every TextView, including subclasses such as
     * Button, the bundled Dosis font. Each call has its own try, so an exception for one child is
     * printed and its siblings are still processed. A new Typeface is created for each TextView
     * found.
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
            e.printStackTrace();
        }
    }

    /**
     * Copies the boxed list into an int array in the same order, so [0, 6] becomes {0, 6}, and
     * passes it with cardId and customerId to updateSharedCard, whose remaining arguments are null
     * or 0 here. The two Action0 callbacks handle success and failure.
     */
    private void updateWeekDays(final ArrayList<Integer> days){
        // An empty selection does not reach the server; the else branch stops the overlay that
        // onClick started and shows a toast instead.
        if (!days.isEmpty()) {

            int[] dayIds = new int[days.size()];
            for (int i= 0; i < dayIds.length; i++) {
                dayIds[i] = days.get(i).intValue();
            }


            NordaRex_FamilyProfileManager.getSharedInstance().updateSharedCard(cardId,
                    null, customerId, 0, dayIds,
                    null,
                    0, 0, 0, null, new Action0() {
                @Override
                public void call() {

                    // Persistence is updated before the getActivity check, so the new days are
                    // kept even if the fragment is detached by the time the reply arrives.
                    NordaRex_CardDetailsAdvancedPersistence.getInstance().setWeekDays(days);

                    load.stop();
                    // Guards the toast and the back-stack pop, which both need an attached
                    // activity.
                    if (getActivity() == null) return;
                    Toast.makeText(getContext(), "Dias da semana alterados com sucesso", Toast.LENGTH_SHORT).show();
                    // Pops this fragment off the back stack to return to the previous screen; the
                    // add-card path uses onBackPressed instead.
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }, new Action0() {
                @Override
                public void call() {
                    // On failure persistence keeps its old list and the fragment stays open with
                    // the user's toggles, so saving can be tried again.
                    load.stop();
                    if (getContext() != null) Toast.makeText(getContext(), "Ocorreu um problema ao alterar os dias da semana.", Toast.LENGTH_SHORT).show();
                }
            });
        }else {
            load.stop();
            Toast.makeText(getContext(), "Ao menos um dia deve ser informado!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Mutable holder for one day's number, lowercase English name and selection flag; only the
     * flag changes after construction.
     */
    static final class DayOfWeek {

        int id;
        String name;
        boolean checked;

        public DayOfWeek(int id, String name, boolean checked) {
            this.id = id;
            this.name = name;
            this.checked = checked;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public boolean isChecked() {
            return checked;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }
    }
}
