/*
 * Lets the user type or pick a contact's phone number, normalizes it into a digits-only number
 * that starts with "55", and then has them pick a credit card for that person. After a card is
 * picked, its details are fetched. If the card is shared, its first share entry is copied into a
 * NordaRex_CreditCardSharedDetails and into the NordaRex_CardDetailsAdvancedPersistence singleton,
 * together with default week days, schedule and limits. The collected data is then passed to the
 * host activity, which must be a NordaRex_ConfigManagerActivity, to open the monthly-limit screen.
 * The phone check in managePhoneNumber runs both after a contact pick and before the card picker
 * opens.
 */
package nordarex.com.pay_lib.familyProfileFlux;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.github.dalraro.masks.InputMask;
import com.google.gson.JsonObject;

import nordarex.com.pay_lib.NordaRexPayment;
import nordarex.com.pay_lib.NordaRex_CardDetailsAdvancedPersistence;
import nordarex.com.pay_lib.NordaRex_ConfigManagerActivity;
import nordarex.com.pay_lib.NordaRex_CreditCardManager;
import nordarex.com.pay_lib.NordaRex_CreditCardSharedDetails;
import nordarex.com.pay_lib.NordaRex_LoadingAnimation;
import nordarex.com.pay_lib.NordaRex_PickCardCallback;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;
import nordarex.com.pay_lib.utils.Schedules;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import rx.functions.Action1;

public class NordaRex_AddParentChooseContactFragment extends Fragment {

    private TextInputEditText phoneInput;
    /**
     * Request code for the contact picker; onActivityResult only reacts to results carrying this
     * value.
     */
    private final int REQUEST_GET_CONTACT = 1;
    /**
     * Request code for the READ_CONTACTS prompt, matched in onRequestPermissionsResult.
     */
    public static final int REQUEST_CONTACTS_PERMISSION = 3;
    /**
     * Set only after the card details load without error, together with the card id, card number
     * and brandId below.
     */
    private String selectedPhoneNumber;
    /**
     * Filled only by the contact picker, so it stays null when the number was typed by hand and is
     * passed on as is.
     */
    private String selectedContactName;
    private String selectedCardId;
    private String selectedCardNumber;
    /**
     * Read from the card details' "brandId" field as a byte.
     */
    private byte brandId;
    /**
     * Created anew for each picked card and stopped on every exit path of the details callbacks.
     */
    private NordaRex_LoadingAnimation load;
    private boolean isFragmentAdvanced;
    private boolean isCreditCardSelected;
    /**
     * Root view, kept so onResume can apply the font to the whole tree again.
     */
    private View view;

    public NordaRex_AddParentChooseContactFragment() {}

    /**
     * Arguments are set to an empty Bundle; the fragment reads no arguments.
     */
    public static NordaRex_AddParentChooseContactFragment newInstance() {
        NordaRex_AddParentChooseContactFragment fragment = new NordaRex_AddParentChooseContactFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.nordarex_fragment_add_parent_choose_contact, container, false);

        phoneInput = (TextInputEditText) view.findViewById(R.id.edittext_addparent_insertphone_phone);
        // The mask groups digits as "(##) #####-####", the same layout managePhoneNumber writes
        // back into the field.
        phoneInput.addTextChangedListener(new InputMask(phoneInput, "(##) #####-####"));

