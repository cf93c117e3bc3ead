/*
 * Music to the room: the phone holds two songs (its media store lists them, their files
 * decode at playing pace). The seated host opens Music from the room menu: the library lists both,
 * the search narrows them, and a tap plays the song: the native player decodes it into the room's
 * voice (the mic mix), the page shows it playing, a seek moves it on, and with the page closed the
 * mini player carries the title and its speaker button mutes the music.
 */
package com.lannodor.app;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaFormat;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MusicTest extends FunRoom {
    /** The phone's media store: its audio files. */
    public static final class Songs extends ContentProvider {
        static final Object[][] ROWS = {{11L, "Kesariya", "Arijit Singh", 60000L}, {12L, "Tum Hi Ho", "Arijit Singh", 60000L}};
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] cols, String sel, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(cols);
            for (Object[] r : ROWS) c.addRow(r);
            return c;
        }
        @Override public String getType(Uri u) { return "audio/raw"; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The phone's audio files (a minute of 48 kHz mono PCM each) and its decoder, which decodes
     *  at playing pace as the audio output would hold it. */
    static void phoneAudio() {
        Robolectric.buildContentProvider(Songs.class).create("media");
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_MEDIA_AUDIO");
        for (Object[] r : Songs.ROWS) {
            MediaFormat f = MediaFormat.createAudioFormat("audio/raw", 48000, 1);
            f.setLong(MediaFormat.KEY_DURATION, 60000000L);
            byte[] pcm = new byte[48000 * 2 * 60];
            for (int i = 0; i < pcm.length; i += 2) pcm[i + 1] = (byte) (i % 200 - 100);
            Uri u = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, (Long) r[0]);
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(RuntimeEnvironment.getApplication(), u, null), f, pcm);
        }
        ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(9600, 9600, new Pace()));
    }

    static final class Pace implements ShadowMediaCodec.CodecConfig.Codec {
        @Override public void process(ByteBuffer in, ByteBuffer out) {
            int n = in.remaining();
            out.put(in);
            sleep(n * 1000L / 96000);   // 48 kHz mono 16-bit: 96,000 bytes a second
        }
    }

    /** The mini player's speaker button. */
    static android.view.View mute(android.view.View v) {
        if (shadowOf(v).getOnClickListener() instanceof NRoomMini.CommandTap
                && "mute".equals(((NRoomMini.CommandTap) shadowOf(v).getOnClickListener()).action)) return v;
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            android.view.View m = mute(((android.view.ViewGroup) v).getChildAt(i));
            if (m != null) return m;
        }
        return null;
    }

    @Test
    public void theHostPlaysASongFromThePhoneIntoTheRoom() throws Exception {
        phoneAudio();
        User a = user("Asha");
        hostOwn(a);
        seat("No.1").performClick();
        idle(300);
        tap(act.roomSheets, "On mic");
        until("the host seated", () -> act.mySeatNow() == 1, 6000);

        menu("music");
        until("the phone's songs", () -> MusicCtl.isOpen() && shows(act.roomMusic, "2 songs"), 6000);
        find(act.roomMusic, EditText.class).setText("tum");
        assertTrue(shows(act.roomMusic, "1 songs"));
        ListView list = find(act.roomMusic, ListView.class);
        idle(300);
        list.performItemClick(list.getChildAt(0), 0, 0);
        until("the song playing into the room", () -> MusicCtl.playing() && MixHook.dFed > 48000 && MixHook.musicOn, 8000);
        assertEquals("Tum Hi Ho", MusicCtl.title());
        assertTrue(shows(act.roomMusic, "Tum Hi Ho"));

        SeekBar seek = find(act.roomMusic, SeekBar.class);
        until("the length on the page", () -> seek.getMax() == 60, 4000);
        shadowOf(seek).getOnSeekBarChangeListener().onStartTrackingTouch(seek);
        seek.setProgress(40);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        until("the song moved on to 0:40", () -> shows(act.roomMusic, "00:4"), 6000);

        press(act.roomMusic, "mu:back");
        until("the mini player", () -> shown(find(act.root, NRoomMini.class)) && shows(find(act.root, NRoomMini.class), "Tum Hi Ho"), 6000);
        assertTrue(MusicCtl.playing());
        mute(find(act.root, NRoomMini.class)).performClick();
        assertEquals(0, act.nmusic().volPct());
        assertEquals(0, MusicCtl.vol());
    }
}
