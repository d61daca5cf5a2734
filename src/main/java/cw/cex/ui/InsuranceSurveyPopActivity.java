/*
 * Shows a popup screen whose title and body text come from titleId and textId, and finishes when
 * the close button is tapped; a subclass changes only those two string IDs.
 */
package cw.cex.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cwits.cex.module.R;

/**
 * Dialog-styled guidance for an insurance survey: title, text and a close button.
 */
public class InsuranceSurveyPopActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.insurance_pop);
		setTitle(titleId());
		((TextView) findViewById(R.id.pop_text)).setText(textId());
		findViewById(R.id.pop_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * InsuranceClaimsPopActivity overrides this and textId; onCreate reads both once, during
	 * setup.
	 */
	int titleId() {
		return R.string.insurance_survey;
	}

	int textId() {
		return R.string.insurance_survey_text;
	}
}
