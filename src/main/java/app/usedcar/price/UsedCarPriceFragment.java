/*
 * Shows a used-car price browser: a swipeable pager of maker pages above a sectioned list, with
 * the current selection path kept as string entries in the args Bundle. onCreate must run first,
 * because it adopts the fragment arguments as args and blanks the selection keys that every
 * listener tests. onCreateView starts a thread that fetches the page count, and ResultHandler case
 * 0 then builds the pager adapter and its indicator dots. Picking a maker and then a list row
 * writes codes into args, sets ServerID and ServerParam, and calls reloadRows. Its worker runs
 * loadRows and reports through listHandler with arg2 1. A row clicked once ClassCode is set opens
 * the detail screen, while slide animations swap the home and search layouts.
 */
package app.usedcar.price;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.usedcarprice.UsedCarDetail;

import app.ui.MakerFragment;
import app.ui.SectionRowAdapter;
import app.ui.UiUtils;
import app.ui.WebCommonFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static app.json.ViewUtils.appendBundleString;
import static app.json.ViewUtils.appendBundleValue;
import static app.json.ViewUtils.appendBundleValueWithSuffix;
import static app.json.ViewUtils.buildTwoStrings;
import static app.json.ViewUtils.jsonValueMatches;
import static app.json.ViewUtils.newStringBuilder;
import static app.json.ViewUtils.showTrimmedJsonToast;
import static app.net2.ApiClient.buildMobileUri;
import static app.net2.ApiClient.extractRssArray;
import static app.net2.ApiClient.fetchJsonObject;

public class UsedCarPriceFragment extends Fragment {
	// 상황에 따라 보여주는 레이아웃 다르게 설정
	public LinearLayout searchLayout;
	public LinearLayout homeLayout;
	
	// 중고차 검색
	public static final int DEFAULT_POSITION = 0;
	/**
	 * Acts only when the search button is tapped while the search layout is showing. It blanks the
	 * maker and all filters, then slides the search layout up, and slideUpAnimation's end handler
	 * brings the home layout back unless homeHidden is set.
	 */
	public View.OnClickListener searchClickListener = new View.OnClickListener() { 
        @Override
        public void onClick(View v) {
        	if (v.getId() == searchButton.getId() && searchLayout.getVisibility() == View.VISIBLE) {
        		args.putString("MakerCode", "");	args.putString("MakerName", "");
        		clearFilters();
				searchLayout.startAnimation(slideUpAnimation);
        	}
        }
	};
	
	public MakerFragment.OnMakerSelectListener makerSelectListener = new MakerFragment.OnMakerSelectListener() {
		@Override
		public void onMakerSelected(GridView grid, String code, String name, AdapterView<?> parent, View view, int position, long id) {
			// An empty name, or the maker already stored in args, is ignored, so repeating a tap
			// does not reload the list.
			if (name.matches("")) return;
			if (name.equals(args.getString("MakerName"))) return;
			
			// A new maker drops every lower selection and resets the remembered list position.
			restoreSelection = false;
			selectedPosition = 0;
			clearFilters();
			// The code and name are stored only if both are non-empty; matches("") is a regex test
			// that is true only for the empty string.
			if (!code.matches("") && !name.matches("")) {
				args.putString("MakerCode", code);
				args.putString("MakerName", name);
			}
			restoreSelection = false;
			
			// Builds the breadcrumb from the stored names, joined by ＞; right after clearFilters
			// only the maker name applies, since ClassCode is empty.
			String str = "";
			if (!args.getString("MakerCode").matches("")) {
				str = appendBundleValue(args, "MakerName", newStringBuilder(""));
				if (!args.getString("ClassCode").matches("")) {
					str = appendBundleValue(args, "ClassName", buildTwoStrings(str, "＞"));
					if (!args.getString("CarCode").matches("") && !args.getString("CarName").matches(args.getString("ClassName"))) {
						str = appendBundleValue(args, "CarName", buildTwoStrings(str, "＞"));
					}
				}
			}
			carNameText.setText(str);
			
            // WorkType maker is one of the four values the worker in reloadRows accepts; any other
            // value yields a result of 0.
            args.putString("ServerID", "isp_CarModel_Q");
            args.putString("ServerParam", appendBundleValueWithSuffix(args, "MakerCode", newStringBuilder("usedcarname|:||:|"), "|:|"));
        	args.putString("WorkType", "maker");
			reloadRows();
	        
			// On the first pick the home layout is still showing, so it slides up and the
			// animation's end handler swaps in the search layout.
			if (homeLayout.getVisibility() == View.VISIBLE) homeLayout.startAnimation(slideUpAnimation);
		}
	};
	
