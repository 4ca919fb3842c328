/*
 * Decides when to suggest turning off the beginner guide, and lists the keyboard skins a user can
 * pick. checkGuideUsage counts distinct days on which both preview and guide are on, keeping the
 * count in the preferences under guide_using_days and the day baseline under last_guide_used_date.
 * On the tenth counted day it shows a single-choice dialog, and each choice sets the preview and
 * guide flags on the SoftKeyboard. The static usingDays keeps the counter in memory after its
 * first load. fillThemeList builds parallel name and package lists from three built-in skins plus
 * installed theme packages.
 */
package app.guide;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.galreVan.galreVanKeyboard_dinki.R;
import com.galreVan.galreVanKeyboard_dinki.SoftKeyboard;

import java.util.ArrayList;
import java.util.List;

import selrobex.SystemUtils;

public class KeyboardGuide {
    private final SoftKeyboard keyboard;

    public KeyboardGuide(SoftKeyboard keyboard) {
        this.keyboard = keyboard;
    }

    /**
     * Holds one discovered theme. loadThemes sets only themeName and packageName, and every field
     * starts empty rather than null.
     */
    static class ThemeInfo {
        private String themeName;
        private String packageName;
        private String note;
        private int status;

        ThemeInfo() {
            themeName = "";
            packageName = "";
            note = "";
            status = 0;
        }
    }

    /**
     * Fetches installed packages with their requested permissions, then keeps those that request
     * the theme permission and define a string resource named theme_name. When preExist is false,
     * packages with a null versionName are skipped. A package whose resources cannot be loaded is
     * left out, so the result can be empty but is never null.
     */
    private static ArrayList<ThemeInfo> loadThemes(Context context, boolean preExist) {
        ArrayList<ThemeInfo> result = new ArrayList<ThemeInfo>();
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> apps = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS);
        List<String> themePermissionList = new ArrayList<String>();
        themePermissionList.add("com.galreVan.permission.PROVIDE_THEME");
        for (int i = 0; i < apps.size(); ++i) {
            PackageInfo packageInfo = apps.get(i);
            if ( !preExist && packageInfo.versionName == null)
                continue;
            ThemeInfo info = new ThemeInfo();
            info.packageName = packageInfo.packageName;
            if (containsIn(packageInfo.requestedPermissions, themePermissionList)) {
                try {
                    Resources res = pm.getResourcesForApplication(packageInfo.packageName);
                    int themeNameId = res.getIdentifier("theme_name", "string",
                            packageInfo.packageName);
                    // getIdentifier returns 0 when no such string exists, so a package that
                    // requests the permission but names no theme is not added.
                    if (themeNameId > 0) {
                        info.themeName = res.getString(themeNameId);
                        result.add(info);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // Do Nothing
                }
            }
        }
        return result;
    }

    /**
     * Clears both lists and refills them in step, so index i of names labels index i of packages.
     * The built-in skins come first with package values "1" to "3", and installed themes follow in
     * scan order.
     */
    public static void fillThemeList(
            Context c, List<CharSequence> names, List<CharSequence> packages) {
        names.clear();
        packages.clear();
        names.add("스킨 1");
        packages.add("1");
        names.add("스킨 2");
        packages.add("2");
        names.add("스킨 3");
        packages.add("3");
        ArrayList<ThemeInfo> themeInfoList = loadThemes(c, false);
        for (ThemeInfo info: themeInfoList) {
            names.add(info.themeName);
            packages.add(info.packageName);
        }
    }

