/*
 * Robolectric test of SongListTask's search over a given song list. Each run executes the task
 * with a search text, takes the result through get(), and idles the main looper so the list view
 * is bound.
 */
package app.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import music.SongItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SongListTaskTest {

    @Test
    public void searchKeepsMatchingSongsAndAnEmptyResultKeepsTheList() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ListView listView = new ListView(activity);
        List<SongItem> songs = new ArrayList<>(Arrays.asList(
                new SongItem(1, "Morning Light", "Ana", 1),
                new SongItem(2, "Night Drive", "The Lightkeepers", 2),
                new SongItem(3, "Rain", "Bo", 3)));

        // "LIGHT" matches "Morning Light" by title and "The Lightkeepers" by artist regardless of
        // case, and does not match "Rain".
        List<?> found = (List<?>) new SongListTask(activity, listView, songs).execute("LIGHT").get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, found.size());
        ListAdapter adapter = listView.getAdapter();
        assertEquals(2, adapter.getCount());
        // Matches keep their order in the list.
        assertEquals("Morning Light", ((SongItem) adapter.getItem(0)).getTitle());

        List<?> none = (List<?>) new SongListTask(activity, listView, songs).execute("jazz").get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, none.size());
        // An empty result keeps the earlier adapter and only shows a toast.
        assertSame(adapter, listView.getAdapter());
        assertEquals("No song matches the search.", ShadowToast.getTextOfLatestToast());
    }
}
