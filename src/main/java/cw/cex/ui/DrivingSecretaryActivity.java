/*
 * Builds a service menu whose entries call a service center number or open a view URL, with two
 * entries gated on whether a particular map package is installed. init wires the title-bar buttons
 * and the five menu layouts. It then calls setBtn, which runs the package check, writes the static
 * flags Is_ExistMapABCApp and isNewVersion, and enables or disables the two navigation entries
 * from them. onClick routes each tap: the navigation entries go through statuDialog, which starts
 * location updates before calling, while the reservation and more-service entries call directly.
 * The activity also describes itself to a module list through IModuleManager and forwards pause
 * and resume to a statistics object.
 */
package cw.cex.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cwits.cex.module.R;

import cw.cex.integrate.CEXContext;
import cw.cex.integrate.IStatistics;
import cw.cex.ui.LocationUtil.AgpsLocationUtil;
import cw.cex.ui.ModuleManager.IModuleManager;
import cw.cex.ui.multiuser.MuiltManageActivity;

import java.util.List;

/**
 * 车务秘书
 */
public class DrivingSecretaryActivity extends Activity implements
        View.OnClickListener, IModuleManager {
    LinearLayout oneNavi;
    LinearLayout surrounding_search;
    LinearLayout service_resevation;
    LinearLayout more_service;
    LinearLayout notify_navi;
    View mview;
    PopupWindow mPopupExplainWindow;
    View mPopView;
    private TextView noticeText;
    private IStatistics iStatistics;
    ImageButton btnHome;
    ImageButton btnManage;
    ImageButton btnExplain;
    /**
     * Static, so the result of the last package check is visible outside this instance; every call
     * to isExistmMapABC rewrites it.
     */
    public static boolean isNewVersion = false;
    public static boolean Is_ExistMapABCApp = false;
    /**
     * Package looked up by isExistmMapABC; only an installed package with exactly this name
     * counts.
     */
    private String packageName = "com.autonavi.minimap";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.driving_assistant);
        TextView textView = (TextView) findViewById(R.id.TextTitle);
        textView.setText(getResources().getString(R.string.drivingSecreatary));
        // init must follow setContentView, since every findViewById in it needs the inflated
        // layout.
        init();
    }

    public void init() {
        // Statistics object for the current number, used later by onPause and onResume.
        iStatistics = CEXContext.getIStatistics(CEXContext.getCurrentCexNumber());
        btnHome = (ImageButton) findViewById(R.id.btnBack);
        btnHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
                return;
            }
        });
        btnManage = (ImageButton) findViewById(R.id.btn_manage_muiltuser);
        btnManage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMuiltUserWindow(v);
            }
        });
        // The view with id btnHome is reused as a help button: it is made visible and opens
        // HelpActivity at the driving_assistant anchor, while btnBack finishes the activity.
        btnExplain = (ImageButton) findViewById(R.id.btnHome);
        btnExplain.setVisibility(View.VISIBLE);
        btnExplain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(DrivingSecretaryActivity.this,
                        HelpActivity.class);
                intent.putExtra("anchor", "#driving_assistant");
                startActivity(intent);
            }
        });
        oneNavi = (LinearLayout) findViewById(R.id.one_btn_navi_layout);
        surrounding_search = (LinearLayout) findViewById(R.id.surrounding_search_layout);
        service_resevation = (LinearLayout) findViewById(R.id.service_resevation_layout);
        more_service = (LinearLayout) findViewById(R.id.more_service_layout);
        notify_navi = (LinearLayout) findViewById(R.id.notify_navi_layout);
        noticeText = (TextView) findViewById(R.id.noticeAppText);
        // setBtn must run after the views are looked up, because it changes their enabled state,
        // visibility and text.
        setBtn();
        oneNavi.setOnClickListener(this);
        surrounding_search.setOnClickListener(this);
        service_resevation.setOnClickListener(this);
        more_service.setOnClickListener(this);
        notify_navi.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The center number is read on every tap; the reservation entry may replace it with its
        // own resource string, but only when that string is non-empty.
        String serviceNumber = CEXContext.getConnectionDirector()
                .getServiceCenterNumber();
        int id = v.getId();
        // Both navigation entries share one path; setBtn disables them when the package is missing
        // or too old.
        if (id == R.id.one_btn_navi_layout || id == R.id.surrounding_search_layout) {
            statuDialog(serviceNumber);
        } else if (id == R.id.service_resevation_layout || id == R.id.more_service_layout) {
            if (id == R.id.service_resevation_layout) {
                String tmpNum = getResources().getString(
                        R.string.service_resevation_phoneNum);

                if (tmpNum != null && !"".equals(tmpNum)) {
                    serviceNumber = tmpNum;
                }
            }
            phone(serviceNumber);
        } else if (id == R.id.notify_navi_layout) {
            // Any failure to parse or start the view intent is caught and printed, so a missing
            // handler does not end the screen.
            try {
                String url = getResources().getString(R.string.gaode_url);
                Uri uri = Uri.parse(url);
                Intent gaodeintent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(gaodeintent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Scans every installed package, clearing both flags first so a removed package does not leave
     * an earlier true. Example: a match with versionCode 250 leaves isNewVersion false, one with
     * 300 sets it true.
     */
    private void isExistmMapABC() {
        PackageManager pckManager = getPackageManager();
        List<PackageInfo> packageInfo = pckManager.getInstalledPackages(0);
        Is_ExistMapABCApp = false;
        isNewVersion = false;
        for (int i = 0; i < packageInfo.size(); i++) {
            if (packageInfo.get(i).packageName.equals(packageName)) {
                DrivingSecretaryActivity.Is_ExistMapABCApp = true;
                if (packageInfo.get(i).versionCode >= 300) {
                    isNewVersion = true;
                }
            }
        }
    }

    /**
     * Tries a direct call first; if startActivity throws, for instance without call permission, it
     * falls back to the dialer with the same number, and a second failure is only printed.
     */
    public void phone(String numberPhone) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + numberPhone));
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            // 没有拨打权限时打开拨号界面
            try {
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + numberPhone)));
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    public void showMuiltUserWindow(View v) {
        Intent intent = new Intent(this, MuiltManageActivity.class);
        startActivity(intent);
    }

    private void setBtn() {
        isExistmMapABC();
        // Three cases: package missing, package below the version threshold, or usable; only the
        // last enables the navigation entries and hides the notice row.
        if (!Is_ExistMapABCApp) {
            oneNavi.setEnabled(false);
            surrounding_search.setEnabled(false);
            notify_navi.setVisibility(View.VISIBLE);
            noticeText.setText(R.string.notice_to_installMapABC);
        } else if (!isNewVersion) {
            oneNavi.setEnabled(false);
            surrounding_search.setEnabled(false);
            notify_navi.setVisibility(View.VISIBLE);
            noticeText.setText(R.string.notNewAutoNavi_Version);
        } else {
            oneNavi.setEnabled(true);
            surrounding_search.setEnabled(true);
            // INVISIBLE keeps the row's space in the layout, unlike GONE.
            notify_navi.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        iStatistics.setOnPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        iStatistics.setOnResume(this);
    }

    /**
     * Runs only when the notify manager allows requests; otherwise the tap does nothing, not even
     * the call.
     */
    private void statuDialog(String phoneNum) {
        if (CEXContext.getNotifyManager().checkRequestEnable()) {
            Log.i("AAA", "打电话之前开启GPS定位功能");
            // 开启GPS
            AgpsLocationUtil.initAgpsLocation(this);
            // Location listener and handler are registered before the call, so updates are
            // collected while the call is in progress.
            AgpsLocationUtil.registerListener();
            AgpsLocationUtil.registerHandler();
            phone(phoneNum);
            // 清除文件原有位置
            SharedPreferences preference = this.getSharedPreferences("naviSp", MODE_PRIVATE);
            SharedPreferences.Editor editor = preference.edit();
            editor.putString("name", "");
            editor.putString("latitude", "");
            editor.putString("longtitude", "");
            editor.commit();
        }
    }

    /**
     * The next three methods describe this screen to the module list: its icon, its title from the
     * same string as the title bar, and its class.
     */
    @Override
    public int getImageId() {
        return R.drawable.ic_icall;
    }

    @Override
    public String getModuleName(Context context) {
        return context.getResources().getString(R.string.drivingSecreatary);
    }

    @Override
    public Class<?> getClassName() {
        return DrivingSecretaryActivity.class;
    }
}
