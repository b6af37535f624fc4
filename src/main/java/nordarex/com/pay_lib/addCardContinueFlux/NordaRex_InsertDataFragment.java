/*
 * Walks the user through a queue of extra data fields one at a time, saving each to the server
 * before the next is shown. newInstance stores the field list, onStart copies it into a pending
 * queue and shows its head with setForAdditionalData, and the continue button cleans, checks and
 * uploads the typed value through NordaRex_UserManager. Each success shows the next field; once
 * the queue is empty, the collected values go to the host activity through
 * OnFragmentInteractionListener. The host must implement that interface or attaching fails.
 */
package nordarex.com.pay_lib.addCardContinueFlux;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.dalraro.masks.InputMask;

import nordarex.com.pay_lib.NordaRex_CpfCnpjTextWatcher;
import nordarex.com.pay_lib.NordaRex_Lib4all;
import nordarex.com.pay_lib.NordaRex_LoadingAnimation;
import nordarex.com.pay_lib.NordaRex_UserManager;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONObject;

import retrofit2.Response;
import retrofit2.adapter.rxjava.HttpException;

import rx.functions.Action1;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link NordaRex_InsertDataFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class NordaRex_InsertDataFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_SAVED_DATA = "saved_data_required";
    private static final String ARG_SESSION_TOKEN = "sessionToken_to_update_data";

    /**
     * Every value saved so far, keyed by dataKey; it starts as the empty map newInstance puts in
     * the arguments and is sent whole to the listener after the last field.
     */
    private HashMap<String, String> savedData;
    private String savedSessionToken;
    /**
     * Fields not yet saved, head first. Its head is the field on screen, because each save drops
     * one element, and it must be non-null and non-empty when onStart runs.
     */
    private LinkedList<NordaRex_InsertedAdditionalData> requiredData;
    /**
     * Working copy of requiredData built in onStart; the shown field is already taken off it, so
     * it holds only the fields after the current one.
     */
    private LinkedList<NordaRex_InsertedAdditionalData> pendingFields;

    private OnFragmentInteractionListener mListener;

    private TextView header;
    private TextInputEditText formfield;
    private Button continueButton;
    private ImageView fieldIcon;

    /**
     * The last cpf and birthdate masks, kept so the next field can detach them.
     */
    private NordaRex_CpfCnpjTextWatcher cpfMask;
    private InputMask birthDateMask;

    public NordaRex_InsertDataFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param requiredDataToSave list of the data fields the user has to fill in.
     * @return A new instance of fragment NordaRex_InsertDataFragment.
     */
    public static NordaRex_InsertDataFragment newInstance(LinkedList<NordaRex_InsertedAdditionalData> requiredDataToSave, String sessionToken) {
        NordaRex_InsertDataFragment fragment = new NordaRex_InsertDataFragment();
        Bundle args = new Bundle();
        // requiredData is set directly on the instance and is not put in the arguments, so only
        // this factory fills it; the instance is retained so that a rotation keeps it.
        fragment.requiredData = requiredDataToSave;
        fragment.setRetainInstance(true);
        args.putSerializable(ARG_SAVED_DATA,  new HashMap<String, String>());
        args.putString(ARG_SESSION_TOKEN, sessionToken);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // With a retained instance, onCreate is not run again on rotation, so these values
            // stay as set.
            savedData = (HashMap<String,String>) getArguments().getSerializable(ARG_SAVED_DATA);
            savedSessionToken = getArguments().getString(ARG_SESSION_TOKEN);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.nordarex_fragment_insert_data, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        header = (TextView) view.findViewById(R.id.textview_insertDataFrag_header);
        formfield = (TextInputEditText) view.findViewById(R.id.input_insertDataFrag_dataField);
        continueButton = (Button) view.findViewById(R.id.button_insertDataFrag_continue);
        fieldIcon = (ImageView) view.findViewById(R.id.imageview_additionalData_dataIcon);
        NordaRex_SystemUtils.overrideFonts(getContext(), view);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener makes attaching throw, so the flow never
        // runs without somewhere to report results.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnSetGPSConfigListener");
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Rebuilt from requiredData on every start, so returning to the fragment resumes at the
        // first unsaved field. Example: with A already saved, requiredData is [B, C], the copy
        // becomes [C] after the next line, and B is shown. If requiredData is empty, remove()
        // throws NoSuchElementException.
        pendingFields = (LinkedList<NordaRex_InsertedAdditionalData>) requiredData.clone();

        setForAdditionalData(pendingFields.remove());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        if(getArguments() != null) {
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that network callbacks arriving after detach can tell, and the success
        // callback then returns early.
        mListener = null;
    }

    /**
     * Shows one field: sets header, hint, input type and icon, swaps in the matching mask, empties
     * the text and rebinds the continue button to validate and upload this field.
     */
    private void setForAdditionalData(final NordaRex_InsertedAdditionalData field){
        header.setText(field.getHeaderLabel());

        formfield.setHint(field.getInputTextHint());
        formfield.setInputType(field.getInputType());

        fieldIcon.setImageResource(field.getDrawableResourceIcon());

        // Masks from the previous field are detached first, or they would keep reformatting text
        // typed for this one.
        formfield.removeTextChangedListener(cpfMask);
        formfield.removeTextChangedListener(birthDateMask);
        try {
            HashMap<String, String> addedFields = NordaRex_Lib4all.getAddedFields();
            // birthdate and cpf are the only keys that get a mask; every other field takes raw
            // input.
            if (field.getDataKey().equals("birthdate")) {
                birthDateMask = new InputMask(formfield, "##/##/####");
                formfield.addTextChangedListener(birthDateMask);
                if (addedFields.containsKey(field.getDataKey())) {
                    formfield.setText(addedFields.get(field.getDataKey()));
                }
            }
            if (field.getDataKey().equals("cpf")) {
                cpfMask = new NordaRex_CpfCnpjTextWatcher(formfield);
                formfield.addTextChangedListener(cpfMask);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        formfield.setText("");

        // Each field replaces the click listener, so a click always acts on the field shown at that
        // moment.
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String formfieldText = formfield.getText().toString();

                // The cleaner runs first, and the cleaned text, not the typed one, is what gets
                // validated and uploaded.
                final String cleanedField = field.getCleaner().onCleanField(formfieldText);
                if(!field.getVerificator().isValid(cleanedField)) {
                    // An invalid value only marks the field in red; nothing is sent and the same
                    // field stays.
                    markField(true);
                } else {
                    markField(false);

                    final NordaRex_LoadingAnimation load = new NordaRex_LoadingAnimation(getContext(), (ViewGroup) getActivity().getWindow().getDecorView());
                    load.start();
                    // Only this field goes to the server, as a one-entry map under its dataKey,
                    // with the token given to newInstance.
                    HashMap<String, String> aux = new HashMap<String, String>();
                    aux.put(field.getDataKey(), cleanedField);
                    NordaRex_UserManager.getInstance().updateUserInfoWithAction(
                            aux, savedSessionToken, new Action1<Response<Void>>() {
                                @Override
                                public void call(Response<Void> voidResponse) {
                                    load.stop();
                                    // If the fragment detached during the request, the result is
                                    // dropped: nothing is stored and the flow does not advance.
                                    if (mListener == null) return;
                                    // The field's watcher, if set, must also implement TextWatcher,
                                    // or this cast throws.
                                    formfield.removeTextChangedListener((TextWatcher) field.getInputTextWatcher());
                                    savedData.put(field.getDataKey(), cleanedField);
                                    // An empty queue means this was the last field: the listener
                                    // first gets the full savedData map, then the finished signal.
                                    if(pendingFields.isEmpty()) {
                                        mListener.onFragmentAddedData(savedData);
                                        mListener.onFragmentFinishedAdding();
                                    } else {
                                        NordaRex_InsertedAdditionalData nextField = pendingFields.remove();
                                        // Keeps requiredData's head on the field being shown, so a
                                        // later onStart restarts at nextField and not at a saved
                                        // field. Trace: requiredData [A, B, C] and pending [B, C];
                                        // saving A leaves pending [C], requiredData [B, C], and B
                                        // on screen.
                                        requiredData.remove();
                                        setForAdditionalData(nextField);

                                        // Between fields, the listener gets only the field just
                                        // saved. field here is still the saved one, not
                                        // nextField.
                                        HashMap<String, String> aux = new HashMap<String, String>();
                                        aux.put(field.getDataKey(), cleanedField);
                                        mListener.onFragmentAddedData(aux);
                                    }
                                }
                            }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            load.stop();
                            throwable.printStackTrace();
                            if (throwable instanceof HttpException) {
                                try {
                                    // For HTTP errors the body is parsed as JSON only to log it; a
                                    // body that is not JSON just prints its parse exception.
                                    Log.d("logout de conta 4al", new JSONObject(((HttpException) throwable).response().errorBody().string()).toString());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // No dialog once the fragment is detached, since there is no context
                            // to build it with.
                            if (getContext() == null) return;
                            new AlertDialog.Builder(getContext())
                                    .setTitle("Erro ao adicionar dados")
                                    .setMessage("Por favor, verifique sua conex\u00e3o e/ou os dados inseridos.")
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .setIcon(R.drawable.nordarex_logo_4all)
                                    .show();
                        }
                    });
                }
            }
        });

    }

    /**
     * true paints the icon dark red and gives the field's container the error background; false
     * paints it green with the normal background. The field's parent must be a RelativeLayout, or
     * the cast throws.
     */
    private void markField(boolean isMarked) {
        if(isMarked) {
            fieldIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorDarkRed));
            ((RelativeLayout)formfield.getParent()).setBackground(getResources().getDrawable(R.drawable.nordarex_form_accountform_rounded_error));
        } else {
            fieldIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.nordarexGraphGreen));
            ((RelativeLayout)formfield.getParent()).setBackground(getResources().getDrawable(R.drawable.nordarex_form_accountform_rounded));
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Called once, right after the final onFragmentAddedData that carries the full map.
         */
        void onFragmentFinishedAdding();

        /**
         * Gets a one-entry map after each field that has others after it, and the full map of all
         * saved fields after the last one.
         */
        void onFragmentAddedData(HashMap<String, String> addedData);
    }
}