        view.findViewById(R.id.button_addparent_selectcontact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The permission is requested through the fragment, so the answer arrives in this
                // fragment's onRequestPermissionsResult, which opens the picker when access is
                // granted.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_CONTACTS_PERMISSION);
                } else {
                    openContacts();
                }
            }
        });

        view.findViewById(R.id.button_addparent_selectcc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // managePhoneNumber has already shown a toast when it returns null, so the card
                // picker opens only for a number it accepted.
                String parentPhoneNumber = managePhoneNumber(phoneInput.getText().toString());
                if(parentPhoneNumber != null)callCardPicker(parentPhoneNumber);
            }
        });

        // Both flags are reset each time the view is rebuilt, so returning to this screen starts
        // with no card chosen.
        isCreditCardSelected = false;
        isFragmentAdvanced = false;

        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case REQUEST_CONTACTS_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openContacts();
                } else {
                    Toast.makeText(getContext(), "Sem permissão para acessar os contatos", Toast.LENGTH_SHORT).show();
                }
            }
        }

    }

    private void openContacts(){
        // Picking from the phone data URI returns a row of a phone entry, which is why
        // onActivityResult can read the NUMBER column from it.
        Intent intent = new Intent(Intent.ACTION_PICK,
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        startActivityForResult(intent, REQUEST_GET_CONTACT);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A failed cast or a missing action bar is caught and printed, so the rest of onResume
        // still runs.
        try {
            ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle("Membro");
            ((AppCompatActivity)getActivity()).getSupportActionBar().show();
        }catch (Exception e){
            e.printStackTrace();
        }

        NordaRex_SystemUtils.hideKeyboard(getActivity());

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // The index is the count minus one, the top entry, so this call expects at least one entry
        // on the back stack.
        fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount()-1).getName();

        // The font is reapplied on every resume across all TextViews in the view tree.
        overrideFonts(getContext(), view);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        switch (reqCode) {
            case (REQUEST_GET_CONTACT):
                // A cancelled pick leaves the field and the stored contact name unchanged.
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        Uri contactData = data.getData();
                        // A null projection returns every column, so both the number and the
                        // display name can be read from the same row.
                        Cursor c =  getActivity().getContentResolver().query(contactData, null, null, null, null);
                        c.moveToFirst();
                        int numberColumn = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                        int nameColumn = c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);

                        String number = c.getString(numberColumn);
                        selectedContactName = c.getString(nameColumn);

                        // Here the call only rewrites the input field, or shows a toast; the card
                        // step later reads and normalizes the field text again.
                        managePhoneNumber(number);

                    } catch (Exception e){
                        // A missing URI, an empty cursor or an unknown column lands here, and the
                        // pick is ignored.
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    private void callCardPicker(final String parentPhoneNumber){

        // Everything that follows runs in the callback, once the user has chosen a card id.
        NordaRexPayment.pickCreditCard(getContext(), false, true, new NordaRex_PickCardCallback() {
            @Override
            public void callBack(final String cardId) {

                // The overlay is attached to the window's decor view so it covers the whole
                // activity while the details load.
                load = new NordaRex_LoadingAnimation(getContext(), (ViewGroup)getActivity().getWindow().getDecorView());
                load.start();
                final NordaRex_CreditCardSharedDetails sharedDetails = new NordaRex_CreditCardSharedDetails();

                NordaRex_CreditCardManager.getSharedInstance().getCardDetails(cardId, new Action1<JsonObject>() {
                    @Override
                    public void call(JsonObject jsonObject) {

                        try {
                            // Only shared cards need the share data; for other cards sharedDetails
                            // stays empty and is passed on as it is.
                            if(jsonObject.get("shared").getAsBoolean()) {
                                // Only the first entry of "sharedDetails" is used.
                                JsonObject share = jsonObject.getAsJsonArray("sharedDetails").get(0).getAsJsonObject();
                                // A shared card whose entry is not the provider is refused; the
                                // selection flag is cleared and nothing moves on.
                                if (!share.get("provider").getAsBoolean()) {
                                    Toast.makeText(getContext(),"Não é possível compartilhar um cartão que não é seu", Toast.LENGTH_SHORT).show();
                                    isCreditCardSelected = false;
                                    load.stop();
                                    return;
                                }

                                sharedDetails.setProvider(share.get("provider").getAsBoolean());
                                sharedDetails.setCardId(jsonObject.get("cardId").getAsString());
                                sharedDetails.setCustomerId(share.get("customerId").getAsString());
                                sharedDetails.setIdentifier(share.get("identifier").getAsString());
                                sharedDetails.setIntervalType(share.get("intervalType").getAsInt());
                                sharedDetails.setIntervalValue(share.get("intervalValue").getAsInt());

                                // The same values go into the persistence singleton so later
                                // screens can read them without the details object.
                                NordaRex_CardDetailsAdvancedPersistence.getInstance().setIdentifier(sharedDetails.getIdentifier());
                                NordaRex_CardDetailsAdvancedPersistence.getInstance().setCustomerId(sharedDetails.getCustomerId());

                                // Seven entries, 0 through 6, so the default covers every day in
                                // the range.
                                ArrayList<Integer> listInt = new ArrayList<Integer>();
                                listInt.add(0);
                                listInt.add(1);
                                listInt.add(2);
                                listInt.add(3);
                                listInt.add(4);
                                listInt.add(5);
                                listInt.add(6);

                                sharedDetails.setWeekDays(listInt);
                                NordaRex_CardDetailsAdvancedPersistence.getInstance().setWeekDays(listInt);

                                ArrayList<Schedules> list = new ArrayList<Schedules>();

                                // One schedule spanning the full day, from 00:00:00 to 23:59:59,
                                // is the default time window.
                                Schedules schedule = new Schedules("00:00:00", "23:59:59");
                                list.add(schedule);

                                sharedDetails.setSchedules(list);
                                NordaRex_CardDetailsAdvancedPersistence.getInstance().setSchedules(list);

                                // The limits default to zero and the expiration date to an empty
                                // string.
                                NordaRex_CardDetailsAdvancedPersistence.getInstance().setTransactionPriceLimit(0);
                                NordaRex_CardDetailsAdvancedPersistence.getInstance().setTotalTransactionLimit(0);
                                NordaRex_CardDetailsAdvancedPersistence.getInstance().setExpirationDate("");

                                NordaRex_CardDetailsAdvancedPersistence.getInstance().setIntervalType(sharedDetails.getIntervalType());
                                NordaRex_CardDetailsAdvancedPersistence.getInstance().setIntervalValue(sharedDetails.getIntervalValue());

                            }

                            // The selection is stored only after any share checks have passed, so
                            // a refused card leaves earlier values in place.
                            selectedPhoneNumber = parentPhoneNumber;
                            selectedCardId = cardId;
                            // The card is shown by its last digits, read from "lastDigits".
                            selectedCardNumber = jsonObject.get("lastDigits").getAsString();
                            brandId = jsonObject.get("brandId").getAsByte();
                            isFragmentAdvanced = true;

                            // The overlay is stopped before moving on to the next screen.
                            load.stop();

                            callChooseMonthlyLimit(sharedDetails, brandId, selectedPhoneNumber, selectedContactName, selectedCardId, selectedCardNumber);

                        } catch (Exception e){
                            // A missing or mistyped JSON field stops the overlay and cancels the
                            // move to the next screen.
                            e.printStackTrace();
                            load.stop();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // A failed details request only stops the overlay; the user stays on this
                        // screen.
                        throwable.printStackTrace();
                        load.stop();
                    }
                });
            }
        });
    }

    /**
     * The cast requires the host to be a NordaRex_ConfigManagerActivity; any other host throws a
     * ClassCastException.
     */
    private void callChooseMonthlyLimit(NordaRex_CreditCardSharedDetails creditCard, byte brandId, String phoneNumber, String selectedContactName, String selectedCardId, String selectedCardNumber){

        ((NordaRex_ConfigManagerActivity)getActivity()).showChooseMonthlyLimitFragment(creditCard, brandId, phoneNumber, selectedContactName, selectedCardId, selectedCardNumber);

    }

    @Nullable
    private String managePhoneNumber(String number){

        String finalPhone = "";

        String phone = number;
        phone = phone.replace("-", "");
        phone = phone.replace(" ", "");
        phone = phone.replace("(", "");
        phone = phone.replace(")", "");

        // Checked first, so the four-character substring below never runs past the end of the
        // string.
        if(phone.length() < 8){
            Toast.makeText(getContext(),"Telefone em formato inválido", Toast.LENGTH_SHORT).show();
            return null;
        }

        // Numbers that start with "0800" are rejected outright.
        if(phone.substring(0,4).equals("0800")){
            Toast.makeText(getContext(),"Telefone em formato inválido", Toast.LENGTH_SHORT).show();
            return null;
        }

        // Only one leading zero is removed, so "011987654321" becomes the 11-digit "11987654321".
        if(phone.charAt(0) == '0'){
            phone = phone.substring(1);
        }

        try {

            JSONObject person = NordaRexPayment.getPersistedUser();
            // The default ddd is the two characters at index 2 and 3 of the persisted user's
            // "phone"; a missing field throws JSONException and is handled below.
            String ddd = person.getString("phone").substring(2, 4);

            // For "+551187654321", removing "+" leaves 12 digits, so a 9 is inserted after "5511",
            // giving "5511987654321".
            if (phone.contains("+55")) {
                finalPhone = phone.replace("+", "");
                if(finalPhone.length() == 12){
                    finalPhone = finalPhone.substring(0, 4) + "9" + finalPhone.substring(4);
                }

            } else if (phone.length() == 11) {
                finalPhone = "55" + phone;

            } else if (phone.length() == 10) {
                // In the 10-digit case, the ddd comes from the number itself, not from the
                // persisted user.
                ddd = phone.substring(0, 2);
                finalPhone = "55" + ddd + "9" + phone.substring(2);

            } else if (phone.length() == 9) {
                finalPhone = "55" + ddd + phone;

            } else if (phone.length() == 8) {
                finalPhone = "55" + ddd + "9" + phone;

            }else{
                Toast.makeText(getContext(),"Telefone em formato inválido", Toast.LENGTH_SHORT).show();
                return null;
            }

            phoneInput.setText("");
            // Takes characters 2 to 3, 4 to 8 and 9 onward; for "5511987654321" this gives "(11)
            // 98765-4321".
            String phoneNumber =  "(" + finalPhone.substring(2, 4) + ") " + finalPhone.substring(4, 9) + "-" + finalPhone.substring(9);
            phoneInput.setText(phoneNumber);

            return finalPhone;

        } catch (JSONException e) {
            e.printStackTrace();
            // The user is asked to retry, because the number cannot be completed without the
            // stored user's phone.
            Toast.makeText(getContext(),"Não foi possível validar o telefone, tente novamente", Toast.LENGTH_SHORT).show();
            return null;
        }

    }

    /**
     * Walks the view tree depth-first, setting the asset font on every TextView it reaches; any
     * error, such as a missing asset, is printed and the rest of that call is skipped.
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

}
