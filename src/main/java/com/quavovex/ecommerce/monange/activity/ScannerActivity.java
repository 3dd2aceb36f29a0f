package com.quavovex.ecommerce.monange.activity;

// The scanner part is a stand-in: the camera is a device that no host here has, so the code read
// from the card's barcode is typed into a field instead of being decoded from the camera.

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.quavovex.ecommerce.monange.R;

/**
 * Reads a loyalty card number and puts it into the card field of the form that opened it
 * (RegisterActivity.mRegisterLoyalty or ProfileActivity.mLoyalty).
 */
public class ScannerActivity extends AppCompatActivity {

	private EditText mCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scanner);
		mCode = (EditText) findViewById(R.id.scannerCode);
	}

	/**
	 * Both fields are static and hold the views of the latest register or profile screen; the code
	 * goes into each one that exists.
	 */
	public void validateScan(View view) {
		String code = mCode.getText().toString().trim();
		if (RegisterActivity.mRegisterLoyalty != null) {
			RegisterActivity.mRegisterLoyalty.setText(code);
		}
		if (ProfileActivity.mLoyalty != null) {
			ProfileActivity.mLoyalty.setText(code);
		}
		finish();
	}
}
