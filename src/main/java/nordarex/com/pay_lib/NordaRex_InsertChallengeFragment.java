/*
 * Shows a screen where the user types a verification code of six characters, then sends it with
 * the temporary token either to finish creating a customer or to finish a login. Which of the two
 * it does depends on the flag set by setCompleteCustomerCreation, which onCreateView also reads to
 * decide whether to show the resend-by-email button. A code is sent automatically once the field
 * holds six characters, or through the send button, which is hidden at creation. When the call
 * succeeds, a completion Action0 sets the default card as the active one and refreshes the
 * component. It then finishes, notifies a login callback, moves on to adding a card, or starts a
 * purchase. The view and inputField fields are filled in onCreateView, and clearField,
 * shakeChallengeForm and the lifecycle hooks use them.
 */
package nordarex.com.pay_lib;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import rx.functions.Action0;

public class NordaRex_InsertChallengeFragment extends Fragment {

    private View view;
    private boolean completeCustomerCreation;
    private TextView header;
    private EditText inputField;
    private RelativeLayout resendSMS;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // When the fragment is not attached, this returns whatever view is already stored, which
        // is null before the first inflation.
        if (!isAdded())
            return view;

        view = inflater.inflate(R.layout.nordarex_fragment_insert_challenge, container, false);
        // With the send button hidden, entering six characters is the usual way a code gets sent.
        view.findViewById(R.id.button_insertchallenge_sendchallenge).setVisibility(View.GONE);

