/*
 * Drives PushCallbackBase through an anonymous subclass whose sendRequest records each request
 * code and info object in two lists. The tests can therefore assert what the base class asks to
 * send without any network. The stored state the base class reads is seeded through PushUtil in
 * Robolectric's application context before each call.
 */
package app.push;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import common.PushServiceInfo;
import util.CalendarUtil;
import util.PushUtil;

@RunWith(RobolectricTestRunner.class)
public class PushCallbackBaseTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Integer> codes = new ArrayList<>();
    private final List<Object> infos = new ArrayList<>();

    /** A caller's handler, as a caller of the library would write it. */
    private final PushCallbackBase handler = new PushCallbackBase() {
        // Captures the request instead of sending it, keeping codes and infos in matching order.
        @Override
        public void sendRequest(Context context, Object info, int code) {
            codes.add(code);
            infos.add(info);
        }
    };

    private PushServiceInfo info(String psid) {
        PushServiceInfo info = new PushServiceInfo();
        info.setPushServiceId(psid);
        return info;
    }

    @Test
    public void registerPushServiceSendsRegisterOrUpdateByStoredPsid() {
        // Nothing is stored yet, so this first register is expected as code 1.
        handler.registerPushService(context, info("p1"));
        PushUtil.putString("GCM_PSID", "p1", context);
        PushServiceInfo same = info("p1");
        // The expected codes are 1 again for a PSID equal to the stored p1 and 2 for a different
        // one. In both cases the stored p1 is copied into previousPushServiceId.
        handler.registerPushService(context, same);
        PushServiceInfo other = info("p2");
        handler.registerPushService(context, other);

        assertEquals(List.of(1, 1, 2), codes);
        assertEquals("p1", same.getPreviousPushServiceId());
        assertEquals("p1", other.getPreviousPushServiceId());
        assertEquals("p2", other.getPushServiceId());
    }

    @Test
    public void changeUserSendsTheStoredDeviceAsGuestWithoutCuid() {
        PushUtil.putString("DEVICE_ID", "d1", context);
        PushUtil.putString("GCM_PSID", "p1", context);
        // changeUser takes no info argument: it is expected to build one from the stored DEVICE_ID
        // and GCM_PSID, with CUID GUEST, and send it as code 3.
        handler.changeUser(context);
        PushServiceInfo sent = (PushServiceInfo) infos.get(0);
        assertEquals(List.of(3), codes);
        assertEquals("d1", sent.getDeviceId());
        assertEquals("GUEST", sent.getCuid());
        assertEquals("p1", sent.getPushServiceId());
    }

    @Test
    public void upPushServiceDateSendsOneOnlyWithinTheConfiguredDays() {
        // Traced by the final assert: with nothing stored the call sends code 0, with int 3 under
        // key "1" and a date two days back under key "0" it sends 1, and with the date four days
        // back it sends 0 again.
        handler.upPushServiceDate(context, info("p"));
        PushUtil.putInt("1", 3, context);
        // An empty format falls back to yyyyMMdd, so -2 gives the date two days before today in
        // that form.
        PushUtil.putString("0", new CalendarUtil().getOffsetDate(-2, ""), context);
        handler.upPushServiceDate(context, info("p"));
        PushUtil.putString("0", new CalendarUtil().getOffsetDate(-4, ""), context);
        handler.upPushServiceDate(context, info("p"));
        assertEquals(List.of(0, 1, 0), codes);
        // Confirms that an offset of 0 with an empty format equals today in yyyyMMdd under the
        // default locale.
        assertEquals(new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date()),
                new CalendarUtil().getOffsetDate(0, ""));
    }
}