    /**
     * Shared by every KeyboardGuide instance. The value -1 means it has not yet been read from the
     * preferences, so checkGuideUsage loads it only once per process.
     */
    static int usingDays = -1;
    /**
     * Maps list positions to preview/guide pairs: 0 turns both off, 1 keeps only the preview, and
     * 2 keeps both. A tap applies at once. The dialog cannot be cancelled, and its confirm button
     * only closes it.
     */
    private void showGuideDialog() {
        List<CharSequence> entries = new ArrayList<CharSequence>();
        entries.add("프리뷰 끄기 (최고 성능)");
        entries.add("심플 가이드 (중간 성능)");
        entries.add("초보자 가이드 유지 (느림)");

        ArrayAdapter<CharSequence> adapter = new ArrayAdapter(this.keyboard,
                android.R.layout.simple_list_item_single_choice, entries);
        final ListView listView = (ListView) this.keyboard.getLayoutInflater()
                .inflate(R.layout.single_choice_list, null);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(position == 0) {
                    keyboard.setPreviewOn(false);
                    keyboard.setGuideOn(false);
                }
                else if(position == 1) {
                    keyboard.setPreviewOn(true);
                    keyboard.setGuideOn(false);
                }
                else if(position == 2) {
                    keyboard.setPreviewOn(true);
                    keyboard.setGuideOn(true);
                }
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(this.keyboard);

        builder.setTitle("초보자 가이드 끄기");
        builder.setMessage(new String(
                        "딩굴 키보드에 익숙해 지셨나요? "
                        + "초보자 가이드는 딩굴 키보드의 성능 저하의 원인이 됩니다. "
                        + "익숙해 지셨다면, 성능 향상을 위해 초보자 가이드를 꺼주세요.\n"
                        + "(옵션에서도 설정 가능)"
                )
        );
        builder.setView(listView);
        builder.setView(listView);
        builder.setCancelable(false);
        builder.setPositiveButton("확인", null);

        AlertDialog alertDialog = builder.create();
        SystemUtils.showDialogWithToken(alertDialog, this.keyboard.getWindowToken());
    }

    /**
     * The counter advances only while preview and guide are both on. Any other state resets it to
     * 0.
     */
    public void checkGuideUsage(SharedPreferences sharedPref) {
        if (usingDays == -1) {
            usingDays = sharedPref.getInt("guide_using_days", 0);
        }
        if(this.keyboard.isPreviewOn() && this.keyboard.isGuideOn()) {
            long lastDate = sharedPref.getLong("last_guide_used_date", 0);
            long currentDate = System.currentTimeMillis();
            // On first use the current time becomes the baseline, and no day is counted.
            if (lastDate == 0) {
                sharedPref.edit()
                        .putLong("last_guide_used_date", currentDate)
                        .apply();
            } else {
                // Counts whole days, truncated: 36 hours gives 1 and 20 hours gives 0. Several
                // elapsed days still add only 1 to usingDays.
                long days = (currentDate - lastDate) / DateUtils.DAY_IN_MILLIS;
                if (days > 0) {
                    usingDays += 1;
                    if(usingDays >= 10) {
                        this.showGuideDialog();
                        usingDays = 0;
                    }
                    // Advances the baseline by whole days only, so the time of day is kept. A
                    // 09:00 baseline checked 1.5 days later becomes 09:00 the next day, not the
                    // current time.
                    lastDate += days * DateUtils.DAY_IN_MILLIS;
                    sharedPref.edit().putLong("last_guide_used_date", lastDate).apply();
                    sharedPref.edit().putInt("guide_using_days", usingDays).apply();
                } else if (lastDate > currentDate) {
                    sharedPref.edit()
                            .putLong("last_guide_used_date", currentDate)
                            .apply();
                }
            }
        } else {
            if(usingDays != 0){
                sharedPref.edit().putInt("guide_using_days", 0).apply();
                usingDays = 0;
            }
        }
    }

    /**
     * Returns true when any entry of str is in value. A null array, as for a package that requests
     * no permissions, gives false.
     */
    private static boolean containsIn(String str[], List<String> value) {
        if (str == null)
            return false;
        for (int i = 0; i < str.length; ++i) {
            if (value.contains(str[i]))
                return true;
        }
        return false;
    }
}
