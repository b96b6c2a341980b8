/*
 * Turns barcode-scanner keystrokes into price lookups and shows each result on a kiosk screen that
 * switches between idle, price and carousel views. dispatchKeyEvent buffers keystrokes. Once input
 * pauses for 100 ms and contains a newline, the text goes to settingInfo as a JSON settings code
 * or to getPrice as a product code. getPrice queries the server at the ip and port fields, which
 * onResume, syncEffectiveServerAddress, UDP auto-discovery and imported settings keep in step with
 * the "savedata" preferences. A found price is formatted, optionally spoken through TextToSpeech
 * and shown through DisplayModeController, whose listener reports each mode change to
 * CarouselCoordinator.
 */
package com.landador.querypriceproject;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.PictureDrawable;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwnerKt;

import com.caverock.androidsvg.SVG;
import com.example.SpeedDialog.dialog.SpeedDialog;
import com.example.SpeedDialog.listener.OnInputDialogButtonClickListener;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.gyf.immersionbar.ImmersionBar;
import com.just.agentweb.AgentWeb;
import com.just.agentweb.AgentWebConfig;
import com.just.agentweb.DefaultWebClient;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.base.Request;
import com.landador.querypriceproject.carousel.CarouselConfigStore;
import com.landador.querypriceproject.main.CarouselCoordinator;
import com.landador.querypriceproject.main.DisplayModeController;
import com.landador.querypriceproject.server.ServerAddressConfig;
import com.landador.querypriceproject.server.ServerAddressMode;
import com.landador.querypriceproject.server.ServerAddressResolver;
import com.landador.querypriceproject.server.ServerAddressStorage;
import com.landador.querypriceproject.udp.DiscoveryResult;
import com.landador.querypriceproject.udp.UdpDiscoveryClient;
import com.ys.rkapi.MyManager;

import java.io.InputStream;
import java.math.BigDecimal;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Registered in onCreate as the listener of its own TextToSpeech engine, so onInit runs once that
 * engine has finished starting.
 */
public class MainActivity extends AppCompatActivity implements TextToSpeech.OnInitListener {

    /**
     * Delays between successive lookups of the device's Wi-Fi address for the carousel
     * configuration label. scheduleCarouselConfigAddressRetry walks this array by
     * carouselAddressRetryIndex, so after an immediate failed lookup there are four retries, at 1,
     * 3, 5 and 10 seconds (19 seconds in total), before the label gives up.
     */
    private static final long[] CAROUSEL_ADDRESS_RETRY_DELAYS_MS = {1000L, 3000L, 5000L, 10000L};

    private LinearLayout array;
    private SharedPreferences sp;
    private LinearLayout web;

    /**
     * inputDialog, isShow and time are shared between the settings click handler and its
     * countdown. isShow tells the countdown whether the dialog still counts as open, and time
     * holds the seconds elapsed.
     */
    private SpeedDialog inputDialog;
    private boolean isShow;
    private int time;
    /**
     * Server host used by getPrice. syncEffectiveServerAddress and auto-discovery replace it, and
     * onResume writes this same default back when the resolved host is empty.
     */
    private String ip = "203.0.113.10";
    /**
     * Loaded from the "sound" preference in onResume. When false, neither prices nor the not-found
     * phrase are spoken.
     */
    private boolean isSpeak = true;
    /**
     * Loaded from the "pricedisplay" preference. When true, prices whose decimals are all zero are
     * shown as whole numbers, e.g. 8.00 as 8.
     */
    private boolean isRemoveZero = true;
    private String port = "8069";
    /**
     * Currency prefix for every shown price. onResume replaces it from the "unit" preference, and
     * settingInfo stores a new one only when the imported value is non-empty.
     */
    private String unit = "€";
    private LinearLayout llSetting;
    private LinearLayout llSetting2;
    private TextToSpeech tts;
    private TextView tvName;
    private TextView tvPrice;
    private TextView tvShopName;
    private TextView tvTip;
    private LinearLayout llHavePrice;
    private LinearLayout llNotHavePrice;
    private TextView tvCode;
    private LinearLayout llAct;
    private AgentWeb agentWeb;
    private LinearLayout llContent;
    private LinearLayout llNewPrice;
    private TextView tvDiscount;
    private TextView tvDiscountPrice;
    private TextView tvIncluido;
    private ImageView ivScan,arraydown;
    private LinearLayout styleone;
    private LinearLayout styleone_up,styleone_down;
    private LinearLayout styletwo;
    private TextView styletwo_circle;
    private LinearLayout styletwo_up;
    private ImageView ivPic;
    private TextView tvCarouselConfigUrl;

    /**
     * Decides whether the idle or the price layout is visible. Its listener forwards both
     * transitions to notifyDisplayModeChanged so the carousel coordinator can react.
     */
    private DisplayModeController displayModeController;
    private CarouselCoordinator carouselCoordinator;

    /**
     * Scanner keystroke buffer filled by dispatchKeyEvent and drained by the scan runnable, which
     * empties it after each pause whether or not it held a newline.
     */
    private StringBuilder sb=new StringBuilder();

