/*
 * Turns <item> elements of a SAX-parsed XML document into Popularize objects. startElement opens a
 * new object for each item, characters appends text to a shared buffer while inside an item, and
 * the end of an apptitle, appid or appmore element stores the trimmed buffer in the current
 * object. Matching uses localName, so the parser must be namespace aware.
 */
package org.obrinix.poputils;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SaxDoc extends DefaultHandler 
{	
	private List<Popularize> li;
	
	// 公開類別
	private Popularize popularize;
	
	// 是否在讀取xml中的item區段
	private boolean in_item = false;
	
	/**
	 * Cleared only when one of the three fields ends, so any text inside the item before a field,
	 * whitespace included, lands in that field; trim strips the surrounding whitespace.
	 */
	private StringBuffer buf = new StringBuffer();

	//取得剖析結果
	public List<Popularize> getParsedData() 
	{
		// Null until a parse has started, since startDocument creates the list.
		return this.li;
	}
	
	//在剖析開始時，呼叫此函式
	@Override
	public void startDocument() throws SAXException 
	{
		// A fresh list per parse keeps items from an earlier document out of the result.
		this.li = new ArrayList<Popularize>();
	}
	
	//在剖析結束時，呼叫此函式
	@Override
	public void endDocument() throws SAXException 
	{
		//Nothing to do
	}

	//在元素開始時，呼叫此函式
	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException 
	{
		if (localName.equals("item")) 
		{
			this.in_item = true;		
			popularize = new Popularize();
		}
	}
	
	//在元素結束時，呼叫此函式
	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException 
	{
		if (localName.equals("item")) 
		{
			this.in_item = false;

			li.add(popularize);
		}
		else if (localName.equals("apptitle")) 
		{
			if (this.in_item) 
			{
				// 修整頭尾空白字元
				this.popularize.setAppTitle(buf.toString().trim());
				buf.setLength(0);
			}
		} 
		else if (localName.equals("appid")) 
		{
			if (this.in_item) 
			{
				// 修整頭尾空白字元
				this.popularize.setAppID(buf.toString().trim());
				buf.setLength(0);
			}
		}
		else if (localName.equals("appmore")) 
		{
			if (this.in_item) 
			{
				// 修整頭尾空白字元
				this.popularize.setAppMore(buf.toString().trim());
				buf.setLength(0);
			}
		}
	}

	//在元素中間資料的部分呼叫此函式
	@Override
	public void characters(char[] ch, int start, int length) 
	{
		// SAX may deliver one element's text in several calls, hence appending rather than
		// replacing.
		if (this.in_item) 
		{
			// 讀取元素中的資料
			buf.append(ch, start, length);
		}
	}
}
