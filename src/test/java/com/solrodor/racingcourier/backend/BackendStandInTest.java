/*
 * Calls the app's own loaders and MessageManager directly against the local backend and message
 * broker, with no screens, grouping the calls by feature. Private helpers build the session in
 * order. initializeDevice registers a device and asks for an SMS code. signIn then exchanges that
 * code for a token and stores the token and driver in SPManager before later loaders run. Error
 * cases go through failure, which expects the loader to throw NetManager.NetError.
 */
package com.solrodor.racingcourier.backend;

import static com.solrodor.racingcourier.backend.LocalBackend.idleUntil;
import static com.solrodor.racingcourier.backend.LocalBackend.load;
import static com.solrodor.racingcourier.backend.LocalBackend.smsCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.text.TextUtils;

import com.solrodor.racingcourier.AppConfig;
import com.solrodor.racingcourier.fragment.RegistrationFragment;
import com.solrodor.racingcourier.host.HostContextImpl;
import com.solrodor.racingcourier.json.ODispatchConfig;
import com.solrodor.racingcourier.json.OPOIInfo;
import com.solrodor.racingcourier.json.wrapper.BBindSFPayWrapper;
import com.solrodor.racingcourier.loader.BindSFPayLoader;
import com.solrodor.racingcourier.loader.GetDispatchConfigLoader;
import com.solrodor.racingcourier.loader.GetInvitationEarningLoader;
import com.solrodor.racingcourier.loader.GetSFPayCaptchaLoader;
import com.solrodor.racingcourier.loader.GetSuggestionPOIsLoader;
import com.solrodor.racingcourier.loader.GetSummaryLoader;
import com.solrodor.racingcourier.loader.ModifyDispatchConfigLoader;
import com.solrodor.racingcourier.loader.ReplaceUserAttrsLoader;
import com.solrodor.racingcourier.loader.ReportsWeeklyLoader;
import com.solrodor.racingcourier.loader.SaveSiteLoader;
import com.solrodor.racingcourier.loader.UnbindSFPayLoader;
import com.solrodor.racingcourier.json.ODriver;
import com.solrodor.racingcourier.json.ODriverEvent;
import com.solrodor.racingcourier.json.OToken;
import com.solrodor.racingcourier.json.OTrip;
import com.solrodor.racingcourier.json.OTripEvent;
import com.solrodor.racingcourier.json.wrapper.BGreeterDeviceWrapper;
import com.solrodor.racingcourier.json.wrapper.BGreeterWrapper;
import com.solrodor.racingcourier.json.wrapper.BLoginInfoWrapper;
import com.solrodor.racingcourier.json.wrapper.BOrderDirectedResponseWrapper;
import com.solrodor.racingcourier.json.wrapper.BTripListWrapper;
import com.solrodor.racingcourier.json.wrapper.MTripWrapper;
import com.solrodor.racingcourier.loader.ChangeDriverStatusLoader;
import com.solrodor.racingcourier.loader.ChangeTripStatusLoader;
import com.solrodor.racingcourier.loader.GetCitiesLoader;
import com.solrodor.racingcourier.loader.GetSupplierLoader;
import com.solrodor.racingcourier.loader.OrderDirectedCheckLoader;
import com.solrodor.racingcourier.loader.OrderDirectedLoader;
import com.solrodor.racingcourier.loader.RequestGreeterDeviceInitLoader;
import com.solrodor.racingcourier.loader.RequestGreeterLoginLoader;
import com.solrodor.racingcourier.loader.RequestMessageLoader;
import com.solrodor.racingcourier.loader.RequestTokenLoader;
import com.solrodor.racingcourier.manager.JsonManager;
import com.solrodor.racingcourier.manager.MessageManager;
import com.solrodor.racingcourier.manager.NetManager;
import com.solrodor.racingcourier.manager.SPManager;
import com.solrodor.racingcourier.manager.util.IMessageCallback;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import com.solrodor.racingcourier.host.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's own loaders and MessageManager against the backend and broker stand-ins
 * (stubs/server), one test per family of calls. The server keeps its state across tests, so each
 * test leaves the seeded request waiting again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContextImpl.class)
public class BackendStandInTest {

    /** The courier and the pickup code of the request in stubs/server/seed.json. */
    private static final String MOBILE = "13800000001";
    /**
     * This is a single-element list because the directed-order loaders take a list of codes.
     */
    private static final List<String> CODES = Collections.singletonList("135790");

    /**
     * Robolectric's application serves as the Context for every loader.
     */
    private final Application mContext = RuntimeEnvironment.getApplication();

    @Before
    public void resetBackend() throws Exception {
        // The AppHost is built only for what its constructor sets up, and the instance is dropped.
        // The backend reset follows, before each test.
        new AppHost();
        LocalBackend.reset();
    }

    private String initializeDevice() throws Exception {
        // An empty parameter map is given to device init. The returned uuid is stored in SPManager
        // before the message request runs.
        BGreeterDeviceWrapper device = load(new RequestGreeterDeviceInitLoader(mContext, new HashMap<String, Object>()));
        SPManager.getInstance().setDeviceUUID(device.device.uuid);
        // The quick-login message is requested before any use of smsCode(MOBILE) in these tests.
        load(new RequestMessageLoader(mContext, MOBILE, RegistrationFragment.LoginType.SIGN_TYPE_QUICKLY_LOGIN));
        return device.device.uuid;
    }

