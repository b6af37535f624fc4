/*
 * Shows five time periods for a shared card as toggle images and turns the checked ones into
 * Schedules when the user saves. onCreate adds the hourList entries in the order of the *_INT
 * constants, so each constant is also that entry's index. onCreateView binds the images, then
 * loadData replays one click per stored schedule so that onClick rebuilds the toggle state. On
 * save, refreshList turns the checked entries into this.schedules, and one of the two save paths
 * uses them. The NordaRex_CardDetailsAdvancedPersistence singleton carries the schedules between
 * loadData and saving.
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
import android.widget.TextView;
import android.widget.Toast;

import nordarex.com.pay_lib.NordaRex_CardDetailsAdvancedPersistence;
import nordarex.com.pay_lib.NordaRex_LoadingAnimation;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.utils.Schedules;

import java.util.ArrayList;

import rx.functions.Action0;

/**
 * Lets a shared card be limited to periods of the day. Each period is an Hours entry in hourList
 * with a toggle image. "All day" and the partial periods exclude each other. Saving either sends
 * the schedules through NordaRex_FamilyProfileManager or, when adding a shared card, only stores
 * them in NordaRex_CardDetailsAdvancedPersistence.
 */
public class NordaRex_EditHourOfSharedCardFragment extends Fragment implements View.OnClickListener {

    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_ADDSHARED_CARD = "addSharedCard";
    private static final String ARG_CARD_ID = "cardId";
    private static final String ARG_CUSTOMER_ID = "customerId";
    private boolean addSharedCard;
    private String cardId;
    private String customerId;

    /**
     * Null until the first save, when refreshList replaces it with a new list built from the
     * current toggles.
     */
    private ArrayList<Schedules> schedules;
    /**
     * Root view from onCreateView, which onClick and loadData search for the images, so neither
     * can run before onCreateView has set it.
     */
    View view;

    ImageView imgAllDay;
    ImageView imgMorning;
    ImageView imgAfternoon;
    ImageView imgNight;
    ImageView imgDawn;
    FrameLayout layoutSave;
    private FrameLayout button_sharedetails_cancel;

    private NordaRex_LoadingAnimation load;

    /**
     * Each value is also the index of its entry in hourList, so hourList.get(NIGHT_INT) returns
     * the fourth entry added in onCreate. A new period needs its constant and its add call at the
     * same position.
     */
    static final int ALLDAY_INT = 0;
    static final int MORNING_INT = 1;
    static final int AFTERNOON_INT = 2;
    static final int NIGHT_INT = 3;
    static final int DAWN_INT = 4;

    /**
     * Each value is the start time of its period. loadData matches stored schedules back to
     * periods by exact string equality on it, so "7:00:01" must keep this exact form, without a
     * leading zero.
     */
    private static final String ALLDAY_STRING = "00:00:00";
    private static final String MORNING_STRING = "7:00:01";
    private static final String AFTERNOON_STRING = "12:00:01";
    private static final String NIGHT_STRING = "19:00:01";
    private static final String DAWN_STRING = "23:00:01";

    /**
     * Filled once in onCreate with one unchecked entry per period and changed only through
     * setChecked in onClick.
     */
    private ArrayList<Hours> hourList = new ArrayList<>();

    public NordaRex_EditHourOfSharedCardFragment() {
        // Required empty public constructor
    }

