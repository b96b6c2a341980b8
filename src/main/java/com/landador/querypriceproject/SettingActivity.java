/*
 * Shows and saves the price-query app's settings screen, backed by the "savedata"
 * SharedPreferences file. onCreate binds the views and loads the server address config and every
 * stored value into the widgets. It then wires Save, Back, Kill and the accessibility shortcut.
 * The server address section keeps one ServerAddressConfig holding separate host and port drafts
 * for domain, LAN and auto-IP modes; typed text is copied into the current mode's draft before a
 * mode switch or save, and applyServerAddressUi redraws the fields from that draft. Auto-IP
 * discovery writes its result straight to preferences, while every other value is written only
 * when Save passes all checks.
 */
package com.landador.querypriceproject;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LifecycleOwnerKt;

import com.landador.querypriceproject.server.ServerAddressConfig;
import com.landador.querypriceproject.server.ServerAddressMode;
import com.landador.querypriceproject.server.ServerAddressResolver;
import com.landador.querypriceproject.server.ServerAddressStorage;
import com.landador.querypriceproject.udp.DiscoveryResult;
import com.landador.querypriceproject.udp.UdpDiscoveryClient;

import java.util.HashMap;
import java.util.Map;

public class SettingActivity extends AppCompatActivity {

    private EditText etNewStyleColor;
    private EditText etAddress;
    private EditText etPort;
    private EditText etShopName;
    private EditText etTip;

    private Button btSave;
    private Button btBack;
    /**
     * Serial number passed in by the caller under the "sn" extra; it is only displayed here and is
     * not saved.
     */
    private String sn;
    private TextView tvSn;
    private EditText etPsw;
    private EditText etUnit;

    private Button btKillApp;

    private Switch swtSound;
    private Switch swtPriceDisplay;
    private Switch swtNewStyle;

    private Spinner spinnerServerMode;
    private TextView tvAddressLabel;
    private TextView tvAutoIpHint;
    private Button btRefreshAutoIp;
    /**
     * Loaded from preferences in initServerAddressSection, then changed in place by mode switches,
     * snapshots and discovery; the helpers below return early while it is still null.
     */
    private ServerAddressConfig serverAddressConfig;
    private final ServerAddressResolver serverAddressResolver = new ServerAddressResolver();
    private final ServerAddressStorage serverAddressStorage = new ServerAddressStorage();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        initView();

        sn = getIntent().getStringExtra("sn");
        tvSn.setText(sn);


        // The same "savedata" file is read here for display, written by Save, and written again by
        // refreshAutoIp, so all three share the keys used below.
        SharedPreferences sp= getSharedPreferences("savedata", MODE_PRIVATE);
        // Must run after initView because it uses the spinner, the address fields and the refresh
        // button.
        initServerAddressSection(sp);

        btSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in a fixed order and stop at the first failure with a toast: colour,
                // server address, store name, unit, then discount rules; nothing is written unless
                // all of them pass.
                if (TextUtils.isEmpty(etNewStyleColor.getText().toString())) {
                    Toast.makeText(SettingActivity.this, "Please enter the new style", Toast.LENGTH_SHORT).show();
                    return;
                }

                // 保存地址输入
                snapshotCurrentAddressDraft();
                // The snapshot above must come first, or validation would see the drafts as they
                // were before the latest typing in the address fields.
                ServerAddressResolver.ValidationError validationError =
                        serverAddressResolver.validateForSave(serverAddressConfig);
                if (validationError != ServerAddressResolver.ValidationError.NONE) {
                    showServerAddressValidationToast(validationError);
                    return;
                }


