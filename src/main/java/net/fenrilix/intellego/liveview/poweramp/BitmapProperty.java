package net.fenrilix.intellego.liveview.poweramp;

import android.graphics.Bitmap;

/**
 *
 * Class serves as an image data model.
 *
 * @see TextData
 */
public class BitmapProperty {
	private Bitmap mBitmap = null;
	
	private int mBitmapWidth = 0;
	
	private int mBitmapHeight = 0;
	
	/**
	 * Y in pixels on the 128x128 canvas. With BORDER_BOTTOM it marks the bitmap's bottom edge
	 * instead of its top.
	 */
	private int mBitmapTopPosition = 0;
	

	/**
	 * Bitmap alignment (@see TextData.ALIGN_LEFT)
	 */
	
	private int mBitmapAlign = TextData.ALIGN_CENTER;
	
	/**
	 * Border position of bitmap (@see TextData.BORDER_TOP)
	 */
	private String mBitmapBorder = TextData.BORDER_TOP;
	
	/**
	 * Set bitmap to this object
	 * @param _bitmap
	 */
	public void setBitmap(Bitmap _bitmap){
		// Width and height are copied only from a non-null bitmap, so a null keeps the previous
		// size. TextData.add refuses a property whose bitmap is null.
		mBitmap = _bitmap;
		if (mBitmap != null) {
			mBitmapWidth = mBitmap.getWidth();
			mBitmapHeight = mBitmap.getHeight();
		}
	}
	
	/**
	 * Get bitmap from this object
	 * @return
	 */
	public Bitmap getBitmap(){
		return mBitmap; 
	}
	
	/**
	 * Set bitmap width
	 * @param width
	 */
	public void setBitmapWidth(int width){
		// This is the target size when TextData scales the bitmap. Set it after setBitmap, because
		// setBitmap overwrites it with the bitmap's own size.
		mBitmapWidth = width;
	}
	
	/**
	 * Get bitmap width
	 * @return bitmap width
	 */
	public int getBitmapWidth(){
		return mBitmapWidth;
	}
	
	/**
	 * Set bitmap height
	 * @param height
	 */
	public void setBitmapHeight(int height){
		mBitmapHeight = height;
	}
	
	/**
	 * Get bitmap height
	 * @return bitmap height
	 */
	public int getBitmapHeight(){
		return mBitmapHeight;
	}
	
	/**
	 * Set bitmap vertical position in pixels
	 * @param pos
	 */
	public void setBitmapTopPosition(int pos){
		mBitmapTopPosition = pos;
	}
	
	/**
	 * Get bitmap vertical position in pixels
	 * @return vertical position
	 */
	public int getBitmapTopPosition(){
		return mBitmapTopPosition;
	}
	
	/**
	 * Set bitmap align (@see TextData.ALIGN_LEFT)
	 * @param align
	 */
	public void setBitmapAlign(int align){
		mBitmapAlign = align;
	}
	
	/**
	 * Get bitmap align
	 * @return bitmap align
	 */
	public int getBitmapAlign(){
		return mBitmapAlign;
	}
	
	/**
	 * Set bitmap border (@see TextData.BORDER_TOP)
	 * @param border
	 */
	
	public void setBitmapBorder(String border){
		mBitmapBorder = border;
	}
	
	/**
	 * Get bitmap border
	 * @return bitmap border
	 */
	public String getBitmapBorder(){
		return mBitmapBorder;
	}
	
}
