package net.fenrilix.intellego.liveview.poweramp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import com.sonyericsson.extras.liveview.plugins.LiveViewAdapter;
import com.sonyericsson.extras.liveview.plugins.PluginUtils;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * 
 *  Helper class that keeps and sends graphical information to LiveView 
 *
 */
public class TextData {
	
	/**
	 * Text alignment left
	 */
	public static final int ALIGN_LEFT = 0;
	
	/**
	 * Text alignment center
	 */
	public static final int ALIGN_CENTER = 1;
	
	/**
	 * Text alignment right
	 */
	public static final int ALIGN_RIGHT = 2;
	
	/**
	 * Border top
	 */
	public static final String BORDER_TOP = "top";
	
	/**
	 * Border bottom
	 */
	public static final String BORDER_BOTTOM = "bottom";
	
	/**
	 * Items are drawn in insertion order, so for overlapping rows the later one paints on top.
	 */
	private ArrayList<TextDataProperty> mTextList = new ArrayList<TextDataProperty>();
	
	private ArrayList<BitmapProperty> mBitmapList = new ArrayList<BitmapProperty>();
	
	/**
	 * Text data list index
	 */
	private int mTextIndex = -1;
	
	/**
	 * Bitmap data list index
	 */
	private int mBitmapIndex = -1;
	
	/**
	 * Add text property to list
	 * @param itm
	 */
	public int add(TextDataProperty itm){
		// Returns the new list index, or -1 when the item or its text is null. composeMultiRow
		// relies on -1 to skip recording a row.
		int _i = -1;
		if (itm != null)
			if (itm.getText() != null){
				mTextList.add(itm);
				_i = mTextList.size() - 1;
			}
		return _i;
	}
	
	/**
	 * Add bitmap to bitmap list
	 * @param itm
	 */
	public int add(BitmapProperty itm){
		int _i = -1;
		if (itm != null)
			if (itm.getBitmap() != null){
				mBitmapList.add(itm);
				_i = mBitmapList.size() - 1;
			}
		return _i;
	}
	
	/**
	 * Get text data from specified index in list
	 * @param _i
	 * @return text data
	 */
	public TextDataProperty getTextProperty(int _i){
		if (_i < 0 || _i >= mTextList.size())
			return null;
		else
			return mTextList.get(_i);
	}
	
	/**
	 * Get bitmap data from specified index in list
	 * @param 
	 * 			_i
	 * @return bitmap data
	 */
	public BitmapProperty getBitmapProperty(int _i){
		if (_i < 0 || _i >= mBitmapList.size())
			return null;
		else 
			return mBitmapList.get(_i);
	}
	
	/**
	 * Iterates text information list from first to last element
	 * @return True if next property available
	 */
	public boolean nextText(){
		// The cursor starts at -1 and only moves forward. After it passes the end every call
		// returns false, and nothing here resets it, so a TextData draws its items once.
		boolean ret = false;
		
		mTextIndex++;
		
		if (mTextList.size() > 0 && mTextIndex < mTextList.size())
			ret = true;
		
		return ret;
	}
	
	/**
	 * Iterates bitmap information list from first to last element
	 * @return True if next property available
	 */
	public boolean nextBitmap(){
		boolean ret = false;
		
		mBitmapIndex++;
		
		if (mBitmapList.size() > 0 && mBitmapIndex < mBitmapList.size())
			ret = true;
		
		return ret;
	}
	
	/**
	 * Get current text property from list
	 * @return
	 */
	public TextDataProperty getTextProperty(){
		// Valid only after nextText returned true. Once the cursor is past the end, get throws
		// IndexOutOfBoundsException.
		return (mTextIndex >= 0 ) ? mTextList.get(mTextIndex) : null;
	}
	
	/**
	 * Get current bitmap property from list
	 * @return
	 */
	public BitmapProperty getBitmapProperty(){
		return (mBitmapIndex >= 0) ? mBitmapList.get(mBitmapIndex) : null;
	}
	
