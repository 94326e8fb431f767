/*
 * Produces JPEG copies of image files, either shrunk to a size limit or stamped with image and
 * text watermarks. Both public methods treat the target argument as a prefix and append a tag, a
 * random number and ".jpg". Compression goes public compressImage → getImage, which downsamples
 * while decoding → private compressImage, which lowers JPEG quality in steps of 10 until the data
 * fits. That last step stores the quality in a field, and the public method reuses it for the file
 * it writes, so one instance carries state between those calls. Watermarking decodes the source,
 * copies it onto a canvas, draws asset images and then text, and writes the result at quality 100.
 */
package com.selsaren.javascript.common;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.Log;

import com.selsaren.util.StrUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class pictureUtil {
	Context context = null;
	/**
	 * Set by the private compressImage to the last quality it tried, then read by the public
	 * compressImage when it writes the file.
	 */
	private int quality = 100;// 质量压缩后的质量，保存文件时沿用
	public pictureUtil(Context context){
		this.context = context;
	}
	/**
	 * 图片添加水印
	 * @param srcImage    原图片路径
	 * @param targetImage 目标图片
	 * @param markPic JSONArray对象，包含水印图片配置信息
	 * @param markText JSONArray对象,包含水印文字配置信息
	 * @return 目标图片存储文件路径
	 * @throws Exception
	 */
	public String watermarkBitmap(String srcImage,String targetImage,JSONArray markPic,JSONArray markText) throws Exception{
		String targetPath = null;
		srcImage = StrUtil.replaceStr(srcImage, "file://", "");
		double randomNum = Math.random();
		// For example, "/sdcard/out/" becomes "/sdcard/out/watermark0.4213….jpg"; the random part
		// gives each call its own file name.
		targetImage = targetImage+"watermark"+String.valueOf(randomNum)+".jpg";
		targetImage = StrUtil.replaceStr(targetImage, "file://", "");
		Bitmap bm = null;
		Bitmap newBm = null;
		FileOutputStream fos = null;
		try{
			if(srcImage!=null && targetImage!=null){
				bm = BitmapFactory.decodeFile(srcImage);
				int len = markPic.length();
				// An empty image-mark array is passed as null, so the image loop is skipped
				// entirely, while text marks are always passed on.
				if(len>0){
					newBm = watermarkBitmap(bm,markText ,markPic);
				} else{
					newBm = watermarkBitmap(bm,markText ,null);
				}
				File srcFile = new File(targetImage);
				if(srcFile.exists()){
					srcFile.delete();
				}
				fos = new FileOutputStream(targetImage);
				if(fos!=null){
					// Always written at quality 100; the quality field is not used here.
					newBm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					targetPath = targetImage;
				}
			}else{
				Log.e("SINO","watermarkBitmap 的srcImage或targetImage参数为空");
			}
		} catch(Exception e){
			Log.d("zzj", e.toString());
			throw new Exception(e);
		} finally{
			if(fos != null){
				fos.close();
			}
			// Both bitmaps are freed only after the write, since the marked copy is needed until
			// compress returns.
			if(bm!=null && bm.isRecycled()==false){
				bm.recycle();
			}
			if(newBm!=null && newBm.isRecycled()==false){
				newBm.recycle();
			}
		} // try end
		
		
		return targetPath;
	}
	
	/**
	 * 水印处理
	 * @param src         原图片
	 * @param markTextJA  Json对象描述添加的文字
	 * @param markPicJA   JSONArray对象，包含水印图片配置信息
	 * @return            添加完水印的图片
	 * @throws Exception
	 */
	private Bitmap watermarkBitmap(Bitmap src,JSONArray markTextJA,JSONArray markPicJA)throws Exception {
        if (src == null) {
            return null;
        }
        int w = src.getWidth();
        int h = src.getHeight();
        
        // create the new blank bitmap
        Bitmap newb = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Everything is drawn into the new mutable ARGB copy; src itself is never changed.
        Canvas cv = new Canvas(newb);
        // draw src into
        cv.drawBitmap(src, 0, 0, null);

        Paint paint = new Paint();
        
        // 旋转中心为图片中心
        float centerW = new Double(w*0.5).floatValue();
        float centerH = new Double(h*0.5).floatValue();
        Bitmap watermark = null;
        JSONObject markPic;
        JSONObject markText;
        InputStream is = null;
        if(markPicJA !=null){
        	int len = markPicJA.length();
        	AssetManager asm = context.getResources().getAssets();
         	// Each entry needs markImg (an asset path opened through AssetManager, not a file
         	// path), rotate in degrees, alpha, markX and markY.
         	for(int i=0;i<len;i++){
         		markPic = markPicJA.getJSONObject(i);
        		String markImgFile = markPic.getString("markImg");
        		if(markImgFile==null){
        			throw new Exception("未找到水印图片，请检查输入参数markImg");
        		}
        		is =asm.open(markImgFile);
        		watermark = BitmapFactory.decodeStream(is);
        		try{
        			int picRotate = markPic.getInt("rotate");
        			int alpha = markPic.getInt("alpha");
        			int ww = watermark.getWidth();
                    int wh = watermark.getHeight();
                    paint.setAlpha(alpha);
                    int[] position = getMarkPos(markPic,w,h,ww,wh);
                    // 坐标转换
                    if(picRotate!=0)cv.rotate(picRotate, centerW, centerH);
        			cv.drawBitmap(watermark, position[0], position[1], paint);// 在指定位置画入水印
        			if(picRotate!=0)cv.rotate(picRotate*-1, centerW, centerH);
        		} catch(Exception ee){
        			throw new Exception(ee);
        		}
        		finally{
        			// Each mark's bitmap and stream are freed inside its own iteration, whether
        			// drawing worked or threw.
        			if(watermark!=null && watermark.isRecycled()==false){
        				watermark.recycle();
        			}  
        			if(is!=null){
        				is.close();
        			}
        		}
        		
        	}//for end
	        
        } //if 
        
        
        if(markTextJA !=null){
        	int jaLen = markTextJA.length();
        	// Each entry needs title, bold, fontName, fontSize, rotate, fontColor, alpha, markX
        	// and markY.
        	for(int i=0;i<jaLen;i++){
        		markText = markTextJA.getJSONObject(i);
        		String title = markText.getString("title");
        		String bold = markText.getString("bold");
        		String familyName = markText.getString("fontName");
        		int fontsize = markText.getInt("fontSize");
        		int rotate = markText.getInt("rotate");
        		String fontColor = markText.getString("fontColor");
        		if(familyName==null)familyName = "宋体";
        		if (title != null) {
		            TextPaint textPaint = new TextPaint();      
		            // A typeface, and so fontName, is applied only when bold is "Y" in any case;
		            // otherwise the paint keeps its default typeface.
		            if(bold.equalsIgnoreCase("Y")){
		            	Typeface font = Typeface.create(familyName, Typeface.BOLD);
		            	textPaint.setTypeface(font);
		            }
		            
		            textPaint.setColor(getColor(fontColor));          
		            textPaint.setTextSize(fontsize);     
		            String fName = title;
		            // The text size is estimated as 20 px per character and 20 px high. getMarkPos
		            // uses only the height, so a negative markY puts the baseline at y = 20.
		            int fH = 20;
		            int ww = fName.length()*fH;
		            int position[] =getMarkPos(markText,w,h,ww,fH);
		            //在指定位置绘制文字    
		            if(rotate!=0)cv.rotate(rotate, centerW, centerH);
		            int alpha = markText.getInt("alpha");
		            textPaint.setAlpha(alpha);
		            cv.drawText(title, position[0], position[1], textPaint);  
		            if(rotate!=0)cv.rotate(rotate*-1, centerW, centerH);
        		}
           
        	}//for end
        }//if end

        // Nothing is changed between this save and restore; the drawing is already in newb.
        cv.save(Canvas.ALL_SAVE_FLAG);// 保存
        // store
        cv.restore();//存储
        return newb;
	}
	
	/**
	 * Matches six colour names, ignoring case, and returns red for any other name. For example,
	 * "Green" gives GREEN and "white" gives RED.
	 */
	private int getColor(String color){
		int def = Color.RED;
		if(color.equalsIgnoreCase("blue")){
			def = Color.BLUE;
		}
		if(color.equalsIgnoreCase("black")){
			def = Color.BLACK;
		}
		if(color.equalsIgnoreCase("GRAY")){
			def = Color.GRAY;
		}
		if(color.equalsIgnoreCase("CYAN")){
			def = Color.CYAN;
		}
		if(color.equalsIgnoreCase("GREEN")){
			def = Color.GREEN;
		}
		if(color.equalsIgnoreCase("YELLOW")){
			def = Color.YELLOW;
		}
		return def;
	}
	
	/**
	 * 获取水印坐标
	 * @param jo       水印配置
	 * @param srcW     原始图片宽度
	 * @param srcH     原始图片高度
	 * @param markW    水印宽度
	 * @param markH    水印高度
	 * @return
	 * @throws Exception
	 */
	private int[] getMarkPos(JSONObject jo,int srcW,int srcH,int markW,int markH)throws Exception{
		// markX and markY are fractions of the source size. For example, 0.25 and 0.5 on an
		// 800×600 image give (200, 300). A negative x becomes 0, and a negative y becomes markH.
		// Values above 1 are kept as they are, markW is not read, and the conversion to int
		// truncates.
		int[] posArr = new int[2];
		double x = jo.getDouble("markX");
		double y = jo.getDouble("markY");
		double posx = x*srcW;
		double posy = y*srcH;
		if(posx<0){
			posx = 0;
		}
		if(posy<0){
			posy = markH;
		}
		int posw = new Double(posx).intValue();
		int posh = new Double(posy).intValue();
		posArr[0] = posw;
		posArr[1] = posh;
		
		
		return posArr;
	}
	
	
	
	/**
	 * 图片按比例大小压缩方法（根据路径获取图片并压缩）
	 * 
	 * @param srcFile
	 * @return
	 * @throws Exception
	 */
	public String compressImage(String srcFile, float pic_height, float pic_width, int maxFileByteSize,String targetFile) throws Exception {
		String path = null;
		FileOutputStream out = null;
		srcFile = StrUtil.replaceStr(srcFile, "file://", "");
		Bitmap bm = null;
		try {
			double randomNum = Math.random();
			// Same naming as watermarking, but with the tag "compress".
			path = targetFile + "compress" + String.valueOf(randomNum) + ".jpg";
			
			File srcFileObj = new File(path);
			if(srcFileObj.exists()){
				srcFileObj.delete();
			}
			
			// Returns a downsampled, re-encoded bitmap and sets quality as a side effect, so this
			// must come before the write below.
			bm = getImage(srcFile,pic_height,pic_width,maxFileByteSize);
			Log.d("zzj","img to file");
			out = new FileOutputStream(path);
			if (out != null) {
				// Writes at the quality found by the loop, so the file is encoded at the same
				// quality that met the size limit in memory.
				bm.compress(Bitmap.CompressFormat.JPEG, quality, out);
			}

		} catch (Exception err) {
			Log.d("zzj", "compressImage err:" + err.toString());
			throw new Exception(err);
		} finally {
			if (out != null) {
				out.close();
			}
			if (bm != null && bm.isRecycled() == false) {
				bm.recycle();
			}
		}
		return path;
	}

	/**
	 * 压缩图片
	 * 
	 * @param srcPath
	 *            要被压缩的文件
	 * @param maxFileSize
	 *            压缩到文件的大小kb
	 * @return 压缩后的Bitmap
	 * @throws Exception
	 */
	@SuppressWarnings("deprecation")
	private Bitmap getImage(String srcPath, float pic_height, float pic_width,
			int maxFileSize)
			throws Exception {
		BitmapFactory.Options newOpts = new BitmapFactory.Options();
		// A bounds-only decode fills outWidth and outHeight without allocating pixels.
		newOpts.inJustDecodeBounds = true;		
		BitmapFactory.decodeFile(srcPath, newOpts);
		newOpts.inJustDecodeBounds = false;
		int w = newOpts.outWidth;
		int h = newOpts.outHeight;
		float hh = pic_height;
		float ww = pic_width;// 设置固定大小
		int be = 1;
		// The sample factor comes from the longer side. For example, 4000×3000 with pic_width 800
		// gives be = 5, and the decoder rounds that down to a power of two (4), giving 1000×750.
		if (w >= h && w > ww) {
			be = (int) (newOpts.outWidth / ww);
		} else if (w < h && h > hh) {
			be = (int) (newOpts.outHeight / hh);
		}
		// Keeps the factor at least 1 when the computed value truncates to 0.
		if (be <= 0) {
			be = 1;
		}
		newOpts.inSampleSize = be;

		Bitmap bitmap = null;
		try {
			Log.d("zzj", "srcPath="+srcPath);
			bitmap = BitmapFactory.decodeFile(srcPath, newOpts);
		} catch (Exception e) {
			Log.d("zzj", e.toString());
			throw new Exception(e);
		}
		return compressImage(bitmap, maxFileSize);
	}

	private Bitmap compressImage(Bitmap image, int maxFileByteSize)
			throws Exception {
		Log.d("zzj", "begin compressImage");
		Bitmap result = null;
		ByteArrayInputStream isBm = null;
		
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();
			image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			int options = 100;
			// Size is measured in whole KB. For example, with max 200: 350 KB at 100, 260 KB at
			// 90, 180 KB at 80, so the loop stops and quality is 80. At worst it ends at quality 0
			// after eleven encodes.
			while (baos.toByteArray().length / 1024 > maxFileByteSize && options > 0) { // 循环判断如果压缩后图片是否大于maxFileByteSize,大于继续压缩
				baos.reset();
				options -= 10;
				image.compress(Bitmap.CompressFormat.JPEG, options, baos); // 这里压缩options%，把压缩后的数据存放到baos中
			}
			quality = options;
			isBm = new ByteArrayInputStream(baos.toByteArray());
			// Decodes back from the compressed bytes, so the returned bitmap already has that
			// quality's JPEG artefacts.
			result = BitmapFactory.decodeStream(isBm, null, null);
		} catch (Exception err) {
			Log.d("zzj", "质量压缩法 err:" + err.toString());
			throw new Exception(err);
		} finally {
			if (baos != null) {
				baos.close();
			}
			if (isBm != null) {
				isBm.close();
			}
		}

		return result;
	}

	/**
	 * 质量压缩
	 * 
	 * @param image
	 * @param maxFileByteSize
	 *            文件大小kb
	 * @return
	 */
	private Bitmap comp(Bitmap image, float pic_height, float pic_width,
			int maxFileByteSize)
			throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		// Data over 1024 KB at quality 100 is re-encoded at 50 before it is decoded again.
		if (baos.toByteArray().length / 1024 > 1024) {// 判断如果图片大于1M,进行压缩避免在生成图片（BitmapFactory.decodeStream）时溢出
			baos.reset();// 重置baos即清空baos
			image.compress(Bitmap.CompressFormat.JPEG, 50, baos);// 这里压缩50%，把压缩后的数据存放到baos中
		}
		ByteArrayInputStream isBm = new ByteArrayInputStream(
				baos.toByteArray());
		BitmapFactory.Options newOpts = new BitmapFactory.Options();
		newOpts.inJustDecodeBounds = true;

		// With inJustDecodeBounds set, this call only reads the size from the bytes.
		Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, newOpts);
		newOpts.inJustDecodeBounds = false;
		int w = newOpts.outWidth;
		int h = newOpts.outHeight;
		float hh = pic_height;
		float ww = pic_width;// 设置固定大小
		int be = 1;
		if (w >= h && w > ww) {
			be = (int) (newOpts.outWidth / ww);
		} else if (w < h && h > hh) {
			be = (int) (newOpts.outHeight / hh);
		}
		if (be <= 0) {
			be = 1;
		}
		newOpts.inSampleSize = be;// 设置缩放比例
		// RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha.
		newOpts.inPreferredConfig = Bitmap.Config.RGB_565;// 降低图片从ARGB888到RGB565
		isBm = new ByteArrayInputStream(baos.toByteArray()); // 图片开始压缩
		bitmap = BitmapFactory
				.decodeStream(isBm, null, newOpts);
		return compressImage(bitmap, maxFileByteSize);
	}
}
