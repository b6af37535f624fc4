/*
 * Acts as a manual test bench: onCreate wires all twelve buttons to one listener, and onClick
 * picks the library call by the clicked view's id, reading the trimmed text field once for
 * whichever call needs it. Answers come back through callbacks built in place or by answer() and
 * failure(). All of them end in show(), which replaces the single output text, so only the latest
 * answer is visible. Any exception thrown directly by a call is caught and shown the same way.
 */
package nordarex.com.pay_lib.example;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import nordarex.com.pay_lib.NordaRexPayment;
import nordarex.com.pay_lib.NordaRex_LoginCallback;
import nordarex.com.pay_lib.NordaRex_PickCardCallback;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.profileOptionsFlux.NordaRex_ProfileOptions;
import nordarex.com.pay_lib.utils.NordaRex_QRCodeQueryUtil;

import java.util.HashMap;

import retrofit2.Response;

import rx.functions.Action1;

/**
 * Example host screen of the payment library: each button makes one of the library's public calls
 * the way an app would (login with a callback, pick a card, the account screens, paying a QR code,
 * showing an offline QR code, paying a debt, the help chat and the account data calls), and the
 * answer is written below the buttons. The text field gives the QR code, the debt page address,
 * the transaction of the offline code or the new full name.
 */
public class NordaRex_ExampleActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String MERCHANT = "Loja Exemplo";
    /**
     * Sent as 1000 cents, that is 10.00 in the currency's main unit.
     */
    private static final int OFFLINE_AMOUNT = 1000; // cents

    private EditText input;
    private TextView output;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nordarex_activity_example);
        input = (EditText) findViewById(R.id.example_input);
        output = (TextView) findViewById(R.id.example_output);
        // Every id here must exist in the layout; a missing one makes findViewById return null and
        // the setOnClickListener call throw.
        int[] buttons = {R.id.example_login, R.id.example_pickCard, R.id.example_userScreen, R.id.example_statements,
                R.id.example_qrPay, R.id.example_offlineQr, R.id.example_debt, R.id.example_help,
                R.id.example_getUser, R.id.example_updateUser, R.id.example_preference, R.id.example_persistedUser};
        for (int id : buttons) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Read for every button, though only the QR, offline QR, debt and update buttons use it;
        // trimming drops spaces pasted around a code or address.
        String text = input.getText().toString().trim();
        try {
            if (id == R.id.example_login) {
                // The callback shows the e-mail and phone only; the session token it also receives
                // is not displayed.
                NordaRexPayment.login(this, new NordaRex_LoginCallback() {
                    @Override
                    public void onLogin(String sessionToken, String email, String phone) {
                        show("Conectado: " + email + " " + phone);
                    }
                });
            } else if (id == R.id.example_pickCard) {
                NordaRexPayment.pickCreditCard(this, true, false, new NordaRex_PickCardCallback() {
                    @Override
                    public void callBack(String cardId) {
                        show("Cartão escolhido: " + cardId);
                    }
                });
            } else if (id == R.id.example_userScreen) {
                NordaRexPayment.showUserScreen(this);
            } else if (id == R.id.example_statements) {
                NordaRexPayment.showUserScreen(this, NordaRex_ProfileOptions.RECEIPT);
            } else if (id == R.id.example_qrPay) {
                // The text is checked first, so anything that isn't a library QR code ends in a
                // message instead of reaching handleQRCode.
                if (NordaRex_QRCodeQueryUtil.isNordaRexQRCode(text)) {
                    NordaRex_QRCodeQueryUtil.handleQRCode(text, this);
                } else {
                    show("QR code não reconhecido");
                }
            } else if (id == R.id.example_offlineQr) {
                // The merchant name and amount are fixed; only the transaction comes from the text
                // field.
                NordaRexPayment.generateAndShowOfflineQrCode(this, MERCHANT, text, OFFLINE_AMOUNT);
            } else if (id == R.id.example_debt) {
                NordaRexPayment.startDebtPayment(this, text);
            } else if (id == R.id.example_help) {
                NordaRexPayment.showInAppHelpChat(this);
            } else if (id == R.id.example_getUser) {
                // The array lists the fields asked for; the answer is shown as its JSON text.
                NordaRexPayment.getUpdatedUser(new String[]{"fullName", "emailAddress", "phoneNumber"}, new Action1<JsonObject>() {
                    @Override
                    public void call(JsonObject user) {
                        show(user.toString());
                    }
                }, failure());
            } else if (id == R.id.example_updateUser) {
                HashMap<String, String> data = new HashMap<>();
                // An empty text field still sends fullName, with an empty value.
                data.put("fullName", text);
                NordaRexPayment.updateUserData(data, answer("Nome alterado"), failure());
            } else if (id == R.id.example_preference) {
                HashMap<String, Boolean> preferences = new HashMap<>();
                // Always sets this one preference to true.
                preferences.put("getEmailExtracts", true);
                NordaRexPayment.setUserPreference(preferences, answer("Extratos por e-mail ativados"), failure());
            } else if (id == R.id.example_persistedUser) {
                // Returns at once, with no callback, so the text is set within the same click.
                show(NordaRexPayment.getPersistedUser().toString());
            }
        } catch (Exception e) {
            // login and showUserScreen refuse a call in the wrong state (logged in / logged out)
            show(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    /**
     * Builds the callback for calls that answer with an empty body: any 2xx status shows done, and
     * other statuses show the code, for example a 404 shows "Erro 404".
     */
    private Action1<Response<Void>> answer(final String done) {
        return new Action1<Response<Void>>() {
            @Override
            public void call(Response<Void> response) {
                show(response.isSuccessful() ? done : "Erro " + response.code());
            }
        };
    }

    /**
     * Used for every call that can fail before an HTTP answer exists; the throwable's message is
     * shown, and a throwable without one prints as "Erro: null".
     */
    private Action1<Throwable> failure() {
        return new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                show("Erro: " + throwable.getMessage());
            }
        };
    }

    private void show(String text) {
        output.setText(text);
    }
}
