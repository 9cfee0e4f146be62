/*
 * Drives the account tab of a signed-in courier through two changes and checks each one both on
 * screen and in StoreDataManager's current driver. Picking "汽车" in the vehicle-type popup and
 * confirming must change the label and set the driver's vehicle_type attribute to CAR. Choosing an
 * avatar runs a pick intent, then a crop intent, then an upload, and must leave the driver with an
 * avatar path containing "/images/".
 */
package com.solrodor.racingcourier.fragment;

import static com.solrodor.racingcourier.host.AccountScreens.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.host.AccountScreens;
import com.solrodor.racingcourier.host.AppHost;
import com.solrodor.racingcourier.host.HostContextImpl;
import com.solrodor.racingcourier.manager.StoreDataManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The account tab changes the vehicle type and uploads a new avatar. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContextImpl.class)
public class AccountFragmentTest {

    @Test
    public void vehicleTypeAndAvatarReachTheServer() throws Exception {
        AppHost host = new AppHost();
        AccountScreens.signedIn(host);
        Activity main = AccountScreens.tab(host, R.id.rbMainAccount);
        View account = view(main, AccountFragment.class);
        // The label must read "自行车" before the edit, so a later "汽车" can only come from this
        // test's own change.
        assertEquals("自行车", ((TextView) account.findViewById(R.id.tv_traffic_name)).getText().toString());

        account.findViewById(R.id.tv_traffic_name_edit).performClick();
        // The edit button opens a PopupWindow, not a dialog; Robolectric's application shadow
        // returns the latest one shown, and its content view holds the type grid and the confirm
        // button.
        View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        GridView grid = (GridView) pop.findViewById(R.id.gv_traffic_type);
        // Each cell is built through the adapter's getView rather than read from the grid's
        // children, and it must itself be a TextView. If no cell reads "汽车", nothing is clicked
        // and the assertions after confirm fail.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            if ("汽车".contentEquals(((TextView) cell).getText())) {
                cell.performClick();
            }
        }
        pop.findViewById(R.id.btn_confirm).performClick();
        // Two seconds let the update reach the server and the screen refresh before the label and
        // the stored driver are both checked.
        host.run(Duration.ofSeconds(2));
        assertEquals("汽车", ((TextView) account.findViewById(R.id.tv_traffic_name)).getText().toString());
        assertEquals("CAR", StoreDataManager.getInstance().getCurrentDriver().getAttrValue("vehicle_type"));

        // Avatar: gallery → crop → upload.
        account.findViewById(R.id.account_portrait_edit).performClick();
        // Position 1 in the source dialog's list is the choice that must start an ACTION_PICK
        // intent, as the next assertion confirms.
        ListView sources = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        sources.performItemClick(null, 1, 1);
        Intent pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Feeding a content URI back as the pick result is what makes the app start the crop
        // intent, so pick, result and crop have to come in this order.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        Intent crop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop result carries a 300×300 ARGB_8888 bitmap in the "data" extra as the image the
        // fragment uploads.
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)));
        host.run(Duration.ofSeconds(3));
        // String.valueOf turns an avatar that is still null into "null", so an upload that did not
        // finish fails the assertion instead of throwing.
        assertTrue(String.valueOf(StoreDataManager.getInstance().getCurrentDriver().avatar).contains("/images/"));
    }
}
