/*
 * Collects a handwritten signature on a landscape screen and hands it back to the starting
 * activity as a JPEG file path. onCreate only sets up the toolbar and finds the pad container. The
 * drawing view is built in onWindowFocusChanged, once the container has a measured size, from
 * canvasWidth and canvasHeight. SignView keeps strokes on its own bitmap and draws them with the
 * outer paint; a finger move sets signed and hides the description. The save item then writes that
 * bitmap to Sign.jpg and finishes with RESULT_OK and a SignFilePath extra, or shows a toast if
 * nothing was drawn.
 */
package com.syvanor.mcarman.kbonly;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.json.ViewUtils;

import com.syvanor.mcarman.R;

public class CreditSign extends AppCompatActivity {
	// DESCRIPTION
	public android.widget.TextView descriptionView;
	// LAYOUT
	public android.widget.LinearLayout paintLayout;
	// PAINT
	public android.graphics.Paint paint;
	// MENU
	public android.view.MenuItem saveItem;
	// TOOLBAR
	public androidx.appcompat.widget.Toolbar toolbar;
	// CONTENTS
	public Bundle extras = new Bundle();
	/**
	 * Set true by any ACTION_MOVE in SignView and reset to false when the pad is built; a tap with
	 * no movement leaves it false, so save refuses.
	 */
	public Boolean signed = false;
	/**
	 * Defaults only: onWindowFocusChanged overwrites both from the container size before SignView
	 * reads them in its constructor.
	 */
	public Integer canvasWidth = 680;
	public Integer canvasHeight = 330;
	// SIGN VIEW
	public SignView signView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the entering transition uses this pair; finish plays the
		// matching exit pair.
		overridePendingTransition(R.anim.default_start_enter, R.anim.default_start_exit);
		// CALL SUPER
		super.onCreate(savedInstanceState);
		// SET LANDSCAPE
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// SET CONTENT VIEW
		setContentView(R.layout.ko_creditsign);
		// GET EXTRAS
		extras = getIntent().getExtras();
		// GET PREF
		android.content.SharedPreferences pref = getApplicationContext().getSharedPreferences("MCarManPref", MODE_PRIVATE);
		android.content.SharedPreferences.Editor editor = pref.edit();
		// SET COLOR
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            android.view.Window window = getWindow();
            ViewUtils.setStatusBarColorFromBundle(extras, "MenuSubColor", window);
        }
		// TOOLBAR
		toolbar = (androidx.appcompat.widget.Toolbar)findViewById(R.id.toolbar);
		// Assumes the launching intent carries extras; the MenuColor, MenuSubColor (Lollipop and
		// later) and MenuTitle keys drive the toolbar color, status bar color and title.
		ViewUtils.setToolbarColorFromBundle(extras, "MenuColor", toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setTitle(extras.getString("MenuTitle"));
		// The up arrow goes to onBackPressed, which finishes with the default cancelled result, so
		// no file is written and no path is returned.
		toolbar.setNavigationOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(android.view.View view) {
				onBackPressed();
			}
		});
		paintLayout = (android.widget.LinearLayout)findViewById(R.id.linearlayout_CreditSign_Paint);
		descriptionView = (android.widget.TextView)findViewById(R.id.textview_CreditSign_Desc);
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		// saveItem is assigned in onCreateOptionsMenu, which must have run before any item can be
		// selected here.
		if(item.getItemId() == saveItem.getItemId()) {
			// IF NOT SIGN
			if (signed == false) {
				android.widget.Toast toast = android.widget.Toast.makeText(this, R.string.DIALOG_MESSAGE_170, android.widget.Toast.LENGTH_LONG);
				toast.show();
			}
			else if (signed == true) {
				// GET SIGN IMAGE
				android.graphics.Bitmap bitmap = signView.bitmap;
  			// SAVE IMAGE FILE
  			android.graphics.Bitmap.CompressFormat bitmapFormat = android.graphics.Bitmap.CompressFormat.JPEG;
				java.io.OutputStream outStream = null;
				// The file is written under the app's Pictures folder, and the path returned below is
				// relative to it, so the caller must add that root.
				java.io.File file = new java.io.File(getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES + "/mcarman/image"), "Sign.jpg");
			  // Only committed strokes are in the bitmap; a stroke still under the finger lives in
			  // the path. JPEG has no alpha, and the constructor filled the bitmap white, so the
			  // saved image has a white background.
			  try {
			  	file.createNewFile();
			  	outStream = new java.io.FileOutputStream(file);
			  	// A false result from compress becomes an IOException so it takes the same route
			  	// as a file error: logged, alert shown, and true returned without finishing,
			  	// leaving the user on the pad.
			  	if (!bitmap.compress(bitmapFormat, 100, outStream)) {
			  		throw new java.io.IOException();
			  	}
			  } catch (Exception e) {
			  	e.printStackTrace();
			  	app.ui.UiUtils.showAlert("사인전송중 에러가 발생하였습니다.", this);
			  	return true;
			  } finally {
					// The close runs on success and on failure; a close error is only logged and
					// does not stop the result being returned.
					try {
						if (outStream != null) {
							outStream.close();
						}
					} catch (java.io.IOException e) {
						e.printStackTrace();
					}
			  }
	  	// RETURN PATH
	    android.content.Intent intent = new android.content.Intent();
			Bundle bundle = new Bundle();
	    bundle.putString("SignFilePath", "/mcarman/image/Sign.jpg");
	    intent.putExtras(bundle);
	    // The only successful outcome; the path is relative, as the comment above the file line
	    // notes.
	    setResult(RESULT_OK, intent);
	    finish();
			}
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.default_end_enter, R.anim.default_end_exit);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		saveItem = menu.add(android.view.Menu.NONE, android.view.Menu.NONE, android.view.Menu.NONE, R.string.action_save).setIcon(R.drawable.ic_action_save);
		saveItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_IF_ROOM | android.view.MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(android.view.Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Strokes are built in a Path while the finger is down and burned into bitmap on lift, and the
	 * bitmap is what save writes. Its own paint, with just the dither flag, blits the bitmap,
	 * while strokes use the activity's paint.
	 */
	public class SignView extends android.view.View {		
		public android.graphics.Bitmap bitmap;
		public android.graphics.Canvas canvas;
		public android.graphics.Path path;
		public android.graphics.Paint paint;
		public float lastX;
		public float lastY;
		
		public SignView(android.content.Context context) {
			// CONSTRUCTOR
			super(context);
			// GET DISPLAY METRICS
			android.util.DisplayMetrics metrics = new android.util.DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// INIT BITMAP
			bitmap = android.graphics.Bitmap.createBitmap(canvasWidth, canvasHeight, android.graphics.Bitmap.Config.ARGB_8888);
			canvas = new android.graphics.Canvas(bitmap);
			// INIT PATH
			path = new android.graphics.Path();
			// INIT PAINT
			paint = new android.graphics.Paint(android.graphics.Paint.DITHER_FLAG);
			// CLEAR
			canvas.drawColor(android.graphics.Color.WHITE);
		}
		
		@Override
		public void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
		}

		@Override
		public void onDraw(android.graphics.Canvas canvas) {
			// Gray shows wherever the view extends past the white bitmap.
			canvas.drawColor(0xFFE0E0E0);
			canvas.drawBitmap(bitmap, 0, 0, paint);
			// Draws the stroke in progress on top so it is visible before it is committed on lift.
			canvas.drawPath(path, CreditSign.this.paint);
		}

		@Override
		public boolean onTouchEvent(android.view.MotionEvent event) {
			// EVENT TYPE, COORDINATE
			int eventAction = event.getAction();
			float x = event.getX();
			float y = event.getY();
			// PROCESS EVENT
			switch (eventAction) {
				case android.view.MotionEvent.ACTION_DOWN: // 사용자가 ACTION_DOWN event를 발생했을 때.
					path.reset();
					path.moveTo(x, y);
					lastX = x;
					lastY = y;
					break;
				case android.view.MotionEvent.ACTION_MOVE: // 사용자가 ACTION_MOVE event를 발생했을 때.
					float dx = java.lang.Math.abs(x - lastX);
					float dy = java.lang.Math.abs(y - lastY);
					// Moves under 4 pixels on both axes add no segment. The previous point is the
					// control and the midpoint the end, so last (10,10) and now (20,14) give
					// quadTo(10,10,15,12).
					if (dx >= 4 || dy >= 4) {
						path.quadTo(lastX, lastY, (x + lastX) /2, (y + lastY) /2);
						lastX = x;
						lastY = y;
					}
					// Any move, even one below the threshold, counts as signing.
					descriptionView.setVisibility(android.view.View.GONE);
					signed = true;
					break;
				case android.view.MotionEvent.ACTION_UP: // 사용자가 ACTION_UP event를 발생했을 때.
					// Ends the stroke at the last accepted point, commits it to the bitmap, then
					// clears the path so onDraw does not draw it twice.
					path.lineTo(lastX, lastY);
					canvas.drawPath(path, CreditSign.this.paint);
					path.reset();
					break;
			}
			invalidate();
			return true;
		}
	};

	/**
	 * The layout has its real size only after layout, so the pad is sized here, once, on the
	 * first focus gain. Later focus changes keep the pad, the drawing and signed.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (!hasFocus || signView != null) {
			return;
		}
		// GET LAYOUT SIZE
		canvasWidth = paintLayout.getWidth() - 30;
		canvasHeight = (paintLayout.getHeight());
		// INIT VIEW
		signView = new SignView(this);
		// INIT PAINT
		paint = new android.graphics.Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setColor(android.graphics.Color.BLACK);
		paint.setStyle(android.graphics.Paint.Style.STROKE);
		paint.setStrokeJoin(android.graphics.Paint.Join.ROUND);
		paint.setStrokeCap(android.graphics.Paint.Cap.ROUND);
		paint.setStrokeWidth(5);
		// CLEAR LAYOUT
		paintLayout.removeAllViews();
		// RESET DESC
		descriptionView.setVisibility(android.view.View.VISIBLE);
		// RESET FLAG
		signed = false;
		// ADD VIEW
		paintLayout.addView(signView);
	}
}
