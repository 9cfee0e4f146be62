/*
 * Holds the keyword, area code and paging for one search. Search.searchAsyn reads all four into
 * request parameters, sending pageSize as len and pageNum as page, and SearchResult keeps this
 * same object.
 */
package com.sf.lbs.api.search;

/**
 * 查詢選項類
 */
public class QueryOpt {
	/**
	 * Null after the no-arg constructor until setSearchKey is called. A null keyword makes
	 * HttpRequest throw on toString, so the search listener gets a null result and -1.
	 */
	private String searchKeyWord;
	private String cityCode="";
	private int pageSize=10;
	private int pageNum=0;
	
	public QueryOpt(){
		
	}
	public QueryOpt(String searchKey,String cityCode){
		this();
		this.cityCode = cityCode;
		this.searchKeyWord = searchKey;
	}
	public void setSearchKey(String searchKey){
		this.searchKeyWord = searchKey;
	}
	/**
	 * 获取查询关键字
	 * **/
	public String getSearchKeyWord() {
		return searchKeyWord;
	}
	
	/**
	 * 获取区域编码
	 * **/
	public String getCityCode() {
		return cityCode;
	}
	
	/**
	 * 设置查询区域位置，默认为空字符串
	 * @param cityCode
	 */
	public void setCityCode(String cityCode) {
		this.cityCode = cityCode;
	}
	
	/**
	 * 获取每页的记录数
	 * **/
	public int getPageSize() {
		return pageSize;
	}
	
	/**
	 * 获取查询第几页
	 * **/
	public int getPageNum() {
		return pageNum;
	}
	
	/**
	 * 设置每一页的记录数，默认为10
	 * @param pageSize
	 */
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}
	
	/**
	 * 设置要查询的页码，默认为0
	 * @param pageNum
	 */
	public void setPageNum(int pageNum) {
		this.pageNum = pageNum;
	}
	
}