    /**
     * When addSharedCard is true, saving only stores the schedules in
     * NordaRex_CardDetailsAdvancedPersistence and sends no update request.
     */
    public static NordaRex_EditHourOfSharedCardFragment newInstance(boolean addSharedCard, String cardId, String customerId) {
        NordaRex_EditHourOfSharedCardFragment fragment = new NordaRex_EditHourOfSharedCardFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_ADDSHARED_CARD, addSharedCard);
        args.putString(ARG_CARD_ID, cardId);
        args.putString(ARG_CUSTOMER_ID, customerId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, the three fields keep their Java defaults: false and null, null.
        if (getArguments() != null) {
            this.addSharedCard = getArguments().getBoolean(ARG_ADDSHARED_CARD);
            this.cardId = getArguments().getString(ARG_CARD_ID);
            this.customerId = getArguments().getString(ARG_CUSTOMER_ID);
        }

        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle("Editar horário");

        // The overlay is attached to the activity's decor view so that it covers the whole window.
        // It starts before an update request, and the success callback, the failure callback and
        // the empty-list branch each stop it.
        load = new NordaRex_LoadingAnimation(getContext(), (ViewGroup) getActivity().getWindow().getDecorView());

        // The name is the period's start string, which refreshList and loadData compare against.
        // Start and end are the times copied into the Schedules.
        hourList.add(new Hours(ALLDAY_INT,ALLDAY_STRING, "00:00:00", "23:59:59", false));
        hourList.add(new Hours(MORNING_INT,MORNING_STRING, "7:00:01", "12:00:00", false));
        hourList.add(new Hours(AFTERNOON_INT,AFTERNOON_STRING, "12:00:01", "19:00:00", false));
        hourList.add(new Hours(NIGHT_INT,NIGHT_STRING, "19:00:01", "23:00:00", false));
        // This period ends at 07:00:00, earlier than its 23:00:01 start, which is why refreshList
        // splits it at midnight.
        hourList.add(new Hours(DAWN_INT,DAWN_STRING, "23:00:01", "07:00:00", false));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_four_all__edit_hour_of_shared_card, container, false);
        overrideFonts(getContext(), view);

        // Views must be bound before loadData, because it replays clicks on them.
        initViews();

        loadData();

