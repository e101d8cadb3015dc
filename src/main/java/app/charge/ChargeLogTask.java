/*
 * Records one charge-history entry in a private SQLite database on a background thread.
 * doInBackground turns the params into strings and passes them to writeLog. writeLog opens the
 * database and ensures the table through ChargeHistoryDb. Then, by the event given at
 * construction, it saves a session for NONPLUG or inserts a record for CAUTION. It returns an
 * empty string, or Unknown on any exception.
 */
package app.charge;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import app.battery.util.ChargeHistoryDb;

import java.util.Arrays;

public class ChargeLogTask extends AsyncTask {

	SQLiteDatabase database;

	private Context context;

	String event;

	public ChargeLogTask(Context context, String event
	) {
		this.context = context;
		this.event = event;
	}

	protected String writeLog(String... val) {

		try {
			// If opening by the full path returns null, the bare file name is tried.
			String sqlDb = context.getFilesDir().getPath() + "/batteryChargeLog.db";
			database = context.openOrCreateDatabase(sqlDb, Context.MODE_PRIVATE, null);

			if(database==null)
				database = context.openOrCreateDatabase("batteryChargeLog.db", Context.MODE_PRIVATE, null);

			ChargeHistoryDb.createTable(database);

			// Other events only create the table; both cases read three values, so fewer params
			// end in Unknown.
			switch(event){
				case "NONPLUG" :
					ChargeHistoryDb.saveChargeSession(database, context, val[0], val[1], val[2]);
					break;

				case "CAUTION" :
					ChargeHistoryDb.insertChargeRecord(database, context, val[0], val[1], val[2]);
					break;
			}

		} catch (Exception e) {
			return "Unknown";
		}finally{
			if(database!=null) database.close();
		}

		return "";
	}

	protected void finishLog(String val) {
		super.onPostExecute(val);

		try{
			if(database!=null){
				database.close();
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return writeLog(Arrays.copyOf(params, params.length, String[].class));
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();

		if(database!=null){
			database.close();
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		finishLog((String) result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
}
