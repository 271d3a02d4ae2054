// Stand-in for Mob's SMS SDK (not served by any registry), a service that texts codes to phones. Here
// no SMS is sent: getVerificationCode makes a random code for the phone and writes it to the log
// (tag SMSSDK) as the text message, and submitVerificationCode checks it. Handlers are answered at once
// on the calling thread.
package cn.smssdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class SMSSDK {

    public static final int EVENT_SUBMIT_VERIFICATION_CODE = 3;
    public static final int EVENT_GET_VERIFICATION_CODE = 2;
    public static final int RESULT_COMPLETE = -1;
    public static final int RESULT_ERROR = 0;

    private static final List<EventHandler> handlers = new ArrayList<>();
    private static final Map<String, String> codes = new HashMap<>();
    private static final Random random = new Random();

    public static void registerEventHandler(EventHandler handler) {
        handlers.add(handler);
    }

    public static void unregisterAllEventHandler() {
        handlers.clear();
    }

    public static void getVerificationCode(String country, String phone) {
        if (phone == null || !phone.matches("\\d{5,}")) {
            fail(EVENT_GET_VERIFICATION_CODE, "手机号码格式错误");
            return;
        }
        String code = String.format("%04d", random.nextInt(10000));
        codes.put(country + phone, code);
        Log.i("SMSSDK", "SMS to +" + country + " " + phone + ": " + code);
        answer(EVENT_GET_VERIFICATION_CODE, RESULT_COMPLETE, true);
    }

    public static void submitVerificationCode(String country, String phone, String code) {
        String sent = codes.get(country + phone);
        if (sent == null) {
            fail(EVENT_SUBMIT_VERIFICATION_CODE, "请先获取验证码");
        } else if (!sent.equals(code)) {
            fail(EVENT_SUBMIT_VERIFICATION_CODE, "验证码错误");
        } else {
            codes.remove(country + phone);
            answer(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_COMPLETE, phone);
        }
    }

    private static void fail(int event, String detail) {
        answer(event, RESULT_ERROR, new Throwable("{\"status\":468,\"detail\":\"" + detail + "\"}"));
    }

    private static void answer(int event, int result, Object data) {
        for (EventHandler handler : new ArrayList<>(handlers)) {
            handler.afterEvent(event, result, data);
        }
    }
}
