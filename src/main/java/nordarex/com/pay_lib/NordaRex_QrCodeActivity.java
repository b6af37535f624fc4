/*
 * Reads the three extras and builds the customer's query string from the active user's session id,
 * the current session token and the default card's id. It joins all of this behind the
 * "X_OFFLINE_" prefix with underscores and draws the Base64 of the result as a QR code. showQrCode
 * is static and works with any ImageView.
 */
package nordarex.com.pay_lib;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import nordarex.com.pay_lib.utils.NordaRex_OfflineUtils;

import java.nio.charset.Charset;

/**
 * Shows the offline payment code of NordaRexPayment.generateAndShowOfflineQrCode (extras
 * qrcode_ec, qrcode_transactionId, qrcode_amount). The code is the Base64 of
 * "X_OFFLINE_transactionId_amount_ec_query", the fields that NordaRexPayment.unwrapBase64OfflineQrCode
 * reads back at positions 2, 3 and 4, followed by the customer's NordaRex_OfflineUtils query string
 * (session id, and the encrypted session token, default card, transaction and amount).
 */
public class NordaRex_QrCodeActivity extends AppCompatActivity {

    public static final String EXTRA_EC = "qrcode_ec";
    public static final String EXTRA_TRANSACTION_ID = "qrcode_transactionId";
    public static final String EXTRA_AMOUNT = "qrcode_amount";
    /**
     * Requested side length in pixels. showQrCode sizes the bitmap from the matrix it gets back,
     * not from this value.
     */
    private static final int QR_SIZE = 512;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nordarex_activity_qr_code);

        String ec = getIntent().getStringExtra(EXTRA_EC);
        String transactionId = getIntent().getStringExtra(EXTRA_TRANSACTION_ID);
        String amount = getIntent().getStringExtra(EXTRA_AMOUNT);

        // Expects an active user, a session token and a default card to exist. The transaction id
        // and amount are also written inside the query string.
        String query = NordaRex_OfflineUtils.create(NordaRex_UserPersistence.getInstance().getActiveUser().getSessionId())
                .putSessionToken(NordaRex_SessionToken.getSessionToken())
                .putCardID(NordaRex_UserManager.getInstance().getDefaultUserCC().getCreditCardId())
                .putTransactionID(transactionId)
                .putAmount(amount)
                .generateQueryString();
        // The underscore is the separator. E.g. transaction "T1", amount "1000", ec "E9" and query
        // "q" give "X_OFFLINE_T1_1000_E9_q", which splits into X, OFFLINE, T1, 1000, E9 and q at
        // positions 0 to 5.
        String code = "X_OFFLINE_" + transactionId + "_" + amount + "_" + ec + "_" + query;

        // Encodes the UTF-8 bytes with NO_WRAP, so the Base64 is one line with no newline inside
        // the QR content.
        showQrCode((ImageView) findViewById(R.id.qrCode_image), Base64.encodeToString(code.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP));
    }

    /**
     * Draws content as a black on white QR code into the image view. An encoding failure leaves
     * the view empty.
     */
    public static void showQrCode(ImageView image, String content) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE);
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Row-major order: pixel (x, y) sits at index y * width + x, and setPixels
                    // gets width as its stride to match.
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            image.setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }
}
