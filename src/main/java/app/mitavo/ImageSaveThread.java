package app.mitavo;

import app.json.ViewUtils;
import app.menu.DrawerMenuItem;
import app.ui.UiUtils;

import com.syvanor.mcarman.catalog.CatalogDemo;
import com.syvanor.mcarman.estimate.EstimateDemo;
import com.syvanor.mcarman.systemmore.MyCarRegi;
import com.syvanor.mcarman.systemmore.MyCarWrite;

import java.io.File;

public class ImageSaveThread extends Thread {

	public final int index;
	public final MyCarPhotoFragment owner;

	public ImageSaveThread(MyCarPhotoFragment aOwner, int aIndex) {
		index = aIndex;
		owner = aOwner;
	}

	public void run() {
		
		File file = null;
		String uri = "";
		// Each branch reads the same index from a different activity's list; MyCarActivity keeps
		// its list in itemList rather than items.
		if(owner.activity instanceof CatalogDemo) {
			uri = ((CatalogDemo) owner.activity).items.get(index).title;
			uri = uri.replace("file://", "");
			file = new File(uri);
		} else if(owner.activity instanceof EstimateDemo) {
			uri = ((EstimateDemo) owner.activity).items.get(index).title;
			uri = uri.replace("file://", "");
			file = new File(uri);
		} else if(owner.activity instanceof MyCarRegi) {
			uri = ((MyCarRegi) owner.activity).items.get(index).title;
			uri = uri.replace("file://", "");
			file = new File(uri);
		} else if(owner.activity instanceof MyCarWrite) {
			uri = ((MyCarWrite) owner.activity).items.get(index).title;
			uri = uri.replace("file://", "");
			file = new File(uri);
		
		} else if(owner.activity instanceof MyCarActivity) {
			uri = ((MyCarActivity) owner.activity).itemList.get(index).title;
			uri = uri.replace("file://", "");
			file = new File(uri);
		}
		
		// The name is the session-derived prefix followed by "_" and the 1-based index plus
		// ".jpg"; for example, index 0 gives a name ending in "_1.jpg".
		StringBuilder fileNameBuf = new StringBuilder();
		ViewUtils.appendInfoAndSuffix(owner.session, fileNameBuf, "_");
	    String fileName = fileNameBuf.append(String.valueOf(index+1)).append(".jpg").toString();
		String imagePaths = owner.args.getString("ImagePaths");
		// Reads the shared menu table; the value itself is not used here.
		DrawerMenuItem[] menuItems = UiUtils.menus;
		// Each call appends the name plus a trailing comma, so two uploads leave "a.jpg,b.jpg,"
		// with an empty value treated as "".
		owner.args.putString("ImagePaths", 
			new StringBuilder().append(imagePaths == null ? "" : imagePaths).
			append(fileName).append(",").toString());
		String imageFlags = owner.args.getString("ImageFlags");
		// One "U" is appended per call, so the flag string's length follows the number of
		// comma-terminated entries in ImagePaths.
		owner.args.putString("ImageFlags", 
			new StringBuilder().append(imageFlags == null ? "" : imageFlags).
			append("U").toString());
	    owner.apiClient.uploadPhoto(file, fileName, owner.uploadCallback);
	}
}