	/**
	 * Draw all bitmaps and texts and send the result to LiveView
	 * @param 
	 * 			liveView
	 * @param 
	 * 			pluginId
	 */
	public void sendMultiTextBitmap(LiveViewAdapter liveView, int pluginId){
		
		if (liveView == null)
			return;
		
		Bitmap bitmap = null;
		Canvas canvas = null;
		
		try {
			// The LiveView screen is 128x128. RGB_565 has no alpha, so the empty canvas is black.
			bitmap = Bitmap.createBitmap(128, 128, Bitmap.Config.RGB_565);
		}
		catch(IllegalArgumentException ioe) {
			//Exit if the bitmap cannot be created.
			return;
		}
		canvas = new Canvas(bitmap);

		// All bitmaps are drawn before any text, so text always lies over the images.
		while (nextBitmap()){
			BitmapProperty propObj = getBitmapProperty();
			int tmpX = 0;
			int tmpY = 0;
			Bitmap addBitmap = Bitmap.createScaledBitmap(propObj.getBitmap(), propObj.getBitmapWidth(), propObj.getBitmapHeight(), true);
			// X defaults to centred; left and right alignment override it. A 96-pixel-wide bitmap
			// aligned right gets x = 128 - 96 = 32.
			tmpX = PluginUtils.centerX(addBitmap);
			tmpY = propObj.getBitmapTopPosition();
			// For the bottom border the stored position is the bottom edge, so the height is
			// subtracted.
			if (propObj.getBitmapBorder().equals(TextData.BORDER_BOTTOM))
					tmpY = tmpY - addBitmap.getHeight();						
			if (propObj.getBitmapAlign() == TextData.ALIGN_LEFT)
				tmpX = 0;
			else if (propObj.getBitmapAlign() == TextData.ALIGN_RIGHT)
				tmpX = 128 - addBitmap.getWidth();
			canvas.drawBitmap(addBitmap, tmpX,
					tmpY,
					new Paint(Paint.DITHER_FLAG));						
		}

		while (nextText()) {
			TextDataProperty propObj = getTextProperty();
			// The outline is drawn first and the fill over it, leaving a stroked border around
			// each glyph.
			if (propObj.isStroke())
				canvas.drawText(propObj.getText(), propObj.getPosX(),
					TextData.translateTextPosY(propObj), propObj.getStrokePaint());
			canvas.drawText(propObj.getText(), propObj.getPosX(),
					TextData.translateTextPosY(propObj), propObj.getTextPaint());
			
		}
		
		//Send bitmap to dispay
		try {
			liveView.sendImageAsBitmap(pluginId, PluginUtils.centerX(bitmap),
					PluginUtils.centerY(bitmap), bitmap);
		} catch (Exception e) {
			Log.e("LV Music Plugin", "Failed to send bitmap.", e);
			return;
		}
	}
	
	/**
	 * Get text start position in pixels (for x axis)
	 * @return x position
	 */
	public static int getTextPosX(TextDataProperty property){
		// Left alignment keeps x = 0. Centred text 100 pixels wide starts at 64 - 50 = 14.
		int tmpX = 0;
		if (property.getAlign() == TextData.ALIGN_CENTER)
		{
			tmpX = TextData.centerX(property.getWidth());	
		}
		else if (property.getAlign() == TextData.ALIGN_RIGHT)
		{
			tmpX = 128 - property.getWidth();
		}
		
		return tmpX;
	}
	
	/**
	 * Translate Y position in pixels on Y axis depending on displayed border
	 * @param property
	 * @return translated y position
	 */
	public static int translateTextPosY(TextDataProperty property){
		// drawText takes the baseline. For the top border the run font size is added so the glyphs
		// hang below posY: posY 49 with size 30 gives baseline 79.
		int tmpY = property.getPosY();
		if (property.getBorder().equals(TextData.BORDER_TOP))
			tmpY = tmpY + property.getRunFontSize();
		return tmpY;
	}
	
	public static String time() {
		Format formatter = new SimpleDateFormat("HH:mm");
		return formatter.format(Calendar.getInstance().getTime());
	}
	/**
	 * Format milliseconds as minutes and seconds
	 * @param milis - time in milliseconds
	 * @return time in [mmm:ss] format
	 */
	public static String timeWithSec(long milis) {
		// Whole minutes, hours included, and seconds: 3,725,000 ms (1 h 2 min 5 s) gives "062:05".
		return String.format("%03d:%02d", milis / 60000, (milis / 1000) % 60);
	}

