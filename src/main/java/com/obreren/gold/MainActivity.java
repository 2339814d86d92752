/*
 * Hosts the app's four-tab screen: a bottom bar switches between main, store, silver and settings
 * fragments in one container, and top buttons refresh the visible tab or share the app. onCreate
 * loads VIP info, may show the privacy dialog, sets up the window, clears leftover fragments,
 * binds views, creates the fragments, wires listeners and finally shows the main tab.
 * switchFragment and updateBottomNav are always called as a pair with matching index, and
 * currentFragment, set by switchFragment, is what refresh acts on. Back presses need a second
 * press within two seconds to close.
 */
package com.obreren.gold;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obreren.gold.dialog.PrivacyPolicyDialog;
import com.obreren.gold.fragments.MainFragment;
import com.obreren.gold.fragments.SettingFragment;
import com.obreren.gold.fragments.SilverFragment;
import com.obreren.gold.fragments.StoreFragment;
import com.obreren.gold.utils.UserSession;

public class MainActivity extends FragmentActivity {
    // 顶部按钮
    private ImageButton btnRefresh;
    private ImageButton btnShare;
    
    // 底部导航按钮
    private LinearLayout btnMain;
    private LinearLayout btnStore;
    private LinearLayout btnSilver;
    private LinearLayout btnSetting;
    
    // 底部导航图标和文字
    private ImageView imgMain;
    private ImageView imgStore;
    private ImageView imgSilver;
    private ImageView imgSetting;
    private TextView tvMain;
    private TextView tvStore;
    private TextView tvSilver;
    private TextView tvSetting;
    
    // Fragments
    private MainFragment mainFragment;
    private StoreFragment storeFragment;
    private SilverFragment silverFragment;
    private SettingFragment settingFragment;
    
    /**
     * Used for both the status bar and the text of the selected tab.
     */
    private final String THEME_COLOR = "#FFA432";
    /**
     * Starting at 0 makes the first back press always show the toast, since the current time minus
     * 0 is far above 2000.
     */
    private long exitTime = 0;
    /**
     * Null until the first switch; compared by identity, not by type.
     */
    private Fragment currentFragment;
    
    private OnBackPressedCallback onBackPressedCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 1. 从远程服务器加载 VIP 信息
        UserSession.getInstance().loadVipInfoFromRemote(this);
        // 2. 从本地加载 VIP 信息
        UserSession.getInstance().loadVipInfo(this);
        
        // 首先检查是否同意隐私政策
        if (!GoldApplication.getInstance().isPrivacyAgreed()) {
            showPrivacyPolicyDialog();
        }

        // 设置无标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 设置状态栏颜色
        setStatusBarColor();
        setContentView(R.layout.activity_main);
        
        // 初始化前先移除所有fragment
        removeAllFragments();
        
        initViews();
        initFragments();
        setupListeners();
        
        // 设置返回键回调
        setupBackPressCallback();

