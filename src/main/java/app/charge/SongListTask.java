/*
 * Filters a list of SongItem objects by search text on a background thread. It shows the matches
 * in a ListView through the inner SongAdapter, or a centred toast when there are none. Each row's
 * option button opens a song dialog. Tapping that dialog's button vibrates, saves the song path,
 * "artist - title" and album art path to the SBMSPP preferences, shows a confirmation dialog that
 * a Timer closes after three seconds, and closes the song dialog. The context is cast to Activity,
 * so it must be one.
 */
package app.charge;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import galtetia.SmartBatteryManagement.R;

import music.SongItem;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SongListTask extends AsyncTask {
	private Context context;
	private ListView listView ;
	/**
	 * searchSongs replaces this list with the matches when a non-empty query is given.
	 */
	private List songs ;

	public SongListTask(Context context,
                        ListView listView,
                        List songs
	) {
		this.context = context;
		this.listView = listView;
		this.songs = songs;
	}

	private void showEmptyToast() {
		Toast toast = Toast.makeText(context, context.getResources().getString(R.string.content_txt_99), Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	private void showSongDialog(SongItem item) {

		final Dialog dialog = new Dialog(context);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog.setContentView(R.layout.pro_dialog_song_view);

		ImageView musicAlRefView = (ImageView) dialog.findViewById(R.id.albumImageView);
		TextView musicSubRefView = (TextView) dialog.findViewById(R.id.subjectTextView);
		TextView musicSgRefView = (TextView) dialog.findViewById(R.id.singerTextView);
		RelativeLayout mainLayout = (RelativeLayout) dialog.findViewById(R.id.musicMainLayout);

		// With a null item no text or image is set.
		if(item!=null){

			Bitmap bm = loadAlbumArt(item.getAlbumArtUri());

			if(bm!=null){
				musicAlRefView.setImageBitmap(bm);
			}else{
				// Without art the image is hidden and the main layout height is fixed at 130 dp,
				// e.g. 390 px at density 3.0.
				musicAlRefView.setVisibility(View.GONE);

				int fixPix = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 130, context.getResources().getDisplayMetrics());
				ViewGroup.LayoutParams params = mainLayout.getLayoutParams();
				params.height = fixPix;
			}
			musicSubRefView.setText(item.getTitle());
			musicSgRefView.setText(item.getArtist());

		}

		LinearLayout btnLayout = (LinearLayout) dialog.findViewById(R.id.btnLayout);
		btnLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Vibrator vibrator;
				vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(50);

				SharedPreferences SBMSPP = context.getSharedPreferences("SBMSPP", Context.MODE_PRIVATE);
				SharedPreferences.Editor ed = SBMSPP.edit();
				// Values come from the item this dialog was built for; apply writes to disk
				// asynchronously without blocking the click.
				ed.putString("alarmSongPath", item.getSongUri().getPath()); // song path
				ed.putString("asn", item.getArtist()+" - "+item.getTitle());       // song full name
				ed.putString("aiu", item.getAlbumArtUri().getPath());	// album art path
				ed.putBoolean("isRingTone", false);
				ed.apply();

				// The cast needs an Activity context; the confirmation dialog is built only while
				// that Activity is not finishing.
				if(context !=null && !((Activity)context).isFinishing()) {

					// This dialog shadows the song dialog only inside this block; the check after
					// the block dismisses the song dialog.
					final Dialog dialog = new Dialog(context);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.pro_dialog_guide);
					dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

					TextView content = (TextView) dialog.findViewById(R.id.txt_content);
					TextView title = (TextView) dialog.findViewById(R.id.txtTitle);
					title.setText(R.string.info_info_text);
					content.setText(R.string.info_song_complete_text);

					if (context != null && !((Activity) context).isFinishing())
						((Activity) context).runOnUiThread(new Runnable() {
							public void run() {
								dialog.show();
							}
						});

					// The Timer thread dismisses the confirmation after 3000 ms if it is still
					// showing, then cancels itself so the thread ends.
					Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							if (!((Activity) context).isFinishing() && dialog != null && dialog.isShowing()) {
								dialog.dismiss();
							}
							timer.cancel();
						}
					}, 3000);

				}

				if(dialog !=null && dialog.isShowing() && !((Activity)context).isFinishing())
					dialog.dismiss();
			}

		});

		if(context !=null && !((Activity)context).isFinishing() && !dialog.isShowing()){
			((Activity) context).runOnUiThread(new Runnable() {
				public void run() {
					dialog.show();
				}
			});
		}
	}


	protected List searchSongs(String... query) {

		// A null query array returns songs unchanged, and so does an empty first value.
		if(query ==null){
			return songs;
		}

		//if something actually got sent in
		if (!"".equals(query[0])) {
			//update the query so it can be used to match song properties
			String theQuery = "";
			// A null first value leaves theQuery empty, so every item with a non-null artist or
			// title matches.
			if(query[0]!=null && query[0].length()>=1)
				theQuery = query[0].toLowerCase();

			//create search filter
			ArrayList searchResults = new ArrayList();
			if(songs !=null && songs.size()>0){
				for(int s=0; s<songs.size(); s++){
					SongItem item = (SongItem)songs.get(s);
					// Case-insensitive substring match on artist or title: query "Bea" matches
					// title "Beautiful Day" and artist "The Beatles". A matched item's null artist
					// or title is then set to an empty string on the SongItem itself.
					if(item !=null && ( (item.getArtist()!=null && item.getArtist().toLowerCase().contains(theQuery)) || (item.getTitle()!=null && item.getTitle().toLowerCase().contains(theQuery))) ){
						//artist or title contains the query string
						if(item.getArtist()==null) item.setArtist("");
						if(item.getTitle()==null) item.setTitle("");

						searchResults.add(item);
					}
				}
			}
			//replace the existing
			songs = searchResults;
		}
		return songs;
	}

	@Override
	protected Object doInBackground(Object[] params) {
		// Params must be Strings or null, since copying into String[] rejects other types.
		return searchSongs(Arrays.copyOf(params, params.length, String[].class));
	}

	//try to loads album art
	public Bitmap loadAlbumArt(Uri aiu){

		Bitmap bm = null;

		// Returns null if the URI cannot be opened; a failed decode or close is ignored, and
		// whatever bitmap was decoded, possibly null, is returned.
		ContentResolver res = context.getContentResolver();
		InputStream thumbInputStream = null;
		try {
			thumbInputStream = res.openInputStream(aiu);
		}catch (FileNotFoundException e) {
			return null;
		}
		try {
			bm = BitmapFactory.decodeStream(thumbInputStream);
			thumbInputStream.close();
		} catch (Exception e) {
		}

		return bm ;
	}

	protected void showResults(List result) {
		super.onPostExecute(result);

		// An empty result shows the toast and keeps the current adapter; any exception, including
		// one from a null result, is dropped silently.
		try {
			//check if found anything
			if(result.size() < 1){
				//nothing found
				showEmptyToast();
			}
			else {
				//update data
				listView.clearAnimation();

				// The old adapter is cleared before a new SongAdapter over result is set, so the
				// rows rebuild from the new list.
				listView.setAdapter(null);

				SongAdapter songAdapter = new SongAdapter(context, R.layout.pro_music_row, result);

				listView.setAdapter(songAdapter);

			}
		}catch(Exception e){}
	}

	@Override
	protected void onPostExecute(Object result) {
		showResults((List)result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	/**
	 * Binds each SongItem to a row, decoding its album art on the UI thread every time the row is
	 * bound.
	 */
	private class SongAdapter extends ArrayAdapter {

		LayoutInflater inflater;

		private List items;
		private ContentResolver songResolver;
		private Bitmap albumArt;

		public SongAdapter(Context context, int textViewResourceId,
				List objects) {

			super(context, textViewResourceId, objects);
			this.items = objects;

			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		//update the songs user interface with a set source data
		public View getView(int position, View convertView, ViewGroup parent) {
			// Descendants cannot take focus, so the option button inside a row does not hold
			// focus.
			parent.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

				View row = convertView;

				try {
					// Inflates pro_music_row_for_list, not the pro_music_row id given to the
					// constructor; a recycled row is reused as is.
					if (row == null) {
						row = inflater.inflate(R.layout.pro_music_row_for_list, parent, false);
					}

					final SongItem item = (SongItem) items.get(position);

					if (item != null) {

						ImageView albumImg = (ImageView) row.findViewById(R.id.row_album_art);

						//get relevant controls
						TextView artistView = (TextView) row.findViewById(R.id.row_artist);
						//title
						TextView songView = (TextView) row.findViewById(R.id.row_title);

						ImageView musicOptionBtn = (ImageView) row.findViewById(R.id.musicOptionBtn);

						//set the appropriate text for artist and song
						if (artistView != null) artistView.setText(item.getArtist());
						if (songView != null) songView.setText(item.getTitle());

						songResolver = context.getContentResolver();
						InputStream albumInputStream = null;
						Uri eartUri = item.getAlbumArtUri();

						// Any failure to open, including a null URI, is ignored and leaves the
						// stream null, so the image is cleared below.
						try {
							albumInputStream = songResolver.openInputStream(eartUri);
						} catch (Exception e) {
						}

						// Reset on each bind so a recycled row never keeps the previous song's
						// art.
						this.albumArt = null;
						if (albumInputStream != null)
							albumArt = BitmapFactory.decodeStream(albumInputStream);

						if (albumInputStream != null)
							albumInputStream.close();

						if (this.albumArt != null)
							albumImg.setImageBitmap(this.albumArt);
						else
							albumImg.setImageBitmap(null);

						// Set on every bind so a recycled row's button opens its current song.
						musicOptionBtn.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								showSongDialog(item);
							}
						});

						// Runs the zoom_in animation on every bind, recycled rows included.
						row.startAnimation(AnimationUtils.loadAnimation(context, R.anim.zoom_in));
					}
				}
				catch(Exception e){}

			return row;
		}

	}
}
