/* Stand-in for Fotoapparat's PhotoResult (see io.fotoapparat.Fotoapparat): one captured frame. */
package io.fotoapparat.result;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import io.fotoapparat.Fotoapparat;
import io.fotoapparat.parameter.Resolution;
import io.fotoapparat.result.transformer.ResolutionTransformer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Future;

public class PhotoResult {
    private final PendingResult<Fotoapparat.Photo> photo;

    public PhotoResult(Future<Fotoapparat.Photo> photo) {
        this.photo = new PendingResult<>(photo);
    }

    /** Writes the JPEG to file, replacing what is there. */
    public PendingResult<File> saveToFile(final File file) {
        // The result carries the written file back to the listener, unlike the library's
        // saveToFile, whose pending result holds only Unit.
        return photo.transform(new PendingResult.Transformer<Fotoapparat.Photo, File>() {
            @Override
            public File transform(Fotoapparat.Photo input) throws IOException {
                File dir = file.getParentFile();
                if (dir != null && !dir.exists() && !dir.mkdirs()) {
                    throw new IOException("Cannot create " + dir);
                }
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(input.encodedImage);
                }
                return file;
            }
        });
    }

    /** Decodes the photo at the size the transformer gives for the captured size. */
    public PendingResult<BitmapPhoto> toBitmap(final ResolutionTransformer sizeTransformer) {
        return photo.transform(new PendingResult.Transformer<Fotoapparat.Photo, BitmapPhoto>() {
            @Override
            public BitmapPhoto transform(Fotoapparat.Photo input) throws IOException {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(input.encodedImage, 0, input.encodedImage.length, bounds);
                Resolution target = sizeTransformer.transform(new Resolution(bounds.outWidth, bounds.outHeight));

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                while (bounds.outWidth / (options.inSampleSize * 2) >= target.width
                        && bounds.outHeight / (options.inSampleSize * 2) >= target.height) {
                    options.inSampleSize *= 2;
                }
                Bitmap bitmap = BitmapFactory.decodeByteArray(input.encodedImage, 0, input.encodedImage.length, options);
                if (bitmap == null) {
                    throw new IOException("Unable to decode the photo.");
                }
                if (bitmap.getWidth() != target.width || bitmap.getHeight() != target.height) {
                    bitmap = Bitmap.createScaledBitmap(bitmap, target.width, target.height, true);
                }
                return new BitmapPhoto(bitmap, input.rotationDegrees);
            }
        });
    }
}
