/*
 * Static helpers used across the SDK: reading manifest meta-data, switchable debug logging, a
 * stored hashed device id, MD5 and HMAC-SHA1 hex digests, the app version code, a one-button alert
 * dialog and a store link. getDeviceId ties several of these together by reading and saving its id
 * through SharedPrefsUtils and hashing it with md5. The only shared state is debugEnabled, which
 * setDebugEnabled writes and logDebug reads.
 */
package com.obriBex.sdk.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.obriBex.sdk.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AppUtils {
    private static final String TAG = SdkConfig.logTag;
    /**
     * Off until setDebugEnabled(true) is called, so logDebug prints nothing by default.
     */
    private static boolean debugEnabled = false;

    /**
     * Returns the meta-data value through toString, so an integer entry such as 5 comes back as
     * "5". A missing key, a missing bundle or a failed lookup all return an empty string.
     */
    public static String getMetaData(Context context, String metaName) {
        ApplicationInfo appInfo;
        try {
            appInfo = context.getApplicationContext().getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData != null) {
                Object obj = appInfo.metaData.get(metaName);
                return obj == null ? "" : obj.toString();
            }

        } catch (Exception e) {
            e.printStackTrace(); // 获取不到 将抛出异常
        }
        return "";
    }

    public static boolean setDebugEnabled(boolean enabled) {
        // Returns the value just assigned, so the call can be used inline.
        return debugEnabled = enabled;
    }

    public static void logDebug(String TAG, String msg) {
        if (debugEnabled) {
            // Appending "" turns a null msg into the text "null" before it is logged.
            Log.d(TAG, msg + "");
        }
    }

    /**
     * 获取设备ID，首次生成后保存
     */
    public static String getDeviceId(Context context) {
        // Builds a 15-character string: "35" followed by one digit per Build field, each digit
        // being that field's length mod 10. For example, a MODEL of length 12 contributes the
        // digit 2.
        String m_szDevIDShort = "35" +

                (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) +
                (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) +
                (Build.DISPLAY.length() % 10) + (Build.HOST.length() % 10) +
                (Build.ID.length() % 10) + (Build.MANUFACTURER.length() % 10) +
                (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10) +
                (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10) +
                (Build.USER.length() % 10); // 13位

        try {
            SharedPrefsUtils.getInstance(context);
            // An id saved earlier is returned unchanged, so the value stays the same across
            // launches until the preference is cleared.
            String guestId = (String) SharedPrefsUtils.getValue(context, "guestId", "");
            if (TextUtils.isEmpty(guestId)) {
                String m_szLongID = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                // Falls back to a random UUID when ANDROID_ID is empty. The hash derived from it
                // becomes fixed once it is saved below.
                if (TextUtils.isEmpty(m_szLongID)) {
                    m_szLongID = UUID.randomUUID().toString();
                }
                // The two hash codes become the high and low 64 bits of a UUID, each an int
                // sign-extended to long.
                String androidId = new UUID(m_szDevIDShort.hashCode(), m_szLongID.hashCode()).toString();
                // 使用MD5根据id计算出十六进制的定长字符串id
                guestId = md5(androidId);
                SharedPrefsUtils.getInstance(context);
                SharedPrefsUtils.putValue(context, "guestId", guestId);
            }
            return guestId;
        } catch (Exception e) {
            // If reading or saving the preference throws, a fresh random id is hashed and returned
            // without being saved, so it differs on every such call.
            String uuId = UUID.randomUUID().toString();
            String androidId = new UUID(m_szDevIDShort.hashCode(), uuId.hashCode()).toString();
            // 使用MD5根据id计算出十六进制的定长字符串id
            androidId = md5(androidId);
            return androidId;
        }
    }

    /**
     * @param str
     * @return md5
     */
    public static String md5(String str) {
        byte[] digest = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            digest = md.digest(str.getBytes());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // If MD5 is unavailable, the input is returned unhashed.
            return str;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digest.length; i++) {
            // Masking maps the signed byte to 0..255. Values below 16 get a leading zero so that
            // each byte yields two hex digits, for example -1 becomes "ff" and 10 becomes "0a",
            // giving 32 characters in all.
            int v = digest[i] & 0xFF;
            if (v < 16) {
                sb.append(0);
            }
            sb.append(Integer.toString(v, 16));
        }
        return sb.toString();
    }

    public static String hmacSha1(String value, String mac_key) {
        // Any failure, including a null key or value, leaves the result as this empty string.
        String result = "";
        try {
            // 根据给定的字节数组构造一个密钥。
            SecretKeySpec signingKey = new SecretKeySpec(
                    mac_key.getBytes("UTF-8"), "HmacSHA1");
            // 生成一个实现指定 Mac 算法的 Mac 对象。
            Mac mac = Mac.getInstance("HmacSHA1");
            // 用给定密钥初始化 Mac 对象。
            mac.init(signingKey);
            // 完成Mac操作
            byte[] rawHmac = mac.doFinal(value.getBytes("UTF-8"));
            // HMAC-SHA1 yields 20 bytes, so a successful result is 40 hex characters.
            result = toHexString(rawHmac);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String toHexString(byte[] b) {
        StringBuilder sb = new StringBuilder();
        // Uses the same two-digit encoding as md5, but null or empty input returns null rather
        // than an empty string.
        if (b != null && b.length > 0) {
            for (int i = 0; i < b.length; i++) {
                String hex = Integer.toHexString(b[i] & 0xFF);
                if (hex.length() < 2) {
                    sb.append(0);
                }
                sb.append(hex);
            }
            return sb.toString();
        }
        return null;
    }

    /**
     * 获取当前应用的版本号
     *
     * @return 版本号
     */
    public static int getVersionCode(Context mContext) {
        // Stays 0 if the package lookup fails.
        int versionCode = 0;
        try {
            //获取软件版本号，对应AndroidManifest.xml下android:versionCode
            versionCode = mContext.getPackageManager().
                    getPackageInfo(mContext.getPackageName(), 0).versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    public static void showAlertDialog(final Context context, final int msgId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msgId);
        builder.setPositiveButton(R.string.sdk_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // context must be an Activity, or the cast throws ClassCastException. The dialog is
        // skipped when that activity is already finishing, so nothing is shown on a window that is
        // going away.
        if (!((Activity) context).isFinishing()) {
            builder.show();
        }
    }

    /**
     * 到应用市场
     *
     * @param context 上下文
     */
    public static void openMarket(Context context, String marketPages) {
        try {
            String pkg = context.getPackageName();
            if (TextUtils.isEmpty(pkg)) {
                return;
            }
            String url = "market://details?id=" + pkg;
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // 固定使用Google Play
            if (!TextUtils.isEmpty("com.android.vending")) {
                // Limits the intent to the named store package. If that package cannot handle it,
                // startActivity throws and the catch below swallows the error.
                intent.setPackage("com.android.vending");
            }

            // NEW_TASK lets startActivity work when context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
