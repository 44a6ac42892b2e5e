/*
 * Sends one of three GET requests (submit, top10 or findme) to the rank server and parses its
 * plain-text reply into parallel name and score lists. The public request methods check
 * connectivity on the calling thread and start a RankTask. The task's background step does the
 * HTTP work, and its onPostExecute, on the main thread, stores list replies and calls the
 * listener. myPosition then searches the stored list.
 */
package org.obrinix.trib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

// Client of the game's global ranking server (its address is the string rank_server).
// Each request runs in the background; its result reaches the listener on the main thread.
public class GlobalRank
{
	public enum Command { SUBMIT, TOP10, FIND_ME }
	public enum Result { OK, CONNECT_TIMEOUT, NETWORK_DOWN, BLOCK_BY_THRESHOLD }
	
	public interface OnCompleteListener
	{
		void onComplete(Command cmd, ArrayList<String> namelist, ArrayList<Integer> scorelist, Result result);
	}
	
	private Context context;
	private int timeoutSeconds;
	private String userName;
	private int score;
	private int threshold;
	private OnCompleteListener listener;
	
	// 最後一次收到的名單
	private ArrayList<String> nameList = new ArrayList<String>();
	private ArrayList<Integer> scoreList = new ArrayList<Integer>();
	
	public GlobalRank(Context context, int timeoutSeconds, String userName, int score, int threshold)
	{
		this.context = context;
		this.timeoutSeconds = timeoutSeconds;
		this.userName = userName;
		this.score = score;
		this.threshold = threshold;
	}
	
	public void setOnCompleteListener(OnCompleteListener listener)
	{
		this.listener = listener;
	}
	
	public void removeListener()
	{
		this.listener = null;
	}
	
	public boolean submitScore()
	{
		return request(Command.SUBMIT);
	}
	
	public boolean requestTop10List()
	{
		return request(Command.TOP10);
	}
	
	public boolean requestFindMeList()
	{
		return request(Command.FIND_ME);
	}
	
	// 自己在最後收到的名單中的位置，沒有則為 -1
	public int myPosition()
	{
		// Both name and score must match, so the same name with another score is skipped; the
		// first match wins.
		for (int i = 0; i < nameList.size(); ++i)
		{
			if (nameList.get(i).equals(userName) && scoreList.get(i) == score)
				return i;
		}
		return -1;
	}
	
	private boolean request(Command cmd)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no connected network this returns false and no task starts, so the listener is
		// never called; true means only that a task was started, not that it succeeded.
		if (info == null || !info.isConnected())
			return false;
		new RankTask(cmd).execute();
		return true;
	}
	
	private class RankTask extends AsyncTask<Void, Void, Result>
	{
		private Command cmd;
		private ArrayList<String> names = new ArrayList<String>();
		private ArrayList<Integer> scores = new ArrayList<Integer>();
		
		RankTask(Command cmd)
		{
			this.cmd = cmd;
		}
		
		@Override
		protected Result doInBackground(Void... params)
		{
			// Checked before any network use: with a threshold of 500, a score of 300 is blocked
			// at once, while 500 is sent.
			if (cmd == Command.SUBMIT && score < threshold)
				return Result.BLOCK_BY_THRESHOLD;
			
			String path = cmd == Command.SUBMIT ? "submit" : cmd == Command.TOP10 ? "top10" : "findme";
			try
			{
				URL url = new URL(context.getString(R.string.rank_server) + path
						+ "?name=" + URLEncoder.encode(userName, "UTF-8") + "&score=" + score);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				// Seconds become milliseconds, so 5 gives 5000; 0 leaves the connection with no
				// time limit.
				conn.setConnectTimeout(timeoutSeconds * 1000);
				conn.setReadTimeout(timeoutSeconds * 1000);
				
				// 每行一筆: 分數, 空白, 名稱
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8")))
				{
					String line;
					while ((line = reader.readLine()) != null)
					{
						// Only the first space splits, so "900 big cat" gives score 900 and name
						// "big cat". A line without a space, or with a non-numeric score, throws
						// and ends as NETWORK_DOWN.
						int space = line.indexOf(' ');
						scores.add(Integer.valueOf(line.substring(0, space)));
						names.add(line.substring(space + 1));
					}
				}
				return Result.OK;
			}
			catch (SocketTimeoutException e)
			{
				Log.d("GlobalRank", "timeout: " + e);
				return Result.CONNECT_TIMEOUT;
			}
			catch (Exception e)
			{
				// Refused connections, HTTP error statuses and bad lines all land here; names and
				// scores keep whatever was parsed before the failure.
				Log.d("GlobalRank", "network down: " + e);
				return Result.NETWORK_DOWN;
			}
		}
		
		@Override
		protected void onPostExecute(Result result)
		{
			// Only successful TOP10 and FIND_ME replies replace the lists myPosition reads. The
			// listener still gets this task's own lists on every result, and they are empty for a
			// blocked submit.
			if (result == Result.OK && cmd != Command.SUBMIT)
			{
				nameList = names;
				scoreList = scores;
			}
			if (listener != null)
				listener.onComplete(cmd, names, scores, result);
		}
	}
}