        return view;
    }

    /**
     * This fragment is the single listener for the five images and both buttons, so onClick tells
     * them apart by view id.
     */
    public void initViews(){
        imgAllDay = (ImageView) view.findViewById(R.id.img_all_day);
        imgMorning = (ImageView) view.findViewById(R.id.img_morning);
        imgAfternoon = (ImageView) view.findViewById(R.id.img_afternoon);
        imgNight = (ImageView) view.findViewById(R.id.img_night);
        imgDawn = (ImageView) view.findViewById(R.id.img_dawn);
        layoutSave = (FrameLayout) view.findViewById(R.id.button_sharedetails_salvar);
        button_sharedetails_cancel = (FrameLayout) view.findViewById(R.id.button_sharedetails_cancel);

        imgAllDay.setOnClickListener(this);
        imgMorning.setOnClickListener(this);
        imgAfternoon.setOnClickListener(this);
        imgNight.setOnClickListener(this);
        imgDawn.setOnClickListener(this);
        layoutSave.setOnClickListener(this);
        button_sharedetails_cancel.setOnClickListener(this);
    }


    /**
     * Changes the font of all text views below the given view
     * @param context
     * @param view
     */
    private void overrideFonts(final Context context, final View view) {
        // If the font fails to load, the error is only printed and the text keeps its default
        // typeface.
        try {
            // Depth-first walk over the tree. Only leaf TextViews, including subclasses such as
            // EditText, get the font, and a new Typeface is created for each one.
            if (view instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) view;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    overrideFonts(context, child);
                }
            } else if (view instanceof TextView) {
                ((TextView) view).setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Dosis-Regular_4all.ttf"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each period image toggles its entry. Turning "all day" on turns every partial period off,
     * and turning a partial period on turns "all day" off. Turning a period off never touches the
     * others. loadData also calls this to restore state, so every call toggles rather than
     * sets.
     */
    @Override
    public void onClick(View v) {
        // imgView stays null when save or cancel is clicked, so the icon update further down is
        // skipped for those two buttons.
        ImageView imgView = null;
        boolean checked = false;
        if(v.getId() == R.id.img_all_day) {
            imgView = (ImageView) view.findViewById(R.id.img_all_day);
            // While "all day" is on, every partial period is off, because turning any of them on
            // clears "all day". Turning "all day" off therefore leaves nothing checked, and saving
            // an empty list fails in updateSchedules.
            if(isChecked(ALLDAY_INT)){
                hourList.get(ALLDAY_INT).setChecked(false);
                checked = false;
            } else{
                hourList.get(ALLDAY_INT).setChecked(true);
                // Each cleared period gets its icon reset here, because the block after the
                // branches only updates the clicked image.
                hourList.get(MORNING_INT).setChecked(false);
                ((ImageView) view.findViewById(R.id.img_morning)).setImageDrawable(getResources().getDrawable(R.drawable.nordarex_icon_inactive));
                hourList.get(AFTERNOON_INT).setChecked(false);
                ((ImageView) view.findViewById(R.id.img_afternoon)).setImageDrawable(getResources().getDrawable(R.drawable.nordarex_icon_inactive));
                hourList.get(NIGHT_INT).setChecked(false);
                ((ImageView) view.findViewById(R.id.img_night)).setImageDrawable(getResources().getDrawable(R.drawable.nordarex_icon_inactive));
                hourList.get(DAWN_INT).setChecked(false);
                ((ImageView) view.findViewById(R.id.img_dawn)).setImageDrawable(getResources().getDrawable(R.drawable.nordarex_icon_inactive));
                checked = true;
            }
        }

        if(v.getId() == R.id.img_morning) {
            imgView = (ImageView) view.findViewById(R.id.img_morning);
            if(isChecked(MORNING_INT)){
                hourList.get(MORNING_INT).setChecked(false);
                checked = false;
            } else{
                // Only "all day" is cleared, so morning, afternoon, night and dawn can be on
                // together. The same holds for the three branches below.
                hourList.get(MORNING_INT).setChecked(true);
                hourList.get(ALLDAY_INT).setChecked(false);
                ((ImageView) view.findViewById(R.id.img_all_day)).setImageDrawable(getResources().getDrawable(R.drawable.nordarex_icon_inactive));
                checked = true;
            }
        }
        if(v.getId() == R.id.img_afternoon) {
            imgView = (ImageView) view.findViewById(R.id.img_afternoon);
            if(isChecked(AFTERNOON_INT)){
                hourList.get(AFTERNOON_INT).setChecked(false);
                checked = false;
            } else{
                hourList.get(AFTERNOON_INT).setChecked(true);
                hourList.get(ALLDAY_INT).setChecked(false);
                ((ImageView) view.findViewById(R.id.img_all_day)).setImageDrawable(getResources().getDrawable(R.drawable.nordarex_icon_inactive));
                checked = true;
            }
        }
        if(v.getId() == R.id.img_night) {
            imgView = (ImageView) view.findViewById(R.id.img_night);
            if(isChecked(NIGHT_INT)){
                hourList.get(NIGHT_INT).setChecked(false);
                checked = false;
            } else{
                hourList.get(NIGHT_INT).setChecked(true);
                hourList.get(ALLDAY_INT).setChecked(false);
                ((ImageView) view.findViewById(R.id.img_all_day)).setImageDrawable(getResources().getDrawable(R.drawable.nordarex_icon_inactive));
                checked = true;
            }
        }
        if(v.getId() == R.id.img_dawn) {
            imgView = (ImageView) view.findViewById(R.id.img_dawn);
            if(isChecked(DAWN_INT)){
                hourList.get(DAWN_INT).setChecked(false);
                checked = false;
            } else{
                hourList.get(DAWN_INT).setChecked(true);
                hourList.get(ALLDAY_INT).setChecked(false);
                ((ImageView) view.findViewById(R.id.img_all_day)).setImageDrawable(getResources().getDrawable(R.drawable.nordarex_icon_inactive));
                checked = true;
            }
        }
        // Sets the clicked image to the active or inactive icon, matching the state just stored in
        // hourList.
        if(imgView != null) {
            if (checked) {
                imgView.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_icon_active));
            } else {
                imgView.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_icon_inactive));
            }
        }
        // refreshList must run first so this.schedules matches the current toggles.
        if(v.getId() == R.id.button_sharedetails_salvar){
            refreshList();

            // The two paths differ on an empty selection. The update path rejects it with a toast,
            // while the add path stores the empty list and leaves the screen.
            if(!addSharedCard) {
                load.start();
                updateSchedules(this.schedules);
            }else {
                NordaRex_CardDetailsAdvancedPersistence.getInstance().setSchedules(this.schedules);
                getActivity().onBackPressed();
            }
        }
        if(v.getId() == R.id.button_sharedetails_cancel){
            getActivity().onBackPressed();
        }
    }

    /**
     * Builds the list in hourList order. For example, with morning and dawn checked it gives three
     * schedules: 7:00:01–12:00:00, 23:00:01–23:59:59 and 00:00:01–07:00:00.
     */
    private void refreshList() {
        ArrayList<Schedules> list = new ArrayList<>();
        for (Hours hour: hourList) {
            if(hour.isChecked()){
                // Matches the dawn entry by name rather than by id.
                if(hour.getName().equals(DAWN_STRING)){
                    // The dawn period crosses midnight, so it is split into two schedules
                    Schedules schedule = new Schedules(hour.getStart(), "23:59:59");
                    list.add(schedule);
                    Schedules schedule1 = new Schedules("00:00:01", hour.getEnd());
                    list.add(schedule1);
                }else {
                    Schedules schedule = new Schedules(hour.getStart(), hour.getEnd());
                    list.add(schedule);
                }
            }
        }

        this.schedules = list;
    }

    private boolean isChecked(int hour){
        return hourList.get(hour).isChecked();
    }

    /**
     * Finds the period for each stored schedule by its start string and clicks that period's
     * image. A split dawn period matches only its first half (23:00:01), because its second half
     * starts at 00:00:01. Since each click toggles, order matters: stored "all day" followed by
     * morning leaves only morning on, and a start that appears twice turns its period back off.
     */
    public void loadData(){
        ArrayList<Schedules> list = NordaRex_CardDetailsAdvancedPersistence.getInstance().getSchedules();

        // With no stored list, every period stays unchecked.
        if(list != null) {
            for (Schedules hour : list) {
                if (hour.getStart().equals(ALLDAY_STRING)) {
                    onClick(view.findViewById(R.id.img_all_day));
                }
                if (hour.getStart().equals(MORNING_STRING)) {
                    onClick(view.findViewById(R.id.img_morning));
                }
                if (hour.getStart().equals(AFTERNOON_STRING)) {
                    onClick(view.findViewById(R.id.img_afternoon));
                }
                if (hour.getStart().equals(NIGHT_STRING)) {
                    onClick(view.findViewById(R.id.img_night));
                }
                if (hour.getStart().equals(DAWN_STRING)) {
                    onClick(view.findViewById(R.id.img_dawn));
                }
            }
        }

    }

    private void updateSchedules(final ArrayList<Schedules> schedulesList) {
        if (!schedulesList.isEmpty()) {
            // Besides the ids, the schedules list is the only value supplied, and every other
            // argument is passed as null or 0.
            NordaRex_FamilyProfileManager.getSharedInstance().updateSharedCard(cardId, null, customerId, 0, null, schedulesList, 0,  0,0, null, new Action0() {
                        @Override
                        public void call() {
                            // The stored copy changes only after the request succeeds, and the
                            // overlay stops before the attachment check so that it also stops when
                            // the fragment has left its activity.
                            NordaRex_CardDetailsAdvancedPersistence.getInstance().setSchedules(schedulesList);
                            load.stop();
                            // The callback can arrive after the fragment has detached, and in that
                            // case no toast is shown and the back stack is not popped.
                            if (getActivity() == null) return;
                            Toast.makeText(getContext(), "Horários alterados com sucesso", Toast.LENGTH_SHORT).show();
                            getActivity().getSupportFragmentManager().popBackStack();
                        }
                    },
                    new Action0() {
                        @Override
                        public void call() {
                            // On failure the stored schedules stay as they were and the user
                            // remains on this screen.
                            load.stop();
                            if (getContext() != null) Toast.makeText(getContext(), "Ocorreu um problema ao alterar os dias da semana.", Toast.LENGTH_SHORT).show();
                        }
                    });
        } else {
            load.stop();
            Toast.makeText(getContext(), "Ao menos uma opção deve ser informada!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Mutable state of one period, with its times fixed in onCreate and the checked flag toggled
     * by onClick.
     */
    final static class Hours{
        int id;
        String name;
        String start;
        String end;
        boolean checked;

        public Hours(int id, String name, String start, String end, boolean checked) {
            this.id = id;
            this.name = name;
            this.start = start;
            this.end = end;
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

        public String getStart() {
            return start;
        }

        public void setStart(String start) {
            this.start = start;
        }

        public String getEnd() {
            return end;
        }

        public void setEnd(String end) {
            this.end = end;
        }
    }
}
