/*
 * Pairs the QueryOpt of a search with its parsed items. data stays null unless parseResult reads
 * the whole response.
 */
package com.sf.lbs.api.search;

import java.util.List;

/**
 * 查询结果类
 * 
 */
public class SearchResult {
	private List<ResultItem> data;
	private QueryOpt query;
	
	protected SearchResult(QueryOpt query){
		this.query = query;
	}
	/**
	 * 获得查询选项
	 * @return 查询选项
	 */
	public QueryOpt getQuery() {
		return query;
	}
	public List<ResultItem> getData() {
		return data;
	}
	protected void setData(List<ResultItem> data) {
		this.data = data;
	}

}
