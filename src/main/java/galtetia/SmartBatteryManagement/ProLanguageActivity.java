/*
 * Lets the user pick the app's display language from a radio list and applies it. Picking a button
 * saves its child index and a language code to the "SBMSPP" preferences and pushes a new Locale
 * into the activity's resource configuration. It then relaunches this screen, stops and restarts
 * the battery service, and opens the main screen with a "localeChange" extra. On creation, the
 * saved index re-checks the matching button, and the inherited language code is seeded from the
 * current locale when it is empty. The system back key and the back button both lead to the
 * settings screen.
 */
package galtetia.SmartBatteryManagement;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import app.battery.util.BaseActivity;
import util.DebugLog;
import app.battery.util.StringUtils;

import java.util.Locale;

public class ProLanguageActivity extends BaseActivity {

    /**
     * Assigned in onCreate before restoreLanguageSelection reads from it. Buttons are identified
     * by their child position, not their view id, so the order of the buttons in the layout must
     * match the index-to-code branches in the listener and the saved "sLangRdo" value.
     */
    RadioGroup radioGroup;

    /**
     * Starts settings before finishing, so leaving this screen lands on settings rather than on
     * whatever was below it in the task.
     */
    private void returnToSettings() {
        Intent intent = new Intent(getApplicationContext(), ProSettingActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Finishes this instance and starts a new one, so the layout is inflated again and its strings
     * are read under the configuration just changed.
     */
    private void restartActivity() {
        finish();
        Intent intent = new Intent(getApplicationContext(), ProLanguageActivity.class);
        startActivity(intent);
    }

    /**
     * Builds a language-only Locale from the lowercased code, for example "vi" becomes new
     * Locale("vi") with no country, and applies it the same way applyLocale does. If the code is
     * null, toLowerCase throws, the catch below swallows it, and the screen is not relaunched.
     */
    private void applyLanguageCode(String strLang) {
        try {
            Locale locale = new Locale(strLang.toLowerCase());

            Resources resources = getResources();
            Configuration config = resources.getConfiguration();
            DisplayMetrics dm = resources.getDisplayMetrics();

            int apiLevel = Build.VERSION.SDK_INT;

            // setLocale changes the Configuration object returned by getConfiguration, and
            // updateConfiguration then applies it together with the current display metrics.
            config.setLocale(locale);

            if (apiLevel >= Build.VERSION_CODES.N) {
                resources.updateConfiguration(config, dm);
            } else {
                resources.updateConfiguration(config, dm);
            }

            // The relaunch happens only after the configuration update, so the new instance sees
            // the new locale.
            restartActivity();

        } catch (Exception e) {
            // Any failure is only printed: the resources keep their previous locale and the screen
            // is not relaunched.
            e.printStackTrace();
        }
    }

    /**
     * Same steps as applyLanguageCode, but takes a complete Locale, so a region such as Locale.US
     * or new Locale("pt", "BR") is kept instead of being reduced to a bare language.
     */
    private void applyLocale(Locale locale) {
        try {
            Resources resources = getResources();
            Configuration config = resources.getConfiguration();
            DisplayMetrics dm = resources.getDisplayMetrics();

            int apiLevel = Build.VERSION.SDK_INT;

            config.setLocale(locale);

            if (apiLevel >= Build.VERSION_CODES.N) {
                resources.updateConfiguration(config, dm);
            } else {
                resources.updateConfiguration(config, dm);
            }

            restartActivity();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the saved child index ("sLangRdo", default 0, so the first button when nothing is
     * saved) and checks that button. An index past the last child makes getChildAt return null,
     * and a child that is not a RadioButton fails the cast. Both errors end in the catch, which
     * leaves no button checked.
     */
    public void restoreLanguageSelection() {
        SharedPreferences sharedPreferences = getSharedPreferences("SBMSPP", Context.MODE_PRIVATE);

        try {
            int sRdoChecked = sharedPreferences.getInt("sLangRdo", 0);
            RadioButton rButton = (RadioButton)radioGroup.getChildAt(sRdoChecked);
            rButton.setChecked(true);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Goes to settings instead of the default back behaviour.
        this.returnToSettings();
    }

    /**
     * Same action as the system back key, for a back button in this layout.
     */
    public void onBtnBackClicked(View v) {
        this.returnToSettings();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pro_activity_language);

        radioGroup = (RadioGroup)this.findViewById(R.id.radioGroup1);
        // Runs before the change listener is registered at the end of onCreate, so checking the
        // saved button here does not fire the listener. Otherwise every launch would re-apply the
        // language and relaunch the screen in a loop.
        restoreLanguageSelection();

        // These locale values are only written to the debug log, apart from the language that may
        // seed the stored code below.
        Resources resources = getResources();
        Locale locale = resources.getConfiguration().locale;
        String strDisplayCountry = locale.getDisplayCountry();
        String strCountry = locale.getCountry();
        String strLanguage = locale.getLanguage();

        DebugLog.log("appdev", "strDisplayCountry: " + strDisplayCountry);
        DebugLog.log("appdev", "strCountry =: " + strCountry);
        DebugLog.log("appdev", "strLanguage: " + strLanguage);

        // Seeds the code only when none is stored. Example: with a device locale of en_US,
        // getLanguage() gives "en". Choosing index 0 stores "" again, so the next onCreate seeds
        // the code from the then-current locale.
        if(StringUtils.isNullOrEmpty(getLanguageCode()))
            this.initLanguageCode(locale.getLanguage());

        // Converts the checked button's position into a saved index, a stored code and a locale
        // change. It then always runs the service restart and main-screen launch below, even for a
        // position with no branch, such as 1 or -1.
        RadioGroup.OnCheckedChangeListener listener = new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The position comes from indexOfChild, so the same checkedId can map to a
                // different language if buttons are reordered. A view that is not a child gives
                // -1, which matches no branch.
                RadioButton radioButton = (RadioButton) group.findViewById(checkedId);
                int idx = group.indexOfChild(radioButton);

                // Index 0 stores an empty code and then applies whatever getLanguageCode returns
                // at that moment, rather than a fixed language.
                if (idx == 0) {
                    storeLanguageCode("");
                    saveLanguageIndex(0);
                    applyLanguageCode(getLanguageCode());
                } else if (idx == 2) {
                    // Indexes 2 to 9 pass Locale constants to applyLocale, and 14 its language and
                    // country. Index 10 and above pass the bare code to applyLanguageCode. In every
                    // branch the preferences are written before the locale call, which relaunches
                    // the screen.
                    storeLanguageCode("en");
                    saveLanguageIndex(2);
                    applyLocale(Locale.US);
                }  else if (idx == 3) {
                    storeLanguageCode("ko");
                    saveLanguageIndex(3);
                    applyLocale(Locale.KOREA);
                }  else if (idx == 4) {
                    saveLanguageIndex(4);
                    storeLanguageCode("ja");
                    applyLocale(Locale.JAPAN);
                }  else if (idx == 5) {
                    saveLanguageIndex(5);
                    storeLanguageCode("it");
                    applyLocale(Locale.ITALY);
                }  else if (idx == 6) {
                    saveLanguageIndex(6);
                    storeLanguageCode("de");
                    // Locale.GERMAN has a language and no country, unlike ITALY and FRANCE above,
                    // which carry one.
                    applyLocale(Locale.GERMAN);
                }  else if (idx == 7) {
                    saveLanguageIndex(7);
                    storeLanguageCode("fr");
                    applyLocale(Locale.FRANCE);
                }  else if (idx == 8) {
                    saveLanguageIndex(8);
                    storeLanguageCode("zh");
                    applyLocale(Locale.SIMPLIFIED_CHINESE);
                }  else if (idx == 9) {
                    saveLanguageIndex(9);
                    // The stored text "zh-rTW" is not a Locale string. The locale actually applied
                    // is Locale.TRADITIONAL_CHINESE, whose language is "zh" and country "TW".
                    storeLanguageCode("zh-rTW");
                    applyLocale(Locale.TRADITIONAL_CHINESE);
                }  else if (idx == 10) {
                    saveLanguageIndex(10);
                    storeLanguageCode("vi");
                    applyLanguageCode("vi");
                }  else if (idx == 11) {
                    saveLanguageIndex(11);
                    storeLanguageCode("th");
                    applyLanguageCode("th");
                }  else if (idx == 12) {
                    saveLanguageIndex(12);
                    storeLanguageCode("id");
                    applyLanguageCode("id");
                }  else if (idx == 13) {
                    saveLanguageIndex(13);
                    storeLanguageCode("es");
                    applyLanguageCode("es");
                } else if (idx == 14) {
                    saveLanguageIndex(14);
                    // As with index 9, the stored text "pt-br" differs from the applied Locale,
                    // which is built from language "pt" and country "BR". Index 15 stores plain
                    // "pt" and gets a Locale with no country.
                    storeLanguageCode("pt-br");
                    applyLocale(new Locale("pt", "BR"));
                } else if (idx == 15) {
                    saveLanguageIndex(15);
                    storeLanguageCode("pt");
                    applyLanguageCode("pt");
                }  else if (idx == 16) {
                    saveLanguageIndex(16);
                    storeLanguageCode("lo");
                    applyLanguageCode("lo");
                }  else if (idx == 17) {
                    saveLanguageIndex(17);
                    storeLanguageCode("km");
                    applyLanguageCode("km");
                }  else if (idx == 18) {
                    saveLanguageIndex(18);
                    storeLanguageCode("so");
                    applyLanguageCode("so");
                }  else if (idx == 19) {
                    saveLanguageIndex(19);
                    storeLanguageCode("af");
                    applyLanguageCode("af");
                }  else if (idx == 20) {
                    saveLanguageIndex(20);
                    storeLanguageCode("az");
                    applyLanguageCode("az");
                }  else if (idx == 21) {
                    saveLanguageIndex(21);
                    storeLanguageCode("ms");
                    applyLanguageCode("ms");
                }  else if (idx == 22) {
                    saveLanguageIndex(22);
                    storeLanguageCode("jv");
                    applyLanguageCode("jv");
                }  else if (idx == 23) {
                    saveLanguageIndex(23);
                    storeLanguageCode("bs");
                    applyLanguageCode("bs");
                }  else if (idx == 24) {
                    saveLanguageIndex(24);
                    storeLanguageCode("ca");
                    applyLanguageCode("ca");
                } else if (idx == 25) {
                    saveLanguageIndex(25);
                    storeLanguageCode("cs");
                    applyLanguageCode("cs");
                } else if (idx == 26) {
                    saveLanguageIndex(26);
                    storeLanguageCode("da");
                    applyLanguageCode("da");
                } else if (idx == 27) {
                    saveLanguageIndex(27);
                    storeLanguageCode("et");
                    applyLanguageCode("et");
                } else if (idx == 28) {
                    saveLanguageIndex(28);
                    storeLanguageCode("eu");
                    applyLanguageCode("eu");
                } else if (idx == 29) {
                    saveLanguageIndex(29);
                    storeLanguageCode("fy");
                    applyLanguageCode("fy");
                } else if (idx == 30) {
                    saveLanguageIndex(30);
                    storeLanguageCode("ga");
                    applyLanguageCode("ga");
                } else if (idx == 31) {
                    saveLanguageIndex(31);
                    storeLanguageCode("gl");
                    applyLanguageCode("gl");
                } else if (idx == 32) {
                    saveLanguageIndex(32);
                    storeLanguageCode("ha");
                    applyLanguageCode("ha");
                } else if (idx == 33) {
                    saveLanguageIndex(33);
                    storeLanguageCode("hr");
                    applyLanguageCode("hr");
                } else if (idx == 34) {
                    saveLanguageIndex(34);
                    storeLanguageCode("is");
                    applyLanguageCode("is");
                } else if (idx == 35) {
                    saveLanguageIndex(35);
                    storeLanguageCode("sw");
                    applyLanguageCode("sw");
                } else if (idx == 36) {
                    saveLanguageIndex(36);
                    storeLanguageCode("ht");
                    applyLanguageCode("ht");
                } else if (idx == 37) {
                    saveLanguageIndex(37);
                    storeLanguageCode("lv");
                    applyLanguageCode("lv");
                } else if (idx == 38) {
                    saveLanguageIndex(38);
                    storeLanguageCode("lt");
                    applyLanguageCode("lt");
                } else if (idx == 39) {
                    saveLanguageIndex(39);
                    storeLanguageCode("hu");
                    applyLanguageCode("hu");
                } else if (idx == 40) {
                    saveLanguageIndex(40);
                    storeLanguageCode("mg");
                    applyLanguageCode("mg");
                } else if (idx == 41) {
                    saveLanguageIndex(41);
                    storeLanguageCode("mt");
                    applyLanguageCode("mt");
                } else if (idx == 42) {
                    saveLanguageIndex(42);
                    storeLanguageCode("nl");
                    applyLanguageCode("nl");
                } else if (idx == 43) {
                    saveLanguageIndex(43);
                    storeLanguageCode("nb");
                    applyLanguageCode("nb");
                } else if (idx == 44) {
                    saveLanguageIndex(44);
                    storeLanguageCode("uz");
                    applyLanguageCode("uz");
                } else if (idx == 45) {
                    saveLanguageIndex(45);
                    storeLanguageCode("pl");
                    applyLanguageCode("pl");
                } else if (idx == 46) {
                    saveLanguageIndex(46);
                    storeLanguageCode("ro");
                    applyLanguageCode("ro");
                } else if (idx == 47) {
                    saveLanguageIndex(47);
                    storeLanguageCode("sq");
                    applyLanguageCode("sq");
                } else if (idx == 48) {
                    saveLanguageIndex(48);
                    storeLanguageCode("sk");
                    applyLanguageCode("sk");
                } else if (idx == 49) {
                    saveLanguageIndex(49);
                    storeLanguageCode("sl");
                    applyLanguageCode("sl");
                } else if (idx == 50) {
                    saveLanguageIndex(50);
                    storeLanguageCode("fi");
                    applyLanguageCode("fi");
                } else if (idx == 51) {
                    saveLanguageIndex(51);
                    storeLanguageCode("sv");
                    applyLanguageCode("sv");
                } else if (idx == 52) {
                    saveLanguageIndex(52);
                    storeLanguageCode("tr");
                    applyLanguageCode("tr");
                } else if (idx == 53) {
                    saveLanguageIndex(53);
                    storeLanguageCode("el");
                    applyLanguageCode("el");
                } else if (idx == 54) {
                    saveLanguageIndex(54);
                    storeLanguageCode("be");
                    applyLanguageCode("be");
                } else if (idx == 55) {
                    saveLanguageIndex(55);
                    storeLanguageCode("bg");
                    applyLanguageCode("bg");
                } else if (idx == 56) {
                    saveLanguageIndex(56);
                    storeLanguageCode("ky");
                    applyLanguageCode("ky");
                } else if (idx == 57) {
                    saveLanguageIndex(57);
                    storeLanguageCode("kk");
                    applyLanguageCode("kk");
                } else if (idx == 58) {
                    saveLanguageIndex(58);
                    storeLanguageCode("mk");
                    applyLanguageCode("mk");
                } else if (idx == 59) {
                    saveLanguageIndex(59);
                    storeLanguageCode("mn");
                    applyLanguageCode("mn");
                } else if (idx == 60) {
                    saveLanguageIndex(60);
                    storeLanguageCode("ru");
                    applyLanguageCode("ru");
                } else if (idx == 61) {
                    saveLanguageIndex(61);
                    storeLanguageCode("sr");
                    applyLanguageCode("sr");
                } else if (idx == 62) {
                    saveLanguageIndex(62);
                    storeLanguageCode("uk");
                    applyLanguageCode("uk");
                } else if (idx == 63) {
                    saveLanguageIndex(63);
                    storeLanguageCode("ka");
                    applyLanguageCode("ka");
                } else if (idx == 64) {
                    saveLanguageIndex(64);
                    storeLanguageCode("hy");
                    applyLanguageCode("hy");
                } else if (idx == 65) {
                    saveLanguageIndex(65);
                    storeLanguageCode("he");
                    applyLanguageCode("he");
                } else if (idx == 66) {
                    saveLanguageIndex(66);
                    storeLanguageCode("ur");
                    applyLanguageCode("ur");
                } else if (idx == 67) {
                    saveLanguageIndex(67);
                    storeLanguageCode("ar");
                    applyLanguageCode("ar");
                } else if (idx == 68) {
                    saveLanguageIndex(68);
                    storeLanguageCode("ps");
                    applyLanguageCode("ps");
                } else if (idx == 69) {
                    saveLanguageIndex(69);
                    storeLanguageCode("fa");
                    applyLanguageCode("fa");
                } else if (idx == 70) {
                    saveLanguageIndex(70);
                    storeLanguageCode("am");
                    applyLanguageCode("am");
                } else if (idx == 71) {
                    saveLanguageIndex(71);
                    storeLanguageCode("ne");
                    applyLanguageCode("ne");
                } else if (idx == 72) {
                    saveLanguageIndex(72);
                    storeLanguageCode("mr");
                    applyLanguageCode("mr");
                } else if (idx == 73) {
                    saveLanguageIndex(73);
                    storeLanguageCode("hi");
                    applyLanguageCode("hi");
                } else if (idx == 74) {
                    saveLanguageIndex(74);
                    storeLanguageCode("bn");
                    applyLanguageCode("bn");
                } else if (idx == 75) {
                    saveLanguageIndex(75);
                    storeLanguageCode("gu");
                    applyLanguageCode("gu");
                } else if (idx == 76) {
                    saveLanguageIndex(76);
                    storeLanguageCode("ta");
                    applyLanguageCode("ta");
                } else if (idx == 77) {
                    saveLanguageIndex(77);
                    storeLanguageCode("te");
                    applyLanguageCode("te");
                } else if (idx == 78) {
                    saveLanguageIndex(78);
                    storeLanguageCode("ml");
                    applyLanguageCode("ml");
                }

                // Reached after the chosen branch has already called finish and started a new
                // instance of this screen, so the steps below run on an activity that is
                // finishing.
                SharedPreferences sharedPreferences = getSharedPreferences("SBMSPP", Context.MODE_PRIVATE);

                int apiLevel = Build.VERSION.SDK_INT;
                // From TIRAMISU up, ProAndQBatteryService is stopped and started again. Below
                // that, ProBatteryService is used. Stopping before starting makes the service go
                // through creation again after the language change.
                if(apiLevel >= Build.VERSION_CODES.TIRAMISU){
                    stopService(new Intent(ProLanguageActivity.this,ProAndQBatteryService.class));
                    startForegroundService(new Intent(ProLanguageActivity.this,ProAndQBatteryService.class));
                }else{
                    stopService(new Intent(ProLanguageActivity.this,ProBatteryService.class));

                    // From O up, the service is always restarted in the foreground. Below O, it is
                    // started only when the "enableNoti" preference is true (default false), so
                    // with that setting off it stays stopped after the stopService above.
                    if(apiLevel >= Build.VERSION_CODES.O) {
                        startForegroundService(new Intent(ProLanguageActivity.this,ProBatteryService.class));
                    } else {
                        if(sharedPreferences.getBoolean("enableNoti", false)) {
                            startService(new Intent(ProLanguageActivity.this, ProBatteryService.class));
                        }
                    }
                }
                Intent mainIntent = new Intent(ProLanguageActivity.this, ProMainActivity.class);
                // The "localeChange" value under the "action" key tells the main screen why it was
                // opened.
                mainIntent.putExtra("action", "localeChange");
                ProLanguageActivity.this.startActivity(mainIntent);
            }
        };

        radioGroup.setOnCheckedChangeListener(listener);
    }

    /**
     * Stores the child index that restoreLanguageSelection later reads. apply() saves
     * asynchronously, and the in-memory value can already be read by the relaunched screen.
     */
    public void saveLanguageIndex(int idx) {
        SharedPreferences sharedPreferences = getSharedPreferences("SBMSPP", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putInt("sLangRdo", idx);
        editor.apply();
    }
}
