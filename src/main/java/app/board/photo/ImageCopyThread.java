/*
 * Runs on its own thread to prepare one selected photo for upload. It takes the local path stored
 * as the title of row index in the BoardWrite activity and builds an upload file name. It appends
 * that name to the ImagePaths string in the fragment's params and the photo's 1-based position to
 * ImageOrders, then hands the file to the API client with the fragment's callback. Each run adds
 * one ';'-terminated entry to each of the two lists.
 */
package app.board.photo;

import com.syvanor.mcarman.board.BoardWrite;

import app.json.ViewUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImageCopyThread extends Thread
{
	public final BoardWriteFragment fragment;
	public final int index;
	
	public ImageCopyThread(BoardWriteFragment fragment, int index)
	{
		super();
		this.fragment = fragment;
		this.index = index;
	}
	
	@Override
	public void run()
	{
		File filePath = new File(((BoardWrite) fragment.activity).rows.get(index).title.replace("file://", ""));
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		Date currentDateTime = new Date(System.currentTimeMillis());
        StringBuilder nameBuilder = new StringBuilder();
        ViewUtils.appendInfoAndSuffix(fragment.mobileInfo, nameBuilder, "_");
        // For index 2 this adds "3_", then a 14-digit yyyyMMddHHmmss timestamp, then ".jpg", after
        // the mobile-info prefix.
        nameBuilder.append(String.valueOf(index + 1)).append("_").append(dateFormat.format(currentDateTime).toString()).append(".jpg");
		String copyFileName = nameBuilder.toString();
        StringBuilder pathsBuilder = new StringBuilder();
        String imagePaths = fragment.params.getString("ImagePaths");
        // A missing key starts the list empty, so the first photo produces just "name;".
        if (imagePaths == null) imagePaths = "";
        pathsBuilder.append(imagePaths).append(copyFileName).append(";");
        fragment.params.putString("ImagePaths", pathsBuilder.toString());
        StringBuilder ordersBuilder = new StringBuilder();
        String imageOrders = fragment.params.getString("ImageOrders");
        if (imageOrders == null) imageOrders = "";
        fragment.params.putString("ImageOrders", ordersBuilder.append(imageOrders).append(String.valueOf(index + 1)).append(";").toString());
		fragment.apiClient.uploadPhoto(filePath, copyFileName, fragment.photoSendCallback);
	}
}
