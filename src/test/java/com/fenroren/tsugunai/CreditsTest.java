/*
 * Drives the credit-post popup through MainActivity as Robolectric launches it, then checks the
 * runtime's record. Each test resets shared state and relaunches, so purchases written by one test
 * cannot leak into the next. The tested path runs from the runtime's request through a dialog
 * whose answer decides whether a name is posted, and ends in one respondCreditPostPopup call. A
 * successful post also pushes a new credits entry through setPlatformData. The last test calls
 * CreditService directly to check how the sections are ordered.
 */
package com.fenroren.tsugunai;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import java.net.ServerSocket;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.fenroren.tsugunai.AppHarness.await;
import static com.fenroren.tsugunai.AppHarness.calls;
import static com.fenroren.tsugunai.AppHarness.idle;
import static com.fenroren.tsugunai.AppHarness.launch;
import static com.fenroren.tsugunai.AppHarness.runtime;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CreditsTest {
    /**
     * These are the sections config.json supplies, in order: the expected credits always begin
     * with them and then append the tier sections.
     */
    private static final String CONFIG_SECTIONS = "{\"title\":\"Game Design\",\"names\":[\"Fenro Ren\"]},{\"title\":\"Music\",\"names\":[\"Fenro Ren\"]}";

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Reset runs before launch so the new activity starts from cleared statics and an empty
        // runtime record.
        AppHarness.reset();
        activity = launch().get();
    }

    /**
     * Asks for the popup as the runtime would, then runs the looper so the dialog exists before it
     * is fetched as the latest AlertDialog.
     */
    private static AlertDialog popup(long requestID) {
        runtime().requestCreditPostPopup(requestID);
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void sponsorsNameReachesTheCreditsUnderTheirHighestTier() throws Exception {
        // Owning bronze and gold posts the name under gold, the higher of the two, and bronze gets
        // no section because no name went there.
        new UserModel().setPurchases(new JSONArray().put("bronze").put("gold"));
        AlertDialog dialog = popup(30);
        ((EditText) shadowOf(dialog).getView()).setText("Yui");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The post finishes off the main thread, so await keeps running the looper until the
        // answer arrives.
        await(() -> calls("respondCreditPostPopup").size() == 1);
        assertEquals("respondCreditPostPopup 30", calls("respondCreditPostPopup").get(0));
        // Index 1 is used because the launch already pushed one credits entry at index 0, holding
        // only the config sections.
        assertEquals("setPlatformData credits {\"sections\":[" + CONFIG_SECTIONS + ",{\"title\":\"gold\",\"names\":[\"Yui\"]}]}",
                calls("setPlatformData credits").get(1));
    }

    @Test
    public void emptyNamePostsNothing() throws Exception {
        new UserModel().setPurchases(new JSONArray().put("bronze"));
        AlertDialog dialog = popup(31);
        EditText name = (EditText) shadowOf(dialog).getView();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // An empty name puts an error on the field and keeps the dialog open instead of posting.
        assertEquals("Please enter a name.", name.getError().toString());
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The real sleep gives work on other threads time to finish, so the counts below also rule
        // out a late post or a second answer.
        Thread.sleep(200);
        idle();
        assertEquals(Collections.singletonList("respondCreditPostPopup 31"), calls("respondCreditPostPopup"));
        // The only credits push is still the one made at launch.
        assertEquals(1, calls("setPlatformData credits").size());
    }

    @Test
    public void userWithoutTierIsToldAndStillAnswered() {
        // No purchases were set, so the user has no tier and gets a plain alert instead of the
        // name field.
        AlertDialog alert = popup(32);
        assertEquals("Only sponsors can post a name in the credits.", shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Collections.singletonList("respondCreditPostPopup 32"), calls("respondCreditPostPopup"));
    }

    @Test
    public void failedPostIsToldWithTheErrorAndStillAnswered() throws Exception {
        // Binding port 0 takes a free port, and closing the socket leaves it unbound, so a later
        // connection to it is refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        JSONObject json = ActivityManager.loadJSONObject(activity, "config.json");
        json.getJSONObject("tsugunai").put("host", "http://localhost:" + closedPort);
        ConfigModel config = new ConfigModel(activity.getPackageName(), json);
        UserModel user = new UserModel();
        user.setPurchases(new JSONArray().put("silver"));
        RuntimeView game = (RuntimeView) AppHarness.contentView(activity).getChildAt(0);
        // Swaps in a controller whose CreditService points at the refused host, and the user owns
        // silver, so the name field is offered.
        game.mCreditPostPopupController = new CreditPostPopupController(activity,
                new LocalizeModel(ActivityManager.loadJSONObject(activity, "localize.json"), "en"), user,
                new CreditService(config, user), new ShopService(new IAPManager(activity), config, user, new ActivityManager()));

        AlertDialog dialog = popup(33);
        ((EditText) shadowOf(dialog).getView()).setText("Yui");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The error alert replaces the name dialog once the failed post comes back.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(alert).getMessage().toString();
        assertTrue(message, message.startsWith("Could not post your name: ") && message.contains("Connection refused"));
        // The runtime is answered only when the error alert is dismissed, not when the post fails.
        assertEquals(Collections.emptyList(), calls("respondCreditPostPopup"));
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Collections.singletonList("respondCreditPostPopup 33"), calls("respondCreditPostPopup"));
    }

    @Test
    public void fullCreditsKeepTheConfigFirstAndOnlyTiersWithNames() throws Exception {
        ConfigModel config = new ConfigModel(activity.getPackageName(), ActivityManager.loadJSONObject(activity, "config.json"));
        CreditService service = new CreditService(config, new UserModel());
        // An array lets the lambdas count resolved posts.
        final int[] posted = {0};
        service.post("Aoi", "platinum", new Promise(value -> posted[0]++, (code, message, e) -> { }));
        await(() -> posted[0] == 1);
        service.post("Ren", "bronze", new Promise(value -> posted[0]++, (code, message, e) -> { }));
        await(() -> posted[0] == 2);

        // Tier sections follow the config sections with bronze before platinum, although platinum
        // was posted first, and silver and gold are absent because no name went to them.
        assertEquals("[" + CONFIG_SECTIONS + ",{\"title\":\"bronze\",\"names\":[\"Ren\"]},{\"title\":\"platinum\",\"names\":[\"Aoi\"]}]",
                service.generateFullCredits().toString());
    }
}
