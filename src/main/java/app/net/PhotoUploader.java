/*
 * Uploads one image as a multipart/form-data POST over HttpURLConnection. The image is first
 * decoded and stretched to a fixed size: 640x640 for "DealerPhoto", 640x480 otherwise, with a
 * subsampled decode first for types containing "dealerauth_". It is then re-encoded as a JPEG at
 * quality 75 into a temp file. The static fStream is switched from the source file to the temp
 * file partway through. The finally block closes every stream, disconnects and deletes the temp
 * file. Because fStream and url are static, concurrent calls share them.
 */
package app.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PhotoUploader {

	public static FileInputStream fStream;
	public static URL url;
	
	/**
	 * Re-encodes the image at fName into a temp JPEG, posts it as one multipart part and returns
	 * the file name it used. An exception is logged and thrown on, so a failed upload returns no name.
	 */
	public static String uploadPhoto(String urlString, String fType, String fName){

		// fileName starts as the full source path and is replaced only when the JPEG compression
		// succeeds.
		String  fileName=fName;
		String  boundary="*****";
		
		
		DataOutputStream outStream = null;
		File myFile = null;
		OutputStream myOutWriter = null;
		HttpURLConnection conn = null;
		InputStream is = null;
		int buffer_size;
		byte []buffer;
		try{
			fStream = new FileInputStream(fName);
			url = new URL(urlString);
		
			
			myFile = File.createTempFile("Temp", ".jpg");


			Bitmap scaledBitmap;
			if(fType.matches("DealerPhoto")){
				scaledBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(fStream, null, null),640,640,true);
			}else if(fType.contains("dealerauth_")){
				// The subsampled decode limits memory for large photos. If it returns null,
				// createScaledBitmap throws and the catch below rethrows.
				Bitmap subsampled = decodeScaledBitmap(new File(fName));
				scaledBitmap = Bitmap.createScaledBitmap(subsampled, 640, 480,true);
			}else{
				scaledBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(fStream, null, null),640,480,true);
			}
			
			fType.matches("");

			myOutWriter =new FileOutputStream(myFile);
			// Only on success are the stream and the name switched to the temp file. Otherwise
			// both keep their earlier values.
			if(scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 75, myOutWriter)){
				myOutWriter.flush();
				myOutWriter.close();
				fStream.close();

				
				fStream = new FileInputStream(myFile);

				SimpleDateFormat transFormat = new SimpleDateFormat("yyyyMMddHHmmss");
				if(fType.matches("")){
					
					fileName = transFormat.format(new Date(System.currentTimeMillis())).toString()+".jpg";
				}else{
					// The pattern yields 14 digits, so type "X" gives "X_" plus the 14-digit
					// timestamp plus ".jpg".
					fileName = fType+"_"+transFormat.format(new Date(System.currentTimeMillis())).toString()+".jpg";
				}
			}

			conn = (HttpURLConnection)url.openConnection();

			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");

			conn.setRequestProperty("Connection", "Keep-Alive");
			// The boundary here must equal the one in the body. Every part line ends in CRLF, and
			// the closing boundary adds "--".
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);

			outStream = new DataOutputStream(conn.getOutputStream());

			outStream.writeBytes("--"+boundary + "\r\n");
			outStream.writeBytes("Content-Disposition:form-data;name=\"uploadedfile\";filename=\""+fileName+"\"" + "\r\n");
			outStream.writeBytes("\r\n");

			// Each pass sizes the read to what is available, capped at 1024. A 2500-byte file goes
			// 1024, 1024, 452. Once available() is 0, the zero-length read returns 0 and the loop
			// ends.
			buffer_size = Math.min(fStream.available(), 1024);
			buffer = new byte[buffer_size];
			while(fStream.read(buffer, 0, buffer_size) >0){
				outStream.write(buffer, 0, buffer_size);
				buffer_size = Math.min(fStream.available(), 1024);

			}
			outStream.writeBytes("\r\n");
			outStream.writeBytes("--"+boundary+"--"+"\r\n");
			fStream.close();
			outStream.flush();

			// Drain the server response
			is = conn.getInputStream();
			while(is.read() != -1){
			}

			outStream.close();
		}catch(Exception ex){
			Log.d("File Up","exception "+ex.getMessage());
			throw new RuntimeException(ex);
		}finally{
			// Streams already closed on the success path are closed again. closeQuietly skips null
			// and ignores IOException.
			closeQuietly(myOutWriter);
			closeQuietly(fStream);
			closeQuietly(outStream);
			closeQuietly(is);
			if(conn != null){
				conn.disconnect();
			}
			if(myFile != null){
				myFile.delete();
			}
		}
		return fileName;
	}

	private static void closeQuietly(Closeable c){
		if(c == null) return;
		try{
			c.close();
		}catch(IOException e){
		}
	}

	/**
	 * Decodes in two passes: the first reads only the bounds, the second decodes with a
	 * power-of-two inSampleSize. For 4000x3000: 1024/4000 = 0.256, log(0.256)/log(0.5) ≈ 1.97,
	 * which rounds to 2. The scale is then 4, so the result is about 1000x750. Images no larger
	 * than 1024 on either side use scale 1. An IOException returns null.
	 */
	public static Bitmap decodeScaledBitmap(File f) {
	    try {
	        BitmapFactory.Options o = new BitmapFactory.Options();
	        o.inJustDecodeBounds = true;
	        FileInputStream stream1 = new FileInputStream(f);
	        BitmapFactory.decodeStream(stream1, null, o);
	        stream1.close();


	        int REQUIRED_SIZE=1024;
	        int scale = 1;
	        if (o.outHeight > REQUIRED_SIZE || o.outWidth > REQUIRED_SIZE)
	            scale = (int)Math.pow(2, (int) Math.round(Math.log(REQUIRED_SIZE /
	                   (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));

	        BitmapFactory.Options o2 = new BitmapFactory.Options();
	        o2.inSampleSize=scale;
	        FileInputStream stream2 = new FileInputStream(f);
	        Bitmap bitmap = BitmapFactory.decodeStream(stream2, null, o2);
	        stream2.close();
	        return bitmap;

	    } catch (IOException e) {
	    }
	    return null;
	}
	
}
