// Stand-in for libzxing's scan screen (com.jwsd.libzxing.CaptureActivity): there is no camera here,
// so the code is given to it as text (typed into its field) and "OK" hands that text back as the
// scan's result; Back cancels the scan.
package com.jwsd.libzxing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class CaptureActivity extends Activity {
    static final String EXTRA_RESULT = "com.jwsd.libzxing.Result";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final EditText code = new EditText(this);
        code.setHint("QR code text");
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> {
            if (!TextUtils.isEmpty(code.getText())) {
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_RESULT, code.getText().toString()));
                finish();
            }
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(code);
        layout.addView(ok);
        setContentView(layout);
    }
}
