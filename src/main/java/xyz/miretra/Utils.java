/*
 * Static helpers shared across the app. One private SharedPreferences file backs every pref getter
 * and setter. Every alert, confirm and prompt starts from createDialogBuilder, so each gets the
 * app title, is non-cancelable and still closes on the back key. The rest builds server URLs and
 * user-agent strings, converts maps, formats dates, clears the cache directory and writes to the
 * Android log. The class has no fields, so nothing but the preference file carries state between
 * calls.
 */
package xyz.miretra;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ParseException;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import xyz.miretra.components.IStringCallback;

@SuppressWarnings({"unused", "WeakerAccess"})
public class Utils {

    // Every pref helper goes through here, so they all share one private file named after
    // MainActivity's fully qualified class name; renaming that class would point them at a
    // different, empty file.
    public static SharedPreferences getSharedPreferences(Context ctx) {
        return ctx.getSharedPreferences(MainActivity.class.getName(), Context.MODE_PRIVATE);
    }

    public static String getPrefString(Context ctx, String key) {
        return getPrefString(ctx, key, "");
    }

    public static String getPrefString(Context ctx, String key, String defValue) {
        SharedPreferences prefs = getSharedPreferences(ctx);
        return prefs.getString(key, defValue);
    }

    // A missing key reads as 0, so callers can't tell an unset value from a stored zero.
    public static long getPrefLong(Context ctx, String key) {
        SharedPreferences prefs = getSharedPreferences(ctx);
        return prefs.getLong(key, 0);

    }

    // commit writes synchronously and its success flag is returned to the caller.
    public static boolean savePrefLong(Context ctx, String key, long value) {
        SharedPreferences prefs = getSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        return editor.commit();
    }

    public static boolean savePrefString(Context ctx, String key, String value) {
        SharedPreferences prefs = getSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        return editor.commit();
    }

