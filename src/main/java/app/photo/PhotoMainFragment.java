package app.photo;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import app.ui.FragmentTabAdapter;
import app.ui.UiUtils;

import com.google.android.material.tabs.TabLayout;
import com.syvanor.mcarman.R;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Two-page pager: page 0 is the camera and page 1 is the gallery. A chosen photo is cropped with
 * uCrop, and the result Uri is returned to the host activity, which then finishes.
 */
public class PhotoMainFragment extends Fragment {

	public Bundle currentArgs = new Bundle();
	public AppCompatActivity baseActivity;

	public ViewPager viewPager;
	public TabLayout tabLayout;
	public FragmentTabAdapter pagerAdapter = null;	// ViewPager Adapter

	// 크롭할 원본 사진 Uri
	public Uri photoUri = null;

	public PhotoMainFragment() {
		// Required empty public constructor
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	//
	//	LifeCycle :: onCreate : Fragment 클래스 생성시. 1회 호출, 변수 및 전역변수 선언 및 초기화
	//
	///////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Replaces the empty default Bundle with the caller's arguments. Later reads of
		// "PhotoGbn", "MenuColor" and "MenuTitle" call methods on the values, so a missing key
		// throws NullPointerException.
		currentArgs =  getArguments();
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	//
	//	LifeCycle :: onResume : 사용자와 상호작용 시작할때
	//
	///////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onResume() {
		super.onResume();

		// pagerAdapter is built in onCreateView, which runs before onResume. Restarting the
		// preview here covers returning from the crop screen, since startCrop stops it.
		if (pagerAdapter.primaryFragment instanceof CameraFragment) {
			((CameraFragment)pagerAdapter.getItem(0)).startPreview();
		}
		// 갤러리 - 앨범내사진에서 넘어왔다면, 강제로 GalleryFragment 전환
		if (currentArgs.getString("PhotoGbn").equals("앨범내사진")) {
			currentArgs.putString("PhotoGbn", "");	// 전환했기때문에 갤러리-앨범내사진 구분 플래그 리셋(리셋하지않으면, 이후에 매번 onResume 때마다 앨범내사진 Fragment 로 전환)
			// The page switch is posted on this thread's Handler with a 200 ms delay rather than
			// done inside onResume.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					viewPager.setCurrentItem(1);
				}
			}, 200);

		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	//
	//	LifeCycle :: onDetach : 프래그먼트가 엑티비티로부터 분리될때
	//
	///////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onDetach() {
		super.onDetach();
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	//
	//	onCreateView
	//	 - 1. View Inflating
	//	 - 2. PagerAdapter 생성 (FragmentTabAdapter)
	//	 - 3. ViewPager, TabLayout 초기화 및 PageChangeListener 등록
	//
	////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.co_photomainfragment, container, false);

		baseActivity = (AppCompatActivity) getActivity();

		SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("MCarManPref", Activity.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = pref.edit();

		viewPager = (ViewPager) view.findViewById(R.id.viewPager_MyPhotoMainFragment);

		FragmentManager fm = baseActivity.getSupportFragmentManager();
		ArrayList<Fragment> fragmentList = new ArrayList<Fragment>();

		Bundle cameraBundle = new Bundle();
		UiUtils.copyMenuArgs(cameraBundle, currentArgs);
		cameraBundle.putString("Title", "사진촬영");	// 타이틀정보 추가
		CameraFragment cameraFragment = new CameraFragment();
		cameraFragment.setArguments(cameraBundle);

		Bundle galleryBundle = new Bundle();
		UiUtils.copyMenuArgs(galleryBundle, currentArgs);
		galleryBundle.putString("Title", "앨범내사진");	// 타이틀정보 추가
		GalleryFragment galleryFragment = new GalleryFragment();
		galleryFragment.setArguments(galleryBundle);

		fragmentList.add(cameraFragment);
		fragmentList.add(galleryFragment);

		pagerAdapter = new FragmentTabAdapter(fm, fragmentList);
		// A limit of 2 covers both pages, so neither fragment is dropped when paging. The camera
		// preview is stopped and started by hand in the page listener below.
		viewPager.setOffscreenPageLimit(2);	// ViewPager 캐싱 설정
		viewPager.setAdapter(pagerAdapter);	// ViewPager Adapter 적용
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int position) {
			}

			@Override
			public void onPageSelected(int position) {
				// 카메라 페이지가 선택되면 프리뷰 시작, 다른 페이지면 프리뷰 정지
				if (position == 0) {
					((CameraFragment) pagerAdapter.getItem(0)).startPreview();
				} else {
					((CameraFragment) pagerAdapter.getItem(0)).stopPreview();
				}
			}
		});

		tabLayout = (TabLayout) view.findViewById(R.id.tabLayout_MyPhotoMainFragment);
		tabLayout.setupWithViewPager(viewPager);

		// Color.parseColor accepts forms such as "#RRGGBB". A malformed or missing "MenuColor"
		// throws here and the view is never returned.
		tabLayout.setBackgroundColor(Color.parseColor(currentArgs.getString("MenuColor")));	// 타이틀 배경색 적용

		return view;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	//
	//	Utils
	//
	////////////////////////////////////////////////////////////////////////////////////////////////

	// 전달받은 사진 경로(content Uri 또는 파일 경로)를 크롭
	public void startCrop(String srcUriDir) {
		// Stop the camera before opening the crop screen. onResume starts it again on return.
		if (pagerAdapter.primaryFragment instanceof CameraFragment) {
			((CameraFragment)pagerAdapter.primaryFragment).stopPreview();
		}

		// Any string starting with "content://" is parsed as a Uri as-is. Anything else is treated as a
		// file path and wrapped with Uri.fromFile.
		if(srcUriDir.startsWith("content://")) {
			photoUri = Uri.parse(srcUriDir);	// 갤러리 사진 경로 Uri 변환 저장
		} else {
			photoUri = Uri.fromFile(new File(srcUriDir));
		}

		// The name has second precision, so two crops in the same second share one output file.
		SimpleDateFormat date = new SimpleDateFormat("yyyyMMddHHmmss");
		String path = Environment.DIRECTORY_PICTURES + "/mcarman/camera";
		// App-specific external files directory under Pictures/mcarman/camera.
		File outputFile = new File(baseActivity.getExternalFilesDir(path), date.format(System.currentTimeMillis()) + ".jpg");
		Uri destinationUri = Uri.fromFile(outputFile);

		UCrop workingUCrop = UCrop.of(photoUri, destinationUri);

		// 4:4 is the same ratio as 1:1.
		if (currentArgs.getString("MenuTitle").equals("내사진")) {
			workingUCrop.withAspectRatio(4.0f, 4.0f);	// 내사진은 정사각형 크롭
		} else {
			workingUCrop.withAspectRatio(4.0f, 3.0f);	// 그 외는 4:3 크롭
		}
		// The output is scaled to fit within 1000x1000. For example, a 4:3 crop ends at no more
		// than 1000x750.
		workingUCrop.withMaxResultSize(1000, 1000);

		UCrop.Options options = new UCrop.Options();
		options.setToolbarTitle("사진수정");
		options.setToolbarColor(ContextCompat.getColor(baseActivity, R.color.colorPrimary));
		options.setStatusBarColor(ContextCompat.getColor(baseActivity, R.color.colorPrimaryDark));
		options.setActiveWidgetColor(ContextCompat.getColor(baseActivity, R.color.colorPrimaryDark));
		workingUCrop.withOptions(options);

		// Passing the fragment routes the result to this fragment's onActivityResult with
		// UCrop.REQUEST_CROP.
		workingUCrop.start(getContext(), this);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	//
	//	크롭 결과 처리
	//	 - RESULT_OK + UCrop.REQUEST_CROP : 결과 Uri 를 Parent Activity 로 반환 후 종료
	//	 - UCrop.RESULT_ERROR : 에러 메시지 표시
	//
	////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On success, the cropped Uri goes back as the string extra "ResultUri". A cancelled crop
		// matches neither branch and leaves this screen open.
		if(resultCode == Activity.RESULT_OK) {
			switch(requestCode) {
				case UCrop.REQUEST_CROP:
					final Uri resultUri = UCrop.getOutput(data);
					if (resultUri != null) {
						Intent returnIntent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putString("ResultUri", resultUri.toString());
						returnIntent.putExtras(bundle);
						baseActivity.setResult(Activity.RESULT_OK, returnIntent);
						baseActivity.finish();
					} else {
						Toast.makeText(baseActivity, "처리중 에러가 발생하였습니다.", Toast.LENGTH_SHORT).show();
					}
					break;
			}
		}

		// UCrop.RESULT_ERROR is a different code from RESULT_OK, so this is checked on its own.
		if (resultCode == UCrop.RESULT_ERROR) {
			final Throwable cropError = UCrop.getError(data);
			if (cropError != null) {
				Toast.makeText(baseActivity, cropError.getMessage(), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(baseActivity, "처리중 에러가 발생하였습니다.", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