    @Override
    protected void onDestroy() {
        // Releases what onCreate acquired: the manager's service binding, the media receiver, the
        // speech engine, both display helpers and the web reload timer.
        manager.unBindAIDLService(this);
        unregisterReceiver(mountReceiver);
        if(tts != null){
            tts.stop();
            tts.shutdown();
        }
        if (displayModeController != null) {
            displayModeController.cancel();
        }
        if(carouselCoordinator != null)carouselCoordinator.onDestroy();
        stopCarouselConfigAddressUpdates();
        // shutdownNow cancels the 30-second web reload task so it stops posting work to this
        // activity's views.
        executor.shutdownNow();
        super.onDestroy();
    }
    /**
     * Created during construction on the main thread, so the scan runnable it posts runs on the UI
     * thread alongside dispatchKeyEvent and shares sb, len and oldLen with it without locking.
     */
    private Handler myHandler=new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImmersionBar.with(this).init();
        setContentView(R.layout.activity_main);
        // Settings, server addresses and carousel options all live in this "savedata" file.
        // settingInfo and onResume open the same name and therefore see the same values.
        sp = getSharedPreferences("savedata",MODE_PRIVATE);
        initView();
        // The controller must exist before showIdle below and before setupCarouselCoordinator,
        // whose canEnterCarousel callback reads it.
        displayModeController = new DisplayModeController(sp, styletwo, styletwo_circle, styleone, styleone_up, styleone_down, new DisplayModeController.Listener() {
            @Override
            public void onIdleShown() {
                notifyDisplayModeChanged();
            }

            @Override
            public void onPriceShown() {
                notifyDisplayModeChanged();
            }
        });
        // Starts on the idle layout. onResume calls showIdle again each time the activity returns
        // to the foreground.
        displayModeController.showIdle();
        manager = MyManager.getInstance(this);
        // The bound service supplies the serial number passed to SettingActivity. onDestroy
        // unbinds it.
        manager.bindAIDLService(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Media broadcasts carry the mount point as a file URI, and a filter without this data
        // scheme would not match them, so mountReceiver would never record USB or card paths.
        filter.addDataScheme("file");
        registerReceiver(mountReceiver, filter);
        // Passing this as the listener means onInit selects the Spanish voice once the engine is
        // ready.
        tts = new TextToSpeech(this, this);
        llSetting.setOnClickListener(view -> {
            // Closes the password dialog automatically after 15 seconds
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (time < 15) {
                        time++;
                        new Handler().postDelayed(this, 1000);
                    } else {
                        if (inputDialog != null && isShow) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    time = 0;
                                    isShow = false;
                                    inputDialog.dismiss();
                                }
                            });
                        }
                    }
                }
            });
            // A new dialog is built on every tap, and isShow and time are reset so the countdown
            // starts over for it.
            inputDialog = new SpeedDialog(this, 2);
            isShow = true;
            time = 0;
            inputDialog.setTitle("输入密码")
                    .setSureText("确定")
                    .setInputDialogSureClickListener(new OnInputDialogButtonClickListener() {
                        @Override
                        public void onClick(Dialog dialog, String text) {
                            // Only this exact text opens SettingActivity with the device serial
                            // number. Any other text, including empty input, only shows a toast.
                            if (!TextUtils.isEmpty(text) && text.equals("1688")) {
                                isShow = false;
                                time = 0;
                                Intent intent = new Intent(MainActivity.this, SettingActivity.class);
                                intent.putExtra("sn", manager.getSn());
                                startActivity(intent);
                            } else {
                                Toast.makeText(MainActivity.this, "请输入正确的密码", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }).show();
        });
        llSetting2.setOnClickListener(view -> {
            // Both setting areas share one handler because this one delegates its click to the
            // other.
            llSetting.callOnClick();
        });
        // Runs at once and then every 30 seconds on the single-thread executor, switching to the
        // UI thread because AgentWeb and views must be touched there. Each run clears the web disk
        // cache first. The first run builds the web view inside the web container and loads the
        // page, and later runs reload it, so the page is fetched again each time.
        executor.scheduleAtFixedRate(() -> runOnUiThread(new Runnable() {
            @Override
            public void run() {
                web = findViewById(R.id.web);
                AgentWebConfig.clearDiskCache(MainActivity.this);
                if (agentWeb == null) {
                    agentWeb =AgentWeb.with(MainActivity.this)
                            .setAgentWebParent(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
                            .useDefaultIndicator()
                            .setMainFrameErrorView(com.just.agentweb.R.layout.agentweb_error_page, -1)
                            .setSecurityType(AgentWeb.SecurityType.STRICT_CHECK)
                            .setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.ASK)
                            .interceptUnkownUrl()
                            .createAgentWeb()
                            .ready()
                            .go("https://price-display.example/#/pages/index/webview?shop_id=2");

                } else {
                    agentWeb.getWebCreator().getWebView().reload();
                }
            }
        }), 0, 30, TimeUnit.SECONDS);
        // Called last, so the coordinator starts with a display controller that has already shown
        // the idle layout.
        setupCarouselCoordinator();
    }

    /**
     * True while a scan check is pending. Further keystrokes then only increase len instead of
     * posting another check.
     */
    boolean isScaning=false;

    /**
     * len counts keystrokes since launch and is never reset. Only its change between checks
     * matters, compared against the oldLen snapshot taken when each check is posted.
     */
    int len=0;
    int oldLen=0;
    ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);

    private void startScan(){
        if(isScaning)return;
        isScaning=true;

        timerScanCal();
    }
    /**
     * Takes a snapshot of len and checks again 100 ms later. A scanner typing faster than that
     * keeps extending the wait until its burst ends.
     */
    private void timerScanCal(){
        oldLen=len;
        myHandler.postDelayed( scan, 100);
    }
    // Scanner input is complete once no new characters arrive within 100 ms;
    // JSON payloads carry device settings, anything else is a product code
    Runnable scan =new Runnable() {
        @Override
        public void run() {
            // If three keys arrive after the snapshot, len differs by three and the check is
            // reposted with a new snapshot. Only a full 100 ms without a key ends the scan.
            if(oldLen!=len){
                timerScanCal();
            }else{
                isScaning=false;
                if(sb.length()>0){
                    String str=sb.toString();
                    // The Enter key's Unicode character is a newline, so a buffer without one is
                    // treated as incomplete and discarded by setLength below. Keys with no
                    // character add a zero char, which the replaceAll removes.
                    if(str.contains("\n")){
                        String newStr=str.replace("\n","").replaceAll("\0","").trim();
                        // Settings codes are JSON objects. Every newline is removed, not only the
                        // final one, so a multi-line code is joined into one line.
                        if (newStr.startsWith("{")) {
                            try {
                                SettingInfo settingInfo = new Gson().fromJson(newStr, SettingInfo.class);
                                settingInfo(settingInfo);
                            } catch (JsonSyntaxException e) {
                                // A malformed settings code is only logged, and nothing on screen
                                // changes.
                                Log.e("MainActivity", "Settings code is not valid JSON", e);
                            }
                        }else{
                            getPrice(newStr);
                        }

                    }
                    sb.setLength(0);
                }
            }

        }
    };
    /**
     * Applies a scanned settings code: Wi-Fi credentials, LAN server address, shop name and
     * currency unit. requestPermissions is asynchronous, so the Wi-Fi step runs in this same call
     * before any answer arrives. Android 10 (Q) and later use the instance connectToWifi, and
     * older versions use the static connectToWifi2.
     */
    private void settingInfo(SettingInfo settingInfo){
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 596);
        }
        WifiConnector wifiConnector = new WifiConnector(MainActivity.this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            wifiConnector.connectToWifi(this,settingInfo.getWifiName(),settingInfo.getWifiPwd());
            Toast.makeText(this, "设置WIFI结束(WPA2)", Toast.LENGTH_SHORT).show();
        } else {
            WifiConnector.connectToWifi2(MainActivity.this,settingInfo.getWifiName(),settingInfo.getWifiPwd());
            Toast.makeText(this, "设置WIFI结束(其他安全类型)", Toast.LENGTH_SHORT).show();
        }
        SharedPreferences sp = getSharedPreferences("savedata", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // The resolver merges the imported host and port into the stored configuration.
        // ServerAddressStorage then flattens mode, drafts and effective address into key-value
        // pairs, so one editor writes them together with the shop name and unit.
        ServerAddressConfig serverAddressConfig =
                serverAddressStorage.readConfig(sp);
        serverAddressResolver.applyImportedLanConfig(
                serverAddressConfig,
                settingInfo.getIp(),
                settingInfo.getPort()
        );

        Map<String, String> values = new HashMap<>();
        serverAddressStorage.writeModeAndDrafts(values, serverAddressConfig);
        serverAddressStorage.syncEffectiveAddressToLegacy(values, serverAddressConfig);
        for (Map.Entry<String, String> entry : values.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.putString("ShopName", settingInfo.getShopName());
        if (!TextUtils.isEmpty(settingInfo.getUnit())) editor.putString("unit", settingInfo.getUnit());
        // Saved synchronously. syncEffectiveServerAddress then resolves ip and port from the
        // updated configuration, so the next lookup goes to the imported server.
        editor.commit();
        syncEffectiveServerAddress(sp);
        tvShopName.setText(settingInfo.getShopName().toString());
        styletwo_circle.setText(settingInfo.getShopName().toString());
        Toast.makeText(this, "设置信息结束", Toast.LENGTH_SHORT).show();
        // Refreshes the carousel configuration label, because joining new Wi-Fi can change the
        // device address.
        updateCarouselConfigAddress();
    }
    /**
     * Every key-down except right Shift is consumed here and appended to the scan buffer, so the
     * scanner's keys never reach focused views. Key-up events and right Shift go through the
     * normal dispatch. Each consumed key is also reported to the carousel coordinator as user
     * activity.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        int keyCode = event.getKeyCode();
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {

                case KeyEvent.KEYCODE_SHIFT_RIGHT:
                    return super.dispatchKeyEvent(event);
                default:
                    if (carouselCoordinator != null) {
                        carouselCoordinator.onUserActivity();
                    }
                    int unicodeChar = event.getUnicodeChar();
                    // Keys without a character append a zero char, which the scan runnable strips
                    // later.
                    sb.append((char)unicodeChar);
                    len++;
                    startScan();
                    return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }
    /**
     * Looks up a product by code at the current ip and port. The code is URI-encoded so spaces or
     * symbols survive the query string.
     */
    private void getPrice(String code) {
        OkGo.<String>get("http://"+ip+":"+port+"/get_articulo?code="+Uri.encode(code))
                .tag(this)
                .execute(new StringCallback() {
                    @Override
                    public void onStart(Request<String, ? extends Request> request) {
                        super.onStart(request);
                    }

                    @Override
                    public void onSuccess(Response<String> response) {
                        GetPriceSuccess getPriceSuccess = new Gson().fromJson(response.body(), GetPriceSuccess.class);

                        // A successful reply with null data is treated as not found. A reply that
                        // is not a success falls through to the branch further down.
                        if (getPriceSuccess != null && getPriceSuccess.isSuccess()) {
                            if (getPriceSuccess.getData() == null) {
                                handleProductNotFound(code);
                            } else {
                                llNotHavePrice.setVisibility(View.GONE);
                                llHavePrice.setVisibility(View.VISIBLE);
                                GetPriceSuccess.DataBean data = getPriceSuccess.getData();
                                tvName.setText( data.getNombreES()+"");
                                // One of three layouts follows: a per-item discount from the
                                // server, a bulk-quantity offer from local settings, or the plain
                                // price.
                                boolean isDiscountEnabled = sp.getBoolean("discountEnabled", false);
                                // Per-item discount, e.g. precioDetalle 10.00 and descuento 25:
                                // remainingPercent is 75, and 10.00 × 75 / 100 gives 7.50 after
                                // half-up rounding. That value is shown large in red, and the
                                // original 10.00 appears struck through below it.
                                if (data.getDescuento()>0) {
                                    llNewPrice.setVisibility(View.VISIBLE);
                                    String discountPrice = formatToTwoDecimalPlacesUsingStringFormat(data.getPrecioDetalle());
                                    BigDecimal hundred = new BigDecimal("100");
                                    BigDecimal remainingPercent = hundred.subtract(new BigDecimal(data.getDescuento()));
                                    BigDecimal precioDetalle = new BigDecimal(data.getPrecioDetalle()+"");
                                    double price = precioDetalle.multiply(remainingPercent).divide(hundred).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                                    String priceStr;
                                    // With isRemoveZero, BigDecimal.valueOf(8.0) has scale 1 but
                                    // strips to scale 0, so it prints as 8, while 7.5 keeps a
                                    // fraction and prints as 7.50. Without it, String.format
                                    // prints two places in the default locale, which may use a
                                    // comma.
                                    if (isRemoveZero) {
                                        BigDecimal priceBigDecimal = BigDecimal.valueOf(price);
                                        if (priceBigDecimal.scale() > 0 && priceBigDecimal.stripTrailingZeros().scale() <= 0) {
                                            priceStr = priceBigDecimal.toBigInteger().toString();
                                        } else {
                                            priceStr = priceBigDecimal.setScale(2,BigDecimal.ROUND_HALF_UP).toString();
                                        }
                                    }else{
                                        priceStr = String.format("%.2f", price);
                                    }
                                    tvPrice.setText(unit + " " + priceStr);
                                    tvPrice.setTextColor(Color.parseColor("#FFFF0000"));
                                    tvPrice.setTextSize(TypedValue.COMPLEX_UNIT_SP, 90);
                                    tvDiscount.setText(data.getDescuento()+"% Dto.    ");
                                    tvDiscountPrice.setText(unit + " " +discountPrice);
                                    tvDiscountPrice.setTextColor(Color.parseColor("#000000"));
                                    // Marks the old price as struck through. The bulk branch
                                    // clears this flag because the same TextView is reused for
                                    // every product.
                                    tvDiscountPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                                    tvDiscountPrice.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
                                    tvDiscount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
                                    tvIncluido.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

                                }else if(isDiscountEnabled){
                                    tvPrice.setText(unit + " " +formatToTwoDecimalPlacesUsingStringFormat(data.getPrecioDetalle()));
                                    tvPrice.setTextColor(Color.parseColor("#000000"));
                                    tvPrice.setTextSize(TypedValue.COMPLEX_UNIT_SP, 90);
                                    tvDiscount.setText("");
                                    llNewPrice.setVisibility(View.VISIBLE);
                                    int discountQuantityThreshold = sp.getInt("discountQuantityThreshold",3);
                                    int discountPercentage = sp.getInt("discountPercentage",10);
                                    String price = calculateAndFormatDiscountedPrice(data.getPrecioDetalle(), discountPercentage);
                                    tvDiscountPrice.setText(discountQuantityThreshold + " piezas: " +unit+price+"u/c");
                                    tvDiscountPrice.setTextColor(Color.parseColor("#000000"));
                                    // Clears only the strike-through bit left by an earlier
                                    // discounted product and keeps the paint's other flags.
                                    tvDiscountPrice.getPaint().setFlags(tvDiscountPrice.getPaint().getFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
                                    tvDiscountPrice.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
                                    tvDiscount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
                                    tvIncluido.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                                }else{
                                    // Plain price: with isRemoveZero, "5.00" becomes 5 while
                                    // "5.50" stays as formatted.
                                    String price = formatToTwoDecimalPlacesUsingStringFormat(data.getPrecioDetalle());
                                    if (isRemoveZero) {
                                        // price is in the device's number format, whose decimal mark may be a comma
                                        BigDecimal priceBigDecimal = new BigDecimal(price.replace(',', '.'));
                                        if (priceBigDecimal.stripTrailingZeros().scale() <= 0) {
                                            price = priceBigDecimal.toBigInteger().toString();
                                        }
                                    }
                                    tvPrice.setText(unit + " " + price);
                                    tvPrice.setTextColor(Color.parseColor("#000000"));
                                    tvIncluido.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
                                    tvPrice.setTextSize(TypedValue.COMPLEX_UNIT_SP, 120);
                                    llNewPrice.setVisibility(View.GONE);
                                }

                                // The spoken text is whatever tvPrice now shows, so all three
                                // branches are read out the same way through convertPriceForTTS.
                                if (isSpeak) {
                                    speak(tvPrice.getText().toString());
                                }
                                if(!TextUtils.isEmpty("")) {
                                    tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 45);
                                    int pixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                                    llContent.setPadding(pixel, 0, pixel, 0);

                                    try {
                                        byte[] decode = Base64.decode("", Base64.DEFAULT);
                                        if (decode.length > 0) {
                                            Bitmap bitmap = BitmapFactory.decodeByteArray(decode, 0, decode.length);
                                            Display display = getWindowManager().getDefaultDisplay();
                                            int height = (int) (display.getHeight() / 3.1 * 2);
                                            Bitmap scaledBitmap = imageScale(bitmap, height);
                                            ivPic.setImageBitmap(scaledBitmap);
                                            ivPic.setVisibility(View.VISIBLE);
                                        }
                                    }catch (Exception e){
                                    }
                                }else{
                                    // Without a picture the name is larger, the content gets 50 dp
                                    // side padding, and any previous product picture is cleared.
                                    tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP,70);
                                    int pixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
                                    llContent.setPadding(pixel,0,pixel,0);
                                    ivPic.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
                                    ivPic.setVisibility(View.GONE);
                                }
                            }
                            // Switching to the price layout also reaches the carousel coordinator
                            // through the controller's listener.
                            displayModeController.showPrice();
                        } else if (getPriceSuccess != null) {
                            if ("404".equals(getPriceSuccess.getCode())) {
                                handleProductNotFound(code);
                            }

                            String errorMsg = getResponseMessage(getPriceSuccess);
                            if (!TextUtils.isEmpty(errorMsg)) {
                                Toast.makeText(MainActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);

                        // A timeout gets its own toast and skips reading the body.
                        if (response.getException() instanceof SocketTimeoutException) {
                            Toast.makeText(MainActivity.this, "请求超时，请检查网络连接", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // When body() is null, the raw HTTP body is read as a fallback. An OkHttp
                        // body can be consumed only once.
                        String errorBody = response.body();
                        if (errorBody == null && response.getRawResponse() != null && response.getRawResponse().body() != null) {
                            try {
                                errorBody = response.getRawResponse().body().string();
                            } catch (Exception e) {
                                Log.e("MainActivity", "Read body failed", e);
                            }
                        }

                        if (!TextUtils.isEmpty(errorBody)) {
                            try {
                                GetPriceSuccess errorResponse =
                                        new Gson().fromJson(errorBody, GetPriceSuccess.class);
                                if (errorResponse != null) {
                                    String errorMsg = getResponseMessage(errorResponse);

                                    // Either a "404" code in the JSON or an HTTP 404 status shows
                                    // the not-found layout. A message in the body then replaces
                                    // the generic failure toast.
                                    if ("404".equals(errorResponse.getCode()) || isHttpNotFound(response)) {
                                        handleProductNotFound(code);
                                    }

                                    if (!TextUtils.isEmpty(errorMsg)) {
                                        Toast.makeText(MainActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                }
                            } catch (Exception e) {
                                Log.e("MainActivity", "Parse body failed", e);
                            }
                        }

                        // Reached when the body is empty, cannot be parsed, or carries no message.
                        Toast.makeText(MainActivity.this, "网络请求失败", Toast.LENGTH_SHORT).show();
                    }


                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }
                });
    }

    /**
     * The server may put its text under msg, message or error, and the first non-empty one in that
     * order wins. An empty result means there is no message, and callers skip the toast.
     */
    private String getResponseMessage(GetPriceSuccess response) {
        if (response == null) {
            return "";
        }
        if (!TextUtils.isEmpty(response.getMsg())) {
            return response.getMsg();
        }
        if (!TextUtils.isEmpty(response.getMessage())) {
            return response.getMessage();
        }
        if (!TextUtils.isEmpty(response.getError())) {
            return response.getError();
        }
        return "";
    }

    /**
     * Checks the HTTP status itself, covering error replies whose JSON lacks a "404" code.
     */
    private boolean isHttpNotFound(Response<String> response) {
        return response != null
                && response.getRawResponse() != null
                && response.getRawResponse().code() == 404;
    }

    /**
     * Puts the scanned code on the not-found layout and hides any product picture. If speech is
     * on, it says a fixed Spanish phrase, cutting off any price still being read.
     */
    private void handleProductNotFound(String code) {
        llNotHavePrice.setVisibility(View.VISIBLE);
        tvCode.setText(code);
        llHavePrice.setVisibility(View.GONE);
        ivPic.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
        ivPic.setVisibility(View.GONE);
        if (isSpeak) {
            tts.speak("no existe", TextToSpeech.QUEUE_FLUSH, null, null);
        }
        displayModeController.showPrice();
    }

    /**
     * Parses the text and reformats it to exactly two decimals in the default locale, e.g. "3" to
     * "3.00", or "3,00" where the locale uses a comma. Null, empty or unparsable input is logged
     * and returns null.
     */
    public String formatToTwoDecimalPlacesUsingStringFormat(String inputString) {
        if (inputString == null || inputString.isEmpty()) {
            Log.e("StringFormatter", "输入字符串为空");
            return null;
        }

        try {
            double number = Double.parseDouble(inputString);
            return String.format("%.2f", number);
        } catch (NumberFormatException e) {
            Log.e("StringFormatter", "无法将字符串 '" + inputString + "' 解析为数字", e);
            return null;
        }
    }
    /**
     * Applies a percentage discount and rounds to cents. E.g. 12.99 at 10 gives 11.691, which is
     * 1169.1 cents, rounded to 1169 and then back to 11.69. DecimalFormat("0.00") uses the default
     * locale's decimal mark. Null, empty or unparsable input returns null.
     */
    public static String calculateAndFormatDiscountedPrice(String priceOriginalStr, int discountPercentage) {
        if (priceOriginalStr == null || priceOriginalStr.isEmpty()) {
            return null;
        }

        try {
            double priceOriginal = Double.parseDouble(priceOriginalStr);

            double discountedPrice = priceOriginal * (100.0 - discountPercentage) / 100.0;

            double roundedPrice = Math.round(discountedPrice * 100) / 100.0;

            DecimalFormat formatter = new DecimalFormat("0.00");
            return formatter.format(roundedPrice);

        } catch (NumberFormatException e) {
            System.err.println("无法将价格字符串 '" + priceOriginalStr + "' 解析为数字: " + e.getMessage());
            return null;
        }
    }

    private final ServerAddressResolver serverAddressResolver = new ServerAddressResolver();
    private final ServerAddressStorage serverAddressStorage = new ServerAddressStorage();
    /**
     * Guards refreshAutoIpInBackground so repeated onResume calls start at most one discovery at a
     * time. The result callback clears it.
     */
    private boolean autoIpRefreshRunning = false;

    /**
     * The Wi-Fi callback and its registration flag keep register and unregister balanced across
     * onResume and onPause.
     */
    private ConnectivityManager.NetworkCallback carouselAddressNetworkCallback;
    private boolean carouselAddressNetworkCallbackRegistered = false;
    private final Handler carouselAddressHandler = new Handler();
    /**
     * Next position in CAROUSEL_ADDRESS_RETRY_DELAYS_MS. It is reset to 0 when an address is
     * found, on resume, and on each network change.
     */
    private int carouselAddressRetryIndex = 0;
    /**
     * Retries call the same method with retries allowed, so an address that is still missing
     * schedules the next delay.
     */
    private final Runnable carouselAddressRetryRunnable = new Runnable() {
        @Override
        public void run() {
            updateCarouselConfigAddress(true);
        }
    };

    /**
     * Resolves the host and port selected by the configuration's mode and stores them in the ip
     * and port fields. In AUTO_IP mode, if either resolved value is empty, the legacy "Ip" and
     * "port" keys are used instead. When either value is non-empty, both are written back to those
     * legacy keys, with null stored as "".
     */
    private void syncEffectiveServerAddress(SharedPreferences sp) {
        ServerAddressConfig config = serverAddressStorage.readConfig(sp);
        ServerAddressResolver.ResolvedAddress resolvedAddress =
                serverAddressResolver.resolveEffectiveAddress(config);

        ip = resolvedAddress.getHost();
        port = resolvedAddress.getPort();

        if (config.getMode() == ServerAddressMode.AUTO_IP
                && (TextUtils.isEmpty(ip) || TextUtils.isEmpty(port))) {
            ip = sp.getString("Ip", "");
            port = sp.getString("port", "");
        }

        if (!TextUtils.isEmpty(ip) || !TextUtils.isEmpty(port)) {
            sp.edit()
                    .putString("Ip", ip == null ? "" : ip)
                    .putString("port", port == null ? "" : port)
                    .apply();
        }
    }

    /**
     * Starts a UDP discovery in the activity's lifecycle scope, with fixed discovery arguments,
     * only in AUTO_IP mode and only when none is running. The callback re-reads the configuration
     * because the mode may have changed while waiting. The result is passed to storage with an
     * activate flag, and ip and port change only if the mode is still AUTO_IP.
     */
    private void refreshAutoIpInBackground(SharedPreferences sp) {
        ServerAddressConfig config = serverAddressStorage.readConfig(sp);
        if (config.getMode() != ServerAddressMode.AUTO_IP || autoIpRefreshRunning) {
            return;
        }

        autoIpRefreshRunning = true;
        UdpDiscoveryClient.discoverFromJava(
                LifecycleOwnerKt.getLifecycleScope(this),
                "DISCOVER_STANDARD_EDITION",
                3000,
                8886,
                "255.255.255.255",
                "SERVER_IP:",
                new UdpDiscoveryClient.DiscoveryCallback() {
                    @Override
                    public void onResult(DiscoveryResult result) {
                        autoIpRefreshRunning = false;
                        // With a null result the current ip and port stay as they are.
                        if (result == null) {
                            return;
                        }

                        String discoveredIp = result.getIp();
                        String discoveredPort = String.valueOf(result.getPort());
                        ServerAddressConfig latestConfig = serverAddressStorage.readConfig(sp);
                        boolean activate = latestConfig.getMode() == ServerAddressMode.AUTO_IP;
                        serverAddressStorage.writeAutoDiscoveryResult(
                                sp,
                                latestConfig,
                                discoveredIp,
                                discoveredPort,
                                activate
                        );
                        if (activate) {
                            ip = discoveredIp;
                            port = discoveredPort;
                        }
                    }
                }
        );
    }

    /**
     * Reloads the displayed settings from preferences, so changes made in SettingActivity take
     * effect on return. An empty host or port falls back to the built-in default, and the default
     * is saved so later reads agree.
     */
    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences sp = getSharedPreferences("savedata", MODE_PRIVATE);
        if (!TextUtils.isEmpty(sp.getString("ShopName", ""))) {
            tvShopName.setText(sp.getString("ShopName", ""));
            styletwo_circle.setText(sp.getString("ShopName", ""));
        }
        tvTip.setText(sp.getString("tip", ""));
        // Must run before the empty checks below, which fill in defaults only where resolution
        // left nothing.
        syncEffectiveServerAddress(sp);
        if (TextUtils.isEmpty(ip))
        {
            ip = "203.0.113.10";
            sp.edit().putString("Ip", ip).commit();
        }
        if (TextUtils.isEmpty(port))
        {
            port = "8069";
            sp.edit().putString("port", port).commit();
        }
        if (serverAddressStorage.readConfig(sp).getMode() == ServerAddressMode.AUTO_IP) {
            refreshAutoIpInBackground(sp);
        }

        // The unit changes only when the stored value is non-empty. An empty stored string keeps
        // the current unit.
        if (!TextUtils.isEmpty(sp.getString("unit", "€"))) {
            unit = sp.getString("unit", "€");
        }
        // Boolean.parseBoolean yields true only for "true", ignoring case, so any other stored
        // text turns speech off. With no stored value, the default "true" keeps it on.
        if (!TextUtils.isEmpty(sp.getString("sound", "true"))) {
            isSpeak = Boolean.parseBoolean(sp.getString("sound", "true"));
        }
        if (!TextUtils.isEmpty(sp.getString("pricedisplay", "false"))) {
            isRemoveZero = Boolean.parseBoolean(sp.getString("pricedisplay", "false"));
        }
        sp.edit().putBoolean("isFirst", false).commit();
        if (sp.getBoolean("isFirst", true)) {
            llAct.setVisibility(View.VISIBLE);
            llHavePrice.setVisibility(View.GONE);
            llNotHavePrice.setVisibility(View.GONE);
        } else {
            llAct.setVisibility(View.GONE);
        }
        // Color.parseColor accepts "#RRGGBB" or "#AARRGGBB". The default is the same blue that
        // initView sets.
        String upcolor=sp.getString("color","#57BCEA");
        int mColor=Color.parseColor(upcolor);
        styletwo_up.setBackgroundColor(mColor);
        // Each return resets the screen to idle, which reaches the carousel coordinator through
        // the listener before onAppResume is called.
        displayModeController.showIdle();
        if(carouselCoordinator != null){
            carouselCoordinator.onAppResume();
        }
        // Paired with stopCarouselConfigAddressUpdates in onPause.
        startCarouselConfigAddressUpdates();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(carouselCoordinator != null){
            carouselCoordinator.onAppPause();
        }
        stopCarouselConfigAddressUpdates();
    }

    /**
     * The host callbacks let the coordinator ask whether the carousel may start: no price on
     * screen and the carousel enabled in its config. They also hide the configuration label while
     * the carousel is shown.
     */
    private void setupCarouselCoordinator() {
        carouselCoordinator = new CarouselCoordinator(this, sp, new CarouselCoordinator.Host() {
            @Override
            public boolean canEnterCarousel() {
                return displayModeController != null
                        && !displayModeController.isPriceShowing()
                        && CarouselConfigStore.load(MainActivity.this, sp).isEnabled();
            }

            @Override
            public void onCarouselShown() {
                if(tvCarouselConfigUrl != null){
                    tvCarouselConfigUrl.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCarouselHidden() {
                if(tvCarouselConfigUrl != null){
                    tvCarouselConfigUrl.setVisibility(View.VISIBLE);
                    updateCarouselConfigAddress();
                }
            }

            @Override
            public void updateConfigAddress() {
                MainActivity.this.updateCarouselConfigAddress();
            }
        });
    }

    private void notifyDisplayModeChanged(){
        if(carouselCoordinator != null){
            carouselCoordinator.onDisplayModeChanged();
        }
    }

    private void updateCarouselConfigAddress(){
        updateCarouselConfigAddress(true);
    }

    /**
     * Shows the carousel configuration address built from the device's Wi-Fi IPv4 address, a fixed
     * port and a fixed path. With no address and retries left, it shows a waiting text and
     * schedules the next try. With retries used up, or allowRetry false, it asks for Wi-Fi. A
     * found address resets the retry index and cancels any pending retry.
     */
    private void updateCarouselConfigAddress(boolean allowRetry){
        if(tvCarouselConfigUrl == null){
            return;
        }
        // This local ip hides the server host field of the same name. Only the device's own
        // address is used here.
        String ip = getDeviceIpAddress();
        if(TextUtils.isEmpty(ip)){
            if(allowRetry && scheduleCarouselConfigAddressRetry()){
                tvCarouselConfigUrl.setText("轮播配置: 正在获取配置地址...");
            }else{
                tvCarouselConfigUrl.setText("轮播配置: 请连接 WiFi");
            }
            return;
        }
        carouselAddressRetryIndex = 0;
        carouselAddressHandler.removeCallbacks(carouselAddressRetryRunnable);
        tvCarouselConfigUrl.setText("轮播配置: http://" + ip + ":8899/configura");
    }

    /**
     * Resets retries and shows a waiting text, then listens for Wi-Fi changes and looks up the
     * address at once.
     */
    private void startCarouselConfigAddressUpdates(){
        carouselAddressRetryIndex = 0;
        if(tvCarouselConfigUrl != null){
            tvCarouselConfigUrl.setText("轮播配置: 正在获取配置地址...");
        }
        registerCarouselAddressNetworkCallback();
        updateCarouselConfigAddress(true);
    }

    /**
     * Stops both sources of refreshes: pending retries and network callbacks.
     */
    private void stopCarouselConfigAddressUpdates(){
        carouselAddressHandler.removeCallbacks(carouselAddressRetryRunnable);
        unregisterCarouselAddressNetworkCallback();
    }

    // Schedules the next address lookup; returns false once all retry delays are used up
    private boolean scheduleCarouselConfigAddressRetry(){
        // E.g. index 2 posts a retry in 5000 ms and moves to 3. At index 4 the array is used up
        // and false is returned. Calling removeCallbacks first keeps at most one retry pending.
        if(carouselAddressRetryIndex >= CAROUSEL_ADDRESS_RETRY_DELAYS_MS.length){
            return false;
        }
        long delay = CAROUSEL_ADDRESS_RETRY_DELAYS_MS[carouselAddressRetryIndex];
        carouselAddressRetryIndex++;
        carouselAddressHandler.removeCallbacks(carouselAddressRetryRunnable);
        carouselAddressHandler.postDelayed(carouselAddressRetryRunnable, delay);
        return true;
    }

    /**
     * Registers at most once until it is unregistered, and the request limits callbacks to Wi-Fi
     * networks. Availability, loss, link changes and capability changes all rerun the lookup. A
     * failed registration is logged and the flag stays false, so the next start tries again.
     */
    private void registerCarouselAddressNetworkCallback(){
        if(carouselAddressNetworkCallbackRegistered){
            return;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connectivityManager == null){
            return;
        }
        carouselAddressNetworkCallback = new ConnectivityManager.NetworkCallback(){
            @Override
            public void onAvailable(Network network){
                refreshCarouselAddressFromNetworkChange();
            }

            @Override
            public void onLost(Network network){
                refreshCarouselAddressFromNetworkChange();
            }

            @Override
            public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties){
                refreshCarouselAddressFromNetworkChange();
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities){
                refreshCarouselAddressFromNetworkChange();
            }
        };
        try{
            NetworkRequest networkRequest = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .build();
            connectivityManager.registerNetworkCallback(networkRequest, carouselAddressNetworkCallback);
            carouselAddressNetworkCallbackRegistered = true;
        }catch(Exception e){
            Log.e("MainActivity", "Register carousel address network callback failed", e);
        }
    }

    private void unregisterCarouselAddressNetworkCallback(){
        if(!carouselAddressNetworkCallbackRegistered || carouselAddressNetworkCallback == null){
            return;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connectivityManager != null){
            try{
                connectivityManager.unregisterNetworkCallback(carouselAddressNetworkCallback);
            }catch(Exception e){
                Log.e("MainActivity", "Unregister carousel address network callback failed", e);
            }
        }
        carouselAddressNetworkCallbackRegistered = false;
        carouselAddressNetworkCallback = null;
    }

    /**
     * ConnectivityManager callbacks arrive on a background thread, so the refresh is posted to the
     * UI thread. Each network change gets a fresh set of retries.
     */
    private void refreshCarouselAddressFromNetworkChange(){
        runOnUiThread(new Runnable(){
            @Override
            public void run(){
                carouselAddressRetryIndex = 0;
                updateCarouselConfigAddress(true);
            }
        });
    }

    /**
     * Prefers the address reported by ConnectivityManager and falls back to scanning interfaces
     * named wlan. Returns "" when neither finds an IPv4 address.
     */
    private String getDeviceIpAddress(){
        String wifiIp = getWifiNetworkIpAddress();
        if(!TextUtils.isEmpty(wifiIp)){
            return wifiIp;
        }
        return getWifiInterfaceIpAddress();
    }

    /**
     * Checks the active network first, then every network, and returns the first Wi-Fi one that
     * has an IPv4 address. Any exception is logged and yields "".
     */
    private String getWifiNetworkIpAddress(){
        try{
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if(connectivityManager == null){
                return "";
            }
            Network activeNetwork = connectivityManager.getActiveNetwork();
            String activeWifiIp = getWifiNetworkIpAddress(connectivityManager, activeNetwork);
            if(!TextUtils.isEmpty(activeWifiIp)){
                return activeWifiIp;
            }
            Network[] networks = connectivityManager.getAllNetworks();
            if(networks == null){
                return "";
            }
            for(Network network : networks){
                String wifiIp = getWifiNetworkIpAddress(connectivityManager, network);
                if(!TextUtils.isEmpty(wifiIp)){
                    return wifiIp;
                }
            }
        }catch(Exception e){
            Log.e("MainActivity", "Get WiFi network IP failed", e);
        }
        return "";
    }

    /**
     * Returns the first non-loopback IPv4 link address of the network. Returns "" if the network
     * is not Wi-Fi or has no such address. IPv6 addresses are skipped.
     */
    private String getWifiNetworkIpAddress(ConnectivityManager connectivityManager, Network network){
        if(connectivityManager == null || network == null){
            return "";
        }
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
        if(capabilities == null || !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)){
            return "";
        }
        LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
        if(linkProperties == null){
            return "";
        }
        for(LinkAddress linkAddress : linkProperties.getLinkAddresses()){
            InetAddress address = linkAddress.getAddress();
            if(address instanceof Inet4Address && !address.isLoopbackAddress()){
                return address.getHostAddress();
            }
        }
        return "";
    }

    /**
     * Fallback for when ConnectivityManager reports nothing. Walks interfaces that are up, not
     * loopback and whose name starts with "wlan" in any case, and returns the first IPv4 address
     * found.
     */
    private String getWifiInterfaceIpAddress(){
        try{
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while(interfaces != null && interfaces.hasMoreElements()){
                NetworkInterface networkInterface = interfaces.nextElement();
                if(!networkInterface.isUp() || networkInterface.isLoopback()){
                    continue;
                }
                String name = networkInterface.getName();
                if(TextUtils.isEmpty(name) || !name.toLowerCase(Locale.US).startsWith("wlan")){
                    continue;
                }
                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                while(addresses.hasMoreElements()){
                    InetAddress address = addresses.nextElement();
                    if(address instanceof Inet4Address && !address.isLoopbackAddress()){
                        return address.getHostAddress();
                    }
                }
            }
        }catch(SocketException e){
            Log.e("MainActivity", "Get WiFi interface IP failed", e);
        }
        return "";
    }

    /**
     * Scales both axes by dst_h / src_h, so the aspect ratio is kept. E.g. a 300 × 400 bitmap with
     * dst_h 600 gives a factor of 1.5 and becomes 450 × 600.
     */
    public Bitmap imageScale(Bitmap bitmap, int dst_h) {
        int src_w = bitmap.getWidth();
        int src_h = bitmap.getHeight();
        float scale_h = dst_h * 1.0f / src_h ;
        Matrix m = new Matrix();
        m.postScale(scale_h, scale_h);
        return Bitmap.createBitmap(bitmap, 0, 0, src_w, src_h, m, true);
    }

    /**
     * Binds the view fields. Must run before DisplayModeController is built in onCreate, because
     * the controller receives these views.
     */
    private void initView() {
        array = findViewById(R.id.array);
        styletwo = findViewById(R.id.styletwo);
        styletwo_circle = findViewById(R.id.styletwo_circle);
        styletwo_up = findViewById(R.id.up);
        styleone = findViewById(R.id.styleone);
        styleone_up = findViewById(R.id.styleone_up);
        styleone_down = findViewById(R.id.styleone_down);

        llSetting = findViewById(R.id.ll_setting);
        llSetting2 = findViewById(R.id.ll_setting2);
        tvName = findViewById(R.id.tv_name);
        tvPrice = findViewById(R.id.tv_price);
        tvShopName = findViewById(R.id.tv_shop_name);
        tvTip = findViewById(R.id.tv_tip);
        llHavePrice = findViewById(R.id.ll_have_price);
        llNotHavePrice = findViewById(R.id.ll_not_have_price);
        tvCode = findViewById(R.id.tv_code);
        llAct = findViewById(R.id.ll_act);
        web = findViewById(R.id.web);
        ivPic = findViewById(R.id.iv_pic);
        arraydown = findViewById(R.id.arraydown);
        int circleColor = Color.parseColor("#57BCEA");
        // The arrow icon is an SVG raw resource rendered once to a Picture. On failure only the
        // stack trace is printed, and the view keeps whatever the layout gave it.
        try (InputStream arraydownSvg = getResources().openRawResource(R.raw.arraydown)) {
            SVG svg = SVG.getFromInputStream(arraydownSvg);
            Picture picture = svg.renderToPicture();
            PictureDrawable pictureDrawable = new PictureDrawable(picture);
            arraydown.setImageDrawable(pictureDrawable);
        } catch (Exception e) {
            e.printStackTrace();
        }
        styletwo_up.setBackgroundColor(circleColor);
        // Tapping the arrow area acts like tapping the scan icon, which looks up a fixed product
        // code.
        array.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.iv_scan).callOnClick();

            }
        });
        findViewById(R.id.iv_scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPrice("8412460600119");

            }
        });
        llNewPrice = findViewById(R.id.ll_new_price);
        tvDiscount = findViewById(R.id.tv_discount);
        tvDiscountPrice = findViewById(R.id.tv_discount_price);
        ivScan = findViewById(R.id.iv_scan);
        tvIncluido = findViewById(R.id.tv_incluido);
        tvCarouselConfigUrl = findViewById(R.id.tv_carousel_config_url);
        llContent = findViewById(R.id.ll_content);
    }

    /**
     * Selects Mexican Spanish. If its voice data is missing, the engine's installer activity is
     * opened. If it is unsupported, generic Spanish is used instead. A failed start is only
     * logged.
     */
    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            int result = tts.setLanguage(new Locale("es", "MX"));

            if (result == TextToSpeech.LANG_MISSING_DATA) {
                Log.e("TTS", "Language is not supported");
                Intent installIntent = new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                startActivity(installIntent);
            } else if (result == TextToSpeech.LANG_NOT_SUPPORTED) {
                tts.setLanguage(new Locale("es"));
                Log.w("TTS", "墨西哥方言不可用，已回退到通用西班牙语");
            }
        } else {
            Log.e("TTS", "Initialization failed");
        }
    }


    private void speak(String speakStr) {
        String processedText = convertPriceForTTS(speakStr);
        tts.speak(processedText, TextToSpeech.QUEUE_FLUSH, null, null);
    }
    /**
     * Turns a full-width dollar sign into "$" and removes all whitespace. A leading "$" or "USD",
     * "R$" or "¥" becomes a spoken currency word placed after the number, and every dot is read as
     * "con". E.g. "$ 3.50" becomes "3 con 50 pesos". Other prefixes stay in front, so "€ 7.50"
     * becomes "€7 con 50". A comma decimal mark is left unchanged.
     */
    private String convertPriceForTTS(String priceStr) {
        priceStr = priceStr.replace("＄", "$");
        priceStr = priceStr.replaceAll("\\s+", "");
        String currency = "";
        String numericPart = priceStr;

        if (priceStr.startsWith("$") || priceStr.startsWith("USD")) {
            currency = "pesos";
            numericPart = priceStr.replaceFirst("\\$|USD", "");
        } else if (priceStr.startsWith("R$")) {
            currency = "reales";
            numericPart = priceStr.replaceFirst("R\\$", "");
        } else if (priceStr.startsWith("¥")) {
            currency = "yuanes";
            numericPart = priceStr.replaceFirst("¥", "");
        }

        numericPart = numericPart.replace(".", " con ");

        return numericPart + (currency.isEmpty() ? "" : " " + currency);
    }

    /**
     * Records the mount point of newly mounted media: a path containing "usb" goes to USBPath, and
     * one containing "other" goes to TFPath. Removal and unmount broadcasts are received but
     * change nothing.
     */
    private BroadcastReceiver mountReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
                Uri data = intent.getData();
                String externalStoragePath = data.getPath();
                Log.d("storage_dev", "externalStoragePath=" + externalStoragePath);
                if (externalStoragePath.contains("usb"))
                    USBPath = externalStoragePath;
                else if (externalStoragePath.contains("other")) {
                    TFPath = externalStoragePath;
                }
            }
        }
    };

    /**
     * Written only by mountReceiver.
     */
    private String TFPath;
    private String USBPath;
    /**
     * Bound in onCreate and unbound in onDestroy. It also supplies the serial number for
     * SettingActivity.
     */
    private MyManager manager;


}
