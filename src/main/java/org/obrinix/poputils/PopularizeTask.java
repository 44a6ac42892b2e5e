/*
 * Runs off the UI thread. It parses the XML feed at the first URL with SaxDoc and keeps the title,
 * id and more text of the first item. It then downloads the icon at the second URL into a byte
 * buffer and decodes it into a Bitmap. doInBackground returns 1 when every step succeeds and -1 on
 * any failure, and onPostExecute copies that value into the result that getResult reads, which is
 * 0 until then. The getters return fields that doInBackground writes, so they should be read after
 * completion.
 */
package org.obrinix.poputils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class PopularizeTask extends AsyncTask<ArrayList<String>, Object, Integer>
{
	// 用以儲存下載結果
	private int Task_Result = 0;
	private String Task_title = "";
	private String Task_id = "";
	private String Task_more = "";
	private Bitmap Task_Bitmap;
	
	// 用於儲存Icon圖片資訊
	private byte[] imgData;
	/**
	 * True only when the bytes read equal the expected length; iconBufferLength holds how many
	 * bytes were actually read.
	 */
	private boolean loadIconBufferOk = false;
	private int iconBufferLength;
	
	// 非同步下載的程式
	@Override
	protected Integer doInBackground(ArrayList<String>... params)
	{
		// 將傳進來的connection info取出至data
		ArrayList<String> data = params[0];
		
		Task_Result = 0;
		Log.d("tag", "InfoUrl = " + data.get(0));
		Log.d("tag", "Iconurl = " + data.get(1));
		
		// 下載程式開始
		String InfoUrl = data.get(0);
		String Iconurl = data.get(1);
		
		// sax解析XML初始動作
		try 
        {
        		SAXParserFactory spf = SAXParserFactory.newInstance();
        		// Namespace awareness makes the parser fill localName, which SaxDoc matches
        		// element names against.
        		spf.setNamespaceAware(true);
        		SAXParser sp = spf.newSAXParser();           		
        		
        		XMLReader xr = sp.getXMLReader();
        		// 停用外部實體
        		try
        		{
        			// These SAX features stop the reader from resolving external general and
        			// parameter entities; a reader that rejects them throws, and that is ignored.
        			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
        			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        		}
        		catch (Exception e)
        		{
        			// 解析器不支援此功能時略過
        		}
        		SaxDoc sax = new SaxDoc();     		
        		xr.setContentHandler(sax);
        		
        		URL feedUrl = new URL(InfoUrl);
        		// try-with-resources closes the feed stream even when parse throws.
        		try (InputStream feed = feedUrl.openConnection().getInputStream())
        		{
        			xr.parse(new InputSource(feed));
        		}
        		
        		List<Popularize> li = sax.getParsedData();
        		// Only the first item is used; an empty list makes get throw, and the outer catch
        		// turns that into -1.
        		Popularize user = li.get(0);
        		
        		Log.d("tag", "Title = " + user.getAppTitle());
        		Log.d("tag", "ID = " + user.getAppID());
        		Log.d("tag", "More = " + user.getAppMore());
        		
        		// A field stays null when its element is absent from the first item, so a partial
        		// item fails the whole task before the icon is fetched.
        		if(user.getAppTitle() == null || user.getAppID() == null || user.getAppMore() == null)
        		{
        			Log.d("tag", "Fail parse XML");
        			return -1;
        		}
        		else
        		{
        			Task_title = user.getAppTitle();
        			Task_id = user.getAppID();
        			Task_more = user.getAppMore();
        		}
        }
        catch (Exception e) 
        {
        		// Any exception here, from the URL, connection, parsing or the empty list, ends
        		// the task with -1.
        		Log.d("tag", "Fail download XML");
        		return -1;
        }
		
		// 取得URL位址
		URL url = null;
        InputStream is = null;
        HttpURLConnection conn = null;
                  
        try 
        {
        		url = new URL(Iconurl);
        		conn = (HttpURLConnection) url.openConnection();
        		conn.setDoInput(true);
        		conn.connect();
        		is = conn.getInputStream();
        		
        		// 取得缓存图片数据长度
        		int len = conn.getContentLength();
        		// 長度未知時（例如chunked），先讀到串流結束再取得長度
        		if(len < 0)
        		{
        			// Reads to the end of the stream and swaps in an in-memory stream over the
        			// same bytes, so the copy below sees a known length; e.g. 1300 bytes arrive as
        			// reads of 512, 512 and 276.
        			ByteArrayOutputStream all = new ByteArrayOutputStream();
        			byte[] temp = new byte[512];
        			for(int readLen; (readLen = is.read(temp)) > 0; )
        				all.write(temp, 0, readLen);
        			is = new ByteArrayInputStream(all.toByteArray());
        			len = all.size();
        		}
        		if(len >= 0)
        		{
        			// 根据图片长度生成byte缓存
        			imgData = new byte[len];
        			byte[] temp = new byte[512];
        			int readLen = 0;
        			int destPos = 0;
        			
        			// Each read asks for at most the bytes still missing; for len 1300 the reads
        			// request 512, 512 and then min(512, 276) = 276, leaving destPos at 1300. The
        			// loop also stops when read returns 0 or -1, and a zero-length buffer skips
        			// it.
        			while (destPos < imgData.length
        					&& (readLen = is.read(temp, 0, Math.min(temp.length, imgData.length - destPos))) > 0) 
        			{
        				System.arraycopy(temp, 0, imgData, destPos, readLen);
        				destPos += readLen;
        			}
        			
        			// 串流提前結束時，只有已讀到的部分有效
        			loadIconBufferOk = destPos == imgData.length;
        			iconBufferLength = destPos;
        			// 得到Bitmap
        			Task_Bitmap = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
        		}
        } 
        catch (IOException e) 
        {
        		// Only IOException is caught here; the finally block still disconnects on every
        		// return path.
        		Task_Bitmap = null;
        		Log.d("tag", "Fail download pic");
        		return -1;
        }
        finally
        {
        		// 關閉串流並斷線
        		if(conn != null)
        			conn.disconnect();
        }
		
		if(Task_Bitmap == null)
		{
			Log.d("tag", "Fail download pic");
			return -1;
		}
		else
		{
			Log.d("tag", "ALL have been downloaded");
			return 1;
		}
	}

	// 在onPostExecute時，儲存下載結果
	@Override
	protected void onPostExecute(Integer result) 
	{
		// AsyncTask runs this on the UI thread after doInBackground returns.
		Log.d("onPostExecute", "result:" + result);
		Task_Result = result;
	}
	
	// 供外界呼叫，取得下載結果
	public final int getResult()
	{
		return Task_Result;
	}
	
	// 取得下載的資訊
	public final String getTaskTitle()
	{
		return Task_title;
	}
	
	public final String getTaskId()
	{
		return Task_id;
	}
	
	public final String getTaskMore()
	{
		return Task_more;
	}
	
	public final Bitmap getTaskBitmap()
	{
		return Task_Bitmap;
	}
	
	public boolean getIconBufferLoadOk()
	{
		return loadIconBufferOk;
	}
	
	public int getIconBufferLength()
	{
		return iconBufferLength;
	}
	
	public byte[] getIconByte()
	{
		// Returns the buffer field itself; it is null until an icon has been buffered.
		return imgData;
	}
}
