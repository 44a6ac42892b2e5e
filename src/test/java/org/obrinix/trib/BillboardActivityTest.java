/*
 * Drives BillboardActivity end to end. Each test writes the player name, best score and upload
 * flag into the Trib preferences, launches the activity, and checks toasts, preferences and list
 * rows. The activity fills those rows from a RankServer process answering on the rank_server
 * address. That process is started once, seeded with three entries and shared across tests, so
 * submissions from earlier tests stay in its memory. Helpers pump the main looper until the list
 * adapter changes and read row views straight from the adapter.
 */
package org.obrinix.trib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.IOException;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

// BillboardActivity as its host launches it, through GlobalRank to the stand-in stubs/RankServer.java.
@RunWith(RobolectricTestRunner.class)
public class BillboardActivityTest
{
	private static Process server;

	@Before
	public void startRankServer() throws Exception
	{
		if (server != null && server.isAlive())
			return;
		// Runs the server source file with the current JVM's java; the relative path needs the
		// working directory to be the project root.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/RankServer.java").start();
		long deadline = System.currentTimeMillis() + 30000;
		while (true)
		{
			try
			{
				// Retries every 100 ms until the server answers, and rethrows the last IOException
				// after 30 seconds.
				ask("top10?");
				break;
			}
			catch (IOException e)
			{
				if (System.currentTimeMillis() > deadline)
					throw e;
				Thread.sleep(100);
			}
		}
		// Seeds a known first, second and low entry: top 900, second 800, low 100.
		ask("submit?name=top&score=900");
		ask("submit?name=second&score=800");
		ask("submit?name=low&score=100");
	}

	@AfterClass
	public static void stopRankServer() throws Exception
	{
		server.destroy();
		server.waitFor();
	}

	@Test
	public void openingSubmitsBestScoreThenShowsTop10WithOwnRowBlue() throws Exception
	{
		ListView rank = top10(open("ann", 600, false));
		assertEquals("upLoad Ok", ShadowToast.getTextOfLatestToast());
		assertEquals("top", text(row(rank, 0), R.id.sname));
		assertFalse(isBlue(row(rank, 0)));
		int ann = indexOf(rank, R.id.sname, "ann");
		assertTrue(isBlue(row(rank, ann)));
		// Rank numbers are 1-based, so a row at index 2 shows "3".
		assertEquals(String.valueOf(ann + 1), text(row(rank, ann), R.id.snumber));
		assertEquals("600", text(row(rank, ann), R.id.sscore));
		assertTrue(prefs().getBoolean("upLoadOk", false));
	}

	@Test
	public void scoreUnderThresholdIsNotSubmittedButTop10Loads() throws Exception
	{
		// Bob's 300 is expected to stay unsubmitted, with no toast and no bob row, while the Top
		// 10 still loads and upLoadOk reads true.
		ListView rank = top10(open("bob", 300, false));
		assertEquals("top", text(row(rank, 0), R.id.sname));
		assertEquals(-1, indexOf(rank, R.id.sname, "bob"));
		assertEquals(null, ShadowToast.getTextOfLatestToast());
		assertTrue(prefs().getBoolean("upLoadOk", false));
	}

	@Test
	public void findMeShowsPlayersAboveWithOwnRowStarred() throws Exception
	{
		// a player the server holds: its own entry closes the list
		ListView rank = findMe(open("dan", 700, false));
		// Dan, submitted with 700, sits right below second (800), and the row after dan's is
		// expected to have an empty name.
		int dan = indexOf(rank, R.id.findme_name, "dan");
		assertEquals("800", text(row(rank, dan - 1), R.id.findme_score));
		assertFalse(isBlue(row(rank, dan - 1)));
		assertEquals(R.drawable.stick, picture(row(rank, dan - 1)));
		assertTrue(isBlue(row(rank, dan)));
		assertEquals(R.drawable.rank_star, picture(row(rank, dan)));
		assertEquals("", text(row(rank, dan + 1), R.id.findme_name));

		// a player it doesn't hold: the board's own local row follows the players above
		rank = findMe(open("eve", 650, true));
		// Eve opens with upLoadOk true and is not on the server. The list holds only entries
		// scoring 650 or more, so ann at 600 is absent.
		int local = indexOf(rank, R.id.findme_name, "eve");
		assertEquals("top", text(row(rank, 0), R.id.findme_name));
		assertEquals(-1, indexOf(rank, R.id.findme_name, "ann"));
		assertTrue(isBlue(row(rank, local)));
		assertEquals(R.drawable.rank_star, picture(row(rank, local)));
		assertEquals("650", text(row(rank, local), R.id.findme_score));
	}

