package com.draverex.niaoda.app.data.http;

import com.draverex.niaoda.TestSupport;
import com.draverex.niaoda.app.data.model.Greetings;
import com.draverex.niaoda.app.data.model.UserEntity;
import com.draverex.niaoda.common.http.ApiResponse;
import com.draverex.niaoda.common.http.ApiSubscriber;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import stubserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    @Test
    public void configComesFromTheServer() {
        ApiServer server = TestSupport.server();
        // One-element arrays carry the result out of the lambdas; waitFor pumps the main looper
        // until they are filled.
        Greetings[] config = new Greetings[1];
        ApiClient.fetchSystemConfig().subscribe(result -> config[0] = result);
        TestSupport.waitFor(() -> config[0] != null);
        assertEquals(3, config[0].getSlider().getImages().size());
        assertEquals(server.hostUrl() + "/niaoda/banner/slide1.png", config[0].getSlider().getImages().get(0).getSrc());
        assertEquals("连衣裙", config[0].getKeywords().get(0));
    }

    @Test
    public void signedInCallCarriesTheSessionAndAnExpiredOneFails() {
        ApiServer server = TestSupport.server();
        Map<String, Object> user = TestSupport.signIn("13800000002", "pw2222", "小红");
        Object[] result = new Object[1];
        ApiClient.getCurrentUser().subscribe(subscriber(result));
        TestSupport.waitFor(() -> result[0] != null);
        assertEquals("小红", ((UserEntity) result[0]).getDisplayName());

        server.store.closeSession((String) user.get("key"));
        // Cleared so the wait below sees only the second call's result.
        result[0] = null;
        ApiClient.getCurrentUser().subscribe(subscriber(result));
        TestSupport.waitFor(() -> result[0] != null);
        // Success stores a UserEntity and failure stores the error code, so this compares against
        // the boxed Integer -5.
        assertEquals(-5, result[0]);
        assertEquals("登录已失效，请重新登录",
                RuntimeEnvironment.getApplication().getString(HttpErrorMessages.getErrorMessageRes(-5)));
    }

    /**
     * onOffline records nothing, so an offline result leaves the slot null and waitFor fails after
     * 30 s.
     */
    private static ApiSubscriber<UserEntity> subscriber(Object[] result) {
        return new ApiSubscriber<UserEntity>() {
            @Override
            protected void onOffline() {
            }

            @Override
            protected void onSuccess(ApiResponse<UserEntity> data) {
                result[0] = data.getData();
            }

            @Override
            protected void onFailure(ApiResponse<UserEntity> data) {
                result[0] = data.getErrorCode();
            }
        };
    }
}
