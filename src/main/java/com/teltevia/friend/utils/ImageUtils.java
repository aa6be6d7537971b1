/*
 * Saves, finds and decodes JPEG images in the app's files directory, and builds smaller thumbnails
 * with their rotation corrected. createThumbnail chains the other pieces: getBitmapByPath decodes
 * a downsampled copy, the EXIF tag sets a rotation, compressImage re-encodes to about 100 KB, and
 * saveJpegToExternalFilesDir writes the result under a new name whose path is returned. The path
 * helpers all resolve names against getFilesDir, so a file saved under a name is found again by
 * that same name.
 */
package com.teltevia.friend.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import net.evrivio.util.DateTime;

public class ImageUtils {
	
	/**
	 * Prefers the app's external files directory and falls back to internal storage; the caught
	 * NullPointerException turns the case where both are null into a null return.
	 */
	public static String getFilesDir(Context context) {
		File path = context.getExternalFilesDir(null);
		if (path == null) {
			path = context.getFilesDir();
		}
		try {
			return path.getPath();
		} catch (NullPointerException ex) {
			return null;
		}
	}
	
	/**
	 * 把图片保存到外部存储设备getExternalFilesDir上
	 * 
	 * @param fileName
	 *            文件名
	 * @param bitmap
	 * @see #getFilesDir(Context);
	 * */
	public static void saveJpegToExternalFilesDir(Context context,
			String fileName,
			 Bitmap bitmap) throws IOException {
		// Null input is ignored without writing or throwing. IO errors propagate after the stream
		// is closed in finally.
		if (bitmap == null || fileName == null || context == null)
			return;
		String strDir = getFilesDir(context);
		String strFilename = strDir + File.separator + fileName;
		BufferedOutputStream bos = null;
		try {
			// fileName may hold subfolders; everything before the last separator is created as
			// needed, so "a/b.jpg" creates folder a.
			File dir = new File(strFilename.substring(0, strFilename.lastIndexOf(File.separator)));
			if (!dir.exists())
				dir.mkdirs();
			bos = new BufferedOutputStream(new FileOutputStream(strFilename));
			// Quality 100 is the highest JPEG setting; flush pushes buffered bytes to the file
			// before close.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			bos.flush();
		} finally {
			if (bos != null)
				bos.close();
		}
	}
	
	public static Uri getJpegUriFromExternalFilesDir(Context context,
			String fileName) {
		// Uses "/" where the save method uses File.separator; on Android both are "/", so this
		// points at the same file.
		return Uri.fromFile(new File(getFilesDir(context) + "/" + fileName));
	}
	
	public static String getJpegPathFromExternalFilesDir(Context context,
			String fileName) {
		return getFilesDir(context) + "/" + fileName;
	}
	
	/**
	 * 根据Uri获取图片.
	 * 
	 * @param context
	 * @param photoUri
	 * */
	public static Bitmap getBitmapByUri(Context context, Uri photoUri) throws FileNotFoundException {
	    // Returns null if the data cannot be decoded; FileNotFoundException from opening the Uri
	    // propagates.
	    ContentResolver resolver = context.getContentResolver();
	    return BitmapFactory.decodeStream(resolver.openInputStream(photoUri));
	}
	
