/*
 * Tests the music screen that picks an alarm song. A content provider registered under the
 * MediaStore authority stands in for the device's music, and ShadowMediaPlayer is given a fixed
 * duration for each song. The tests drive the list, the player buttons, the seek and volume bars,
 * search, the song and help dialogs, reset, the ringtone picker and leaving the screen. Results
 * are read from the player's shadow state, the SBMSPP preferences, the dialogs, the toast and the
 * intents the screen starts. AsyncTasks run inline and the main looper is idled after each tap, so
 * every check sees work that has finished. Dialogs left open are dismissed after each test.
 */
package galtetia.SmartBatteryManagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import music.SongItem;

@RunWith(RobolectricTestRunner.class)
public class ProMusicActivityTest {

    static final int LENGTH = 185000; // every song lasts 03:05

    /** The device's music as MediaStore serves it: _id, title, artist, album_id, by title. */
    public static class Media extends ContentProvider {
        /**
         * Rows follow the projection _id, title, artist, album_id, and are already in title order.
         * The query ignores projection, selection and sort arguments, so the screen sees them in
         * this order.
         */
        static final Object[][] SONGS = {
                {1L, "Blue Morning", "Ana", 11L},
                {2L, "City Lights", "The Midnight Lighthouse Keepers", 12L},
                {3L, "Rain Song", "Bo Morrison", 13L}};
        /**
         * Collects every cursor handed out, so that a test can check afterwards that the screen
         * closed each one. It is static, so open() clears it before each use.
         */
        static final ArrayList<Cursor> SERVED = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "title", "artist", "album_id"});
            for (Object[] song : SONGS) {
                // The full-collection URI gets all three songs, and a single-song URI gets only
                // the song whose _id it ends with. Any other URI gets an empty cursor.
                if (uri.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI) || uri.equals(song((Long) song[0]))) {
                    cursor.addRow(song);
                }
            }
            SERVED.add(cursor);
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    static Uri song(long id) {
        // Builds the content URI of one song, whose path ends in the _id. For example, id 3 has
        // the path /external/audio/media/3.
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
    }

    @Before
    public void runTasksInPlace() {
        // The screen's AsyncTasks then finish before the tap that starts them returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void closeDialogs() {
        // The guides close themselves on a Timer thread after seconds of wall time; a guide still
        // showing then would be dismissed in a later test.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Dismissing here, then idling below, runs the dismiss callbacks before the next test
            // begins.
            dialog.dismiss();
        }
        idle();
    }

    /** Opens the music screen as settings' "change song" does, on a device with or without songs. */
    static ProMusicActivity open(boolean withSongs) {
        if (withSongs) {
            // Clears the cursors kept from earlier tests, so that helpShowsTheCurrentAlarmSound
            // checks only this test's cursors.
            Media.SERVED.clear();
            Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
            for (long id = 1; id <= 3; id++) {
                // Gives each song URI a 185000 ms duration and no preparation delay, so the shadow
                // player can prepare and report times for it.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Device.app(), song(id)), new MediaInfo(LENGTH, 0));
            }
        }
        // The parentview "SETTING" extra marks the screen as opened from settings.
        // onlyCloseAndBackFromSettingsReturnThere shows that leaving the screen depends on it.
        Intent intent = new Intent(Device.app(), ProMusicActivity.class).putExtra("parentview", "SETTING");
        ProMusicActivity music = Robolectric.buildActivity(ProMusicActivity.class, intent).setup().get();
        // Runs the work the screen posted while loading songs, so that the list, or the picker for
        // a device with no songs, is ready on return.
        idle();
        return music;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tapRow(ProMusicActivity music, int index) {
        ListView list = music.getListView();
        // Builds the row view and clicks it at the given position, with the row id equal to the
        // position.
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
    }

    /** Taps the screen's button that shows the given text. */
    static void tap(ProMusicActivity music, int textId) {
        ArrayList<View> found = new ArrayList<>();
        music.getWindow().getDecorView().findViewsWithText(found, music.getString(textId), View.FIND_VIEWS_WITH_TEXT);
        // Exactly one view may show the text, so the tap cannot hit the wrong control by accident.
        assertEquals(1, found.size());
        found.get(0).performClick();
        idle();
    }

    static String text(ProMusicActivity music, int id) {
        return ((TextView) music.findViewById(id)).getText().toString();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static SharedPreferences prefs() {
        return Device.app().getSharedPreferences("SBMSPP", Context.MODE_PRIVATE);
    }

    static ShadowMediaPlayer player(ProMusicActivity music) {
        // Reads the screen's current mediaPlayer field, which is null after stop; only call this
        // while a player exists.
        return shadowOf(music.mediaPlayer);
    }

    @Test
    public void theListShowsTheDeviceSongs() {
        ProMusicActivity music = open(true);

        ListAdapter list = music.getListView().getAdapter();
        assertEquals(3, list.getCount());
        View row = list.getView(1, null, music.getListView());
        assertEquals("City Lights", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        assertEquals("The Midnight Lighthouse Keepers", ((TextView) row.findViewById(R.id.row_artist)).getText().toString());
        assertNull(shadowOf(music).getNextStartedActivity());
    }

    @Test
    public void withNoSongsTheRingtonePickerOpens() {
        ProMusicActivity music = open(false);

        ShadowActivity.IntentForResult picker = shadowOf(music).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        // The picker must be started for a result, with request code 777, since no provider serves
        // any songs.
        assertEquals(777, picker.requestCode);
    }

    @Test
    public void tappingASongPlaysItAndShowsItsTitleArtistAndTimes() {
        ProMusicActivity music = open(true);

        tapRow(music, 1);
        // Moves the clock forward 62.8 s. The elapsed time shows as "01:02" because it is cut to
        // whole seconds, and the bar progress, kept in ms, divides to 62.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(62800));

        assertEquals(State.STARTED, player(music).getState());
        assertEquals(DataSource.toDataSource(music, song(2)), player(music).getDataSource());
        assertEquals("City Lights", text(music, R.id.playGok));
        // The 31-character artist name is cut to its first 15 characters plus "..."; the title is
        // short enough to show whole.
        assertEquals("The Midnight Li...", text(music, R.id.playSinger));
        assertEquals("01:02 / 03:05", text(music, R.id.totTime));
        assertEquals(62, ((SeekBar) music.findViewById(R.id.seekBar)).getProgress() / 1000);
    }

    @Test
    public void playPauseNextPreviousAndStopWorkOnTheSong() {
        ProMusicActivity music = open(true);
        tapRow(music, 0);

        // The play button toggles: the first tap pauses the song that tapRow started, and the
        // second tap resumes it.
        tap(music, R.string.layout_play);
        assertEquals(State.PAUSED, player(music).getState());
        tap(music, R.string.layout_play);
        assertEquals(State.STARTED, player(music).getState());

        // Next moves from row 0 to row 1 and changes both the data source and the shown title.
        tap(music, R.string.layout_next);
        assertEquals(DataSource.toDataSource(music, song(2)), player(music).getDataSource());
        assertEquals("City Lights", text(music, R.id.playGok));

        tap(music, R.string.layout_previous);
        assertEquals(DataSource.toDataSource(music, song(1)), player(music).getDataSource());
        assertEquals(State.STARTED, player(music).getState());

        // The player is kept before stop, because stop releases it to the END state and sets the
        // field to null.
        MediaPlayer playing = music.mediaPlayer;
        tap(music, R.string.layout_stop);
        assertEquals(State.END, shadowOf(playing).getState());
        assertNull(music.mediaPlayer);
    }

    @Test
    public void thePositionBarMovesTheSongAndTheVolumeBarSetsTheVolume() {
        ProMusicActivity music = open(true);
        SeekBar bar = music.findViewById(R.id.seekBar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();

        // Before a song is chosen, a drag leaves the empty player alone.
        drag.onStartTrackingTouch(bar);
        drag.onStopTrackingTouch(bar);
        assertEquals(State.IDLE, player(music).getState());
        assertEquals(R.drawable.play_btn_selector2, shadowOf(music.playButton.getBackground()).getCreatedFromResId());

        tapRow(music, 0);
        drag.onStartTrackingTouch(bar);
        // Touching the bar pauses the song. Releasing it seeks to the bar's progress in ms and
        // starts again, so the pending seek is 90000.
        assertEquals(State.PAUSED, player(music).getState());
        bar.setProgress(90000);
        drag.onStopTrackingTouch(bar);
        assertEquals(State.STARTED, player(music).getState());
        assertEquals(90000, player(music).getPendingSeek());

        AudioManager audio = (AudioManager) music.getSystemService(Context.AUDIO_SERVICE);
        SeekBar volume = music.findViewById(R.id.seekVolumn);
        // The volume bar covers the full music-stream range, and its progress is written straight
        // to that stream.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), volume.getMax());
        volume.setProgress(3);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void searchKeepsSongsWhoseTitleOrArtistHoldsTheText() {
        ProMusicActivity music = open(true);

        // Matching ignores case and checks title and artist: "MOR" finds "Blue Morning" by its
        // title and "Rain Song" by its artist, Bo Morrison.
        search(music, "MOR");
        ListAdapter found = music.getListView().getAdapter();
        assertEquals(2, found.getCount());
        assertEquals("Blue Morning", ((SongItem) found.getItem(0)).getTitle());
        assertEquals("Rain Song", ((SongItem) found.getItem(1)).getTitle());

        // A search with no match shows a toast and leaves the earlier filtered adapter in place.
        search(music, "jazz");
        assertEquals(music.getString(R.string.content_txt_99), ShadowToast.getTextOfLatestToast());
        assertSame(found, music.getListView().getAdapter());
    }

    static void search(ProMusicActivity music, String text) {
        tap(music, R.string.layout_search);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.searchText)).setText(text);
        dialog.findViewById(R.id.btnClose).performClick();
        idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theSongDialogStoresTheSongAsTheAlarmAndShowsTheGuide() {
        // Starts with isRingTone true, so the test can see that choosing a song clears it.
        prefs().edit().putBoolean("isRingTone", true).commit();
        ProMusicActivity music = open(true);

        ListView list = music.getListView();
        // Clicks the option button inside row 2, which opens the dialog for that song instead of
        // playing it.
        list.getAdapter().getView(2, null, list).findViewById(R.id.musicOptionBtn).performClick();
        Dialog songDialog = ShadowDialog.getLatestDialog();
        assertEquals("Rain Song", text(songDialog, R.id.subjectTextView));
        assertEquals("Bo Morrison", text(songDialog, R.id.singerTextView));
        songDialog.findViewById(R.id.btnLayout).performClick();
        idle();

        // The stored values come from the provider row: the path of song 3, "artist - title", and
        // an album-art path built from album_id 13.
        assertEquals("/external/audio/media/3", prefs().getString("alarmSongPath", null));
        assertEquals("Bo Morrison - Rain Song", prefs().getString("asn", null));
        assertEquals("/external/audio/albumart/13", prefs().getString("aiu", null));
        assertFalse(prefs().getBoolean("isRingTone", true));
        assertFalse(songDialog.isShowing());
        Dialog guide = ShadowDialog.getLatestDialog();
        assertTrue(guide.isShowing());
        assertEquals(music.getString(R.string.info_song_complete_text), text(guide, R.id.txt_content));
    }

    @Test
    public void helpShowsTheCurrentAlarmSound() {
        ProMusicActivity music = open(true);

        // With no alarm song stored, the help dialog shows the default sound.
        assertEquals("Alarm sound:\nDefault sound", help(music));

        prefs().edit().putString("alarmSongPath", "/external/audio/media/3").putString("asn", "Bo Morrison - Rain Song").commit();
        assertEquals("Alarm sound:\nBo Morrison - Rain Song", help(music));

        prefs().edit().putBoolean("isRingTone", true).putString("ringToneUri", song(2).toString()).commit();
        // With isRingTone set, the dialog shows the title that the provider returns for
        // ringToneUri, not the stored asn.
        assertEquals("Alarm sound:\nCity Lights", help(music));

        prefs().edit().putString("ringToneUri", "").commit();
        // An empty ringToneUri falls back to the stored song name, even though isRingTone is still
        // true.
        assertEquals("Alarm sound:\nBo Morrison - Rain Song", help(music));
        // Every cursor the provider gave out during this test must be closed by now.
        for (Cursor cursor : Media.SERVED) {
            assertTrue(cursor.isClosed());
        }
    }

    static String help(ProMusicActivity music) {
        tap(music, R.string.info_info_text);
        return text(ShadowDialog.getLatestDialog(), R.id.txtContent);
    }

    @Test
    public void resetClearsTheSongAfterItsQuestionAndShowsTheSnackbar() {
        prefs().edit().putString("alarmSongPath", "/external/audio/media/3").putString("asn", "Bo Morrison - Rain Song")
                .putString("aiu", "/external/audio/albumart/13").putBoolean("isRingTone", true).commit();
        ProMusicActivity music = open(true);

        tap(music, R.string.layout_reset);
        Dialog question = ShadowDialog.getLatestDialog();
        // Reset asks first; the preferences change only after confirm.
        assertEquals(music.getString(R.string.content_txt_47), text(question, R.id.txtContent));
        question.findViewById(R.id.buttonConfirm).performClick();
        idle();

        // The three song keys are set to empty strings rather than removed, because the fallback
        // null would show a removal.
        assertEquals("", prefs().getString("alarmSongPath", null));
        assertEquals("", prefs().getString("asn", null));
        assertEquals("", prefs().getString("aiu", null));
        assertFalse(prefs().getBoolean("isRingTone", true));
        ArrayList<View> snackbar = new ArrayList<>();
        music.getWindow().getDecorView().findViewsWithText(snackbar, music.getString(R.string.content_txt_48), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, snackbar.size());
    }

    @Test
    public void theRingtoneButtonPicksARingtoneAndStoresIt() {
        ProMusicActivity music = open(true);

        tap(music, R.string.layout_ringtone);
        ShadowActivity.IntentForResult picker = shadowOf(music).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/40");
        // Delivers the picker's result with the chosen ringtone URI, as the system would after the
        // user picks one.
        shadowOf(music).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));

        assertEquals(tone.toString(), prefs().getString("ringToneUri", null));
        assertTrue(prefs().getBoolean("isRingTone", false));
        assertEquals(music.getString(R.string.info_song_complete_text), text(ShadowDialog.getLatestDialog(), R.id.txt_content));
    }

    @Test
    public void closeReturnsToSettingsAndReleasesThePlayer() {
        ProMusicActivity music = open(true);
        tapRow(music, 0);
        MediaPlayer playing = music.mediaPlayer;

        tap(music, R.string.layout_close);

        assertTrue(music.isFinishing());
        // Closing releases the player, which reaches END, and returns to settings because the
        // screen was opened from there.
        assertEquals(State.END, shadowOf(playing).getState());
        assertEquals(ProSettingActivity.class.getName(), shadowOf(music).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFinishedSongMovesOnNextAndPreviousStopAtTheEndsAndStopThenTapPlaysAgain() {
        ProMusicActivity music = open(true);
        tapRow(music, 0);

        // When a song finishes, the next song starts, as the title shown afterwards proves.
        player(music).invokeCompletionListener();
        assertEquals("City Lights", text(music, R.id.playGok));
        tap(music, R.string.layout_next);
        // The second next is tapped at the last song and leaves song 3 playing.
        tap(music, R.string.layout_next);
        assertEquals(DataSource.toDataSource(music, song(3)), player(music).getDataSource());

        tapRow(music, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Previous on the first song stays on it, and the 5 s played are not reset.
        tap(music, R.string.layout_previous);
        assertEquals(DataSource.toDataSource(music, song(1)), player(music).getDataSource());
        assertTrue(music.mediaPlayer.getCurrentPosition() >= 5000);

        tap(music, R.string.layout_stop);
        // A play tap after stop has no player to act on; the following row tap must still build a
        // new one and start song 2.
        tap(music, R.string.layout_play);
        tapRow(music, 1);
        assertEquals(State.STARTED, player(music).getState());
        assertEquals(DataSource.toDataSource(music, song(2)), player(music).getDataSource());
    }

    @Test
    public void onlyCloseAndBackFromSettingsReturnThere() {
        ProMusicActivity fromSettings = open(true);
        // The on-screen back button only finishes the screen and starts nothing.
        tap(fromSettings, R.string.layout_back);
        assertTrue(fromSettings.isFinishing());
        assertNull(shadowOf(fromSettings).getNextStartedActivity());

        ProMusicActivity again = Robolectric.buildActivity(ProMusicActivity.class, fromSettings.getIntent()).setup().get();
        // The system back of a screen built from the same settings intent starts the settings
        // screen.
        again.onBackPressed();
        assertEquals(ProSettingActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());

        // Without the parentview extra, close only finishes the screen and starts nothing.
        ProMusicActivity fromElsewhere = Robolectric.buildActivity(ProMusicActivity.class).setup().get();
        tap(fromElsewhere, R.string.layout_close);
        assertTrue(fromElsewhere.isFinishing());
        assertNull(shadowOf(fromElsewhere).getNextStartedActivity());
    }
}
