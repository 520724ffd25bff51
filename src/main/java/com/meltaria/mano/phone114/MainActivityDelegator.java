/*
 * Keeps the main screen's search, map and recent-call state for MainActivity and carries out its
 * actions. onCreate stores the activity and copies a bundled location database out of the assets
 * once; onStart and onStop create and release the GPS manager. search and doSearch reset paging
 * and start a KakaoSearchThread. refreshSearchData shows a first page of results, and
 * addSearchData appends later pages that the scroll listener asks for. Recent calls are saved
 * through RecentCallDao and mirrored into recentCallAdapter and the shortcut list; onCreate must
 * run before anything that uses context.
 */
package com.meltaria.mano.phone114;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.location.Location;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;

import com.google.android.gms.maps.MapFragment;
import com.meltaria.mano.phone114.adapter.RecentCallArrayAdapter;
import com.meltaria.mano.phone114.adapter.SearchResultArrayAdapter;
import com.meltaria.mano.phone114.data.KakaoSearchThread;
import com.meltaria.mano.phone114.data.SearchResultVo;
import com.meltaria.mano.phone114.db.RecentCallDao;
import com.meltaria.mano.phone114.gps.GPSManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivityDelegator {

	/**
	 * Set only in onCreate; every other method uses it.
	 */
	private MainActivity context;
	
	private AbsListView currentSearchResult = null;
	private AbsListView recentSearchResult = null;
	private ListView recentShortcutResult = null;
	private TextView recentSearchNoResult = null;
	private ArrayAdapter<SearchResultVo> recentCallAdapter = null;
	private ArrayAdapter<SearchResultVo> currentSearchAdapter = null; 
	
	/**
	 * Query of the latest search, reused for following pages and for the web-search fallback
	 * dialog.
	 */
	private String searchData = "";
	/**
	 * Page number sent with each request; reset in onCreate and doSearch, raised by one for each
	 * extra page requested.
	 */
	private int currentPageIndex = C.INIT_PAGE_INDEX;

	private GPSManager gps = null;
	/**
	 * True while a scroll-triggered page is pending, so the scroll listener starts no second
	 * request; cleared by addSearchData and doSearch.
	 */
	private AtomicBoolean loading = new AtomicBoolean(false);
	/**
	 * Set once a page comes back empty or repeats the last shown item, which stops scroll paging
	 * until the next doSearch.
	 */
	private AtomicBoolean isNoMoreData = new AtomicBoolean(false);
	
	private MapFragment mapView;
	private RadioGroup radioGroup;
	private ViewGroup initView;

	/**
	 * A DAO exception leaves data null, so it shows the no-result text just like an empty table;
	 * recentCallAdapter then stays null until addRecentCallData creates it.
	 */
	public void initHistoryList(AbsListView listView, TextView listNoResult) {
		this.recentSearchResult = listView;
		this.recentSearchNoResult = listNoResult;
		
		ArrayList<SearchResultVo> data = null; 
		try {
			data = RecentCallDao.getInstance(this.context).getDataList();
		}catch(Exception e) {
		}
		
		if(data == null || data.size() == 0){//no result
			changeRecentCallUI(false);
		}else{
			recentCallAdapter = new SearchResultArrayAdapter(context, R.layout.list_item, data, true);
			recentSearchResult.setAdapter(recentCallAdapter);
			changeRecentCallUI(true);
		}
	}

	public void initSearchList(AbsListView listView, MapFragment mapView, RadioGroup radioGroup, ViewGroup initView) {
		this.currentSearchResult = listView;
		this.mapView = mapView;
		this.radioGroup = radioGroup;
		this.initView = initView;
		listView.setOnScrollListener(new AbsListView.OnScrollListener()
	    {
	        @Override
	        public void onScrollStateChanged(AbsListView view, int scrollState)
	        {
	            
	        }

	        @Override
	        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	        {
	        	
	        	if(isNoMoreData.get())// no more data available
	        		return;
	        	
	            // Pages only when the last row is visible, the list is longer than one screen, no
	            // request is pending and an adapter exists; e.g. first 12, visible 8, total 20
	            // gives 20 == 20, so page 2 is requested.
	            if (firstVisibleItem + visibleItemCount == totalItemCount && visibleItemCount < totalItemCount && !loading.get() && currentSearchAdapter != null)
	            {
	            	// Placeholder row shown while loading; addSearchData removes it before
	            	// appending the real page.
	            	currentSearchAdapter.add(C.DUMMY_RESULT);
	            	currentSearchAdapter.notifyDataSetChanged();
	            	currentPageIndex ++;
	            	new KakaoSearchThread(context, searchData, currentPageIndex, gps, true).start();
		   		 	loading.set(true);
	            }
	        }
	    });
	}

	public void onCreate(MainActivity context) {
		this.context = context;
		
		File dbFile = context.getDatabasePath(C.LOCATION_DB_NAME);
		SharedPreferences defaultSharedPreference = PreferenceManager.getDefaultSharedPreferences(context);
		//init database
		int db_version = defaultSharedPreference.getInt("location_db_version", 0);
		// Copies when the stored version is below 1 or the file is missing, so a deleted or failed
		// copy is retried on the next start.
		if(db_version < 1 || !dbFile.exists()){
		
			// The databases directory may not exist yet on a fresh install.
			new File(dbFile.getParent()).mkdirs();
			
			AssetManager am = context.getAssets();
			InputStream is = null;
			FileOutputStream fos = null;
			try{
				is = am.open(C.LOCATION_DB_NAME);
				fos = new FileOutputStream(dbFile);
				int length = 0;
				byte[] buffer = new byte[1024];
				// Copies in 1 KB chunks until read returns -1 at the end of the asset.
				while((length = is.read(buffer)) > 0){
					fos.write(buffer, 0, length);
				}
			}catch(Exception e){
				// On failure the database is treated as absent locally: a partial file is deleted.
				e.printStackTrace();//실패하면 그냥 로컬에 없는걸로 처리
				dbFile.delete();
			}finally{
				if(is != null){
					try { is.close(); }catch (IOException e) {}
				}
				if(fos != null){
					try { fos.close(); }catch( IOException ex) {}
				}
			}
			// Written even after a failed copy; the deleted file alone triggers the next attempt.
			defaultSharedPreference.edit().putInt("location_db_version", 1).apply();
		}
		
		currentPageIndex = C.INIT_PAGE_INDEX;
 		searchData = "";
	}
	

	/**
	 * The same manager is kept across restarts: init runs on each start and destroy in onStop.
	 */
	public void onStart(){
		if(gps == null){
			gps = new GPSManager();
		}
		gps.init(context);
		
	}
	
	public void onStop() {
		if(gps != null){
			gps.destroy(context);
		}
	}
	
	/**
	 * Needs initHistoryList to have set both views, or this throws on null.
	 */
	public void changeRecentCallUI(boolean hasData) {
		if(!hasData){
			recentSearchResult.setVisibility(View.GONE);
			recentSearchNoResult.setVisibility(View.VISIBLE);
		}else{
			recentSearchResult.setVisibility(View.VISIBLE);
			recentSearchNoResult.setVisibility(View.GONE);
		}
	}


	/**
	 * index points into the search adapter or the recent-call adapter depending on isSearchResult;
	 * with no adapter or item nothing happens, and true is returned on every path.
	 */
	public boolean onContextItemSelected(MenuItem item, boolean isSearchResult, int index) {
		Intent intent = null;
		Uri uri = null;
		SearchResultVo vo = null;
		
		if(isSearchResult){
			if(currentSearchAdapter != null){
				vo = currentSearchAdapter.getItem(index);
			}
		}else{
			if(recentCallAdapter != null){
				vo = recentCallAdapter.getItem(index);
			}
		}
		if(vo == null) return true;
		switch(item.getItemId()){
	    
		// Every action except delete first records the item as a recent call.
		case R.id.menu_delete:
			removeRecentCallData(vo);
			break;
			
		case R.id.menu_call:
			addRecentCallData(vo);
			C.showCall(context, vo);
	
			// 최근통화목록 갱신
			break;
			
		case R.id.menu_share:
			addRecentCallData(vo);
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, vo.toString());
			context.startActivity(Intent.createChooser(intent, context.getText(R.string.phone_share_title)));
			break;
		
		case R.id.menu_hompage:
			addRecentCallData(vo);
			C.showBrowser(context, vo);
			break;
		case R.id.menu_location:
			addRecentCallData(vo);
			// A geo URI with 0,0 and a query asks a map app to search the encoded address; with no
			// app to handle it an error dialog is shown instead.
			uri = Uri.parse("geo:0,0?q=" + Uri.encode(vo.getAddress()));
			intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
			
			if(context.getPackageManager().queryIntentActivities(intent, 0).size() == 0){
				C.showErrorDialog(context, R.string.error_not_google_map);
			}else{
				context.startActivity(intent);
			}
			
			break;
		}
		
		
		return true;
	}

	// 즐겨찾기 전체삭제
	public void clearAllRecentData() {
		try{
			RecentCallDao.getInstance(context).clearAllData();
		}catch(Exception e){
			C.showErrorDialog(context, "DB Error [" + e.getMessage() + "]");
		}
		
		// Runs even after a DB error, so the list can empty while rows remain stored.
		if(recentCallAdapter != null){
			changeRecentCallUI(false);
			
			recentCallAdapter.clear();
			recentCallAdapter.notifyDataSetChanged();
		}
		
		// The shortcut list is rebuilt from the DAO, not from the adapter.
		refreshShortcutList();
	}
	
	// 즐겨찾기 삭제
	public void removeRecentCallData(SearchResultVo selectedVo) {
		try{
			RecentCallDao.getInstance(context).clearData(selectedVo.getName(), selectedVo.getPhone());
		}catch(Exception e){
			C.showErrorDialog(context, "DB Error [" + e.getMessage() + "]");
		}
		
		if(recentCallAdapter != null){
			
			// ArrayAdapter.remove drops the first item equal to selectedVo, so the match depends
			// on SearchResultVo.equals.
			recentCallAdapter.remove(selectedVo);
			recentCallAdapter.notifyDataSetChanged();
			if(recentCallAdapter.getCount() > 0){
				changeRecentCallUI(true);
			}else{
				changeRecentCallUI(false);
			}
		} 
		
		refreshShortcutList();
	}
	
	// 즐겨찾기 등록
	public void addRecentCallData(SearchResultVo selectedVo) {
		long ret = 0;
		try{
			ret = RecentCallDao.getInstance(context).addData(selectedVo);
		}catch(Exception e){
			C.showErrorDialog(context, "DB Error [" + e.getMessage() + "]");
		}
		// A positive return marks a stored row; on exception ret stays 0 and the UI is left
		// unchanged.
		if(ret > 0){
			// refresh adapter
			
			// first time(no data)
			if(recentCallAdapter == null){
				ArrayList<SearchResultVo> list = new ArrayList<SearchResultVo>();
				list.add(selectedVo);
				recentCallAdapter = new SearchResultArrayAdapter(context, R.layout.list_item , list, true);
				recentSearchResult.setAdapter(recentCallAdapter);
			}else{
				// Removing before inserting at 0 moves an existing entry to the top instead of
				// listing it twice.
				recentCallAdapter.remove(selectedVo);
				recentCallAdapter.insert(selectedVo,0);
				recentCallAdapter.notifyDataSetChanged();
			}
			
			if(recentCallAdapter.getCount() > 0){
				changeRecentCallUI(true);
			}else{
				changeRecentCallUI(false);
			}
			refreshShortcutList();
		}
		
	}




	/**
	 * Offers a Naver web search for the last query, cancel, or reopening the search bar to try
	 * other terms.
	 */
	private void showSearchOptionDialog(){

	  AlertDialog.Builder builder = new AlertDialog.Builder(context);
	  builder.setMessage(context.getString(R.string.currentSearchNoResult));
	  builder.setPositiveButton("네이버 검색", new DialogInterface.OnClickListener()
	     {
	           public void onClick(DialogInterface dialog, int which)
	           {
	          	 dialog.cancel();
	          	 
				String url = "https://search.naver.com/search.naver?query=" + Uri.encode(searchData);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                
                // Opens the URL only if some activity can handle it, otherwise shows the
                // no-browser error.
                if(context.getPackageManager().queryIntentActivities(intent, 0).size() > 0){
                    context.startActivity(intent);
                }else{
                	C.showErrorDialog(context, R.string.error_no_browser);
                }
	           }
	     });
	  builder.setNegativeButton("취소", new DialogInterface.OnClickListener()
	     {
	         public void onClick(DialogInterface dialog, int which)
	         {
	        	 dialog.cancel();
	         }
	     });
	  builder.setNeutralButton("다른조건 검색", new DialogInterface.OnClickListener()
	  {
		  public void onClick(DialogInterface dialog, int which)
		  {
			  dialog.cancel();
			  context.showSearchBarKeyboard();
		  }
	  });
	  AlertDialog dialog = builder.create();
	  dialog.show();
	}


	// 검색으로 단체 변경
	public void refreshSearchData(String searchData, final ArrayList<SearchResultVo> searchResults, Location pointOfCurrent) {
		
		this.searchData = searchData;
		
		// 검색결과가 없을경우 
		if(searchResults == null || searchResults.size() == 0){
			this.currentSearchResult.setVisibility(View.GONE);
			this.mapView.getView().setVisibility(View.VISIBLE);
			this.initView.setVisibility(View.VISIBLE);
			this.radioGroup.setVisibility(View.VISIBLE);
			context.changeInitViewStatus();
			showSearchOptionDialog();
		}else{
			// Each new search replaces the adapter, so the rows from earlier pages are dropped.
			this.currentSearchAdapter = new SearchResultArrayAdapter(this.context, R.layout.list_item , searchResults, false, pointOfCurrent);
			this.currentSearchResult.setAdapter(this.currentSearchAdapter);
			this.currentSearchResult.setVisibility(View.VISIBLE);
			this.mapView.getView().setVisibility(View.GONE);
			this.initView.setVisibility(View.GONE);
			this.radioGroup.setVisibility(View.GONE);

			// 첫 페이지가 꽉 차 있고 끝까지 보이면 다음 페이지를 바로 불러온다.
			this.currentSearchResult.post(new Runnable() {
				
				@Override
				public void run() {
					// Posted so it runs after layout, when getLastVisiblePosition is valid; covers
					// a full first page that fits on screen, which onScroll skips. E.g. 15 results
					// with SERVER_PAGE_DATA_COUNT 15 and last visible position 14: 15 is not below
					// 15, so page 2 loads.
					if(searchResults.size() < C.SERVER_PAGE_DATA_COUNT || 
							currentSearchResult.getLastVisiblePosition() + 1 < searchResults.size())
						return;
				  currentPageIndex ++;
            	  new KakaoSearchThread(context, searchData, currentPageIndex, gps, true).start();
				}
			});
		}
		
			
	}
	
	// 스크롤로 검색결과 추가
	public synchronized void addSearchData(ArrayList<SearchResultVo> asyncResult){
		// Cleared first so that even an empty or dropped reply lets scrolling request again.
		loading.set(false);
		if(currentSearchAdapter == null)
			return;
		
		// Removing the placeholder first makes the compared last item a real result.
		currentSearchAdapter.remove(C.DUMMY_RESULT);
		
		if(asyncResult != null && asyncResult.size() > 0){
			
			// 받은 데이터가 기존 리스너의 마지막인지 비교한다.
    		SearchResultVo beforeVo = asyncResult.get(asyncResult.size() - 1);
    		SearchResultVo curLastData = currentSearchAdapter.getItem(currentSearchAdapter.getCount() - 1);
			// If the reply's last item matches the current last by name and address, the page is
			// taken as a repeat: nothing is appended and paging stops.
			if(curLastData.getName().equals(beforeVo.getName()) && curLastData.getAddress().equals(beforeVo.getAddress())){
				isNoMoreData.set(true);
				return;
			}
			
			for(SearchResultVo vo : asyncResult){
				currentSearchAdapter.add(vo);
			}
			currentSearchAdapter.notifyDataSetChanged();
		}else{
			// A null or empty reply also ends paging.
			isNoMoreData.set(true);
		}
	}

	public void search(String searchData) {
		
		// 현재위치 검색
		if(C.getSearchMethod(context).equals(C.QUICK_SEARCH_MY) && gps != null){
			SharedPreferences defaultSharedPreference = PreferenceManager.getDefaultSharedPreferences(context);
			// Location criteria defaults to PREF_GU_KEY when the user never set one.
			String criteria = defaultSharedPreference.getString("current_location_criteria", C.PREF_GU_KEY);
			gps.setCriteria(criteria);
			doSearch(searchData, gps, false, true);
		}else{ // 지역검색 방식
			if(C.getSearchMethod(context).equals(C.QUICK_SEARCH_FAV)){
				// For the favourite-area method the saved criteria text is put in front of the
				// query.
				searchData = C.getSearchCriteria(context) + searchData; 
			}
			doSearch(searchData, gps, false, false);
		}
		
		
	}


	/**
	 * Starts a first-page request with scrollSearch false and resets the paging flags so a new
	 * query can scroll again.
	 */
	private void doSearch(String searchData, GPSManager gps, boolean scrollSearch, boolean isCurrent) {
		context.showSearchFragment();
		currentPageIndex = C.INIT_PAGE_INDEX;
		this.searchData = searchData;
		isNoMoreData.set(false); 
		loading.set(false);
		new KakaoSearchThread(context, searchData, currentPageIndex, gps,scrollSearch, isCurrent).start();
	}
	
	/**
	 * Repeats the request for the current query and page without resetting anything, with the
	 * scroll flag true.
	 */
	public void reSearchForQueryLimit(boolean isCurrent) {
		new KakaoSearchThread(context, searchData, currentPageIndex, gps, true, isCurrent).start();
	}


	public void setSearchText(String searchData) {
		if(searchData!=null){
			Toast.makeText(context, searchData + " 으로 검색합니다.", Toast.LENGTH_SHORT).show(); 
		}
	}

	public void onResume(SearchView searchView) {
		// 실시간 위치 검색인 경우 검색팁을 변경한다. 
		if((C.getSearchMethod(context).equals(C.QUICK_SEARCH_MY) && gps != null) || 
				C.getSearchMethod(context).equals(C.QUICK_SEARCH_FAV)){
			searchView.setQueryHint("무엇을 찾고계신가요? 예) 피자");
		}else{
			searchView.setQueryHint("무엇을 찾고계신가요? 예) 삼성동 피자");
		}
	}

	public boolean isSearchResultStatus() {
		// Needs initSearchList first; any visibility other than GONE counts as showing results.
		return currentSearchResult.getVisibility() != View.GONE;
	}

	public void clearSearch() {
		this.searchData = "";
		this.context.refreshFavoriteMap();
		// Null checks let this run before initSearchList has stored the views.
		if(this.currentSearchResult!=null){
			this.currentSearchResult.setVisibility(View.GONE);
		}
		if(this.mapView!=null){
		this.mapView.getView().setVisibility(View.VISIBLE);
		}
		if(this.radioGroup!=null){
		this.radioGroup.setVisibility(View.VISIBLE);
		}
		this.context.changeInitViewStatus();
	}
	
	private int getFavoriteListCnt(){
		DisplayMetrics pxData = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(pxData);
		// Screens taller than 2000 pixels show 4 shortcuts, others 3.
		if(pxData.heightPixels > 2000){
			return 4;
		}else{
			return 3;
		}
	}
	
	public void refreshShortcutAdapter(ListView shortcut){
		this.recentShortcutResult = shortcut;
		refreshShortcutList();
	}

	private void refreshShortcutList() {
		// 폰 해상도에 따라서 가로수를 다르게 보여준다.
		int cnt = getFavoriteListCnt();
		
		// Needs refreshShortcutAdapter to have set recentShortcutResult; at most cnt rows come
		// back.
		ArrayList<SearchResultVo> list = RecentCallDao.getInstance(context).getDetailList(cnt);
		
		// 추가버튼을 넣어야된다.
		list.add(0, new SearchResultVo());
		// An empty SearchResultVo at position 0 serves as the add button, so the adapter holds up
		// to cnt + 1 rows.
		RecentCallArrayAdapter adapter = new RecentCallArrayAdapter(context, R.layout.recent_list_item , list);
		recentShortcutResult.setAdapter(adapter);
	}
	
}