	/**
     * 根据filePath获取图片.
     * 
     */
    public static Bitmap getBitmapByPath(String filePath) {
        // Stays null when the file is missing, unreadable or too large for memory, since those
        // errors are caught and printed.
        Bitmap pic = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            FileInputStream fis = null;
            try {
                File file = new File(filePath);
                fis = new FileInputStream(file);
               // The sample factor comes from the byte count divided by 1000: up to 256 gives 1,
               // up to 512 gives 2, up to 1024 gives 3, up to 2048 gives 4, and above that gives
               // 5. Example: a 600,000 byte file gives 600, so inSampleSize is 3.
               if(fis!=null&&fis.available()/ 1000<=256){
                    options.inSampleSize = 1;
                }
                else if(fis!=null&&fis.available()/ 1000<=512){
                    options.inSampleSize = 2;
                }else if(fis!=null&&fis.available()/ 1000<=1024){
                    options.inSampleSize = 3;
                }else if(fis!=null&&fis.available()/ 1000<=2048){
                    options.inSampleSize = 4;
                }else if(fis!=null&&fis.available()/1000>2048){
                    options.inSampleSize = 5;
                }
                // Decodes from the same stream; available() only reported the size and consumed no
                // bytes.
                pic = BitmapFactory.decodeStream(fis, null, options);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch(OutOfMemoryError ex){
            	ex.printStackTrace();
            } finally{
               if(fis!=null){
                    try {
                        fis.close();
                    } catch (Exception e) {
                    }
                }
            }
        return pic;
    }
	
	/**
	 *根据路径获取文件在sdcard中的绝对路径 
	 *
	 * @param context 当前activity
	 * @param uri 文件的uri
	 * @return uri对应文件的绝对路径
	 */
	public static String getAbsoluteImagePath(Activity context, Uri uri) {
		// Stays empty when the provider returns no cursor or no rows.
		String imagePath = "";
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = context.getContentResolver().query(uri, proj, null,
				null, null);

		if (cursor != null) {
			// Throws IllegalArgumentException if the provider result has no DATA column.
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			if (cursor.getCount() > 0 && cursor.moveToFirst()) {
				imagePath = cursor.getString(column_index);
			}
			cursor.close();
		}
		return imagePath;
	}

    /**
	 * 生成指定文件的缩略图
	 * 
	 * @param activity
	 * @param imageUri
	 * @param imagePath
	 * @return 缩略图的路径, 出错时返回空串
	 */
	public static String createThumbnail(Activity activity, Uri imageUri, String imagePath) {
		Bitmap bitmap = null;
		Bitmap bmp = null;
		Bitmap bm = null;
		int degree = 0;
		boolean isrotate = false;
		// The timestamp in the name means calls made at different times write to different files.
		String fname = "thumb_" +  DateTime.now().getTime() + ".jpg";
		try {
			bitmap = getBitmapByPath(imagePath);
			// Orientation is read from the original file, because the decoded Bitmap carries no
			// EXIF data. Any tag other than the three rotations, including mirrored ones, leaves
			// degree at 0.
			ExifInterface orientationExif = new ExifInterface(imagePath);
			int orientation =orientationExif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {  
			                 case ExifInterface.ORIENTATION_ROTATE_90:  
			                         degree = 90;  
			                         break;  
			                 case ExifInterface.ORIENTATION_ROTATE_180:  
			                         degree = 180;  
			                         break;  
			                 case ExifInterface.ORIENTATION_ROTATE_270:  
			                         degree = 270;  
			                         break;  
			                        }
			if (bitmap != null) {
				int w = bitmap.getWidth();
				int h = bitmap.getHeight();
				Matrix matrix = new Matrix(); 
				matrix.postRotate(degree);
				// w and h come from the decoded bitmap. compressImage re-decodes the JPEG at the
				// same size, so the crop covers the whole image and only the rotation changes it.
				// Example: degree 90 on a 400x300 bitmap gives 300x400.
				bm = Bitmap.createBitmap(compressImage(bitmap), 0 ,0, w, h, matrix, true);
				saveJpegToExternalFilesDir(activity, fname, bm);
			} else {
				// An image that cannot be decoded yields an empty string, as do the IO and memory
				// errors caught below.
				return "";
			}
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		} catch (OutOfMemoryError ex) {
			ex.printStackTrace();
			return "";
		} finally {
			// Recycling in finally frees the bitmaps' pixel memory on every exit path, including
			// after a successful save.
			if (bitmap != null) {
				bitmap.recycle();
			}
			if (bm != null) {
				bm.recycle();
			}
			if(isrotate){
				bmp.recycle();
			}
			System.gc();
		}
		// The returned path matches the one written above, since both resolve fname against
		// getFilesDir.
		return getJpegPathFromExternalFilesDir(activity, fname);
	}
	
	/**
	 * Re-encodes the image as JPEG and lowers the quality in steps of 10 until the data is at most
	 * 100 KB, then decodes it back to a Bitmap of the same size. Integer division means
	 * length/1024 <= 100, so up to 103,423 bytes passes. The first retry still uses quality 100: a
	 * 150 KB first result is encoded again at 100, then at 90, 80 and so on.
	 */
	private static Bitmap compressImage(Bitmap image) {   
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();  // 初始化字节数组输出流
       image.compress(Bitmap.CompressFormat.JPEG, 100, baos);   // 按照指定格式及压缩比将Bitmap压缩字节数组输出流中
       
       int options = 100;  
       while (baos.toByteArray().length / 1024 > 100) { // 当字节数组长度大于100k时 
          baos.reset();    // 清除字节数组
          image.compress(Bitmap.CompressFormat.JPEG, options, baos);  // 将压缩后的图片放入baos中
          options -= 10;  // 减小压缩比
       }
       
       ByteArrayInputStream inputStream = new ByteArrayInputStream(baos.toByteArray());  // 初始化输入字节数组流
       Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, null); // 生成Bitmap
       return bitmap;
    }
	
	/**
	 * 根据图片的路径获取缩略图的路径
	 *
	 * @return 对应缩略图的绝对路径
	 */
	public static String getThumbnailImagePath(String filePath) {
		// Prefixes "th" to the last path segment, so "/a/b/c.jpg" gives "/a/b/thc.jpg". With no
		// slash, lastIndexOf returns -1, the dir is empty and "c.jpg" gives "thc.jpg".
		String dir = filePath.substring(0, filePath.lastIndexOf("/") + 1);
		String thumbnailName = "th" + filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());
		return dir + thumbnailName;
	}
}
