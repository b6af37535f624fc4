/*
 * Screen for adding a new payment card, hosting two child fragments: one for extra user data and
 * one for the card form. A CPF/CNPJ field or a birth date field is only required when the active
 * user lacks that value and the matching fraud rule is on. On the add button, the needed fields
 * are validated, sent with NordaRexPayment.updateUserData and stored locally, and then addCC runs.
 * addCC checks the form with ccIsValid, then chains three async steps: send the card to the vault,
 * register it with the temporary vault token, and persist the newest card in the user's list. Only
 * after the last step succeeds does it pop back to the host's card list. One loading overlay is
 * started on click and stopped on each failure branch and on final success.
 */
package nordarex.com.pay_lib;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import nordarex.com.pay_lib.utils.NordaRex_AcceptPaymentTypesUtil;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

import retrofit2.Response;

import rx.functions.Action0;
import rx.functions.Action1;

public class NordaRex_AddCCFragment extends Fragment {

    /**
     * Computed in onCreateView from the active user and the fraud-rule flags. They decide both
     * which fields the data child is built for and which fields are validated on click.
     */
    private boolean needsCPF, needsBirtdate;
    private View view;
    private NordaRex_AdditionalDataFragment additionalDataFrag;
    private NordaRex_ContinueRegistrationFragment contRegFrag;
    /**
     * Brand ids the app accepts. They are loaded in the constructor and reloaded on every
     * ccIsValid call.
     */
    private ArrayList<Integer> acceptedCards = new ArrayList<Integer>();
    /**
     * Accepted payment types, loaded lazily from NordaRex_Lib4all by the first ccIsValid call that
     * finds the list empty.
     */
    private ArrayList<PAYTYPE> paytypes = new ArrayList<PAYTYPE>();

    public NordaRex_AddCCFragment() {
        acceptedCards = NordaRex_AcceptPaymentTypesUtil.getInstance().getBrandIds();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.nordarex_fragment_add_cc, container, false);


        try {
            ((AppCompatActivity) getActivity()).getSupportActionBar().show();
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Adicione um novo cartão");
        } catch (Exception e) {e.printStackTrace();}


        needsCPF = NordaRex_UserPersistence.getInstance().getActiveUser().getUserCPF() == null && NordaRex_Lib4all.isCpfFraudRule();
        needsBirtdate = NordaRex_UserPersistence.getInstance().getActiveUser().getUserBirthDate() == null && NordaRex_Lib4all.isBirthdateFraudRule();

        // After recreation the child fragment manager still holds the earlier children, so they
        // are looked up instead of added again. Adding them anew would stack duplicate fragments
        // in the same containers.
        if (getChildFragmentManager().findFragmentById(R.id.ccforms_addcardfragment) instanceof NordaRex_ContinueRegistrationFragment) {
            additionalDataFrag = (NordaRex_AdditionalDataFragment) getChildFragmentManager().findFragmentById(R.id.userData_addcardfragment);
            contRegFrag = (NordaRex_ContinueRegistrationFragment) getChildFragmentManager().findFragmentById(R.id.ccforms_addcardfragment);
        } else {
            additionalDataFrag = NordaRex_AdditionalDataFragment.newInstance(false, needsCPF, needsBirtdate);
            contRegFrag = NordaRex_ContinueRegistrationFragment.newInstance(true);

            // Both children are added in one transaction so they appear together.
            getChildFragmentManager().beginTransaction().add(R.id.userData_addcardfragment, additionalDataFrag).add(R.id.ccforms_addcardfragment, contRegFrag).commit();
        }

        view.findViewById(R.id.button_addcard_addnewcard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The overlay covers the activity's decor view and must be stopped on every branch
                // below. Each early return and each async callback calls load.stop().
                final NordaRex_LoadingAnimation load = new NordaRex_LoadingAnimation(getContext(), (ViewGroup) getActivity().getWindow().getDecorView());
                load.start();


                View view = getActivity().getCurrentFocus();
                // Hide the soft keyboard if a view currently has focus
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }


                // Collects only values that passed validation. The keys "cpf" and "birthdate" are
                // read back after the server call to update local persistence.
                final HashMap<String, String> userData = new HashMap<>();

