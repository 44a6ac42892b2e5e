/*
 * Holds the title, id and more text of one XML item; SaxDoc fills it through the setters, and
 * PopularizeTask rejects it if any field is still null.
 */
package org.obrinix.poputils;

public class Popularize
{
	// 公開類別相關資訊，缺少的欄位為null
	private String _apptitle;
	private String _appid;
	private String _appmore;
	
	public String getAppTitle()
	{
		return _apptitle;
	}
	
	public String getAppID()
	{
		return _appid;
	}
	
	public String getAppMore()
	{
		return _appmore;
	}
	
	public void setAppTitle(String apptitle)
	{
		_apptitle = apptitle;
	}
	
	public void setAppID(String appid)
	{
		_appid = appid;
	}
	
	public void setAppMore(String appmore)
	{
		_appmore = appmore;
	}
}
