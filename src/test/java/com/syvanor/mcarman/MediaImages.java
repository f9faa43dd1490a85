package com.syvanor.mcarman;

import android.provider.MediaStore;

import org.robolectric.annotation.Implements;

/**
 * Robolectric's own shadow of MediaStore.Images.Media hands getBitmap a blank 100x100 bitmap
 * under real graphics, so a photo put in a slot showed white. This one takes its place
 * (robolectric.properties) and shadows nothing: Android's own getBitmap decodes the picture.
 */
@Implements(MediaStore.Images.Media.class)
public class MediaImages {
}