                // Validation stops at the first invalid field. An invalid CPF/CNPJ shows a dialog
                // and returns before the birth date is checked.
                if (needsCPF) {
                    // Clears any highlight left from an earlier attempt before checking again.
                    additionalDataFrag.unHoverCPF();
                    if (!additionalDataFrag.isValidCpfCnpj()) {
                        additionalDataFrag.hoverCPF();
                        NordaRex_Lib4all.getInstance().showLoad(false);
                        new AlertDialog.Builder(getContext())
                                .setTitle("Atenção")
                                .setMessage("Favor inserir um CPF ou CNPJ válido para completar seu cadastro.")
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .setIcon(R.drawable.nordarex_logo_4all)
                                .show();
                        load.stop();
                        return;
                    } else {
                        userData.put("cpf", additionalDataFrag.getCPFValues());
                    }
                }

                if (needsBirtdate) {
                    additionalDataFrag.unHoverBirthdate();
                    if (!additionalDataFrag.isValidBirthdate()) {
                        additionalDataFrag.hoverBirthdate();
                        NordaRex_Lib4all.getInstance().showLoad(false);
                        new AlertDialog.Builder(getContext())
                                .setTitle("Atenção")
                                .setMessage("Favor inserir uma data de nascimento válida para completar seu cadastro.")
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .setIcon(R.drawable.nordarex_logo_4all)
                                .show();
                        load.stop();
                        return;
                    } else {
                        userData.put("birthdate", additionalDataFrag.getFormatedBirtdate());
                    }
                }

