/*
 * Talks to a reader-cloud backend over HTTPS for a member card: binding a device, uploading
 * reading records, sending phone verification codes, fetching the phone tied to the stored card,
 * and submitting reports. Each public wrapper starts one worker thread that runs a private request
 * method and then joins it, so the network call leaves the calling thread while the caller still
 * waits. Results come back through one-element arrays (errors, codes, phones) that the caller
 * reads after join. The card number is read through PreferenceHelper, and a successful bind stores
 * the new device id there.
 */
package com.sollanex.hollo.bookreader;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONObject;

import java.util.Objects;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class MemberHelper {

    /**
     * Log tag for request/response pairs in upload, bind and phone-code calls; the URL logs use
     * "member" instead.
     */
    private static String TAG = "MemberHelper";

    // 绑定设备
    public static void runBindDevice(String cardNo, String code, String deviceId, String phone, String model, String osVer, String manufacturer, int[] codes, Context context, String[] errors) {
        // Unlike bindDeviceBlocking, no worker thread is started, so the caller's own thread makes
        // the network call and gets results only through codes[0] and errors[0].
        bindDevice(cardNo, code, deviceId, phone, model, osVer, manufacturer, codes, context, errors);
    }

    // 创建一个HttpClient实例，使用默认的证书与主机名校验
    private static OkHttpClient createHttpClient() {
        // A new client is built for every request with no settings changed, so OkHttp's default
        // timeouts apply.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        return builder.build();
    }


    /**
     * Caches the version name after the first successful lookup; it starts empty so the first call
     * asks the package manager.
     */
    public static String appVersion = "";

    public static String getAppVersion(Context context){
        try {
            if(appVersion=="") {
                // Flag 0 requests basic package info only; if the lookup throws, the cached value
                // is returned unchanged.
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                appVersion = info.versionName;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appVersion;
    }


    /**
     * Posts the report text and phone as JSON and signals failure only through errors[0]: a
     * nonzero server code, a non-2xx status or any IO or JSON exception.
     */
    private static void postReport(String content, String phone, String[] errors) {
        try {
            String url = "https://api.reader.example/reader-cloud/client/bandulogin/addReport";
            Log.i("member",url);
            JSONObject json = new JSONObject();
            json.put("reportContent",content);
            json.put("tel",phone);
            String jsonString = json.toString();

            MediaType jsonType = MediaType.get("application/json; charset=utf-8");
            RequestBody requestBody = RequestBody.create(jsonType,jsonString);

            // 构建请求
            Request request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build();

            // 发送请求并获取响应
            OkHttpClient client = createHttpClient();
            Response response = client.newCall(request).execute();

            if (response.isSuccessful()) {
                // string() reads the whole body and closes it, which is why only the non-2xx
                // branch closes the response itself.
                String responseBody = response.body().string();
                JSONObject ret = new JSONObject(responseBody);
                int code = ret.getInt("code");
                if (code != 0) {
                    errors[0] = "返回错误,Code="+code;
                }
            } else {
                response.close();
                // Thrown so that the catch below turns the status into errors[0], e.g. status 500
                // gives 远程通讯失败:500.
                throw new RuntimeException("远程通讯失败:" + response.code());
            }
        } catch (Exception e) {
            e.printStackTrace();
            errors[0] = Objects.toString(e.getMessage(), e.toString());
        }
    }

    /**
     * Returns true when the report was accepted; otherwise shows the error text as a long toast on
     * the given context and returns false.
     */
    public static Boolean sendReport(Context context, String phone, String content){
        final String[] errors = {""};

        try {
            Thread thread = new Thread(() -> {
                postReport(content,phone,errors);
            });
            thread.start();
            // join makes the worker's write to errors visible here; an interrupt while waiting is
            // recorded the same way as a request error.
            thread.join();
        } catch (Exception e) {
            e.printStackTrace();
            errors[0] = Objects.toString(e.getMessage(), e.toString());
        }
        // errors starts as "" and a thread that finished without failing leaves it so; an
        // exception without a message is recorded by its name.
        if(errors[0].isEmpty()) {
            return true;
        } else {
            Toast.makeText(context, errors[0], Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * Looks up the member for the stored card number and puts its tel into phones[0]; a nonzero
     * server code puts the server's message into errors[0] instead.
     */
    private static void queryPhoneByCardNo(Context context, String[] errors, String[] phones) {
        try {
            // An unset card number reads as an empty string and is still sent.
            String cardNo = PreferenceHelper.getPreference(context, "cardNo");

            String url = "https://api.reader.example/reader-cloud/client/bandulogin/getMemInfoByCardNo";
            Log.i("member",url);
            JSONObject json = new JSONObject();
            json.put("cardNo",cardNo);
            String jsonString = json.toString();

            MediaType jsonType = MediaType.get("application/json; charset=utf-8");
            RequestBody requestBody = RequestBody.create(jsonType,jsonString);

            // 构建请求
            Request request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build();

            // 发送请求并获取响应
            OkHttpClient client = createHttpClient();
            Response response = client.newCall(request).execute();

            if (response.isSuccessful()) {
                // 获取响应体并解析JSON
                String responseBody = response.body().string();

                JSONObject ret = new JSONObject(responseBody);
                int errorCode = ret.getInt("code");
                if (errorCode != 0) {
                    errors[0] = ret.getString("message");
                } else {
                    try {
                        JSONObject member = ret.getJSONObject("data");
                        phones[0] = member.getString("tel");
                    } catch (Exception e){
                        e.printStackTrace();
                        // A reply without data or tel counts as no phone, not as a failure, so the
                        // caller gets an empty string rather than "error".
                        phones[0] = "";
                    }
                }
            } else {
                response.close();
                throw new RuntimeException("远程通讯失败:" + response.code());
            }
        } catch (Exception e) {
            e.printStackTrace();
            errors[0] = Objects.toString(e.getMessage(), e.toString());
        }
    }

    /**
     * Returns the phone, an empty string when the server has none, or the literal "error" after a
     * toast, so callers must test for "error" before using the value.
     */
    public static String getPhoneByCardNo(Context context){
        final String[] errors = {""};
        final String[] phones = {""};

        try {
            Thread thread = new Thread(() -> {
                queryPhoneByCardNo(context, errors, phones);
            });
            thread.start();
            thread.join();
        } catch (Exception e) {
            e.printStackTrace();
            errors[0] = Objects.toString(e.getMessage(), e.toString());
        }
        if (errors[0].isEmpty()) {
            return phones[0];
        } else {
            Toast.makeText(context, errors[0], Toast.LENGTH_LONG).show();
            return "error";
        }
    }



    /**
     * Adds upload time, sign, the app version prefixed with android_, the device model and the
     * battery level to the caller's JSONObject, changing it in place, then posts it.
     */
    private static void uploadReadRecord(JSONObject record, String uploadTime, String sign, Context context, int[] codes, String[] errors) {
        try {
            String url = "https://api.reader.example/reader-cloud/client/bandulogin/addReadRecord";
            Log.i("member",url);
            String model = "";
            try {
                model = Build.MODEL;
            } catch (Exception e) {
                e.printStackTrace();
            }

            record.put("uploadTime", uploadTime);
            record.put("sign", sign);
            record.put("ver", "android_" + getAppVersion(context));
            record.put("model", model);

            BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            int batteryLevel = 0;
            // BATTERY_PROPERTY_CAPACITY needs API 21; on older devices 0 is sent.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
                batteryLevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            }
            record.put("battery", batteryLevel);

            Log.i("battery","电量:"+batteryLevel);

            String jsonString = record.toString();

            // 构建请求体
            MediaType jsonType = MediaType.get("application/json; charset=utf-8");
            RequestBody requestBody = RequestBody.create(jsonType, jsonString);

            // 构建请求
            Request request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build();

            // 发送请求并获取响应
            OkHttpClient client = createHttpClient();
            Response response = client.newCall(request).execute();

            if (response.isSuccessful()) {
                // 获取响应体并解析JSON
                String responseBody = response.body().string();
                Log.i(TAG, jsonString + "->" + responseBody);

                JSONObject ret = new JSONObject(responseBody);
                // codes[0] only changes when a 2xx reply is parsed; on a non-2xx status the
                // response is closed without recording an error, so the caller sees its initial 1
                // and no toast.
                codes[0] = ret.getInt("code");
                if (codes[0] != 0) {
                    errors[0] = ret.getString("message");
                    // Replies whose message contains the card-not-found text become code 3, so
                    // callers can tell them apart from other nonzero codes.
                    if (errors[0].contains("会员阅读卡不存在")) codes[0] = 3; // 卡不存在
                }
            } else {
                response.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            errors[0] = Objects.toString(e.getMessage(), e.toString());
        }
    }

    /**
     * Posts card number, verification code, device id and phone; model, OS version and
     * manufacturer are joined into one field, e.g. M, 13 and X give "M,13,X".
     */
    private static void bindDevice(String cardNo, String code, String deviceId, String phone, String model, String osVer, String manufacturer, int[] codes, Context context, String[] errors) {
        try {
            String url = "https://api.reader.example/reader-cloud/client/bandulogin/bindDevice";

            // 构建JSON对象
            JSONObject json = new JSONObject();
            json.put("cardNo", cardNo);
            json.put("code", code);
            json.put("deviceId", deviceId);
            json.put("phone", phone);
            json.put("model", model + "," + osVer + "," + manufacturer);
            String jsonString = json.toString();

            // 构建请求体
            MediaType jsonType = MediaType.get("application/json; charset=utf-8");
            RequestBody requestBody = RequestBody.create(jsonType, jsonString);

            // 构建请求
            Request request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build();

            // 发送请求并获取响应
            OkHttpClient client = createHttpClient();
            Response response = client.newCall(request).execute();

            if (response.isSuccessful()) {
                // 获取响应体并解析JSON
                String responseBody = response.body().string();
                Log.i(TAG, json + "->" + responseBody);

                JSONObject ret = new JSONObject(responseBody);
                codes[0] = ret.getInt("code");
                if (codes[0] == 0) {
                    // The device id is stored only on code 0, so a failed bind keeps whatever id
                    // was stored before.
                    PreferenceHelper.setPreference(context, "deviceId", deviceId);
                }
                if (codes[0] != 0) {
                    errors[0] = ret.getString("message");
                    if (errors[0].contains("会员阅读卡不存在")) codes[0] = 3; // 卡不存在
                }
            } else {
                response.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            errors[0] = Objects.toString(e.getMessage(), e.toString());
        }
    }

    /**
     * Asks the server to send a code to the phone, also passing the stored card number; the
     * outcome is reported only through errors[0].
     */
    private static void sendPhoneCode(Context context, String phone, String[] errors) {
        try {
            String url = "https://api.reader.example/reader-cloud/client/bandulogin/sendPhoneCodeLimit";
            String cardNo = PreferenceHelper.getPreference(context, "cardNo");
            Log.i("member",url);


            // 构建JSON对象
            JSONObject json = new JSONObject();
            json.put("phone", phone);
            json.put("cardNo", cardNo);
            String jsonString = json.toString();

            // 构建请求体
            MediaType jsonType = MediaType.get("application/json; charset=utf-8");
            RequestBody requestBody = RequestBody.create(jsonType, jsonString);

            // 构建请求
            Request request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build();

            // 发送请求并获取响应
            OkHttpClient client = createHttpClient();
            Response response = client.newCall(request).execute();

            if (response.isSuccessful()) {
                // 获取响应体并解析JSON
                String responseBody = response.body().string();
                Log.i(TAG, phone + "->" + responseBody);

                JSONObject ret = new JSONObject(responseBody);
                int errorCode = ret.getInt("code");
                if (errorCode != 0) {
                    errors[0] = ret.getString("message");
                }
            } else {
                response.close();
                throw new RuntimeException("远程通讯失败:" + response.code());
            }
        } catch (Exception e) {
            e.printStackTrace();
            errors[0] = Objects.toString(e.getMessage(), e.toString());
        }
    }

    // 阻塞式调用，用于同步执行
    public static int bindDeviceBlocking(Context context,String phone,String code) {
        // Returns the bind code: 0 on success, 3 for a missing card, another nonzero server code,
        // or 1 when no reply was parsed.
        final String[] errors = {""};
        // Each call makes a fresh random id, which becomes the stored device id only if the bind
        // succeeds.
        String deviceId = UUID.randomUUID().toString();
        String cardNo = PreferenceHelper.getPreference(context, "cardNo");
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String osVer = Build.VERSION.RELEASE;

        // 1 stays the result when the worker sets no code, as after an exception or a non-2xx
        // status.
        final int[] codes = {1};
        try {
            Thread thread = new Thread(() -> {
                bindDevice(cardNo, code, deviceId, phone, model, osVer, manufacturer, codes, context, errors);
            });
            thread.start();
            thread.join(); // 阻塞主线程等待子线程完成
        } catch (Exception e) {
            e.printStackTrace();
            errors[0] = Objects.toString(e.getMessage(), e.toString());
        }

        // The error is shown but the code is still returned, so callers decide from the code
        // alone.
        if (!errors[0].isEmpty()) {
            Toast.makeText(context, errors[0], Toast.LENGTH_LONG).show();
        }

        return codes[0]; // 返回结果码
    }

    /**
     * Same pattern as bindDeviceBlocking: returns the server code, 3 for a missing card, or 1 when
     * no reply was parsed; records is modified by the upload.
     */
    public static int uploadReadRecordBlocking(Context context,JSONObject records,String uploadTime,String sign) {
        final String[] errors = {""};

        final int[] codes = {1};
        try {
            Thread thread = new Thread(() -> {
                uploadReadRecord(records,uploadTime,sign, context, codes, errors);
            });
            thread.start();
            thread.join(); // 阻塞主线程等待子线程完成
        } catch (Exception e) {
            e.printStackTrace();
            errors[0] = Objects.toString(e.getMessage(), e.toString());
        }

        if (!errors[0].isEmpty()) {
            Toast.makeText(context, errors[0], Toast.LENGTH_LONG).show();
        }

        return codes[0]; // 返回结果码
    }

    /**
     * True when the code request succeeded; false after a toast with the server message or
     * exception text.
     */
    public static boolean sendPhoneCodeBlocking(Context context, String phone) {
        final String[] errors = {""};

        try {
            Thread thread = new Thread(() -> {
                sendPhoneCode(context, phone, errors);
            });
            thread.start();
            thread.join(); // 阻塞主线程等待子线程完成
        } catch (Exception e) {
            e.printStackTrace();
            errors[0] = Objects.toString(e.getMessage(), e.toString());
        }

        if (errors[0].isEmpty()) {
            return true;
        } else {
            Toast.makeText(context, errors[0], Toast.LENGTH_LONG).show();
            return false;
        }
    }
}