    // setCancelable(false) also blocks the default back handling, so this listener dismisses on
    // the back key by hand and returns true to mark it handled; other keys fall through.
    public static AlertDialog.Builder createDialogBuilder(Context ctx) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(ctx.getString(R.string.app_name)).setCancelable(false);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    return true;
                }
                return false;
            }
        });
        return builder;
    }

    public static void alert(Context ctx, final String msg) {
        alert(ctx, msg, null);
    }

    // The caller's listener runs before the dialog is dismissed; a null callback just closes it.
    public static void alert(Context ctx, final String msg, final DialogInterface.OnClickListener callback) {
        createDialogBuilder(ctx).setMessage(msg)
                .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) callback.onClick(dialog, which);
                        dialog.dismiss();
                    }
                })
                .show();
    }

    public static void confirm(Context ctx, final String msg, final DialogInterface.OnClickListener
            callback) {
        // The caller's listener goes straight onto OK; Cancel and the back key only dismiss, so
        // the caller hears nothing when the user declines.
        createDialogBuilder(ctx).setMessage(msg)
                .setPositiveButton(R.string.okay, callback)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    public static void prompt(Context ctx, final String msg, final IStringCallback callback) {
        final AppCompatEditText editTxt = new AppCompatEditText(ctx);
        FrameLayout container = new FrameLayout(ctx);
        // The edit text sits in a FrameLayout so these FrameLayout params, with 20-pixel side
        // margins, apply to it.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(20, 0, 20, 0);
        editTxt.setLayoutParams(params);
        container.addView(editTxt);
        AlertDialog.Builder b = createDialogBuilder(ctx).setMessage(msg)
                .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The callback gets the typed text, possibly empty, after dismissal;
                        // Cancel and the back key never call it.
                        dialog.dismiss();
                        if (callback != null) {
                            callback.onCallback(editTxt.getText().toString());
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        b.setView(container);
        b.show();
    }

    public static String getAppVersion(Context ctx) {
        // Stays empty if the package lookup fails; getAppVersionCode falls back to 0 the same way.
        String version = "";
        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException ex) {

        }
        return version;
    }

    public static int getAppVersionCode(Context ctx) {
        int version = 0;
        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            version = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException ex) {

        }
        return version;
    }

    public static String endpointURL(String endpoint) {
        // No separator is added, so any slash between server and endpoint must come from one of
        // the two strings.
        return String.format("%s%s", BuildConfig.SERVER_URL, endpoint);
    }

    public static boolean urlIsOnDomain(String url) {
        // Null gives false; only the URL is lower-cased before the prefix test against SERVER_URL.
        return url != null && url.toLowerCase().startsWith(BuildConfig.SERVER_URL);
    }

    public static String getDomainName(String url) throws URISyntaxException {
        URI uri = new URI(url.trim().toLowerCase());
        String domain = uri.getHost();
        return domain.startsWith("www.") ? domain.substring(4) : domain;
    }

    public static String HttpUserAgent(Context ctx, String suffix) {
        // The suffix comes first: suffix 'X' with version code 12 gives 'X Miretra-WV/12', and the
        // one-argument form leaves a leading space.
        return String.format("%s Miretra-WV/%d", suffix, Utils.getAppVersionCode(ctx));
    }

    public static String HttpUserAgent(Context ctx) {
        return HttpUserAgent(ctx, "");
    }

    public static Bundle mapToBundle(Map<String, String> params) {
        Bundle b = new Bundle();
        for (String key : params.keySet()) {
            b.putString(key, params.get(key));
        }
        return b;
    }

    public static String mapToUrlQuery(Map<String, String> params) {
        StringBuilder str = new StringBuilder();
        for (String key : params.keySet()) {
            try {
                // Values are URL-encoded but keys are not, and every pair ends in '&', so {a: 'x
                // y'} gives 'a=x+y&'; a pair whose encoding throws, such as one with a null value,
                // is skipped.
                str.append(key).append("=").append(URLEncoder.encode(params.get(key), "UTF8")).append("&");
            } catch (Exception ex) {
            }
        }
        return str.toString();
    }

    public static String openURL(Activity act, String url) {
        Uri u = Uri.parse(url);
        act.startActivity(new Intent(Intent.ACTION_VIEW, u));
        return "";
    }

    public static JSONObject getOnGoingShipment(Context ctx) {
        try {
            // The pref defaults to an empty string, which JSONObject rejects, so an unset or
            // malformed value prints a stack trace and returns null.
            return new JSONObject(getPrefString(ctx, "ongoing_shipment"));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String timestampWithTz() {
        return (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ZZZZZ", Locale.getDefault())).format(
                new Date());
    }

    public static String formatDate(String date, String format) throws ParseException {
        try {
            // Input must match yyyy-MM-dd HH:mm:ss; a parse failure comes back as the string
            // 'INVALID DATE' rather than as an exception.
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            return formatDate(f.parse(date), format);
        } catch (java.text.ParseException exc) {
            exc.printStackTrace();
            return "INVALID DATE";
        }
    }

    public static String formatDate(String date) throws ParseException {
        return formatDate(date, "dd MMM yyyy HH:mm");
    }

    public static String formatDate(Date date) {
        return formatDate(date, "dd MMM yyyy HH:mm");
    }

    public static String formatDate(Date date, String format) {
        return DateFormat.format(format, date).toString();
    }

    // Any exception while clearing the cache is printed and swallowed, so the caller gets no
    // outcome.
    public static void deleteCache(Context context) {
        try {
            File dir = context.getCacheDir();
            deleteDir(dir);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Children are deleted before their directory, since a non-empty directory can't be removed.
    // It stops at the first failure, leaving the rest in place, and returns false for null or for
    // a path that is neither file nor directory.
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else {
            if (dir != null && dir.isFile()) {
                return dir.delete();
            } else {
                return false;
            }
        }
    }

    public static void stdout(Object obj) {
        // toString is called on obj, so it must not be null.
        Log.i("app.utils", obj.toString());
    }

    public static void stderr(Object obj) {
        Log.e("lex.utils", obj.toString());
    }

    public static String exceptionStackTrace(Exception e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        return sw.toString();
    }

    public static void log(String s) {
        stdout(s);
    }

    // Stack traces go to the info-level log through log and stdout.
    public static void logException(Exception e) {
        log(Utils.exceptionStackTrace(e));
    }
}
