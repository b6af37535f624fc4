package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Stand-in for the camera scanner of ZXing's Barcode Scanner (com.google.zxing.client.android.
 * CaptureActivity, in no served package; the camera is a device). The code is typed in place of
 * being read, and "OK" hands it back as SCAN_RESULT for the SCAN action, as the scanner does.
 */
public class CaptureActivity extends Activity {
	private static final String SCAN = "com.google.zxing.client.android.SCAN";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final EditText edCodigo = new EditText(this);
		edCodigo.setHint("Código");
		Button btOk = new Button(this);
		btOk.setText("OK");
		btOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (SCAN.equals(getIntent().getAction())) {
					// Only SCAN_RESULT is put in the result, whereas ZXing's scanner also returns
					// the code's format as SCAN_RESULT_FORMAT, among other extras.
					setResult(RESULT_OK, new Intent(SCAN).putExtra("SCAN_RESULT", edCodigo.getText().toString()));
				}
				finish();
			}
		});
		LinearLayout ln = new LinearLayout(this);
		ln.setOrientation(LinearLayout.VERTICAL);
		ln.addView(edCodigo);
		ln.addView(btOk);
		setContentView(ln);
	}
}
