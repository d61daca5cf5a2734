package cw.cex.ui;

import com.cwits.cex.module.R;

/**
 * Dialog-styled guidance for an insurance claim: the survey pop screen with the claim texts.
 */
public class InsuranceClaimsPopActivity extends InsuranceSurveyPopActivity {

	@Override
	int titleId() {
		return R.string.insurance_claims;
	}

	@Override
	int textId() {
		return R.string.insurance_claims_text;
	}
}