    private ODriver signIn() throws Exception {
        String device = initializeDevice();
        // The code read back from the backend is sent with grant type SMS. The null argument is
        // passed as it stands.
        BLoginInfoWrapper login = load(new RequestTokenLoader(mContext, device, MOBILE, smsCode(MOBILE), null, OToken.GrantType.SMS));
        // Token and driver are stored before any loader that a test runs after signIn.
        SPManager.getInstance().setAccessToken(login.device.token);
        SPManager.getInstance().setDriverObject(login.driver);
        return login.driver;
    }

    /**
     * Returns the NetError the loader throws. If the load succeeds, fail throws instead, so the
     * final return is never reached.
     */
    private static NetManager.NetError failure(xcoding.commons.ui.BaseAsyncLoader<?> loader) throws Exception {
        try {
            load(loader);
        } catch (NetManager.NetError error) {
            return error;
        }
        fail("the call succeeded");
        return null;
    }

    @Test
    public void signsInWithAnSmsCodeAndGreetsTheCourier() throws Exception {
        ODriver driver = signIn();
        BGreeterWrapper greeter = load(new RequestGreeterLoginLoader(mContext, driver));
        assertEquals(MOBILE, greeter.driver.mobile);
        assertNotNull(greeter.trips);
        assertNotNull(greeter.getDispatchMap());
    }

    @Test
    public void refusesAWrongSmsCode() throws Exception {
        String device = initializeDevice();
        // The wrong code is the real one plus one, wrapped to six digits. For example, 123456
        // gives 123457 and 999999 gives 000000, so it always differs from the real code.
        String wrong = String.format("%06d", (Integer.parseInt(smsCode(MOBILE)) + 1) % 1000000);
        NetManager.NetError error = failure(new RequestTokenLoader(mContext, device, MOBILE, wrong, null, OToken.GrantType.SMS));
        // A wrong code gives HTTP 400 with the server error type VERIFY_CODE_ERROR.
        assertEquals(400, error.errorCode);
        assertEquals("VERIFY_CODE_ERROR", error.serverError.type);
    }

    @Test
    public void readsCitiesAndSuppliers() throws Exception {
        signIn();
        @SuppressWarnings("unchecked")
        Map<String, List<Map<String, String>>> cities = (Map<String, List<Map<String, String>>>) load(new GetCitiesLoader(mContext)).constant.value;
        assertEquals("hangzhou", cities.get("OPERATING").get(0).get("code"));
        // The first company of the first supplier must carry the seeded lifnr.
        assertEquals("1000001", load(new GetSupplierLoader(mContext)).getSuppliers().get(0).supplier_companies.get(0).lifnr);
    }

    @Test
    public void changesTheVehicleAndReadsTheSummary() throws Exception {
        ODriver driver = signIn();
        // The attribute is changed on the local driver object, and the whole driver is sent. The
        // returned driver must carry MOPED.
        driver.setAttrValue("vehicle_type", "MOPED");
        assertEquals("MOPED", load(new ReplaceUserAttrsLoader(mContext, driver)).driver.getAttrValue("vehicle_type"));
        assertNotNull(load(new GetSummaryLoader(mContext)).summary);
    }

    @Test
    public void bindsAndUnbindsAPayoutAccount() throws Exception {
        signIn();
        // The captcha request comes before binding. The bind then sends smsCode(MOBILE) as its
        // code.
        load(new GetSFPayCaptchaLoader(mContext, MOBILE));
        BBindSFPayWrapper bound = load(new BindSFPayLoader(mContext, MOBILE, "张三", "ID", "11010519491231002X", smsCode(MOBILE)));
        assertEquals(MOBILE, bound.driver.getAttrValue("sfpay_account"));
        // After unbinding, the attribute may be either empty or null, and TextUtils.isEmpty
        // accepts both.
        assertTrue(TextUtils.isEmpty(load(new UnbindSFPayLoader(mContext)).driver.getAttrValue("sfpay_account")));
    }

    @Test
    public void savesATargetSiteForDirectionalDispatch() throws Exception {
        signIn();
        // The first suggested POI for the search becomes the saved site, and the site history must
        // list it first.
        OPOIInfo site = load(new GetSuggestionPOIsLoader(mContext, "杭州", "东站")).pois.get(0);
        assertEquals(site.id, load(new SaveSiteLoader(mContext, site)).site_histories.get(0).id);
        ODispatchConfig config = load(new GetDispatchConfigLoader(mContext)).dispatch_config;
        // Directional dispatch is pointed at that site and enabled. It is then disabled and
        // written back, so later tests see it off.
        config.directional_dispatch.current_site_id = site.id;
        config.directional_dispatch.enabled = true;
        assertTrue(load(new ModifyDispatchConfigLoader(mContext, config)).dispatch_config.directional_dispatch.enabled);
        config.directional_dispatch.enabled = false;
        load(new ModifyDispatchConfigLoader(mContext, config));
    }