                // The server is only called when there is something to send. For example, a user
                // who has a CPF but needs a birth date sends only {birthdate}, and
                // userData.get("cpf") then passes null to updateUserInfos.
                if (!userData.isEmpty()) {

                    NordaRexPayment.updateUserData(userData, new Action1<Response<Void>>() {
                        @Override
                        public void call(Response<Void> voidResponse) {
                            // The local user record is updated only after the server accepts the
                            // data. The card flow then continues with the same overlay.
                            NordaRex_UserPersistence.getInstance().updateUserInfos(userData.get("cpf"), userData.get("birthdate"));
                            addCC(load);

                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(final Throwable throwable) {
                            load.stop();
                            throwable.printStackTrace();

                            try {
                                // Expects a Retrofit HttpException whose error body is JSON
                                // holding error.message. Any other throwable or body shape throws
                                // inside the try and falls through to the generic connection
                                // dialog.
                                JSONObject json = new JSONObject(((retrofit2.adapter.rxjava.HttpException) throwable).response().errorBody().string());
                                new AlertDialog.Builder(getContext())
                                        .setTitle("Erro ao adicionar os dados do usuário")
                                        .setMessage(json.getJSONObject("error").get("message").toString())
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .setIcon(R.drawable.nordarex_logo_4all)
                                        .show();
                            } catch (Exception e) {
                                e.printStackTrace();
                                new AlertDialog.Builder(getContext())
                                        .setTitle("Erro ao se conectar com o servidor")
                                        .setMessage("Verifique sua conexão")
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

                } else {
                    addCC(load);
                }


            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        overrideFonts(getContext(), view);
    }

    /**
     * When the form is invalid, only the overlay is stopped here, because ccIsValid has already
     * shown any dialog and shaken the form. When it is valid, the vault call is the first of three
     * chained steps, and each later step starts only from the previous step's success callback.
     */
    private void addCC(final NordaRex_LoadingAnimation load){
        if (!ccIsValid(contRegFrag.getCCValues(), contRegFrag.getCVV(), contRegFrag.getCcType()))
            load.stop();
        else
            NordaRex_CreditCardManager.getSharedInstance().sendCardToVaultWithAction(NordaRex_SessionToken.getSessionToken(), contRegFrag.getCCValues(), contRegFrag.getCVV(),new Action0() {
                @Override
                public void call() {

                    // Runs only after the vault step succeeds, using the temporary vault token the
                    // card manager kept from that step.
                    NordaRex_CreditCardManager.getSharedInstance().addCreditCardWithAction(NordaRex_SessionToken.getSessionToken(), NordaRex_CreditCardManager.getSharedInstance().getTempVaultToken(), false, new Action0() {
                        @Override
                        public void call() {
                            // Treats the card just registered as the last entry in the user's card
                            // list and persists it by that id.
                            NordaRex_CreditCardManager.getSharedInstance().addCardToPersistanceWithAction(NordaRex_UserManager.getInstance().getUserCardList().get(NordaRex_UserManager.getInstance().getUserCardList().size() - 1).getCreditCardId(), new Action0() {
                                @Override
                                public void call() {

                                    load.stop();

                                    // Returns to whichever card-list host opened this screen,
                                    // setting the addedCard extra on the activity's intent. Any
                                    // other host gets no navigation, only the stopped overlay.
                                    if (getActivity() instanceof NordaRex_CreditCardListManager) {
                                        getActivity().getIntent().putExtra("addedCard", true);
                                        getActivity().getSupportFragmentManager().popBackStack();
                                        ((NordaRex_CreditCardListManager) getActivity()).showCardLists();
                                    } else if (getActivity() instanceof NordaRex_ConfigManagerActivity) {
                                        getActivity().getIntent().putExtra("addedCard", true);
                                        getActivity().getSupportFragmentManager().popBackStack();
                                        ((NordaRex_ConfigManagerActivity) getActivity()).showCardLists(false);
                                    }
                                }
                            }, new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    load.stop();
                                    // The fragment may already be detached when the request fails,
                                    // and without a host there is no context to show the message.
                                    if (getActivity() == null) return;
                                    NordaRex_SystemUtils.showThrowableMessage(throwable, getContext());
                                }
                            });
                        }
                    }, new Action0() {
                        @Override
                        public void call() {
                            // A registration failure shakes the card form and shows a generic
                            // error dialog.
                            load.stop();
                            contRegFrag.shakeCCForms();

                            new AlertDialog.Builder(getContext())
                                    .setTitle("Erro ao adicionar cartão")
                                    .setMessage("Por favor, verifique sua conexão e/ou os dados inseridos.")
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
            }, new Action0() {
                @Override
                public void call() {
                    // Any exception from shaking the form or building the dialog is only logged.
                    try {
                        load.stop();
                        contRegFrag.shakeCCForms();
                        new AlertDialog.Builder(getContext())
                                .setTitle("Erro ao adicionar cartão")
                                .setMessage("Por favor, verifique sua conexão e/ou os dados inseridos.")
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .setIcon(R.drawable.nordarex_logo_4all)
                                .show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            },getActivity());

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Restores the card-list title when leaving. The try absorbs a host that is not an
        // AppCompatActivity or has no support action bar.
        try {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Meus cartões");
        } catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Every rule is evaluated before returning, so the form shakes once at the end. The brand
     * dialog appears only if the basic fields were all filled, and the pay-type dialog only if the
     * brand also passed, so at most one dialog shows.
     */
    private boolean ccIsValid(NordaRex_CreditCard auxCC,String cvv, int ccType){

        // An empty expiration date, holder name, number or CVV fails silently, with only the shake
        // at the end.
        boolean okFields = true;


        /*
        Verificando se a data de validade está preenchida
         */
        if(auxCC.getCredicardExpirationDate().length() <=0)
            okFields = false;

        if(auxCC.getCardHolderName().length() <=0)
            okFields = false;

        if(auxCC.getCreditCardNumber().length() <=0)
            okFields = false;

        if(cvv.length()<=0)
            okFields = false;

        // Any type above 3 is rejected. For example, ccType 4 with every field filled returns
        // false with no dialog.
        if(ccType>3)
            okFields =false;

        // Fetched only while the list is empty, so an empty result is fetched again on the next
        // call.
        if(paytypes.size() ==0)
            paytypes = NordaRex_Lib4all.getPaymentType();

        // Reloaded on each call, so any change to the accepted brands since construction is taken
        // into account.
        acceptedCards = NordaRex_AcceptPaymentTypesUtil.getInstance().getBrandIds();

        /*
        Verificando se a bandeira do cartao e aceita pela aplicacao
        */
        if(!acceptedCards.contains(auxCC.getBrandId())){
            if (okFields) {
                Log.d("add cc frag", "tipo de cartao nao aceito pela aplicacao ----> " + auxCC.getBrandId());
                AlertDialog d1 = new AlertDialog.Builder(getContext())
                        .setTitle("Aviso Importante")
                        .setMessage("Este cartão não é aceito neste aplicativo, por favor escolha outro cartão.")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setIcon(R.drawable.nordarex_logo_4all)
                        .create();
                d1.show();
            }
            okFields = false;
        }

        if(!paytypes.contains(auxCC.getPaytype())){
            if (okFields) {
                AlertDialog d = new AlertDialog.Builder(getContext())
                        .setTitle("Aviso Importante")
                        .setMessage("Modo de pagamento não é aceito para essa transação, por favor escolha outro cartão.")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setIcon(R.drawable.nordarex_logo_4all)
                        .create();
                d.show();
            }
            okFields = false;
        }

        if (!okFields)
            contRegFrag.shakeCCForms();
        return okFields;
    }

    /**
     * Walks the view tree depth-first and gives every TextView, including subclasses such as
     * buttons and edit texts, the bundled font. Each call has its own try, so a failure on one
     * view is logged and the loop continues with its siblings.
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