                if (TextUtils.isEmpty(etShopName.getText().toString())) {
                    Toast.makeText(SettingActivity.this, "Please enter the store name", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (TextUtils.isEmpty(etUnit.getText().toString())) {
                    Toast.makeText(SettingActivity.this, "Please enter the Price Unit", Toast.LENGTH_SHORT).show();
                    return;
                }

                // 验证折扣设置
                if (!validateDiscountSettings()) {
                    return;
                }

                // All settings go into one editor and are committed together by the single apply()
                // below.
                SharedPreferences.Editor editor=sp.edit();
                // etTip is bound to the et_psw view in initView, so the "tip" key holds that
                // view's text.
                editor.putString("tip",etTip.getText().toString());
                if (!TextUtils.isEmpty(etShopName.getText().toString())) {
                    editor.putString("ShopName",etShopName.getText().toString());

                }

                if (!TextUtils.isEmpty(etNewStyleColor.getText().toString())) {
                    editor.putString("color",etNewStyleColor.getText().toString());
                }

                // Booleans are stored as the strings "true" or "false" by concatenation and are
                // read back with Boolean.parseBoolean.
                editor.putString("sound",""+swtSound.isChecked());
                editor.putString("pricedisplay",""+swtPriceDisplay.isChecked());
                editor.putString("newstyle",""+swtNewStyle.isChecked());

                if (!TextUtils.isEmpty(etUnit.getText().toString())) {
                    editor.putString("unit",etUnit.getText().toString());
                }

                // 保存折扣设置
                editor.putBoolean("discountEnabled", switchDiscountEnabled.isChecked());
                try {
                    // Both values are parsed even when the discount is off; if the threshold
                    // parses and the percentage does not, only the threshold is written, and an
                    // unparsable threshold skips both.
                    editor.putInt("discountQuantityThreshold", Integer.parseInt(etDiscountQuantityThreshold.getText().toString().trim()));
                    editor.putInt("discountPercentage", Integer.parseInt(etDiscountPercentage.getText().toString().trim()));
                } catch (NumberFormatException e) {
                    // 折扣未开启时未校验输入，无效值不保存
                }

                // The storage helper fills a plain map with the address values, and the loop
                // copies each entry into the same editor so it is committed in the one apply().
                Map<String, String> addressStorageValues = new HashMap<>();
                serverAddressStorage.writeModeAndDrafts(addressStorageValues, serverAddressConfig);
                serverAddressStorage.syncEffectiveAddressToLegacy(addressStorageValues, serverAddressConfig);
                for (Map.Entry<String, String> entry : addressStorageValues.entrySet()) {
                    editor.putString(entry.getKey(), entry.getValue());
                }

                // apply() writes to disk asynchronously, so finish() does not wait for the write;
                // the preferences object already holds the new values in memory.
                editor.apply();

                finish();
            }
        });

        // Back discards unsaved edits, including address drafts; discovery results are the
        // exception because refreshAutoIp saves them itself.
        btBack.setOnClickListener(__ -> finish());

        // kill键的设置
        btKillApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                exitApp();
            }

            // Declared inside the anonymous listener, so finishAffinity and getPackageName resolve
            // to the enclosing activity.
            private void exitApp() {
                // 结束应用所有Activity
                finishAffinity();

                // 可选：清理后台进程（需声明权限）
                ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                // killBackgroundProcesses needs the KILL_BACKGROUND_PROCESSES permission; the null
                // check only guards the system service lookup.
                if(am != null) {
                    am.killBackgroundProcesses(getPackageName());
                }

                // 终止虚拟机
                System.exit(0);
            }
        });

        // 回显已保存的设置
        if(!TextUtils.isEmpty(sp.getString("ShopName",""))){
            etShopName.setText(sp.getString("ShopName",""));
        }

        if(!TextUtils.isEmpty(sp.getString("tip",""))){
            etTip.setText(sp.getString("tip",""));
        }

        // When no colour was saved, the default #57BCEA is shown, so the colour check on Save
        // passes unless the user clears the field.
        if(!TextUtils.isEmpty(sp.getString("color","#57BCEA"))){
            etNewStyleColor.setText(sp.getString("color","#57BCEA"));
        }

        if(!TextUtils.isEmpty(sp.getString("unit",""))){
            etUnit.setText(sp.getString("unit",""));
        }

        // These default strings are never empty, so the guards skip only when an empty string was
        // stored; any stored text other than "true", ignoring case, leaves the switch unchecked.
        if(!TextUtils.isEmpty(sp.getString("sound","true"))){
            swtSound.setChecked(Boolean.parseBoolean(sp.getString("sound","true")));
        }

        if(!TextUtils.isEmpty(sp.getString("pricedisplay","false"))){
            swtPriceDisplay.setChecked(Boolean.parseBoolean(sp.getString("pricedisplay","false")));
        }

        if(!TextUtils.isEmpty(sp.getString("newstyle","false"))){
            swtNewStyle.setChecked(Boolean.parseBoolean(sp.getString("newstyle","false")));
        }

        // 折扣设置开关监听
        switchDiscountEnabled.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Registered before setChecked below, so a restored true state also enables the inputs
            // through this listener.
            updateDiscountControls(isChecked);
        });

        // 初始化折扣设置的值
        boolean discountEnabled = sp.getBoolean("discountEnabled", false);
        switchDiscountEnabled.setChecked(discountEnabled);
        // Called explicitly as well because setChecked fires the listener only when the state
        // actually changes.
        updateDiscountControls(discountEnabled);

        // 初始化折扣规则值
        etDiscountQuantityThreshold.setText(String.valueOf(sp.getInt("discountQuantityThreshold", 3)));
        // With nothing saved, the fields show 3 and 10; these are display defaults only and are
        // stored once Save runs.
        etDiscountPercentage.setText(String.valueOf(sp.getInt("discountPercentage", 10)));


        findViewById(R.id.tv_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the tv_setting view opens the system accessibility settings;
                // FLAG_ACTIVITY_NEW_TASK starts it in its own task.
                Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

            }
        });



    }

    private void initServerAddressSection(SharedPreferences sp) {
        // Reads the mode and all drafts before the spinner is set up, since the initial selection
        // below comes from the stored mode.
        serverAddressConfig = serverAddressStorage.readConfig(sp);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this,
                R.array.server_address_mode_entries,
                android.R.layout.simple_spinner_item
        );
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerServerMode.setAdapter(adapter);
        // Selected before the listener is attached and without animation; if the spinner still
        // reports this position later, the equality check in onItemSelected ignores it.
        spinnerServerMode.setSelection(serverAddressConfig.getMode().toSpinnerPosition(), false);

        spinnerServerMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (serverAddressConfig == null) {
                    return;
                }
                // Example: leaving LAN for domain mode first copies the typed host and port into
                // the LAN drafts, then switches the mode, then refills both fields from the domain
                // drafts.
                ServerAddressMode newMode = ServerAddressMode.fromSpinnerPosition(position);
                if (newMode == serverAddressConfig.getMode()) {
                    return;
                }
                snapshotCurrentAddressDraft();
                serverAddressConfig.setMode(newMode);
                applyServerAddressUi();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // no-op
            }
        });

        // A manual refresh passes true, so both success and failure are reported by toast.
        btRefreshAutoIp.setOnClickListener(__ -> refreshAutoIp(true));

        // First draw of the address fields for the stored mode.
        applyServerAddressUi();
    }

    private void snapshotCurrentAddressDraft() {
        if (serverAddressConfig == null) {
            return;
        }
        // Text is trimmed before it is stored, so a host made only of spaces becomes an empty
        // draft.
        String host = etAddress.getText().toString().trim();
        String port = etPort.getText().toString().trim();
        if (serverAddressConfig.getMode() == ServerAddressMode.DOMAIN) {
            serverAddressConfig.setDomainHost(host);
            serverAddressConfig.setDomainPort(port);
        } else if (serverAddressConfig.getMode() == ServerAddressMode.AUTO_IP) {
            serverAddressConfig.setAutoIp(host);
            serverAddressConfig.setAutoPort(port);
        } else {
            serverAddressConfig.setLanIp(host);
            serverAddressConfig.setLanPort(port);
        }
    }

    private void applyServerAddressUi() {
        if (serverAddressConfig == null) {
            return;
        }
        ServerAddressResolver.UiState uiState = serverAddressResolver.buildUiState(serverAddressConfig);

        // Only the domain label type gets the server label; every other type shows the LAN IP
        // label.
        if (uiState.getLabelType() == ServerAddressResolver.AddressLabelType.DOMAIN) {
            tvAddressLabel.setText(R.string.server_address_label_server);
        } else {
            tvAddressLabel.setText(R.string.server_address_label_lan_ip);
        }

        // Overwrites whatever is typed, so callers snapshot the current draft first when it must
        // be kept.
        etAddress.setText(uiState.getHostValue());
        etPort.setText(uiState.getPortValue());

        setEditTextEditable(etAddress, uiState.isHostEditable());
        setEditTextEditable(etPort, uiState.isPortEditable());

        btRefreshAutoIp.setVisibility(uiState.isShowDiscoveryButton() ? View.VISIBLE : View.GONE);
        tvAutoIpHint.setVisibility(uiState.isShowDiscoveryHint() ? View.VISIBLE : View.GONE);
    }

    /**
     * Turning off focus, cursor and long-press along with the enabled state keeps read-only fields
     * from being selected or pasted into.
     */
    private void setEditTextEditable(EditText editText, boolean editable) {
        editText.setEnabled(editable);
        editText.setFocusable(editable);
        editText.setFocusableInTouchMode(editable);
        editText.setCursorVisible(editable);
        editText.setLongClickable(editable);
    }

    private void refreshAutoIp(boolean showToast) {
        // Does nothing outside AUTO_IP mode, so the refresh cannot touch the drafts of the other
        // modes.
        if (serverAddressConfig == null || serverAddressConfig.getMode() != ServerAddressMode.AUTO_IP) {
            return;
        }
        // The dialog is not cancelable, so the screen stays blocked until the callback dismisses
        // it.
        ProgressDialog dialog = new ProgressDialog(SettingActivity.this);
        dialog.setMessage(getString(R.string.auto_ip_refresh_searching));
        dialog.setCancelable(false);
        dialog.show();

        UdpDiscoveryClient.discoverFromJava(
                LifecycleOwnerKt.getLifecycleScope(SettingActivity.this),
                "DISCOVER_STANDARD_EDITION",
                3000L,
                8886,
                "255.255.255.255",
                "SERVER_IP:",
                new UdpDiscoveryClient.DiscoveryCallback() {
                    @Override
                    public void onResult(DiscoveryResult result) {
                        // Dismissed first so that both the failure and the success paths release
                        // the screen.
                        dialog.dismiss();
                        // A null result means no server was found; the stored auto address is left
                        // as it was.
                        if (result == null) {
                            if (showToast) {
                                Toast.makeText(SettingActivity.this, R.string.auto_ip_refresh_failed, Toast.LENGTH_LONG).show();
                            }
                            return;
                        }
                        String autoIp = result.getIp();
                        // The port arrives as a number and is kept as a string like the other
                        // drafts; for example, 8080 becomes "8080".
                        String autoPort = String.valueOf(result.getPort());
                        serverAddressConfig.setAutoIp(autoIp);
                        serverAddressConfig.setAutoPort(autoPort);

                        // Saved at once under "autoIp" and "autoPort", so a found address survives
                        // even if the user leaves with Back.
                        getSharedPreferences("savedata", MODE_PRIVATE)
                                .edit()
                                .putString("autoIp", autoIp)
                                .putString("autoPort", autoPort)
                                .apply();

                        // Redraws the fields so the new address shows without a mode switch.
                        applyServerAddressUi();
                        if (showToast) {
                            Toast.makeText(SettingActivity.this, R.string.auto_ip_refresh_success, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        );
    }

    private void showServerAddressValidationToast(ServerAddressResolver.ValidationError validationError) {
        int resId;
        // Maps each resolver error to a string resource; any other value falls through to the
        // auto-discovery message.
        if (validationError == ServerAddressResolver.ValidationError.DOMAIN_HOST_EMPTY) {
            resId = R.string.validation_domain_host_empty;
        } else if (validationError == ServerAddressResolver.ValidationError.DOMAIN_PORT_EMPTY) {
            resId = R.string.validation_domain_port_empty;
        } else if (validationError == ServerAddressResolver.ValidationError.LAN_IP_EMPTY) {
            resId = R.string.validation_lan_ip_empty;
        } else if (validationError == ServerAddressResolver.ValidationError.LAN_PORT_EMPTY) {
            resId = R.string.validation_lan_port_empty;
        } else {
            resId = R.string.validation_auto_discovery_empty;
        }
        Toast.makeText(SettingActivity.this, resId, Toast.LENGTH_SHORT).show();
    }


    // 折扣规则输入控件
    private EditText etDiscountQuantityThreshold;
    /**
     * Declared after the methods but bound in initView like the other views, before onCreate uses
     * them.
     */
    private EditText etDiscountPercentage;
    private Switch switchDiscountEnabled;

    private void initView() {
        etNewStyleColor = findViewById(R.id.et_newStyleColor);
        etAddress = findViewById(R.id.et_address);
        etPort = findViewById(R.id.et_port);
        etShopName = findViewById(R.id.et_shop_name);
        // Same view id as etPsw, so etTip and etPsw refer to one EditText.
        etTip = findViewById(R.id.et_psw);
        btSave = findViewById(R.id.bt_save);
        btBack = findViewById(R.id.bt_back);
        btKillApp = findViewById(R.id.bt_killApp);

        etPsw = findViewById(R.id.et_psw);
        etUnit = findViewById(R.id.et_unit);
        tvSn = findViewById(R.id.tv_sn);
        spinnerServerMode = findViewById(R.id.spinner_server_mode);
        tvAddressLabel = findViewById(R.id.tv_address_label);
        tvAutoIpHint = findViewById(R.id.tv_auto_ip_hint);
        btRefreshAutoIp = findViewById(R.id.bt_refresh_auto_ip);


        swtSound = findViewById(R.id.speak);
        swtPriceDisplay = findViewById(R.id.pricedisplay);
        swtNewStyle = findViewById(R.id.newStyle);

        // 折扣设置控件
        switchDiscountEnabled = findViewById(R.id.switch_discount_enabled);
        etDiscountQuantityThreshold = findViewById(R.id.et_discount_quantity_threshold);
        etDiscountPercentage = findViewById(R.id.et_discount_percentage);

    }

    /**
     * 验证折扣设置
     */
    private boolean validateDiscountSettings() {
        // 如果没有开启折扣设置，跳过验证
        if (!switchDiscountEnabled.isChecked()) {
            // With the discount off nothing is checked, so leftover invalid text in these fields
            // does not block Save.
            return true;
        }

        // 验证商品数量阈值
        String quantityThresholdStr = etDiscountQuantityThreshold.getText().toString().trim();
        if (TextUtils.isEmpty(quantityThresholdStr)) {
            Toast.makeText(SettingActivity.this, "请输入商品数量阈值", Toast.LENGTH_SHORT).show();
            return false;
        }

        try {
            int quantityThreshold = Integer.parseInt(quantityThresholdStr);
            // Example: "0" and "1000" fail the range check, while "abc" or a number beyond int
            // range fails the parse; "5" passes.
            if (quantityThreshold < 1 || quantityThreshold > 999) {
                Toast.makeText(SettingActivity.this, "商品数量阈值必须在1-999之间", Toast.LENGTH_SHORT).show();
                return false;
            }
        } catch (NumberFormatException e) {
            Toast.makeText(SettingActivity.this, "商品数量阈值格式不正确", Toast.LENGTH_SHORT).show();
            return false;
        }

        // 验证折扣百分比
        String percentageStr = etDiscountPercentage.getText().toString().trim();
        if (TextUtils.isEmpty(percentageStr)) {
            Toast.makeText(SettingActivity.this, "请输入折扣百分比", Toast.LENGTH_SHORT).show();
            return false;
        }

        try {
            int percentage = Integer.parseInt(percentageStr);
            // The percentage must be 1 to 99, so 0 and 100 are rejected.
            if (percentage < 1 || percentage > 99) {
                Toast.makeText(SettingActivity.this, "折扣百分比必须在1-99之间", Toast.LENGTH_SHORT).show();
                return false;
            }
        } catch (NumberFormatException e) {
            Toast.makeText(SettingActivity.this, "折扣百分比格式不正确", Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    /**
     * 更新折扣控件的启用状态
     */
    private void updateDiscountControls(boolean enabled) {
        etDiscountQuantityThreshold.setEnabled(enabled);
        etDiscountPercentage.setEnabled(enabled);

        // 设置控件的透明度以表示禁用状态
        float alpha = enabled ? 1.0f : 0.5f;
        etDiscountQuantityThreshold.setAlpha(alpha);
        etDiscountPercentage.setAlpha(alpha);
    }

}