	// 위젯
	public TextView carNameText;
	public ImageButton searchButton;
	
	/**
	 * Parses args' MenuColor for the header bar and indicator dots, so args must already hold that
	 * entry.
	 */
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 화면 및 환경설정
        View v = inflater.inflate(R.layout.up_usedcarpricefragment, container, false);
        
        activity = (AppCompatActivity) getActivity();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
		activity.getApplicationContext().getSharedPreferences("MCarManPref", Context.MODE_PRIVATE).edit();
		
        // marker pager 초기화
		makerPager = (ViewPager) v.findViewById(R.id.makerpager);   
		// Keeps up to ten pages on each side of the current one, so swiping back does not rebuild
		// those MakerFragments.
		makerPager.setOffscreenPageLimit(10);
	    makerPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
		    @Override
		    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		 
		    }

		    @Override
		    public void onPageSelected(int position) {
		    	// Colours the selected dot in MenuColor and greys its immediate neighbours, which
		    	// covers a one-page swipe in either direction.
		    	if (makerPagerIndicator.getChildAt(position) != null) {
		    		if (makerPagerIndicator.getChildAt(position - 1) != null) ((LinearLayout) makerPagerIndicator.getChildAt(position - 1)).setBackgroundColor(Color.parseColor("#E0E0E0"));
		    		if (makerPagerIndicator.getChildAt(position + 1) != null) ((LinearLayout) makerPagerIndicator.getChildAt(position + 1)).setBackgroundColor(Color.parseColor("#E0E0E0"));
		    		((LinearLayout) makerPagerIndicator.getChildAt(position)).setBackgroundColor(Color.parseColor(args.getString("MenuColor")));
		    	}
		    }

		    @Override
		    public void onPageScrollStateChanged(int state) {
		 
		    }
		});
	    
	    // marker pager indicator 초기화
	    makerPagerIndicator = v.findViewById(R.id.makerpager_indicator);
	    
	    // marker pager adapter 초기화
        pageCountTask = new PageCountTask(UsedCarPriceFragment.this);
        // The pager adapter is built later in ResultHandler case 0, only after this thread has set
        // pageCount.
        new Thread(null, pageCountTask, "viewMakerPageCountThread").start();
        
        // 위젯 초기화
        carNameLayout = v.findViewById(R.id.linearlayout_UsedCarPriceFragment_CarName);
        carNameText = v.findViewById(R.id.textview_UsedCarPriceFragment_CarName);
        searchButton = v.findViewById(R.id.button_UsedCarPriceFragment_Search);
        searchButton.setOnClickListener(searchClickListener);
        carNameLayout.setBackgroundColor(Color.parseColor(args.getString("MenuColor")));
        
        // carItems is cleared alongside the list, but loadRows adds rows to carListAdapter
        // directly.
        carItems = new ArrayList<SectionRowAdapter.Row>(); 
        carListAdapter = new SectionRowAdapter(activity);
        sectionList = (ListView) v.findViewById(R.id.sectionlist);
        sectionList.setAdapter(carListAdapter);
        sectionList.setOnItemClickListener(new ItemClickListener());
        sectionList.setOnItemLongClickListener(new ItemLongClickListener());
        
        // 상황에 따라 보여주는 레이아웃 다르게 설정
        searchLayout = v.findViewById(R.id.linearlayout_UsedCarPriceFragment_Search);
        homeLayout = v.findViewById(R.id.linearlayout_UsedCarPriceFragment_Home);
        
        // WebCommonFragment 동적 생성
        WebCommonFragment addFragment = new WebCommonFragment();          	// 프래그먼트 생성
        addFragment.setArguments(args);													  	// 번들객체 설정
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();  // 프래그먼트 매니저 획득, 프래그먼트 트랜젝션 생성 
        transaction.add(R.id.webcontainer, addFragment);                          			// container에 동적생성한 프래그먼트 등록      
        transaction.commit();                                                      		      					
        
        // 애니메이션 초기화
        slideUpAnimation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.slide_up);
        // The animations chain: slideUp's end hides whichever layout is showing and slides the
        // other one down, and slideDown's end brings the visible layout to the front.
        slideUpAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {  
            }
        	
            public void onAnimationRepeat(Animation animation) {  
            }
            
            public void onAnimationEnd(Animation animation) {  
            	if (homeLayout.getVisibility() == View.VISIBLE) {	
            		homeLayout.setVisibility(View.GONE);			searchLayout.setVisibility(View.VISIBLE);
            		searchLayout.startAnimation(slideDownAnimation); 
            	}
            	else if (homeLayout.getVisibility() != View.VISIBLE){
            		// With homeHidden set, the search layout stays up and the home layout is not
            		// restored.
            		if (homeHidden) return;
            		searchLayout.setVisibility(View.GONE);		homeLayout.setVisibility(View.VISIBLE); carNameText.setText("Information");
	        		homeLayout.startAnimation(slideDownAnimation);
            	}
            }
        });
        
        slideDownAnimation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.slide_down);
        slideDownAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {  
            }
        	
            public void onAnimationRepeat(Animation animation) {  
            }
            
            public void onAnimationEnd(Animation animation) {  
            	if (homeLayout.getVisibility() == View.VISIBLE) homeLayout.bringToFront();
            	else searchLayout.bringToFront();
            }
        });
        
        return v;
    }
	
	
	////////////////////////////////////////////////////////////
        
    public Animation slideUpAnimation;
    public Animation slideDownAnimation;
	// 글로벌 변수
    public AppCompatActivity activity;
	public Runnable singleRowsTask;
	public Runnable pageCountTask;
	
	// 중고차 검색
	// 선택한 검색 상위분류 값에 따라 조건 설정
	public LinearLayout carNameLayout;	
	/**
	 * Written by fetchPageCount on the worker thread and read by MakerPagerAdapter.getCount and
	 * the dot loop; it stays 1 if the fetch sets nothing.
	 */
	public int pageCount = 1;
	/**
	 * Both handlers are ResultHandler instances that route by msg.arg2: 0 for the page count, 1
	 * for list rows.
	 */
	public final ResultHandler pageCountHandler = new ResultHandler(this);
	
	// 아래 하위항목 이름과 값
	public ArrayList <SectionRowAdapter.Row> carItems = null;
	public SectionRowAdapter carListAdapter;
	public ListView sectionList;
	public final ResultHandler listHandler = new ResultHandler(this);
	// 리스트 항목 선택 변수
	public Boolean restoreSelection = false;
	public int selectedPosition = DEFAULT_POSITION;
	public Boolean homeHidden = false;
	
	/**
	 * Holds the fragment weakly, so a pending message does not keep the fragment reachable, and it
	 * drops the message once the fragment is gone.
	 */
	public static class ResultHandler extends Handler {
	    public final WeakReference<UsedCarPriceFragment> fragmentRef;

		public ResultHandler(UsedCarPriceFragment fragment) {
			fragmentRef = new WeakReference<UsedCarPriceFragment>(fragment);
	    }

		@Override
		public void handleMessage(Message msg) {
			UsedCarPriceFragment fragment = fragmentRef.get();
	        if (fragment != null) {
	        	switch (msg.arg2) {
				// 카테고리별 페이지 존재
				case 0:
					// arg1 is fetchPageCount's result: -1 for a server error or exception, 0 when
					// no items came back, and 1 when pageCount was set.
					if (msg.arg1 >= 0) {
						if (msg.arg1 != 0) {
							fragment.makerPagerAdapter = fragment.new MakerPagerAdapter(fragment.getChildFragmentManager());
							fragment.makerPager.setAdapter(fragment.makerPagerAdapter);
							
	        	        	MakerFragment fragmentZero = (MakerFragment) fragment.makerPagerAdapter.getItem(0);
	        	        	// Clears MakerFragment's static selectedCode before the pages appear.
	        	        	MakerFragment.selectedCode = "";
	        				
	        	        	// Each dot is a square half the indicator's height, with a quarter of
	        	        	// that as its side margins. For a 40-pixel indicator that gives
	        	        	// 20-pixel dots with 10 pixels between neighbours.
	        	        	int childSize = fragment.makerPagerIndicator.getHeight()/2;
	        			    for (int i = 0; i < fragment.pageCount; i++) {				
	        			    	// 레이아웃 view생성
	        					LinearLayout indicatorDot = new LinearLayout(fragment.activity);
	        					
	        					// 속성설정
	        					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(childSize, childSize);
	        					params.setMargins(childSize/4, 0, childSize/4, 0);
	        					indicatorDot.setLayoutParams(params);
	        					// The first dot starts highlighted to match the pager's initial
	        					// page 0.
	        					indicatorDot.setBackgroundColor( Color.parseColor( (i == 0) ? fragment.args.getString("MenuColor") : "#E0E0E0" ));
	
	        					// 레이아웃 추가
	        					fragment.makerPagerIndicator.addView(indicatorDot);
	        			    } 
						}
						else Toast.makeText(fragment.activity, R.string.DIALOG_MESSAGE_902, Toast.LENGTH_LONG).show();
					}
					else Toast.makeText(fragment.activity, R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG).show();
					break;
					
				// rows 존재
				case 1:
					// arg1 is loadRows' result: -1 on error or exception, 0 for no items, and
					// otherwise the number of JSON items read.
					if (msg.arg1 >= 0) {
						if (msg.arg1 != 0) { 
							// adapter등록
							fragment.sectionList.setAdapter(fragment.carListAdapter);
							fragment.carListAdapter.notifyDataSetChanged();
							
							// Scrolls only when restoreSelection is false and a position other
							// than the default is remembered. The remembered row lands three below
							// the top, so position 10 selects row 7, and the reset stops later
							// reloads from scrolling.
							if (!fragment.restoreSelection && fragment.selectedPosition != DEFAULT_POSITION) {
								fragment.sectionList.setSelection(fragment.selectedPosition - 3);
								fragment.selectedPosition = DEFAULT_POSITION;
							}
	
							// ProgressDialog종료
			        		UiUtils.dismissProgressDelayed();
						}
						else {
							// list에 설정된 항목 삭제
				        	fragment.carItems.clear();
	        	        	fragment.carListAdapter.notifyDataSetChanged();
	    	        		
	        				// ProgressDialog종료
	        				UiUtils.dismissProgressDelayed();
	        				
	        				// An empty result shows message 902 and an error shows 901, the same
	        				// as the page-count branch.
	        				Toast.makeText(fragment.activity, R.string.DIALOG_MESSAGE_902, Toast.LENGTH_LONG).show();
						}
					}
					else {
						// list에 설정된 항목 삭제
						fragment.carItems.clear();
						fragment.carListAdapter.notifyDataSetChanged();
						
						// ProgressDialog종료
						UiUtils.dismissProgressDelayed();
						
						Toast.makeText(fragment.activity, R.string.DIALOG_MESSAGE_901, Toast.LENGTH_LONG).show();
					}
					break;
					
				default:
					break;
				}
	        }
	    }
	}
	
	public MakerPagerAdapter makerPagerAdapter;					// 메이커 페이저 어답터. 스와이프 할 리스트와 연결함
	public LinearLayout makerPagerIndicator;						// 메이커 페이저 인디케이터
	public ViewPager makerPager;								// 메이커 페이저. 왼쪽 오른쪽으로 드래그하여 좌우로 페이지를 넘기는 애니메이션이 가능하게 함
		
	////////////////////////////////////////////////////////////
	
	public class ItemClickListener implements AdapterView.OnItemClickListener {
		/**
		 * While ClassCode is empty, a click picks a class row and reloads the list for that path.
		 * Once a class is set, a click picks a price row and opens the detail screen.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
			
			String str = "";
	        if (args.getString("ClassCode").matches("")) {
        		args.putString("ClassCode", carListAdapter.rows.get(position).groupCode);
        		args.putString("ClassName", carListAdapter.rows.get(position).groupName);
        		args.putString("CarCode", carListAdapter.rows.get(position).code);
        		args.putString("CarName", carListAdapter.rows.get(position).sectionName);
        		
        		// 검색 항목
        		if (!args.getString("MakerCode").matches("")) {
        			str = appendBundleValue(args, "MakerName", newStringBuilder(""));
        			if (!args.getString("ClassCode").matches("")) {
        				str = appendBundleValue(args, "ClassName", buildTwoStrings(str, "＞"));
        				// The car name is left out when it equals the class name, as for a header
        				// row, whose sectionName and groupName are both groupname.
        				if (!args.getString("CarCode").matches("") && !args.getString("CarName").equals(args.getString("ClassName"))) {
        					str = appendBundleValue(args, "CarName", buildTwoStrings(str, "＞"));
        				}
        			}
        		}
        		carNameText.setText(str);
        		
	        	// 실행
		        args.putString("ServerID", "isp_CarModel_Q");
		        // Starts from the usedcarmodel prefix, then appends the maker, class and car
		        // codes, with |:| passed as each separator.
		        StringBuilder paramBuilder = newStringBuilder("usedcarmodel|:||:|");
		        appendBundleString(args, "MakerCode", paramBuilder, "|:|");
		        appendBundleString(args, "ClassCode", paramBuilder, "|:|");
		        args.putString("ServerParam", appendBundleValueWithSuffix(args, "CarCode", paramBuilder, "|:|"));
		        // restoreSelection is set true here, so the ResultHandler case 1 scroll is skipped
		        // after this reload.
		        restoreSelection = true;
		        selectedPosition = position;
	        	reloadRows();
	        }
	        else {
        		// At the second level the clicked row's group becomes the car and its own code the
        		// price code, and openDetail then passes all of args on.
        		args.putString("CarCode", carListAdapter.rows.get(position).groupCode);
        		args.putString("CarName", carListAdapter.rows.get(position).groupName);
        		args.putString("PriceCode", carListAdapter.rows.get(position).code);
        		args.putString("PriceCodeName", carListAdapter.rows.get(position).sectionName);

        		openDetail();
	        }
		}
	}
	
	public class ItemLongClickListener implements AdapterView.OnItemLongClickListener  {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
			
			// Returning false leaves the long press unconsumed.
			return false;
		}
	}
	
	/**
	 * Blanks the class, car, model and grade entries but keeps the maker, so searchClickListener
	 * clears MakerCode itself.
	 */
	public void clearFilters() {
		args.putString("ClassCode", "");	args.putString("ClassName", "");
		args.putString("CarCode", "");		args.putString("CarName", "");
		args.putString("ModelCode", "");	args.putString("ModelName", "");
		args.putString("GradeCode", "");	args.putString("GradeName", "");
		
		carNameText.setText("Information");
	}
	
	public final void reloadRows() {
		// The list is detached and emptied before the worker starts adding rows, and ResultHandler
		// case 1 reattaches it.
		sectionList.setAdapter(null);
		carItems.clear();
		carListAdapter.clear();
		
		singleRowsTask = new Runnable() {
			@Override
			public void run() {
				int result = 0;
				Message msg = null;
				
				try {
					// Only the WorkType values car, maker, calvovio and geolist trigger a fetch;
					// any other value reports 0, which is shown as an empty list.
					if (args.getString("WorkType").matches("car")
							|| args.getString("WorkType").matches("maker")
							|| args.getString("WorkType").matches("calvovio")
							|| args.getString("WorkType").matches("geolist")) {
						result = loadRows(UsedCarPriceFragment.this);
					}
				} catch (Exception e) {
					// An exception becomes arg1 -1, which case 1 reports with message 901.
					msg = Message.obtain();
					msg.arg1 = -1;
					msg.arg2 = 1;
					msg.obj = e.getMessage();
					listHandler.sendMessage(msg);
					return;
				}
				
				msg = Message.obtain();
				msg.arg1 = result;
				msg.arg2 = 1;
				listHandler.sendMessage(msg);
			}
		};
		
        Thread workerThread = new Thread( null, singleRowsTask, "SingleRowsThread" );
        workerThread.start();
        
        // The progress dialog shown here is dismissed in every arg2 1 branch of ResultHandler.
        UiUtils.showProgress(activity);
	}
	
	// 선택한 검색 상위분류 값에 따라 조건 설정
	public Bundle args = new Bundle();
	
     
	/**
	 * Each page is a new MakerFragment for its position with makerSelectListener attached. getItem
	 * sets that listener on every page it creates.
	 */
	public class MakerPagerAdapter extends FragmentStatePagerAdapter {
		public MakerPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Each page gets its own Bundle, so page requests never change the fragment's args.
			Bundle args = new Bundle();
			args.putString("ServerID", "isp_MakerPager_Q");
			args.putString("ServerParam", "usedmaker");
			
			MakerFragment fragment = new MakerFragment(position);
			fragment.setArguments(args);
			fragment.itemClickListener = makerSelectListener;
			
			return fragment;
		}
		
		@Override
		public int getCount() {
			return pageCount;
		}
	}
	
	////////////////////////////////////////////////////////////

	public static int loadRows(UsedCarPriceFragment fragment) throws InterruptedException, JSONException {
		// Requests ServerID with ServerParam. With errcode 0, it adds a header row for each
		// groupcode change, plus a child row for each named item whose group has a childcnt other
		// than 1.
		String serverId = fragment.args.getString("ServerID");                                 
        String serverParam = fragment.args.getString("ServerParam"); 
        
        JSONObject resultJson = fetchJsonObject(
        	buildMobileUri(
        		fragment.activity, 
				serverId,
				serverParam
        	)
        );
        
		int result = 0;
		if (jsonValueMatches(resultJson, "errcode", "0")) {
			JSONArray items = extractRssArray(resultJson);
			
	        if (items != null && items.length() != 0) {
	        	String groupCode = "";
	           	for (int i = 0; i < items.length(); i++) {
	           		JSONObject childItem = items.getJSONObject(i);
	           		   		
	           		// A header is added only when groupcode differs from the previous header's, so
	           		// groupcodes A, A, B give headers for A and B; a group that reappears later
	           		// gets another header.
	           		if (!childItem.getString("groupcode").matches(groupCode)) {
		           		// Model 항목에 분류코드 추가
		        		SectionRowAdapter.Row row = fragment.carListAdapter.new Row();
						row.sectionName = childItem.getString("groupname").trim();
						row.count = childItem.getString("groupcarmonth").trim();
						
						// A group with exactly one child takes that child's code, so clicking its
						// header selects the child directly; otherwise the header's code is empty.
						if (childItem.getInt("childcnt") == 1) row.code = childItem.getString("code").trim();
						else row.code = "";
						row.groupCode = childItem.getString("groupcode").trim();
						row.groupName = childItem.getString("groupname").trim();
						
		        		fragment.carListAdapter.addRow(row);
		        		
		        		groupCode = childItem.getString("groupcode");
	           		}
	           		// No child row is added when childcnt is 1, because the header already carries
	           		// that child's code.
	           		if (!childItem.getString("codename").matches("") && childItem.getInt("childcnt") != 1) {
	           			// 하위분류 코드 추가
			    		SectionRowAdapter.Row row = fragment.carListAdapter.new Row();
						row.sectionName = childItem.getString("codename").trim();
						row.count = childItem.getString("carmonth").trim();
						
						row.code = childItem.getString("code").trim();
						row.groupCode = childItem.getString("groupcode").trim();
						row.groupName = childItem.getString("groupname").trim();
						
		        		fragment.carListAdapter.rows.add(row);
		        		fragment.carListAdapter.notifyDataSetChanged();
	           		}
	           	}
	           	
				Thread.sleep(0);
				// The result counts JSON items, not rows added.
				result = items.length();
	        }
		}
		else {
			showTrimmedJsonToast(resultJson, "errmsg", fragment.activity, Toast.LENGTH_LONG);

			// A non-zero errcode shows the server's errmsg and returns -1; errcode 0 with no items
			// returns 0.
			result = -1;
		}
		
		return result;
	}
	
	/**
	 * Asks the maker pager service for the page count and stores the first item's pagecnt in
	 * pageCount. It returns 1 on success, 0 when no items came back and -1 on a server error.
	 */
	public final int fetchPageCount() throws InterruptedException, JSONException {
        JSONObject resultJson = fetchJsonObject(
        	buildMobileUri(
        		activity, 
 				"isp_MakerPager_Q",
 				"usedmakercnt|:|전체|:|4|:|"
 			)
		);
	        
		int result = 0;
		if (jsonValueMatches(resultJson, "errcode", "0")) {
			JSONArray items = extractRssArray(resultJson);
			              
	        if (items != null && items.length() != 0) {
    			JSONObject childItem = items.getJSONObject(0);
	        	pageCount = childItem.getInt("pagecnt");
	          	
				Thread.sleep(0);
				result = 1;
	        }
		}
		else {
			showTrimmedJsonToast(resultJson, "errmsg", activity, Toast.LENGTH_LONG);

			result = -1;
		}

		return result;
	}
	
	////////////////////////////////////////////////////////////

	public final void openDetail() {
        // Passes every current args entry, including the selected price code, to UsedCarDetail as
        // intent extras.
        Intent intent = new Intent(getActivity(), UsedCarDetail.class);
		intent.putExtras(args);
    	startActivity(intent);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 번들객체 설정
		args = getArguments();
		args.putString("MakerCode", "");	args.putString("MakerName", "");		
		args.putString("ClassCode", "");	args.putString("ClassName", "");
		args.putString("CarCode", "");		args.putString("CarName", "");
		args.putString("ModelCode", "");	args.putString("ModelName", "");
	}
	
	@Override
	public void onDetach(){
	    super.onDetach();
	}
}
