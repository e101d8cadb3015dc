/*
 * Saves one value to the private SBMSPP SharedPreferences on a background thread. The settingKey
 * given at construction picks the preference and how the first param is stored: as the raw string,
 * as a boolean that is true only for "1", or as an int 1 or 0 for the t-keys. For init_music_off
 * it stores a false mo flag and reads no input. An unmatched key writes nothing, and the result is
 * an empty string, or Unknown on any exception.
 */
package app.charge;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.util.Arrays;

public class SettingSaveTask extends AsyncTask {

	private Context context;
	String settingKey;

	public SettingSaveTask(
		Context context
		,String settingKey
	) {
		this.context = context;
		this.settingKey = settingKey;
	}

	/**
	 * SharedPreferences 저장
	 */
	public String saveSetting(String... val) {

		try {
			SharedPreferences SBMSPP = context.getSharedPreferences("SBMSPP", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = SBMSPP.edit();

			switch (settingKey){

				case "logStartRate" :
					editor.putString("logStartRate", val[0]);
					// commit writes synchronously, which this background thread can afford; its
					// boolean result is not checked.
					editor.commit();
					break;

				case "logStartDt" :
					editor.putString("logStartDt", val[0]);
					editor.commit();
					break;

				case "fullStartDt" :
					editor.putString("fullStartDt", val[0]);
					editor.commit();
					break;

				case "nIsAlarm" :
					// The null check covers direct callers; an empty array or a null first value
					// still throws and ends in Unknown.
					editor.putBoolean("nIsAlarm", (val != null && val[0].equals("1")));
					editor.commit();
					break;

				case "nHeadSetPlug" :
					editor.putBoolean("nHeadSetPlug", (val != null && val[0].equals("1")));
					editor.commit();
					break;

				case "init_music_off" :
					// Clears the same mo flag that the mo case sets, whatever values were passed.
					editor.putBoolean("mo", false);
					editor.commit();
					break;

				case "tc" :
					// Stored as an int: "1" gives 1, and any other text such as "0" or "true"
					// gives 0.
					editor.putInt("tc", (val != null && val[0].equals("1")) ? 1 : 0);
					editor.commit();
					break;

				case "t2" :
					editor.putInt("t2", (val != null && val[0].equals("1")) ? 1 : 0);
					editor.commit();
					break;

				case "t5" :
					editor.putInt("t5", (val != null && val[0].equals("1")) ? 1 : 0);
					editor.commit();
					break;

				case "t7" :
					editor.putInt("t7", (val != null && val[0].equals("1")) ? 1 : 0);
					editor.commit();
					break;

				case "t10" :
					editor.putInt("t10", (val != null && val[0].equals("1")) ? 1 : 0);
					editor.commit();
					break;

				case "t15" :
					editor.putInt("t15", (val != null && val[0].equals("1")) ? 1 : 0);
					editor.commit();
					break;
				case "t20" :
					editor.putInt("t20", (val != null && val[0].equals("1")) ? 1 : 0);
					editor.commit();
					break;

				case "t25" :
					editor.putInt("t25", (val != null && val[0].equals("1")) ? 1 : 0);
					editor.commit();
					break;

				case "t30" :
					editor.putInt("t30", (val != null && val[0].equals("1")) ? 1 : 0);
					editor.commit();
					break;


				case "bfcm" :
					editor.putBoolean("bfcm", (val != null && val[0].equals("1")));
					editor.commit();
					break;

				case "nIsTa" :
					editor.putBoolean("nIsTa", (val != null && val[0].equals("1")));
					editor.commit();
					break;

				case "nIsTh" :
					editor.putBoolean("nIsTh", (val != null && val[0].equals("1")));
					editor.commit();
					break;

				case "isc" :
					editor.putBoolean("isc", (val != null && val[0].equals("1")));
					editor.commit();
					break;

				case "mo" :
					editor.putBoolean("mo", (val != null && val[0].equals("1")));
					editor.commit();
					break;

				case "ist" :
					editor.putBoolean("ist", (val != null && val[0].equals("1")));
					editor.commit();
					break;

				case "action" :
					editor.putString("action", val[0]);
					editor.commit();
					break;




			}
		} catch (Exception e) {
			return "Unknown";
		}

		return "";
	}

	/**
	 * Only forwards to AsyncTask's own onPostExecute, so the result is not acted on.
	 */
	protected void onSettingSaved(String val) {
		super.onPostExecute(val);
	}

	@Override
	protected Object doInBackground(Object[] params) {
		// Every param must be a String or null, since copying into String[] rejects other types.
		return saveSetting(Arrays.copyOf(params, params.length, String[].class));
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(Object result) {
		onSettingSaved((String) result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
}
