package com.sf.lbs.api.search;

import android.util.Log;

import com.sf.lbs.api.util.HttpRequest;

final class SearchRequestListener implements HttpRequest.OnHttpRequestedListener{
	private Search search;
	SearchRequestListener(Search _search){
		this.search = _search;
	}
	@Override
	public final void onRequestSuccessed(String result) {
		Log.e("request",result);
		SearchResult searchResult =
			this.search.parseResult(result);
		// This runs on the pool thread. Unparseable responses still arrive with errorCode 0 and
		// null data; a failed request reaches the search listener with a null result and -1.
		if(this.search.searchListener!=null){
			this.search.searchListener.onSearched(searchResult, 0);
		}
	}

	@Override
	public final void onRequestFailed(String error) {
		Log.e("request",error);
		if(this.search.searchListener!=null){
			this.search.searchListener.onSearched(null, -1);
		}
	}
	
}