    @Test
    public void readsIncomeReportsAndInvitationEarnings() throws Exception {
        signIn();
        assertNotNull(load(new ReportsWeeklyLoader(mContext, 10)).reports);
        assertNotNull(load(new GetInvitationEarningLoader(mContext)).report_of_driver.data);
    }

    @Test
    public void takesADirectedOrderAndMovesItsTripUntilCancelled() throws Exception {
        signIn();
        // The check finds exactly one request for the code before the code is taken.
        assertEquals(1, load(new OrderDirectedCheckLoader(mContext, CODES)).requests.size());
        BOrderDirectedResponseWrapper taken = load(new OrderDirectedLoader(mContext, CODES));
        OTrip trip = taken.trips.get(0);
        assertEquals(OTrip.TripStatusType.TO_PICK_UP, trip.status);

        // Each status change returns the trip list. Arriving at pick-up moves the trip from
        // TO_PICK_UP to WAIT_PICK_UP.
        BTripListWrapper arrived = load(new ChangeTripStatusLoader(mContext, trip.uuid, null, OTripEvent.TripEventType.ARRIVE_PICK_UP));
        assertEquals(OTrip.TripStatusType.WAIT_PICK_UP, arrived.trips.get(0).status);

        HashMap<String, Object> reason = new HashMap<>();
        reason.put(OTripEvent.DETAIL_OPTION, "VEHICLE_BROKEN");
        // Cancelling with a reason option in the event detail empties the courier's trip list.
        assertTrue(load(new ChangeTripStatusLoader(mContext, trip.uuid, null, OTripEvent.TripEventType.CANCEL, reason)).trips.isEmpty());

        // Once the trip is cancelled, a later ARRIVE_DROP_OFF on it is refused with 400.
        NetManager.NetError error = failure(new ChangeTripStatusLoader(mContext, trip.uuid, null, OTripEvent.TripEventType.ARRIVE_DROP_OFF));
        assertEquals(400, error.errorCode);
    }

    @Test
    public void offersWorkOverMqttToAReadyCourier() throws Exception {
        ODriver driver = signIn();
        final List<String> received = new ArrayList<>();
        final Messages callback = new Messages(received);
        MessageManager messages = MessageManager.getInstance();
        // The order is init with the mobile, add the callback, name the dispatch topic, then
        // connect. Waiting for the subscription to complete before going ready keeps the offer
        // from being sent before the topic is subscribed.
        messages.init(driver.mobile);
        messages.addMessageCallback(callback);
        messages.subscribeTopics(AppConfig.MessageConfig.getTopicSubscribeTripDispatch());
        messages.connect();
        idleUntil(() -> callback.mSubscribed);

        // Going ready is what makes the server send an offer on the subscribed topic.
        load(new ChangeDriverStatusLoader(mContext, ODriverEvent.DriverEventType.GET_READY, ODriverEvent.DriverFromType.MAIN, null));
        idleUntil(() -> !received.isEmpty());
        // The first payload must parse as a trip quote that has a summary.
        MTripWrapper quote = JsonManager.getObject(received.get(0), MTripWrapper.class);
        assertEquals(MTripWrapper.TripTypes.TRIP_QUOTE, quote.type);
        assertNotNull(quote.summary);

        OTrip offered = quote.trips.get(0);
        // Rejecting the offer returns an empty trip list. Going online afterwards changes the
        // courier status once more before destroy closes the client.
        assertTrue(load(new ChangeTripStatusLoader(mContext, offered.uuid, null, OTripEvent.TripEventType.REJECT)).trips.isEmpty());
        load(new ChangeDriverStatusLoader(mContext, ODriverEvent.DriverEventType.GET_ONLINE, ODriverEvent.DriverFromType.MAIN, null));
        messages.destroy();
    }

    /** Keeps the payloads of the dispatch topic. */
    private static class Messages implements IMessageCallback {
        /**
         * This is the list the test passed in. Every message that arrives, on any topic, is
         * appended to it as a string.
         */
        private final List<String> mReceived;
        /**
         * The field is volatile because subscriptionComplete may run on the client's thread while
         * idleUntil reads it from the test thread.
         */
        private volatile boolean mSubscribed;

        Messages(List<String> received) {
            mReceived = received;
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) {
            // The payload bytes are decoded with the platform default charset.
            mReceived.add(new String(message.getPayload()));
        }

        /**
         * The test reads only message payloads and the subscription flag, so this callback and the
         * others below it do nothing.
         */
        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
        }

        @Override
        public void connectionLost(Throwable cause) {
        }

        @Override
        public void connectComplete(boolean reconnect, String serverURI) {
        }

        @Override
        public void onFailure(IMqttToken token, Throwable cause) {
        }

        @Override
        public void publishComplete(IMqttToken token) {
        }

        @Override
        public void subscriptionComplete(IMqttToken token) {
            // This is set on any completed subscription. The test subscribes a single topic, so
            // the first completion means the dispatch topic is subscribed.
            mSubscribed = true;
        }
    }
}
