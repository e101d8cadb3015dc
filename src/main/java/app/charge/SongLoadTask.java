package app.charge;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.ListView;

import music.SongItem;

import java.util.List;

/**
 * Reads the device's music from MediaStore off the UI thread, adds the songs to the given list
 * and returns it, then binds the list to the list view as SongListTask does.
 */
public class SongLoadTask extends AsyncTask {
	private Context context;
	private ListView listView;
	private List songs;

	public SongLoadTask(Context context,
                        ListView listView,
                        List songs
	) {
		this.context = context;
		this.listView = listView;
		this.songs = songs;
	}

	protected List loadSongs() {
		String[] columns = {
				MediaStore.Audio.Media._ID,
				MediaStore.Audio.Media.TITLE,
				MediaStore.Audio.Media.ARTIST,
				MediaStore.Audio.Media.ALBUM_ID
		};
		Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				columns, MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.TITLE);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				songs.add(new SongItem(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getLong(3)));
			}
			cursor.close();
		}
		return songs;
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return loadSongs();
	}

	@Override
	protected void onPostExecute(Object result) {
		new SongListTask(context, listView, songs).showResults((List) result);
	}
}