        // 默认显示首页
        switchFragment(mainFragment);
        updateBottomNav(0);

    }
    
    private void setupBackPressCallback() {
        onBackPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // E.g. exitTime 10000, press at 11500: 1500 is not above 2000, so the app
                // finishes; a press at 12500 instead shows the toast and resets exitTime.
                if (System.currentTimeMillis() - exitTime > 2000) {
                    Toast.makeText(MainActivity.this, "再按一次退出应用", Toast.LENGTH_SHORT).show();
                    exitTime = System.currentTimeMillis();
                } else {
                    finish();
                }
            }
        };
        // Passing this as lifecycle owner ties the callback to the activity, so it is dropped when
        // the activity is destroyed.
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
    }
    
    private void removeAllFragments() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
                fm.popBackStackImmediate();
            }
        }
        
        FragmentTransaction transaction = fm.beginTransaction();
        // Removes every fragment still attached; commitNow runs the removal at once so the
        // container is empty before the first replace.
        for (Fragment fragment : fm.getFragments()) {
            transaction.remove(fragment);
        }
        transaction.commitNow();
    }
    
    /**
     * Needs setContentView to have run first, or every lookup returns null and setupListeners
     * fails.
     */
    private void initViews() {
        // 顶部按钮
        btnRefresh = findViewById(R.id.btn_refresh);
        btnShare = findViewById(R.id.btn_share);

        // 底部导航按钮
        btnMain = findViewById(R.id.btn_main);
        btnStore = findViewById(R.id.btn_store);
        btnSilver = findViewById(R.id.btn_silver);
        btnSetting = findViewById(R.id.btn_setting);

        // 底部导航图标和文字
        imgMain = findViewById(R.id.img_main);
        imgStore = findViewById(R.id.img_store);
        imgSilver = findViewById(R.id.img_silver);
        imgSetting = findViewById(R.id.img_setting);
        tvMain = findViewById(R.id.tv_main);
        tvStore = findViewById(R.id.tv_store);
        tvSilver = findViewById(R.id.tv_silver);
        tvSetting = findViewById(R.id.tv_setting);
    }
    
    private void initFragments() {
        // Fresh instances on each onCreate; the same four objects are reused for every later tab
        // switch.
        mainFragment = MainFragment.newInstance();
        storeFragment = StoreFragment.newInstance();
        silverFragment = SilverFragment.newInstance();
        settingFragment = SettingFragment.newInstance();
    }
    
    private void setupListeners() {
        // 刷新按钮
        btnRefresh.setOnClickListener(v -> {
            refreshCurrentFragment();
        });
        
        // 分享按钮
        btnShare.setOnClickListener(v -> {
            shareApp();
        });
        
        // 底部导航
        btnMain.setOnClickListener(v -> {
            // Each tab pairs its fragment with the index of its case in updateBottomNav; the two
            // must stay in step.
            switchFragment(mainFragment);
            updateBottomNav(0);
        });
        
        btnStore.setOnClickListener(v -> {
            switchFragment(storeFragment);
            updateBottomNav(1);
        });
        
        btnSilver.setOnClickListener(v -> {
            switchFragment(silverFragment);
            updateBottomNav(2);
        });
        
        btnSetting.setOnClickListener(v -> {
            switchFragment(settingFragment);
            updateBottomNav(3);
        });
    }
    
    private void switchFragment(Fragment fragment) {
        // Tapping the active tab does nothing, so its fragment is not rebuilt.
        if (fragment == currentFragment) {
            return;
        }
        
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        transaction.setCustomAnimations(0, 0, 0, 0);
        // replace takes the previous fragment out of the container, so only one tab's view exists
        // at a time.
        transaction.replace(R.id.fragment_container, fragment);
        // Allows the commit even after state is saved, at the cost that this switch may be lost if
        // the activity is restored.
        transaction.commitAllowingStateLoss();
        
        // Updated right away even though the commit runs later, so refresh targets the newly
        // chosen tab.
        currentFragment = fragment;
    }
    
    /**
     * Resets all four tabs to gray and plain icons, then highlights one; a position outside 0 to 3
     * leaves all four gray.
     */
    private void updateBottomNav(int position) {
        // 先重置所有按钮状态
        imgMain.setImageResource(R.drawable.main);
        imgStore.setImageResource(R.drawable.store);
        imgSilver.setImageResource(R.drawable.silver);
        imgSetting.setImageResource(R.drawable.setting);

        tvMain.setTextColor(Color.parseColor("#666666"));
        tvStore.setTextColor(Color.parseColor("#666666"));
        tvSilver.setTextColor(Color.parseColor("#666666"));
        tvSetting.setTextColor(Color.parseColor("#666666"));

        // 根据位置更新选中状态
        switch (position) {
            case 0: // 首页
                imgMain.setImageResource(R.drawable.main_on);
                tvMain.setTextColor(Color.parseColor(THEME_COLOR));
                break;
            case 1: // 商店
                imgStore.setImageResource(R.drawable.store_on);
                tvStore.setTextColor(Color.parseColor(THEME_COLOR));
                break;
            case 2: // 白银
                imgSilver.setImageResource(R.drawable.silver_on);
                tvSilver.setTextColor(Color.parseColor(THEME_COLOR));
                break;
            case 3: // 设置
                imgSetting.setImageResource(R.drawable.setting_on);
                tvSetting.setTextColor(Color.parseColor(THEME_COLOR));
                break;
        }
    }
    
    private void refreshCurrentFragment() {
        // Settings has no branch here, so refresh does nothing while the settings tab is shown.
        if (currentFragment instanceof MainFragment) {
            ((MainFragment) currentFragment).refreshData();
        } else if (currentFragment instanceof StoreFragment) {
            ((StoreFragment) currentFragment).refreshData();
        } else if (currentFragment instanceof SilverFragment) {
            ((SilverFragment) currentFragment).refreshData();
        }
    }
    
    private void shareApp() {
        // Plain-text send routed through a system chooser titled with the share prompt.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "金价网");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "金价网 - 随时查看最新金价: https://app.example");
        startActivity(Intent.createChooser(shareIntent, "分享给朋友"));
    }

    private void showPrivacyPolicyDialog() {
        // onAgree does nothing here; only onDisagree acts, by closing the activity.
        PrivacyPolicyDialog dialog = new PrivacyPolicyDialog(this, new PrivacyPolicyDialog.OnPrivacyResponseListener() {
            @Override
            public void onAgree() {
                // 隐私政策已同意，无需额外处理
            }

            @Override
            public void onDisagree() {
                // 用户不同意，退出应用
                finish();
            }
        });
        dialog.show();
    }

    // 设置状态栏颜色
    private void setStatusBarColor() {
        Window window = getWindow();
        // This flag is needed for setStatusBarColor to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.parseColor(THEME_COLOR));
        View decorView = window.getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        
        window.setStatusBarColor(Color.parseColor(THEME_COLOR));
    }
}
