/*
 * Supplies image streams for two URI schemes that the image loader passes to
 * getStreamFromOtherSource. A theme URI opens a raw resource through a Context given as the
 * display extra. A livewallpaper URI turns a WallpaperInfo extra's thumbnail into PNG bytes. Any
 * other scheme, a null URI or an unsuitable extra gives a null stream.
 */
package com.velvavex.host;

import android.app.WallpaperInfo;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * ImageDownloader used by ImageLoader to supply ImageView with theme images.
 */
public class ThemeImageDownloader extends BaseImageDownloader {
  private Context context;

  public ThemeImageDownloader(Context context) {
    super(context);
    this.context = context;
  }

  @Override protected InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException {
    InputStream inputStream = null;
    if (imageUri != null) {
      Uri uri = Uri.parse(imageUri);
      if ("theme".equals(uri.getScheme())) {
        int imageId = Integer.valueOf(uri.getUserInfo());
        if (imageId > 0 && extra instanceof Context) {
          try {
            inputStream = ((Context) extra).getResources().openRawResource(imageId);
          } catch (Resources.NotFoundException e) {
            // Return null.
          }
        }
      } else if ("livewallpaper".equals(uri.getScheme())) {
        if (extra instanceof WallpaperInfo) {
          PackageManager pm = context.getPackageManager();
          WallpaperInfo wallpaperInfo = (WallpaperInfo) extra;
          // Live wallpaper thumbnails are re-encoded as PNG in memory so they can be returned as a
          // stream.
          // Without a bitmap thumbnail there is no stream.
          Drawable thumbnail = wallpaperInfo.loadThumbnail(pm);
          if (thumbnail instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) thumbnail).getBitmap();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 has no effect; the whole encoded image
            // is held in memory.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            inputStream = new ByteArrayInputStream(baos.toByteArray());
          }
        }
      }
    }
    return inputStream;
  }
}
