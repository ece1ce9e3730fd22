/*
 * Loads the terms page from the "URL" extra into a WebView that fills the space above an optional
 * accept and decline button pair. Each button sets its result code and finishes, so the caller
 * gets the answer through onActivityResult.
 */
package br.com.ralratro.mobitsplaza;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import app.shared.common.core.BaseActivity;
import app.shared.common.core.R;

/**
 * The terms of use at the URL extra; unless VERTERMO (view only) is set, accept answers RESULT_OK
 * and decline RESULT_CANCELED.
 */
public class TermoDeUsoActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		WebView page = new WebView(this);
		page.loadUrl(getIntent().getStringExtra("URL"));
		// Height 0 with weight 1 lets the WebView take whatever room the buttons leave.
		layout.addView(page, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		// With VERTERMO true the layout holds only the WebView, and leaving gives the default
		// RESULT_CANCELED.
		if (!getIntent().getBooleanExtra("VERTERMO", false)) {
			layout.addView(answerButton(R.string.aceitar, RESULT_OK));
			layout.addView(answerButton(R.string.recusar, RESULT_CANCELED));
		}
		setContentView(layout);
	}

	private Button answerButton(int text, int result) {
		Button button = new Button(this);
		button.setText(text);
		button.setOnClickListener(v -> {
			setResult(result);
			finish();
		});
		return button;
	}
}
