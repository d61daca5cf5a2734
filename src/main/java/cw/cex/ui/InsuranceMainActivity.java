/*
 * Insurance service menu: two tiles place a call to a number from the connection director with a
 * fallback, and two open pop-up activities. The title's info button opens HelpActivity with no
 * anchor, and the manage button opens the multi-user screen. It also implements IModuleManager,
 * reporting its icon, localised name and class so it can be listed as a module. The background
 * image comes from the shared BitmapCache, which is cleared in onDestroy.
 */
package cw.cex.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cwits.cex.module.R;

import cw.cex.integrate.CEXContext;
import cw.cex.ui.ModuleManager.IModuleManager;
import cw.cex.ui.multiuser.MuiltManageActivity;
import cw.cex.ui.util.BitmapCache;

public class InsuranceMainActivity extends Activity implements View.OnClickListener,IModuleManager{
	private ImageButton btnHomes ;	
	private ImageButton btnExplain ;	
	private LinearLayout mbtnRequest;
	private LinearLayout mbtnConsulting;
	private LinearLayout mbtnSurvey;
	private LinearLayout mbtnClaims;
	protected static final String TAG = "cameraTools";
	private ImageButton btnManage;
	private BitmapCache mBmpCache = null;
	
	public PopupWindow mPopupWindow = null;
	public PopupWindow mSurveyPopupWindow = null;
	public PopupWindow mClaimsPopupWindow = null;
	View mview   = null ;
	
	@Override
	public void onClick(View v) {
		// All four tiles and the back button share this listener, so it dispatches on the view id.
		int id = v.getId();
		if(id == R.id.btnBack)
		{
			finish();
		}
		else if(id == R.id.btn_insurance_request)
		{
			String phoneNumber = CEXContext.getConnectionDirector().getInsuranceSellingNumber();
			// A null or empty selling number falls back to the global service center number.
			if(null==phoneNumber || phoneNumber.length() ==0)
			phoneNumber = CEXContext.getGlobalConfig().getServiceCenterNumber();
			phone(phoneNumber);
		}
		else if(id == R.id.btn_insurance_consulting)
		{
			String phoneNumber = CEXContext.getConnectionDirector().getInsuranceReportNumber();
			// A null or empty report number falls back to a fixed number.
			if(null==phoneNumber || phoneNumber.length() ==0)
				phoneNumber = "95519";
			phone(phoneNumber);
		}
		
		else if(id == R.id.btn_insurance_survey)
		{
			  Intent it=new Intent();
			  it.setClass(this, InsuranceSurveyPopActivity.class);
			  startActivity(it);
		}
		else if(id == R.id.btn_insurance_claims)
		{
			  Intent it=new Intent();
			  it.setClass(this, InsuranceClaimsPopActivity.class);
			  startActivity(it);
		}
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.insurance_main);
		

		ImageView backgroundImg = (ImageView)findViewById(R.id.insurance_main_background_image);
		
		mBmpCache = BitmapCache.getInstance();
		mBmpCache.getBitmap(R.drawable.car_insurance_service_bg, this,  460, 548);			
		// The background is requested at 460 by 548 from the cache, with the same id and size as
		// the call above.
		Bitmap bitmap = mBmpCache.getBitmap(R.drawable.car_insurance_service_bg, this, 460, 548);
		backgroundImg.setImageBitmap(bitmap);
		((TextView)findViewById(R.id.TextTitle)).setText(this.getResources().getString(R.string.insurance_service));
			mbtnRequest=(LinearLayout)findViewById(R.id.btn_insurance_request);
			mbtnConsulting=(LinearLayout)findViewById(R.id.btn_insurance_consulting);
			mbtnSurvey=(LinearLayout)findViewById(R.id.btn_insurance_survey);
			mbtnClaims=(LinearLayout)findViewById(R.id.btn_insurance_claims);
			mbtnRequest.setOnClickListener(this);
			mbtnConsulting.setOnClickListener(this);
			mbtnSurvey.setOnClickListener(this);
			mbtnClaims.setOnClickListener(this);
		btnHomes = (ImageButton)findViewById(R.id.btnBack);
		btnHomes.setOnClickListener(this);
		
		// The title bar's home button is reused here as an info button that opens help.
		btnExplain = (ImageButton)findViewById(R.id.btnHome); 
		btnExplain.setVisibility(View.VISIBLE);
		btnExplain.setImageResource(R.drawable.ic_title_btn_info);
		btnExplain.setOnClickListener(new View.OnClickListener() {

			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(InsuranceMainActivity.this, HelpActivity.class);
				// An empty anchor makes HelpActivity leave anchorPoint empty and append nothing to
				// the page URL.
				intent.putExtra("anchor", "");
				startActivity(intent);
			}
		});
		
		btnManage = (ImageButton)findViewById(R.id.btn_manage_muiltuser);
		btnManage.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						showMuiltUserWindow();
					}
		});
	}
	
	protected void onDestroy() {
		super.onDestroy();
		// clearCache acts on the shared singleton instance, not on a copy owned by this screen.
		if(mBmpCache!=null)
		{
			mBmpCache.clearCache();
			mBmpCache = null;
		}
		
		
	}

	/**
	 * ACTION_CALL places the call without a dialer confirmation and needs the CALL_PHONE
	 * permission. When it fails, such as on a denied permission, the dialer opens with the number.
	 */
	public void phone(String phoneNumber)
	{
		try
		{	
	          Intent intent = new Intent();
	          // NEW_TASK and SINGLE_TOP are set on the call intent; the dialer fallback below sets
	          // no flags.
	          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	          intent.setAction(Intent.ACTION_CALL);
	          intent.setData(Uri.parse("tel:" + phoneNumber));
	          startActivity(intent);
		}
	    catch(Exception e)
	    {  
	    	try {
	    		startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber)));
	    	} catch(Exception e1) {
	    		e1.printStackTrace();
	    	}
	    }
	}
	/**
	 * Starts a new MuiltManageActivity on every press; no popup window is used.
	 */
	public void showMuiltUserWindow()
	{
		Intent it=new Intent(this, MuiltManageActivity.class);
		startActivity(it);
	}

	@Override
	public int getImageId() {
		return R.drawable.ic_car_insurance;
	}

	@Override
	public String getModuleName(Context context) {
		// Reads the name through the given context, so it works without an instance of this
		// activity having been created.
		return context.getResources().getString(R.string.insurance_service);
	}

	@Override
	public Class<?> getClassName() {
		return InsuranceMainActivity.class;
	}
}
