/*
 * Only displays: the text from the extra is handed to NordaRex_QrCodeActivity.showQrCode with the
 * layout's image view, and nothing is sent back to the caller.
 */
package nordarex.com.pay_lib.offlinePaymentFlux;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import nordarex.com.pay_lib.NordaRex_QrCodeActivity;
import nordarex.com.pay_lib.R;

/**
 * Shows the payment confirmation that the server returned (extra qrcode_content, the
 * transactionConfirmation JSON as text) as a QR code.
 */
public class NordaRex_showQRCode extends AppCompatActivity {

    /**
     * The key callers use to put the text into the intent.
     */
    public static final String EXTRA_CONTENT = "qrcode_content";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nordarex_activity_qr_code);
        NordaRex_QrCodeActivity.showQrCode((ImageView) findViewById(R.id.qrCode_image), getIntent().getStringExtra(EXTRA_CONTENT));
    }
}
