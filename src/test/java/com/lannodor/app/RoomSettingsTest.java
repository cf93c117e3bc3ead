/*
 * The owner's room settings sheet: the gear on the top bar opens Settings. A new room name
 * shows on the top bar and in another user's lobby (/api/rooms/info); "Who Can Send Room Chat" and
 * "Who Can Take The Mic" are stored with the room (/api/rooms/st); the Top Partner Seat waits for
 * level 50; Room Theme opens the owner's themes; a new room photo, picked and cropped, goes to the
 * stand-in, which serves it as the room's picture.
 */
package com.lannodor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RoomSettingsTest extends RoomSocialBase {
    private JSONObject st(String code) throws Exception { return http("GET", "/api/rooms/st?room=" + code, null, null); }

    private AlertDialog dialog() {
        // Waits 200 ms so the dialog opened by the last tap is up before the latest one is
        // fetched; asserting it is showing makes a tap that opened nothing fail here instead of on
        // a null later.
        idle(200);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d != null && d.isShowing());
        return d;
    }

    @Test
    public void theOwnerRenamesSetsPermissionsAndPhoto() throws Exception {
        User a = user("Asha");
        hostMyRoom(a);
        // The code is read only after hostMyRoom has connected, and is then used to query both the
        // settings store and Bina's lobby.
        String code = RoomSend.room();
        // Bina never signs in on this phone; her token is only used to read the lobby as another
        // user would.
        User b = user("Bina");

        press(act.roomTop, "settings");
        until("the settings sheet", () -> shown(act.roomSet) && shows(act.roomSet, "Who Can Send Room Chat"), 3000);

        tap(act.roomSet, "Room Name");
        AlertDialog d = dialog();
        find(d.getWindow().getDecorView(), EditText.class).setText("Asha's Lounge");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(300);
        assertTrue(toasted("Room name updated"));
        until("the new name on the sheet and the top bar", () -> shows(act.roomSet, "Asha's Lounge")
                && shows(act.roomTop, "Asha's Lounge"), 3000);
        until("the new name in Bina's lobby", () -> "Asha's Lounge".equals(
                HostRoomTest.listed(http("GET", "/api/rooms", null, b.token), code).optString("name")), 4000);

        tap(act.roomSet, "Who Can Send Room Chat");
        // Item 2 of this list stores cp 2 and reads "Only Admins", while on the mic list item 1
        // stores mp 1 with the same label, so the two lists order their choices differently.
        shadowOf(dialog()).clickOnItem(2);
        idle(300);
        assertTrue(toasted("Room chat: Only Admins"));
        until("stored with the room", () -> st(code).optInt("cp") == 2, 4000);
        tap(act.roomSet, "Who Can Take The Mic");
        shadowOf(dialog()).clickOnItem(1);
        idle(300);
        assertTrue(toasted("Take the mic: Only Admins"));
        until("stored with the room", () -> st(code).optInt("mp") == 1, 4000);
        // Both permission rows now read "Only Admins", so exactly two such texts are expected on
        // the sheet.
        until("the sheet shows both", () -> texts(act.roomSet, "Only Admins").size() == 2, 3000);

        tap(act.roomSet, "Top Partner Seat (Lv.50)");
        idle(300);
        assertTrue(toasted("Top Partner Seat unlocks at Lv.50 (Your level: Lv.1)"));
        // The refused tap must leave ps at 0, whether stored as 0 or absent.
        assertEquals(0, st(code).optInt("ps"));

        tap(act.roomSet, "Room Theme");
        until("the owner's themes", () -> shown(act.roomStore), 3000);
        // Back from the theme store has to land on the settings sheet again, not leave the room.
        act.back();
        idle(300);
        assertTrue(shown(act.roomSet));

        tap(act.roomSet, "Profile");
        // The Profile row starts a picker for a result; the test answers it with a 600×600 red
        // JPEG from the cache dir, so no real picker runs.
        Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
        Bitmap src = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
        src.eraseColor(Color.RED);
        File f = new File(ctx().getCacheDir(), "room.jpg");
        FileOutputStream o = new FileOutputStream(f);
        src.compress(Bitmap.CompressFormat.JPEG, 90, o);
        o.close();
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        until("the cropper", () -> shown(act.crop) && shows(act.crop, "Save"), 6000);
        tap(act.crop, "Save");
        until("uploaded", () -> toasted("Room photo uploaded and saved"), 8000);
        assertTrue(HostRoomTest.listed(http("GET", "/api/rooms", null, b.token), code).getInt("rph") >= 1);
        Bitmap got = BitmapFactory.decodeStream(new URL(server.base() + "/api/rooms/photo/" + code + ".jpg").openStream());
        assertNotNull(got);
        assertEquals(512, got.getWidth());
    }
}