	@Test
	public void quitClosesBoard() throws Exception
	{
		BillboardActivity activity = open("quitter", 0, true);
		activity.findViewById(R.id.billboard_quit).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void reportsServerDownAndNoNetwork() throws Exception
	{
		server.destroy();
		server.waitFor();
		open("down", 300, false);
		// The failure arrives from a background task, so the toast is polled rather than read at
		// once.
		waitFor(() -> "No network connect".equals(ShadowToast.getTextOfLatestToast()));

		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network GlobalRank.request returns false before any task starts. So the
		// toast is read right after open with no wait, and the upload flag stays false.
		shadowOf(cm).setActiveNetworkInfo(null);
		open("nonet", 600, false);
		assertEquals("No net connect", ShadowToast.getTextOfLatestToast());
		assertFalse(prefs().getBoolean("upLoadOk", false));
	}

	private static void ask(String request) throws IOException
	{
		new URL(RuntimeEnvironment.getApplication().getString(R.string.rank_server) + request).openStream().close();
	}

	private static android.content.SharedPreferences prefs()
	{
		return RuntimeEnvironment.getApplication().getSharedPreferences("Trib", Context.MODE_PRIVATE);
	}

	private static BillboardActivity open(String userName, int bestScore, boolean upLoadOk)
	{
		// commit writes synchronously, so the activity reads these values when setup() creates it.
		prefs().edit().putString("userName", userName).putInt("people", bestScore).putBoolean("upLoadOk", upLoadOk).commit();
		return Robolectric.buildActivity(BillboardActivity.class).setup().get();
	}

	// the board's list once the Top 10 has replaced the empty rows it opens with
	private static ListView top10(BillboardActivity activity) throws Exception
	{
		ListView rank = activity.findViewById(R.id.rank);
		waitFor(() -> !(rank.getAdapter() instanceof SimpleAdapter));
		return rank;
	}

	private static ListView findMe(BillboardActivity activity) throws Exception
	{
		ListView rank = top10(activity);
		Object top10 = rank.getAdapter();
		activity.findViewById(R.id.billboard_findme).performClick();
		// An identity check, since the find-me reply is awaited as a new adapter object.
		waitFor(() -> rank.getAdapter() != top10);
		return rank;
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException
	{
		long deadline = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < deadline)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	private static View row(ListView rank, int position)
	{
		// A null convertView makes the adapter build a fresh row, so each call returns a view no
		// other call shares.
		return rank.getAdapter().getView(position, null, rank);
	}

	private static int indexOf(ListView rank, int id, String name)
	{
		for (int i = 0; i < rank.getAdapter().getCount(); i++)
			if (name.equals(text(row(rank, i), id)))
				return i;
		return -1;
	}

	private static String text(View row, int id)
	{
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static boolean isBlue(View row)
	{
		return row.getBackground() instanceof ColorDrawable && ((ColorDrawable) row.getBackground()).getColor() == Color.BLUE;
	}

	private static int picture(View row)
	{
		// Robolectric's shadow records the resource id the drawable was created from, which is
		// compared with the R.drawable ids.
		return shadowOf(((ImageView) row.findViewById(R.id.findme_pic)).getDrawable()).getCreatedFromResId();
	}
}
