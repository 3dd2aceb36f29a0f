package com.quavovex.ecommerce.monange;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.quavovex.ecommerce.monange.activity.MainActivity;
import com.quavovex.ecommerce.monange.activity.ProfileActivity;
import com.quavovex.ecommerce.monange.activity.RegisterActivity;
import com.quavovex.ecommerce.monange.adapter.ItemAdapter;
import com.quavovex.ecommerce.monange.bean.Cart;
import com.quavovex.ecommerce.monange.bean.Customer;
import com.quavovex.ecommerce.monange.service.common.PrestashopStoresSharedRequest;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import webservice.ShopStandIn;

/**
 * Base of the tests that run the app against the webservice stand-in (stubs/webservice): before
 * each test the stand-in is back to its seed data and the app's static state is cleared.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected ShopStandIn server;

    @Before
    public void resetStandInAndApp() throws Exception {
        server = ShopStandIn.startShared();
        server.reset();
        // Dropping the Cart singleton and the cached store lists means the next Cart.getInstance()
        // and the next store read start from nothing, not from the last test's cart or bakery.
        setStatic(Cart.class, "mInstance", null);
        for (String name : new String[] {"listBakeries", "parsedBakeries", "appContext", "currentStore"}) {
            setStatic(PrestashopStoresSharedRequest.class, name, null);
        }
        setStatic(MainActivity.class, "orderedSlides", null);
        setStatic(RegisterActivity.class, "mRegisterLoyalty", null);
        setStatic(ProfileActivity.class, "mLoyalty", null);
        // This flag is put back to true rather than cleared like the other fields.
        setStatic(ItemAdapter.class, "isToday", true);
    }

    /**
     * Works through reflection because these fields are private. getDeclaredField only sees fields
     * declared on that exact class, so a renamed or moved field makes setup fail with
     * NoSuchFieldException.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper until the condition holds (requests run on real threads); fails after 20 s. */
    protected void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // 2000 rounds with a 10 ms sleep give the 20 s limit, plus the time the idles take. The
        // condition is checked after each idle and before sleeping, so a condition that already
        // holds returns on the first round without any sleep.
        for (int i = 0; i < 2000; i++) {
            // Runs the callbacks that background threads have posted to the main looper, such as a
            // task's onPostExecute; without this the condition could never turn true.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("still waiting after 20 s");
    }

    protected SharedPreferences prefs() {
        Context app = RuntimeEnvironment.getApplication();
        // Opens the same file the app reads, named by its string resource, so values written here
        // are the ones the screens load.
        return app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    /** Customer 1 of the seed (Marie Dupont) logged in, as the login task leaves it. */
    protected void loginSeedCustomer() {
        Context app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the values are in place before the next line or the
        // screen under test reads them.
        prefs().edit()
                .putString(app.getString(R.string.app_user_login), "marie.dupont@example.com")
                .putString(app.getString(R.string.app_user_password), "motdepasse1")
                .putLong(app.getString(R.string.app_user_loyalty_card), 1400000001L)
                .putString(app.getString(R.string.app_user_key), "0123456789abcdef0123456789abcdef")
                .putLong(app.getString(R.string.app_user_address_id), 1L)
                .putLong(app.getString(R.string.app_user_id), 1L)
                .commit();
        // The cart's customer id 1 matches the app_user_id stored above.
        Cart.getInstance().setCustomer(new Customer(1L));
    }
}