        //Phone
        String phoneDigits =NordaRex_UserPersistence.getInstance().getActiveUser().getUserPhone().replaceAll("[^\\d]", "");
        header = (TextView) view.findViewById(R.id.textView_insertChallengeFrag_helper);
        // The substring calls need at least two digits, or they throw
        // StringIndexOutOfBoundsException; the catch then leaves the header with the layout's own
        // text.
        try {
            // Under nine digits, the last two go into the formatted string resource. Otherwise
            // they are appended to the current header text; for example "(51) 99999-1234" gives
            // the digits "51999991234", so " x 34." is added.
            if (phoneDigits.length()<9) {
                header.setText(String.format(getContext().getString(R.string.challenge_phone_textheader), phoneDigits.substring(phoneDigits.length() - 2)));
            } else {
                header.setText(header.getText() + "x "+phoneDigits.substring(phoneDigits.length() - 2) + ".");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //Email
        TextView email = (TextView) view.findViewById(R.id.textview_insertchallengeFrag_email);
        email.setText(NordaRex_UserPersistence.getInstance().getUserEmail().replace("+@[A-Z0-9.-]+\\\\.[A-Z]{2,6}$","@"));


        inputField = (EditText) view.findViewById(R.id.contFragment_challengeField);
        resendSMS = (RelativeLayout) view.findViewById(R.id.continueRegistration_sendSMSButton);

        inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                // The pin form gets its normal background back before each edit, which removes the
                // error background set by shakeChallengeForm.
                view.findViewById(R.id.continueRegistration_pinForm).setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.nordarex_form_accountform_rounded));
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // This check runs after every edit, so any change that leaves six or more
                // characters sends the field's text.
                if (editable.toString().length() >= 6) {


                    // In this file the loader is hidden again only in the login-mode creation
                    // callback, in its finally block, and in onStart.
                    NordaRex_Lib4all.getInstance().showLoad(true);
                    hideSoftKeyboard();

                    // This completion runs after the server accepts the code in any of the four
                    // mode combinations below.
                    final Action0 action0 = new Action0() {
                        @Override
                        public void call() {
                            // The active card is set before refreshComponent, so the refresh
                            // already sees the default card; flushing and resetting follow.
                            NordaRex_Lib4all.setActiveCC(NordaRex_UserManager.getInstance().getDefaultUserCC());
                            NordaRex_Lib4all.getInstance().refreshComponent();
                            NordaRex_Lib4all.flushData();
                            NordaRex_Lib4all.getInstance().resetComponent();


                            //Is only login
                            if (NordaRex_Lib4all.getInstance().isOnlyLogin()) {
                                //if NordaRex_Lib4all callback
                                NordaRex_LoginCallback nordaRexLoginCallback = NordaRex_Lib4all.getInstance().getLoginCallback();

                                // If no login callback is registered, the login simply is not
                                // reported and the flow still goes on.
                                if (nordaRexLoginCallback != null) {
                                    nordaRexLoginCallback.onLogin(NordaRex_SessionToken.getSessionToken(), NordaRex_UserPersistence.getInstance().getUserEmail(), NordaRex_UserPersistence.getInstance().getUserPhone());
                                }

                                //is payment and login at same time
                                boolean addCCAndPay = NordaRex_Lib4all.isAddCCAndPay();
                                // With no card, this goes on to the add-card step. getActivity()
                                // must then be a NordaRex_ScreenManager, or the cast throws.
                                if (addCCAndPay) {
                                    //Complete handshake doesnt have any card, go to add card fragment.
                                    if (NordaRex_UserManager.getInstance().getUserCardList().isEmpty()) {
                                        ((NordaRex_ScreenManager) getActivity()).onRationaleButtonClicked();
                                        //Has card, go to checkout page.
                                    } else {
                                        // A user who already has a card just closes this screen.
                                        getActivity().finish();
                                    }
                                } else {
                                    getActivity().finish();
                                }


                            } else {
                                // The activity finishes first, and then the purchase starts from
                                // the stored component context rather than from this fragment's
                                // activity.
                                getActivity().finish();
                                NordaRex_Lib4all.getInstance().startPurchase(NordaRex_Lib4all.getComponentContext());
                            }
                        }
                    };


                    // The branches cover login or payment mode, each with either customer creation
                    // or login, and all four end in action0.
                    if (NordaRex_Lib4all.getInstance().isOnlyLogin()) {
                        if (completeCustomerCreation) {
                            //Login, complete creation
                            NordaRex_UserManager.getInstance().completeCustomerCreation(NordaRex_UserManager.getInstance().useTempToken(), editable.toString(), null, new Action0() {
                                @Override
                                public void call() {

                                    // Empty strings are the fallback if both fragment lookups
                                    // fail.
                                    String email = "";
                                    String phone = "";

                                    try {
                                        email = NordaRex_Lib4all.getInstance().getInitialFrag().getInsertedEmail();
                                        phone = NordaRex_Lib4all.getInstance().getInitialFrag().getInsertedPhone();
                                        NordaRex_UserPersistence.getInstance().setUserEmail(email);
                                        NordaRex_UserPersistence.getInstance().setUserPhone(phone);
                                    } catch (Exception e) {

                                        email = NordaRex_Lib4all.getInstance().getInitialLoginFrag().getInsertedEmail();
                                        phone = NordaRex_Lib4all.getInstance().getInitialLoginFrag().getInsertedPhone();
                                        // A return inside catch still runs the finally block, so
                                        // the values read from the login fragment are stored and
                                        // action0 still runs.
                                        return;
                                    } finally {
                                        NordaRex_UserPersistence.getInstance().setUserEmail(email);
                                        NordaRex_UserPersistence.getInstance().setUserPhone(phone);
                                        // Hiding the loader just before action0 means it is gone
                                        // when the activity finishes or moves to the add-card
                                        // step.
                                        NordaRex_Lib4all.getInstance().showLoad(false);
                                        action0.call();
                                    }
                                }
                            });
                        } else {
                            //Login, login
                            NordaRex_UserManager.getInstance().completeCustomerLogin(NordaRex_UserManager.getInstance().useTempToken(), editable.toString(), action0);
                        }

                    } else {
                        if (completeCustomerCreation) {
                            //Payment, complete creation
                            NordaRex_UserManager.getInstance().completeCustomerCreation(NordaRex_UserManager.getInstance().useTempToken(), editable.toString(), null, new Action0() {
                                @Override
                                public void call() {
                                    // The mode is read again when the callback runs, not taken
                                    // from the check done when the code was sent.
                                    if (NordaRex_Lib4all.getInstance().isOnlyLogin()) {

                                        String email = "";
                                        String phone = "";

                                        try {
                                            email = NordaRex_Lib4all.getInstance().getInitialFrag().getInsertedEmail();
                                            phone = NordaRex_Lib4all.getInstance().getInitialFrag().getInsertedPhone();
                                            NordaRex_UserPersistence.getInstance().setUserEmail(email);
                                            NordaRex_UserPersistence.getInstance().setUserPhone(phone);
                                        } catch (Exception e) {

                                            email = NordaRex_Lib4all.getInstance().getInitialLoginFrag().getInsertedEmail();
                                            phone = NordaRex_Lib4all.getInstance().getInitialLoginFrag().getInsertedPhone();

                                        } finally {
                                            NordaRex_UserPersistence.getInstance().setUserEmail(email);
                                            NordaRex_UserPersistence.getInstance().setUserPhone(phone);
                                            action0.call();
                                        }
                                    } else {
                                        // This needs at least one card in the manager's list by
                                        // the time the creation callback runs.
                                        final NordaRex_CreditCard firstCard = NordaRex_UserManager.getInstance().getUserCardList().get(0);
                                        // The first card is saved through the card manager first;
                                        // the user's email and phone are stored, and action0
                                        // called, only in its callback.
                                        NordaRex_CreditCardManager.getSharedInstance().addCardToPersistanceWithAction(firstCard.getCreditCardId(), new Action0() {
                                            @Override
                                            public void call() {
                                                String email = "";
                                                String phone = "";

                                                try {
                                                    email = NordaRex_Lib4all.getInstance().getInitialFrag().getInsertedEmail();
                                                    phone = NordaRex_Lib4all.getInstance().getInitialFrag().getInsertedPhone();
                                                    NordaRex_UserPersistence.getInstance().setUserEmail(email);
                                                    NordaRex_UserPersistence.getInstance().setUserPhone(phone);
                                                } catch (Exception e) {

                                                    email = NordaRex_Lib4all.getInstance().getInitialLoginFrag().getInsertedEmail();
                                                    phone = NordaRex_Lib4all.getInstance().getInitialLoginFrag().getInsertedPhone();
                                                    return;
                                                } finally {
                                                    NordaRex_UserPersistence.getInstance().setUserEmail(email);
                                                    NordaRex_UserPersistence.getInstance().setUserPhone(phone);
                                                    action0.call();
                                                }

                                            }
                                        });
                                    }
                                }
                            });
                        } else {
                            // In payment mode, a login hands action0 on directly, and action0 ends
                            // by starting the purchase.
                            NordaRex_UserManager.getInstance().completeCustomerLogin(NordaRex_UserManager.getInstance().useTempToken(), editable.toString(), action0);
                        }
                    }
                }
            }
        });

        // A tap anywhere on the root view hides the keyboard. The fragment's own field is used
        // because the parameter named view hides it.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(NordaRex_InsertChallengeFragment.this.view.getWindowToken(), 0);
            }
        });

        // The resend request goes out only from the dialog's click listener. The token name it
        // sends depends on the mode: "creationToken" or "loginToken".
        resendSMS.setVisibility(View.VISIBLE);
        resendSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NordaRex_Lib4all.getInstance().showDialog("Reenvio de código", "O código foi enviado para o telefone identificado.", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (completeCustomerCreation) {
                            NordaRex_UserManager.getInstance().resendSMS("creationToken");
                        } else {
                            NordaRex_UserManager.getInstance().resendSMS("loginToken");
                        }
                    }
                }, null);

            }
        });

        // Sending the code by email is offered only in login mode, and its completion action does
        // nothing.
        if (!completeCustomerCreation) {
            view.findViewById(R.id.continueRegistration_sendEmailButton).setVisibility(View.VISIBLE);
            view.findViewById(R.id.continueRegistration_sendEmailButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NordaRex_Lib4all.getInstance().showDialog("Reenvio de código", "O código foi enviado para o e-email vinculado a conta.", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // This uses getTempToken, while the submission paths use useTempToken.
                            NordaRex_UserManager.getInstance().sendLoginEmailWithAction(NordaRex_UserManager.getInstance().getTempToken(), new Action0() {
                                @Override
                                public void call() {

                                }
                            });
                        }
                    }, null);
                }
            });
        } else {
            view.findViewById(R.id.continueRegistration_sendEmailButton).setVisibility(View.GONE);
        }

        Button sendChallenge = (Button) view.findViewById(R.id.button_insertchallenge_sendchallenge);
        sendChallenge.setText("Criar conta");
        sendChallenge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String challenge = inputField.getText().toString();
                // The field is cleared before the length check. The clear fires the TextWatcher
                // with empty text, which resets the background but sends nothing, and
                // shakeChallengeForm then sets the error background.
                clearField();
                if (challenge.length()<6) {
                    shakeChallengeForm();
                    return;
                }

                NordaRex_Lib4all.getInstance().showLoad(true);


                // The completion for the button path is chosen by the mode at click time. Both
                // variants set the default card and refresh, and the payment variant also starts
                // the purchase.
                final Action0 action0;
                if (NordaRex_Lib4all.getInstance().isOnlyLogin()) {
                    action0 = new Action0() {
                        @Override
                        public void call() {
                            Log.d("insertchallenge", "finalizando acao");
                            NordaRex_Lib4all.setActiveCC(NordaRex_UserManager.getInstance().getDefaultUserCC());
                            NordaRex_Lib4all.getInstance().refreshComponent();
                            // This path finishes through NordaRex_Lib4all rather than through the
                            // fragment's activity, as the automatic path does.
                            NordaRex_Lib4all.getInstance().finish();
                        }
                    };
                } else {
                    action0 = new Action0() {
                        @Override
                        public void call() {
                            Log.d("insertchallenge", "finalizando acao");
                            NordaRex_Lib4all.setActiveCC(NordaRex_UserManager.getInstance().getDefaultUserCC());
                            NordaRex_Lib4all.getInstance().refreshComponent();
                            NordaRex_Lib4all.getInstance().finish();
                            NordaRex_Lib4all.getInstance().startPurchase(NordaRex_Lib4all.getComponentContext());
                        }
                    };
                }


                if (completeCustomerCreation) {
                    NordaRex_UserManager.getInstance().completeCustomerCreation(NordaRex_UserManager.getInstance().useTempToken(), challenge, null, new Action0() {
                        @Override
                        public void call() {
                            // Unlike the automatic path, this reads only the initial fragment and
                            // has no fallback to the login fragment.
                            String email = NordaRex_Lib4all.getInstance().getInitialFrag().getInsertedEmail();
                            String phone = NordaRex_Lib4all.getInstance().getInitialFrag().getInsertedPhone();
                            NordaRex_UserPersistence.getInstance().setUserEmail(email);
                            NordaRex_UserPersistence.getInstance().setUserPhone(phone);
                            if (NordaRex_Lib4all.getInstance().isOnlyLogin()) {
                                action0.call();
                            } else {
                                // The card saved here is the active user's default card, not the
                                // first entry of the manager's card list.
                                NordaRex_CreditCard creditCard = NordaRex_UserPersistence.getInstance().getActiveUser().getDefaultCC();
                                NordaRex_CreditCardManager.getSharedInstance().addCardToPersistanceWithAction(creditCard.getCreditCardId(), new Action0() {
                                    @Override
                                    public void call() {
                                        String email = NordaRex_Lib4all.getInstance().getInitialFrag().getInsertedEmail();
                                        String phone = NordaRex_Lib4all.getInstance().getInitialFrag().getInsertedPhone();
                                        NordaRex_UserPersistence.getInstance().setUserEmail(email);
                                        NordaRex_UserPersistence.getInstance().setUserPhone(phone);
                                        action0.call();
                                    }
                                });
                            }
                        }
                    });
                } else {
                    NordaRex_UserManager.getInstance().completeCustomerLogin(NordaRex_UserManager.getInstance().useTempToken(), challenge, action0);
                }

            }
        });

        // The font is applied recursively to every TextView in the inflated tree.
        overrideFonts(getContext(), view);

        return view;
    }

    @Override
    public void onResume() {
        // The field is cleared on each resume, so a user coming back sees an empty code field.
        clearField();
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Hides any loader still showing once the fragment becomes visible.
        NordaRex_Lib4all.getInstance().showLoad(false);
    }

    /**
     * This needs onCreateView to have set inputField. Clearing the text also fires the
     * TextWatcher, which resets the form background.
     */
    public void clearField() {
        inputField.getText().clear();
         inputField.clearComposingText();
        inputField.invalidate();
    }

    @Override
    public void onDetach() {
        // This relies on view and inputField having been set by onCreateView before the fragment
        // detaches.
        clearField();
        super.onDetach();

        view.invalidate();
    }

    /**
     * If no view in the activity has focus, the keyboard is left as it is.
     */
    public void hideSoftKeyboard() {
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Call this before the view is created, because onCreateView reads the flag to show or hide
     * the email button; the click handlers read it again when they fire.
     */
    public void setCompleteCustomerCreation(boolean completeCustomerCreation) {
        this.completeCustomerCreation = completeCustomerCreation;
    }

    /**
     * Codes longer than six characters are ignored. Exactly six, such as "123456", reach the
     * TextWatcher and are sent automatically, while shorter codes are only shown.
     */
    public void insertChallenge(String challenge) {
        if (challenge.length()<=6) {
            inputField.setText(challenge);
        }
    }

    /**
     * The error background lasts until the next edit, when beforeTextChanged puts the normal one
     * back.
     */
    public void shakeChallengeForm() {
        clearField();
        view.findViewById(R.id.continueRegistration_pinForm).setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.nordarex_form_accountform_rounded_error));
    }

    /**
     * Each recursive call has its own try, so a failure on one view does not stop its siblings.
     * Errors are dropped silently, and a new Typeface is created for each TextView.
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
}
