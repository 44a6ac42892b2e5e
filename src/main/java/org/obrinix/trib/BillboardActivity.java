/*
 * Shows a ten-row leaderboard backed by GlobalRank. On creation it reads the player name, best
 * score and an uploaded flag from the "Trib" preferences. It then either submits the score, when
 * nothing has been uploaded, or requests the top ten, showing a spinner while the request runs.
 * GlobalRank reports back through one onComplete callback, which rebuilds the list with PicAdapter
 * for TOP10 and FIND_ME results. After a submit succeeds or is blocked by the threshold, the
 * callback saves the flag and asks for the top ten. The buttons repeat these requests, and the
 * other two wait on the upload.
 */
package org.obrinix.trib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public class BillboardActivity extends Activity
{
	private ImageButton topTen;
	private ImageButton findMe;
	private ImageButton quit;
	private ListView rankList;
	private GlobalRank gRank;
	private MediaPlayer clickPlayer;
	private ProgressDialog progressDialog;
	private Intent intent;
	private String userName;
	private int bestScore;
	/**
	 * Passed to GlobalRank as its last constructor argument; a BLOCK_BY_THRESHOLD reply to a
	 * submit is handled like a successful upload.
	 */
	public static final int THRESHOLD = 500;
	/**
	 * Persisted under "upLoadOk"; while false, the top-ten and find-me buttons resubmit the score
	 * instead of fetching a list.
	 */
	private boolean upLoadOk;
	private TextView textView;
	private LinearLayout findmeLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// 將螢幕設置為全螢幕
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// 取消標題列
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 設置螢幕恆亮
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// setContentView comes after requestWindowFeature because Android rejects window features
		// requested once content is set.
		setContentView(R.layout.billboard);
		
		SharedPreferences sharedPreferences = getSharedPreferences("Trib",Activity.MODE_PRIVATE);  
        // Kept final so the completion callback can persist the upload flag through it.
        final SharedPreferences.Editor editor = sharedPreferences.edit();  
        this.userName = sharedPreferences.getString("userName", "localplayer");  
		// The best score is stored under the key "people".
		this.bestScore = sharedPreferences.getInt("people", 0);
		this.upLoadOk = sharedPreferences.getBoolean("upLoadOk", false);
		this.findmeLayout = (LinearLayout) findViewById(R.id.findme_style);
		this.rankList = (ListView) findViewById(R.id.rank);
		this.textView = (TextView) findViewById(R.id.billboard_bestscore);
		this.textView.setText("Your score : " + bestScore);
		
		//准备要添加的数据  
        ArrayList<HashMap<String,String>> array=new ArrayList<HashMap<String,String>>();
        // Ten rows with null values make SimpleAdapter show ten blank rows until a list arrives.
        for (int j = 0; j < 10; j++)
		{
			final HashMap<String, String> map = new HashMap<String, String>();
			map.put("rankNumber", null);
			map.put("userName", null);
			map.put("userScore", null);
			array.add(map);
		}
        //构建一个SimpleAdapter  
        SimpleAdapter adapter=new SimpleAdapter(
                this, //上下文  
                array, //要绑定的数据  
                R.layout.list_style, //要绑定的布局文件  
                new String[]{"rankNumber","userName","userScore"}, //要动态绑定的数据在HashMap中的键  
                new int[]{R.id.snumber,R.id.sname,R.id.sscore} //要填充的控件  
        );
		rankList.setAdapter(adapter);
		
		Onclick onclick = new Onclick();
		
		topTen = (ImageButton) findViewById(R.id.billboard_topten);
		topTen.setOnClickListener(onclick);
		
		findMe = (ImageButton) findViewById(R.id.billboard_findme);
		findMe.setOnClickListener(onclick);
		
		quit = (ImageButton) findViewById(R.id.billboard_quit);
		quit.setOnClickListener(onclick);
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("Loading....");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("Please wait..");
		
		// The listener must be set before any request is made, so that the first reply reaches it.
		gRank = new GlobalRank(this, 20, userName, bestScore, THRESHOLD);
		gRank.setOnCompleteListener(new GlobalRank.OnCompleteListener()
		{		
			@Override
			public void onComplete(GlobalRank.Command cmd, ArrayList<String> namelist, ArrayList<Integer> scorelist, GlobalRank.Result result) {
				// Dismissed first for every command and result, including submits started without
				// showing the spinner.
				progressDialog.dismiss();
				
				// 根據條件更新listView
				if(cmd == GlobalRank.Command.TOP10)	// request Top10 List
				{
					// Any other TOP10 result leaves the list unchanged and shows no message.
					if(result == GlobalRank.Result.CONNECT_TIMEOUT)
					{
						Toast.makeText(BillboardActivity.this, "Network timeout", Toast.LENGTH_LONG).show();
					}
					else if(result == GlobalRank.Result.NETWORK_DOWN)
					{
						Toast.makeText(BillboardActivity.this, "No network connect", Toast.LENGTH_LONG).show();
					}
					else if(result == GlobalRank.Result.OK)
					{
						//准备要添加的数据  
				        final ArrayList<HashMap<String,Object>> array=new ArrayList<HashMap<String,Object>>();
				        // Always builds ten rows; e.g. with 7 names, rows 0 to 6 get ranks "1" to
				        // "7" and rows 7 to 9 get null values.
				        for(int i = 0; i < 10; ++i)
				        {
				        		final HashMap<String, Object> map = new HashMap<String, Object>();
				        		if(i >= namelist.size())
				        		{
				        			map.put("rankNumber", null);
					        		map.put("userName", null);
					        		map.put("userScore", null);
				        		}
				        		else
				        		{
				        			map.put("rankNumber", String.valueOf(i+1));
					        		map.put("userName", namelist.get(i));
					        		map.put("userScore", scorelist.get(i).toString());
				        		}
				        		
				                array.add(map);
				        }
				        int myPo = gRank.myPosition();
						// namelist.size() tells the adapter which rows hold data, and flag 1
						// selects the top-ten layout.
						PicAdapter adapter=new PicAdapter(BillboardActivity.this, array, myPo, namelist.size(), 1); 
						rankList.setAdapter(adapter);
					}	
				}
				else if(cmd == GlobalRank.Command.FIND_ME)	// request find me
				{
					if(result == GlobalRank.Result.CONNECT_TIMEOUT)
					{
						Toast.makeText(BillboardActivity.this, "Network timeout", Toast.LENGTH_LONG).show();
					}
					else if(result == GlobalRank.Result.NETWORK_DOWN)
					{
						Toast.makeText(BillboardActivity.this, "No network connect", Toast.LENGTH_LONG).show();
					}
					else if(result == GlobalRank.Result.OK)
					{
						//准备要添加的数据  
				        final ArrayList<HashMap<String,Object>> array=new ArrayList<HashMap<String,Object>>();
				        for(int i = 0; i < 10; ++i)
				        {
				        		final HashMap<String, Object> map = new HashMap<String, Object>();
				        		if(i >= namelist.size())
				        		{
				        			// In find-me mode PicAdapter reads only userName and userScore
				        			// from these maps and picks the icon from the row position.
				        			map.put("rankPic", null);
					        		map.put("userName", null);
					        		map.put("userScore", null);
				        		}
				        		else
				        		{
				        			map.put("rankPic", null);
					        		map.put("userName", namelist.get(i));
					        		map.put("userScore", scorelist.get(i).toString());
				        		}
				        		
				                array.add(map);
				        }
				        int myPo = gRank.myPosition();
						// Flag 2 selects the find-me layout, where the adapter adds the player's
						// own row when myPo is -1.
						PicAdapter adapter=new PicAdapter(BillboardActivity.this, array, myPo, namelist.size(), 2); 
						rankList.setAdapter(adapter);
					}
				}
				else if(cmd == GlobalRank.Command.SUBMIT)	// request submit
				{
					// Both handled outcomes persist the flag so later starts skip the submit; any
					// other result leaves it false, and the next start submits again.
					if(result == GlobalRank.Result.OK)
					{
						Toast.makeText(BillboardActivity.this,"upLoad Ok",Toast.LENGTH_SHORT).show();
						upLoadOk = true;
						editor.putBoolean("upLoadOk", upLoadOk);
						// commit writes the flag synchronously before the top-ten request is made.
						editor.commit();
						if(!gRank.requestTop10List())
						{
							Toast.makeText(BillboardActivity.this,"No net connect",Toast.LENGTH_SHORT).show();
						}
					}
					else if(result == GlobalRank.Result.BLOCK_BY_THRESHOLD)
					{
						upLoadOk = true;
						editor.putBoolean("upLoadOk", upLoadOk);
						editor.commit();
						if(!gRank.requestTop10List())
						{
							Toast.makeText(BillboardActivity.this,"No net connect",Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		});
		
		// 一開始，上傳分數到 server
		if(!upLoadOk)
		{
			if(!gRank.submitScore())
			{
				Toast.makeText(this,"No net connect",Toast.LENGTH_SHORT).show();
			}
			else
			{
				// The spinner is shown only when the request was started; the callback dismisses
				// it.
				progressDialog.show();
			}	
		}
		else
		{
			//所以若上傳過則改成下載top10
			if(!gRank.requestTop10List())
			{
				Toast.makeText(this,"No net connect",Toast.LENGTH_SHORT).show();
			}
			else
			{
				progressDialog.show();
			}
		}
	}
	
	@Override
	protected void onResume()
	{	
		super.onResume();
	}
	
	@Override
	protected void onPause()
	{
		// Every use of clickPlayer checks for null first.
		if (clickPlayer != null)
			clickPlayer.release();
		super.onPause();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (clickPlayer != null)
			clickPlayer.release();
		// The listener is detached so the callback cannot update this activity after destruction.
		gRank.removeListener();
		// Dismissing the dialog here keeps its window from outliving the activity.
		progressDialog.dismiss();
	}
	
	private class Onclick implements View.OnClickListener
	{
		@Override
		public void onClick(View v) 
		{
			switch (v.getId())
			{
			case R.id.billboard_topten:
				if (clickPlayer != null)
				{
					clickPlayer.start();
				}
				//先上傳過一次，才開放TOP10
				if(!upLoadOk)
				{
					// The return value is ignored and no spinner is shown; when the SUBMIT reply
					// is OK or blocked by the threshold, the callback records the upload and then
					// requests the top ten.
					gRank.submitScore();
				}
				else
				{
					if(!gRank.requestTop10List())
					{
						Toast.makeText(BillboardActivity.this,"No net connect",Toast.LENGTH_SHORT).show();
					}
					else
					{
						progressDialog.show();
					}
					
				}
				break;
			case R.id.billboard_findme:
				if (clickPlayer != null)
				{
					clickPlayer.start();
				}
				//先上傳過一次，才開放find me
				if(!upLoadOk)
				{
					gRank.submitScore();
				}
				else
				{
					// On OK the callback shows the find-me list with the player's position
					// highlighted.
					if(!gRank.requestFindMeList())
					{
						Toast.makeText(BillboardActivity.this,"No net connect",Toast.LENGTH_SHORT).show();
					}
					else
					{
						progressDialog.show();
					}
				}
				break;
			case R.id.billboard_quit:
				// Detached before finishing, so replies still in flight no longer reach this
				// activity.
				gRank.removeListener();
				if (clickPlayer != null)
				{
					clickPlayer.start();
					// Waits for the click sound to complete before finishing, so the sound is not
					// cut off.
					clickPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
					{
						@Override
						public void onCompletion(MediaPlayer mp) 
						{
							finish();
						}
					});
				}
				else
				{
					finish();
				}
				break;
			}
		}
	}
	
	/**
	 * Builds each row of a ranking list. Flag 1 uses list_style with a rank number, and flag 2
	 * uses list_style_findme with an icon. The row at myPo gets a blue background, and rows at or
	 * past entryCount stay blank.
	 */
	private class PicAdapter extends BaseAdapter
	{
		 private ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String,Object>>();
		 private Context context;
		 private HashMap<String, Object> hashMap = new HashMap<String, Object>();
		 private int myPo;
		 private int entryCount;
		 private int flag;
		 public PicAdapter(Context context, ArrayList<HashMap<String,Object>> list, int myPosition, int entryCount, int flag)
		 {
			   this.list = list;
			   this.context = context;
			   this.myPo = myPosition;
			   this.entryCount = entryCount;
			   this.flag = flag;
		 }
		 @Override
		 public int getCount() 
		 {
			 return list.size();
		 }
		 @Override
		 public Object getItem(int position) {
			   return list.get(position);
		 }
		 @Override
		 public long getItemId(int position) {
			   return position;
		 }
		 @Override
		 public View getView(int position, View convertView, ViewGroup parent){
			   View myRankView;
			   // The field is overwritten on each call, and a new row view is inflated every time.
			   hashMap = list.get(position);
			   
			   // 自定義的layout此LISTVIEW中有用到IMAGEVIEW
			   if(flag == 1)
				   myRankView = LayoutInflater.from(context.getApplicationContext()).inflate(R.layout.list_style ,null);
			   else
				   myRankView = LayoutInflater.from(context.getApplicationContext()).inflate(R.layout.list_style_findme ,null);
			   
			   // Rows before entryCount hold data, so their map values are non-null and toString
			   // is reached only for filled rows.
			   if(position <= entryCount - 1)
			   {
				 //flag為1表示是TOP10的顯示模式
				   if(flag == 1 && position == myPo)
				   {
					 //顯示自己的名次
				       TextView rank_number = (TextView) myRankView.findViewById(R.id.snumber);
					   rank_number.setText(hashMap.get("rankNumber").toString());
					 //更整個listview中這一項的背景顏色
					   myRankView.setBackgroundColor(Color.BLUE);
				   }
				   else if(flag == 1)
				   {
					   TextView rank_number = (TextView) myRankView.findViewById(R.id.snumber);
					   rank_number.setText(hashMap.get("rankNumber").toString());
				   }
				   else if(flag == 2 && position == myPo)
				   {
					   ImageView rank_imageView = (ImageView) myRankView.findViewById(R.id.findme_pic);
					   // The player's own row gets the star icon, and every other find-me row gets
					   // the stick icon.
					   rank_imageView.setImageResource(R.drawable.rank_star);
					   myRankView.setBackgroundColor(Color.BLUE);
				   }
				   else if(flag == 2)
				   {
					   ImageView rank_imageView = (ImageView) myRankView.findViewById(R.id.findme_pic);
					   rank_imageView.setImageResource(R.drawable.stick);
				   }
				   
				   // 顯示名稱與分數
				   if(flag == 1)
				   {
					   TextView rank_nameView = (TextView) myRankView.findViewById(R.id.sname);
					   rank_nameView.setText(hashMap.get("userName").toString());
					   TextView rank_scoreView = (TextView) myRankView.findViewById(R.id.sscore);
					   rank_scoreView.setText(hashMap.get("userScore").toString());
				   }
				   else if(flag == 2)
				   {
					   TextView rank_nameView = (TextView) myRankView.findViewById(R.id.findme_name);
					   rank_nameView.setText(hashMap.get("userName").toString());
					   TextView rank_scoreView = (TextView) myRankView.findViewById(R.id.findme_score);
					   rank_scoreView.setText(hashMap.get("userScore").toString());
				   }	
			   }
			   else if(position == entryCount && myPo == -1 && flag == 2)
			   {
				   ImageView rank_imageView = (ImageView) myRankView.findViewById(R.id.findme_pic);
				   rank_imageView.setImageResource(R.drawable.rank_star);
				   myRankView.setBackgroundColor(Color.BLUE);
				   TextView rank_nameView = (TextView) myRankView.findViewById(R.id.findme_name);
				   // userName and bestScore are the outer activity's values read from preferences,
				   // not entries from the map.
				   rank_nameView.setText(userName);
				   TextView rank_scoreView = (TextView) myRankView.findViewById(R.id.findme_score);
				   rank_scoreView.setText(String.valueOf(bestScore));
			   }
			   return myRankView;
	    }
	}
}