	/**
	 * Integer division, so odd widths round down: width 31 gives 64 - 15 = 49.
	 */
	public static int centerX(int x) {
		return 64 - x / 2;
	}

	public static int centerY(int y) {
		return 64 - y / 2;
	}
	
	/**
	 * Compose text into multiple rows if neccessary. Method divides and
	 * adds TextDataProperty to list. 
	 * @param property
	 */
	public void composeMultiRow(TextDataProperty property){
		// The whole text is tried on one row. When it stays too wide even at the smallest font,
		// its last word moves to remainText and the row is retried. A row is added once it fits,
		// and the next row starts from the remainder. Top-border rows go downward, bottom-border
		// rows upward, each font size + 10 pixels from the last.
		TextDataProperty tmpDataProperty = property.copyOf();
		
		String remainText = null;
		
		int rows = property.getRows();
		
		int tmpY = property.getPosY();
		
		ArrayList<Integer> rowIndex = new ArrayList<Integer>();
		ArrayList<Integer> rowPosY = new ArrayList<Integer>();
		
		boolean overLoop = false;
		
		while (rows > 0 ) {
			//If rows available
			if (tmpDataProperty.computeWidth() || rows == 1 || overLoop) {
				//If computed width fits in display width OR rows available last iteration with cut text
				tmpDataProperty.setPosX(getTextPosX(tmpDataProperty));
				tmpDataProperty.setPosY(tmpY);
				
				//Add property to list
				int _i = add(tmpDataProperty);
				if (_i != -1) {
					rowIndex.add(_i);
					rowPosY.add(tmpY);
				}
				
				rows--;
				
				// The next row works on a fresh copy, so setText below never changes a row already
				// in the list.
				tmpDataProperty = tmpDataProperty.copyOf();
								
				if (tmpDataProperty.getBorder().equals(TextData.BORDER_TOP))
					tmpY = tmpY + tmpDataProperty.getRunFontSize() + 10;
				else
					tmpY = tmpY - tmpDataProperty.getRunFontSize() - 10;

				
				//Assign remaining text to tmp property
				tmpDataProperty.setText(remainText);
				//Reset - hopefully has been copyed before;
				remainText = null;
				overLoop = false;
			}
			else {
				//If computed width over display width and rows left
				//If computed width is too big to handle single text
				
				String currText = tmpDataProperty.getText();
				
				if (currText != null && currText.length() > 0) {
					//Find last space substring
					int lastIndexSpace = currText.lastIndexOf(" ");
					if (lastIndexSpace > -1) {
						//Set current text to substring to last space index
						tmpDataProperty.setText(currText.substring(0,
								lastIndexSpace));
						//Set remaining text
						remainText = 
								currText.substring(lastIndexSpace + 1) +
								  ((remainText != null) ? " " + remainText : "");
					} else
						overLoop = true;
				} else
					break;
			}
		}
		
		// Bottom-border rows were placed upward, so the first row sits lowest. The stored y values
		// are reversed so text reads top to bottom: rows at 100 and 72 become 72 and 100.
		if (property.getBorder().equals(TextData.BORDER_BOTTOM) &&
				rowIndex.size() > 1){
			//reverse 
			int i = -1;
			for (int j = rowIndex.size() - 1; j >= 0; j--) {
				i++;				
				getTextProperty(rowIndex.get(j)).setPosY(rowPosY.get(i));
			}
		}
	}
	
	/**
	 * Add bitmap into object and center position
	 * @param 
	 * 			bitmap
	 */
	public void addBitmapCenter(Bitmap bitmap) {
		// The bitmap is centred vertically; horizontal placement uses the default centre
		// alignment.
		BitmapProperty addBitmap = new BitmapProperty();
		addBitmap.setBitmap(bitmap);
		addBitmap.setBitmapTopPosition(PluginUtils.centerY(bitmap));
		add(addBitmap);
	}
}
