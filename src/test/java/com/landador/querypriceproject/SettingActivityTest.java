/*
 * Robolectric tests for SettingActivity. They check that saved values fill the form, and that each
 * invalid save shows its toast while the screen stays open and savedata is left unchanged. They
 * also check that a valid save stores the values under savedata's keys, which a newly built
 * MainActivity then uses for its shop name, unit and quantity discount. The spinner has three
 * modes: position 0 is a domain, 1 is a LAN IP, and 2 disables the address field. Each mode keeps
 * its own address and port draft.
 */
package com.landador.querypriceproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Job 6: the settings screen shows, checks and stores the settings in savedata. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private SettingActivity activity;

    private void start() {
        activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    private void set(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void check(int id, boolean checked) {
        ((Switch) activity.findViewById(id)).setChecked(checked);
    }

    /**
     * The looper is idled so the spinner's selection callback, which may be posted, relabels and
     * refills the address fields before the next step.
     */
    private void mode(int position) {
        ((Spinner) activity.findViewById(R.id.spinner_server_mode)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Save is refused with this toast, and the screen stays open. */
    private void refused(String toast) {
        // The reset keeps an earlier toast from satisfying the check.
        ShadowToast.reset();
        click(R.id.bt_save);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void showsTheSavedValues() {
        // The flags "sound", "pricedisplay" and "newstyle" are stored as the strings "true" and
        // "false", while the discount values use putBoolean and putInt. These are the types the
        // form is expected to read back.
        Screen.savedata().edit().putString("ShopName", "Tienda Sol").putString("tip", "Hola").putString("color", "#112233")
                .putString("unit", "$").putString("sound", "false").putString("pricedisplay", "true")
                .putString("newstyle", "true").putBoolean("discountEnabled", true).putInt("discountQuantityThreshold", 5)
                .putInt("discountPercentage", 15).putString("serverAddressMode", "domain")
                .putString("domainHost", "precios.example").putString("domainPort", "8080").commit();

        start();

        assertEquals("Tienda Sol", Screen.text(activity, R.id.et_shop_name));
        assertEquals("Hola", Screen.text(activity, R.id.et_psw));
        assertEquals("#112233", Screen.text(activity, R.id.et_newStyleColor));
        assertEquals("$", Screen.text(activity, R.id.et_unit));
        assertFalse(((Switch) activity.findViewById(R.id.speak)).isChecked());
        assertTrue(((Switch) activity.findViewById(R.id.pricedisplay)).isChecked());
        assertTrue(((Switch) activity.findViewById(R.id.newStyle)).isChecked());
        assertTrue(((Switch) activity.findViewById(R.id.switch_discount_enabled)).isChecked());
        assertEquals("5", Screen.text(activity, R.id.et_discount_quantity_threshold));
        assertEquals("15", Screen.text(activity, R.id.et_discount_percentage));
        // The saved "domain" mode selects position 0, whose label is the server label, and its
        // host and port come from domainHost and domainPort.
        assertEquals(0, ((Spinner) activity.findViewById(R.id.spinner_server_mode)).getSelectedItemPosition());
        assertEquals(Screen.string(R.string.server_address_label_server), Screen.text(activity, R.id.tv_address_label));
        assertEquals("precios.example", Screen.text(activity, R.id.et_address));
        assertEquals("8080", Screen.text(activity, R.id.et_port));
    }

    @Test
    public void saveRefusesMissingOrOutOfRangeValues() {
        start();
        Map<String, ?> before = Screen.savedata().getAll();
        set(R.id.et_shop_name, "Tienda");
        set(R.id.et_unit, "€");

        set(R.id.et_newStyleColor, "");
        // Each refusal is followed by filling in the field it named, so the next save reaches the
        // following check.
        refused("Please enter the new style");
        set(R.id.et_newStyleColor, "#57BCEA");

        // With no mode saved, the initial spinner selection is the one that asks for
        // auto-discovery.
        refused(Screen.string(R.string.validation_auto_discovery_empty));
        mode(0);
        refused(Screen.string(R.string.validation_domain_host_empty));
        set(R.id.et_address, "precios.example");
        refused(Screen.string(R.string.validation_domain_port_empty));
        mode(1);
        refused(Screen.string(R.string.validation_lan_ip_empty));
        set(R.id.et_address, "127.0.0.1");
        refused(Screen.string(R.string.validation_lan_port_empty));
        set(R.id.et_port, "8069");

        set(R.id.et_shop_name, "");
        refused("Please enter the store name");
        set(R.id.et_shop_name, "Tienda");
        set(R.id.et_unit, "");
        refused("Please enter the Price Unit");
        set(R.id.et_unit, "€");

        // Turning the discount on adds range checks: threshold 1 to 999 and percentage 1 to 99.
        // The boundary values 0 and 1000 for the threshold, and 0 and 100 for the percentage, are
        // all refused, and an empty threshold has its own message.
        check(R.id.switch_discount_enabled, true);
        set(R.id.et_discount_quantity_threshold, "0");
        refused("商品数量阈值必须在1-999之间");
        set(R.id.et_discount_quantity_threshold, "1000");
        refused("商品数量阈值必须在1-999之间");
        set(R.id.et_discount_quantity_threshold, "");
        refused("请输入商品数量阈值");
        set(R.id.et_discount_quantity_threshold, "999");
        set(R.id.et_discount_percentage, "0");
        refused("折扣百分比必须在1-99之间");
        set(R.id.et_discount_percentage, "100");
        refused("折扣百分比必须在1-99之间");

        assertEquals(before, Screen.savedata().getAll());
        set(R.id.et_discount_percentage, "99");
        // 999 and 99 sit at the top of the allowed ranges and are accepted, so the save finishes
        // the activity.
        click(R.id.bt_save);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void goodSaveStoresEverythingAndTheKioskUsesIt() throws Exception {
        // try-with-resources closes the server after the kiosk activity below is destroyed.
        try (PriceServer server = new PriceServer()) {
            server.product("1", "Pan", "10.00", 0);
            start();
            mode(1);
            set(R.id.et_address, "127.0.0.1");
            set(R.id.et_port, String.valueOf(server.port()));
            set(R.id.et_shop_name, "Tienda Sol");
            set(R.id.et_psw, "Bienvenidos");
            set(R.id.et_unit, "$");
            set(R.id.et_newStyleColor, "#FF8800");
            check(R.id.speak, false);
            check(R.id.pricedisplay, true);
            check(R.id.newStyle, true);
            check(R.id.switch_discount_enabled, true);
            set(R.id.et_discount_quantity_threshold, "4");
            set(R.id.et_discount_percentage, "20");

            click(R.id.bt_save);

            assertTrue(activity.isFinishing());
            SharedPreferences savedata = Screen.savedata();
            // In LAN mode the address and port are also stored under "Ip" and "port", alongside
            // the mode name.
            assertEquals("lan_ip", savedata.getString("serverAddressMode", ""));
            assertEquals("127.0.0.1", savedata.getString("Ip", ""));
            assertEquals(String.valueOf(server.port()), savedata.getString("port", ""));
            assertEquals("Tienda Sol", savedata.getString("ShopName", ""));
            assertEquals("Bienvenidos", savedata.getString("tip", ""));
            assertEquals("#FF8800", savedata.getString("color", ""));
            assertEquals("false", savedata.getString("sound", ""));
            assertEquals("true", savedata.getString("newstyle", ""));
            assertEquals(4, savedata.getInt("discountQuantityThreshold", 0));
            assertEquals(20, savedata.getInt("discountPercentage", 0));

            // The MainActivity is built only after the save, so it starts with the new settings.
            ActivityController<MainActivity> kiosk = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity main = kiosk.get();
            assertEquals("Tienda Sol", Screen.text(main, R.id.styletwo_circle));
            Screen.scan(main, "1");
            assertEquals("$ 10.00", Screen.text(main, R.id.tv_price));
            // Worked example: threshold 4 and 20 % on a price of 10.00 gives 10.00 × 0.8 = 8.00
            // per unit, with "$" as the unit.
            assertEquals("4 piezas: $8.00u/c", Screen.text(main, R.id.tv_discount_price));
            kiosk.pause().stop().destroy();
        }
    }

    @Test
    public void switchingModesKeepsEachModesDraft() {
        start();
        mode(0);
        set(R.id.et_address, "precios.example");
        set(R.id.et_port, "80");
        mode(1);
        assertEquals(Screen.string(R.string.server_address_label_lan_ip), Screen.text(activity, R.id.tv_address_label));
        // The LAN draft starts empty and does not inherit the domain host typed a moment earlier.
        assertEquals("", Screen.text(activity, R.id.et_address));
        set(R.id.et_address, "10.1.1.5");
        set(R.id.et_port, "8069");
        mode(2);
        assertFalse(activity.findViewById(R.id.et_address).isEnabled());
        // Returning to the domain mode brings back its own host and port drafts.
        mode(0);

        assertEquals("precios.example", Screen.text(activity, R.id.et_address));
        assertEquals("80", Screen.text(activity, R.id.et_port));
        set(R.id.et_shop_name, "Tienda");
        set(R.id.et_unit, "€");
        click(R.id.bt_save);
        // The save happens in domain mode, yet the LAN draft is still stored as lanIp. "Ip" takes
        // the address of the mode selected at save time.
        assertEquals("10.1.1.5", Screen.savedata().getString("lanIp", ""));
        assertEquals("precios.example", Screen.savedata().getString("Ip", ""));
    }

    @Test
    public void backLeavesWithoutSavingAndTheLinkOpensAccessibilitySettings() {
        start();
        click(R.id.tv_setting);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, intent.getAction());
        // The accessibility settings intent must carry FLAG_ACTIVITY_NEW_TASK.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        set(R.id.et_shop_name, "Otra");
        click(R.id.bt_back);

        assertTrue(activity.isFinishing());
        // Fresh app storage had no ShopName, so its absence shows the back button discarded the
        // typed "Otra".
        assertFalse(Screen.savedata().contains("ShopName"));
    }
}
