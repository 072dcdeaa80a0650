/*
 * Runs local tamper and environment checks and reports them to the monitoring server. startCheck
 * needs a stored device id or uuid. It then gathers debugger, native hook, proxy and rule-based
 * risk results on a new thread and, only when one of them fires, calls request to send an
 * encrypted, signed JSON report through the shared Volley queue. checkRisk drives the rule checks:
 * it parses an embedded Base64 JSON rule set and matches its package, appfiles, checkclzs and
 * calssandmethod arrays against installed apps, this process's memory map, loadable classes and
 * the current stack, plus a scan of running processes. A positive result is cached in isCheck.
 */
package com.priderex.caesar.sdk.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Debug;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.priderex.caesar.sdk.common.HmMobileClientStub;
import com.priderex.caesar.sdk.common.NativeStoreStrategy;
import com.priderex.caesar.sdk.common.PriderexDidController;
import com.priderex.caesar.sdk.monitor.MonitorService;
import com.priderex.caesar.sdk.monitor.common.CurrentAppInfo;
import com.priderex.caesar.sdk.monitor.common.DeviceInfo;
import com.priderex.caesar.sdk.util.common.PriderexLogger;
import com.jaredrummler.android.processes.models.AndroidAppProcess;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.priderex.caesar.sdk.volley.toolbox.FormRequestWithJSONResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckUtil {

    private static final String CHECKSTR1 = "eHBvc2VkLkRleHBvc2VkQnJpZGdl";

	private static final String CHECKSTR2 = "eHBvc2VkLlhwb3NlZEJyaWRnZQ==";

    private static String deCHECKSTR1 = null;


    private static String deCHECKSTR2 = null;

    static {
        // Both strings are decoded once, when the class is loaded.
        deCHECKSTR1 = new String(Base64.decode(CHECKSTR1, Base64.DEFAULT));
        deCHECKSTR2 = new String(Base64.decode(CHECKSTR2, Base64.DEFAULT));
    }

    /**
     * Only ever set to true, once checkRisk finds a risk; after that checkRisk returns true
     * without scanning again.
     */
    private static boolean isCheck = false;

    public static boolean stackCheck = false;

    public static void startCheck(final Context mContext, final boolean isStack) {

        final String did = StringUtil.getDeviceId(mContext, PriderexDidController.versionType);
        final String uuid = StringUtil.getUuid(mContext, PriderexDidController.versionType);
        // If both identifiers are empty, an error is logged and no check or report happens.
        if (TextUtils.isEmpty(did) && TextUtils.isEmpty(uuid)) {
            PriderexLogger.e("did and uuid is null");
            return;
        }
        // The checks and the report run on a new thread, so startCheck returns at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject attackMonitor;
                try {
                    boolean isDebug = isDebug();
                    RootUtil.isRootSystem();
                    String soHook = soHook();
                    String dexHook = dexHook();

                    // Parsed as stackCheck || (checkRisk(mContext) | isStack). When stackCheck is
                    // true, checkRisk is skipped. Otherwise checkRisk always runs, because | does
                    // not short-circuit, and isStack is combined afterwards; for example,
                    // stackCheck false, checkRisk false and isStack true give true.
                    boolean check = stackCheck || checkRisk(mContext) | isStack;
                    boolean isProxy = proxy();
                    // A report is sent only if some flag is set; a non-empty soHook or dexHook
                    // string counts as a flag, and isAccelerator is always reported false.
                    if (isDebug || isProxy || !TextUtils.isEmpty(soHook) || !TextUtils.isEmpty(dexHook) || check) {
                        attackMonitor = new JSONObject();
                        attackMonitor.put("isDebug", isDebug);
                        attackMonitor.put("soHook", soHook);
                        attackMonitor.put("dexHook", dexHook);
                        attackMonitor.put("isProxy", isProxy);
                        attackMonitor.put("check", check);
                        attackMonitor.put("isAccelerator", false);
                        request(attackMonitor, mContext, uuid);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    private static void request(JSONObject attackMonitor, Context mContext, String uuid) {

        try {
            JSONObject currentAppInfo = new CurrentAppInfo().getCurrentAppInfo(mContext);
            // The one timestamp is used both in the signed string and in the body field.
            long timestamp = System.currentTimeMillis();
            // userId and userKey come from the stored parameters "cdseq" and "vrrr" and default to
            // empty strings when absent.
            String id = (String) StringUtil.getParam(mContext, "cdseq", "");
            String key = (String) StringUtil.getParam(mContext, "vrrr", "");
            JSONObject jsonObject = new JSONObject();
            // The signature is the MD5 of "timestamp=<ms>&userId=<id>&userKey=<key>"; for example,
            // timestamp 1000, id "a" and key "b" hash "timestamp=1000&userId=a&userKey=b". The key
            // itself is not placed in the JSON body.
            jsonObject.put("signature", MD5Util.GetMD5Code("timestamp=" + timestamp + "&userId=" + id + "&userKey=" + key));
            jsonObject.put("timestamp", String.valueOf(timestamp));
            jsonObject.put("userId", id);
            jsonObject.put("type", "Android");
            jsonObject.put("attackMonitor", attackMonitor);
            jsonObject.put("currentAppInfo", currentAppInfo);
            jsonObject.put("event_type", "attack");
            jsonObject.put("uuid", uuid);
            Map<String, String> params = new HashMap<>();
            Map<String, String> headers = new HashMap<>();
            // The whole JSON body is encrypted into one string and sent as the form field "data",
            // while secretId goes in a header.
            String data = StringUtil.encrypted(jsonObject.toString());
            params.put("data", data);
            headers.put("app-type", "android");
            headers.put("secretId", (String) StringUtil.getParam(mContext, "secret_id", ""));
            Log.e("Q_M", data);
            String url = MonitorService.URL + "/rest/device/threatPerception";
            FormRequestWithJSONResult mRequest = new FormRequestWithJSONResult(id, key, Request.Method.POST, url, params, headers, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    PriderexLogger.e(jsonObject.toString());
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    PriderexLogger.e(volleyError.getMessage());
                }
            }, true);
            // The request is marked as needing auth and queued on the shared request queue; the
            // response and any error are only logged.
            mRequest.setNeedAuth(true);
            HmMobileClientStub.getInstant(mContext).getRequestQueue(mContext).add(mRequest);
        } catch (Exception e) {
            // Any failure while building or queuing the report is printed and swallowed, so the
            // check thread ends quietly.
            e.printStackTrace();
        }

    }

    /**
     * @param context Context
     * @return boolean 返回真则显示风险
     */
    public static boolean checkRisk(Context context) {
        boolean result = false;
        // A cached positive result skips every scan; a negative result is never cached, so each
        // later call scans again.
        if (isCheck) {
            result = isCheck;
        } else {
            // If the embedded rules fail to parse, getJson returns null and the method returns
            // false.
            JSONObject object = getJson();
            if (object != null) {
                try {
                    JSONObject data = object.getJSONObject("data");
                    // All five checks run before they are combined, because each result is stored
                    // first. If a rule array is missing, JSONException is thrown and the result
                    // stays false.
                    boolean isCheckAppname = findCheckAppname(context, data.getJSONArray("package")); // appname
                    boolean isCheckAppfile = findCheckAppfiles(data.getJSONArray("appfiles")); // appfile
                    boolean isCheckRef = findCheckObject(data.getJSONArray("checkclzs")); // javafile
                    boolean isCheckStack = findCheckStack(data.getJSONArray("calssandmethod")); // stackinfo
                    boolean isCheckAppRunning = getRunningForegroundApps();

                    result = isCheckAppname || isCheckAppfile || isCheckRef || isCheckStack || isCheckAppRunning;
                    if (result) {
                        isCheck = result;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }
        return result;

    }

    public static void checkStackement(String str) {
    }

    /**
     * Each entry names a class to load through the system class loader and instantiate. Any
     * failure, such as a missing class or no usable no-argument constructor, moves on to the next
     * entry, and the first success returns true.
     */
    private static boolean findCheckObject(JSONArray jsonArray) {
        for (int i = 0; i < jsonArray.length(); i++) {
            Object object = null;
            try {
                object = ClassLoader.getSystemClassLoader()
                        .loadClass(jsonArray.getString(i)).newInstance();
                if (object != null) {

                    return true;

                }
            } catch (Exception e) {

            }
        }
        return false;
    }

    private static boolean findCheckAppfiles(JSONArray jsonArray) {
        boolean result = false;
        BufferedReader bufferedReader = null;
        try {
            // The maps file lists this process's mapped regions. Only lines ending in .so or .jar
            // are inspected, and the path is taken as the text after the last space.
            String mapsPath = "/proc/" + android.os.Process.myPid() + "/maps";
            bufferedReader = new BufferedReader(new FileReader(mapsPath));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                if (line.endsWith(".so") || line.endsWith(".jar")) {
                    int n = line.lastIndexOf(" ");
                    String path = line.substring(n + 1);

                    try {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // Matching is by substring, so entry "Foo" would match a mapped path
                            // "/data/lib/libFoo.so".
                            if (path.contains(jsonArray.get(i).toString())) {
                                result = true;
                                return result;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return false;

        } finally {
            // The reader is closed on every path, including the early return on a match.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static boolean findCheckStack(JSONArray jsonArray) {

        try {
            // Throwing and catching an exception captures the calling thread's stack for
            // inspection.
            throw new Exception("find Check");
        } catch (Exception e) {
            int count = 0;
            for (StackTraceElement stackTraceElement : e.getStackTrace()) {
                // Frames whose class is ZygoteInit are counted; once two have been seen, the stack
                // is treated as a risk.
                if (stackTraceElement.getClassName()
                        .equals("com.android.internal.os.ZygoteInit")) {
                    count += 1;
                }
                if (count == 2) {
                    return true;
                }

                try {
                    for (int i = 0; i < jsonArray.length(); i++) {

                        // Otherwise a frame matches a rule when its class equals the rule's
                        // "clzname" and its method name equals any string in the rule's "mename"
                        // array.
                        if (stackTraceElement.getClassName().equals(jsonArray.getJSONObject(i).optString("clzname"))) {

                            JSONArray methodNames = jsonArray.getJSONObject(i).getJSONArray("mename");
                            for (int j = 0; j < methodNames.length(); j++) {
                                if (stackTraceElement.getMethodName().equals(methodNames.get(j).toString())) {
                                    return true;
                                }
                            }


                        }
                    }
                } catch (JSONException e1) {
                    // A malformed rule only prints a trace, and scanning continues with the next
                    // frame.
                    e1.printStackTrace();
                }
            }

        }


        return false;

    }

    /**
     * 检查是否安装了特征库中列出的应用
     */
    private static boolean findCheckAppname(Context context, JSONArray jsonArray) {
        PackageManager pm = context.getPackageManager();
        List<String> appPackList = new ArrayList<String>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                // Entries that cannot be read are skipped with a printed trace.
                appPackList.add(jsonArray.get(i).toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Matching is exact: an installed package counts only if its name equals a listed entry.
        List<ApplicationInfo> appList = pm
                .getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo appinfo : appList) {
            if (appPackList.contains(appinfo.packageName)) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject getJson() {
        JSONObject json = null;
        String jsonString = "eyJ2ZXJzaW9uIjoiMS4wIiwiZGF0YSI6eyJwYWNrYWdlIjpbImRlLnJvYnYuYW5kcm9pZC54cG9zZWQuaW5zdGFsbGVyIiwiY29tLnNhdXJpay5zdWJzdHJhdGUiXSwiYXBwZmlsZXMiOlsiY29tLnNhdXJpay5zdWJzdHJhdGUiLCJYcG9zZWRCcmlkZ2UiXSwiY2hlY2tjbHpzIjpbImRlLnJvYnYuYW5kcm9pZC54cG9zZWQuWHBvc2VkSGVscGVycyJdLCJjYWxzc2FuZG1ldGhvZCI6W3siY2x6bmFtZSI6ImRlLnJvYnYuYW5kcm9pZC54cG9zZWQuWHBvc2VkQnJpZGdlIiwibWVuYW1lIjpbIm1haW4iLCJoYW5kbGVIb29rZWRNZXRob2QiLCJoYW5kbGVIb29rZWRBcnRNZXRob2QiXX0seyJjbHpuYW1lIjoiZGUucm9idi5hbmRyb2lkLnhwb3NlZC5EZXhwb3NlZEJyaWRnZSIsIm1lbmFtZSI6WyJtYWluIiwiaGFuZGxlSG9va2VkTWV0aG9kIiwiaGFuZGxlSG9va2VkQXJ0TWV0aG9kIl19XX19";
        // The rule set is stored Base64-encoded and decoded on each call. It must hold a "data"
        // object with the four arrays that checkRisk reads.
        String jsonFinal = new String(Base64.decode(jsonString, Base64.DEFAULT));
        try {
            json = new JSONObject(jsonFinal);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;

    }


    private static boolean isDebug() {
        // The Java debugger check runs first; the native check is consulted only when no Java
        // debugger is attached.
        boolean isDebug = Debug.isDebuggerConnected();
        if (!isDebug) {
            isDebug = NativeStoreStrategy.isDebugging();
        }
        return isDebug;
    }

    private static String soHook() {
        String soHook = "";
        // Native hook scans run only when DeviceInfo reports a rooted system; elsewhere the empty
        // string means no hook, and startCheck's isEmpty test also treats a null result as none.
        if (DeviceInfo.isRootSystem()) {
            soHook = NativeStoreStrategy.getSoHooks();
        }
        return soHook;
    }

    private static String dexHook() {
        String dexHook = "";
        if (DeviceInfo.isRootSystem()) {
            dexHook = NativeStoreStrategy.getDexHooks();
        }
        return dexHook;
    }


    private static boolean proxy() {
        boolean proxyIsOpen = false;
        String url = "https://www.vendor.example/";
        try {
            // The default ProxySelector is asked which proxies apply to a fixed HTTPS address; any
            // entry other than DIRECT marks a proxy as in use.
            List<Proxy> proxylist = ProxySelector.getDefault().select(new URI(url));

            for (Proxy proxy : proxylist) {
                Proxy.Type type = proxy.type();
                if (type != Proxy.Type.DIRECT) {
                    proxyIsOpen = true;
                }
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return proxyIsOpen;
    }

    public static boolean getRunningForegroundApps() {

        boolean isCheckAppRunning = false;

        // Each numeric directory under /proc is taken as a process id, and other entries are
        // skipped.
        File[] files = new File("/proc").listFiles();

        for (File file : files) {

            if (!file.isDirectory())
                continue;

            int pid;
            try {
                pid = Integer.parseInt(file.getName());
            } catch (NumberFormatException e) {
                continue;
            }

            AndroidAppProcess process;
            try {
                Log.e("Q_M", "pid = " + pid);
                // Processes that are not Android app processes, or whose details cannot be read,
                // are ignored. The scan stops at the first package name that contains the decoded
                // marker.
                process = new AndroidAppProcess(pid);
                if (process.getPackageName().contains(new String(Base64.decode("WHBvc2VkU3RhcnR1cA==", Base64.DEFAULT)))) {
                    isCheckAppRunning = true;
                    break;
                }

            } catch (AndroidAppProcess.NotAndroidAppProcessException | IOException e) {
            }

        }
        return isCheckAppRunning;
    }


}
