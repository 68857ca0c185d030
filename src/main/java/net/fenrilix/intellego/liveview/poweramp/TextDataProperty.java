package net.fenrilix.intellego.liveview.poweramp;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

/**
 * 
 *
 * Class serves as a text data model.
 * 
 * @see TextData
 */
public class TextDataProperty {
	

	/**
	 * Font size;
	 */
	private int mInitFontSize = 15;
	
	/**
	 * Current font size
	 */
	private int mRunFontSize = mInitFontSize;
	
	/**
	 * Paint anti-aliasing
	 */
	private boolean mAntiAlias = true;
	
	/**
	 * Paint color
	 */
	private int mColor = Color.WHITE;
	
	/**
	 * Paint stroke?
	 */
	private boolean mStroke = false;

	/**
	 * Paint stroke color
	 */
	private int mStrokeColor = Color.BLACK;
	
	/**
	 * Paint stroke width
	 */
	private int mStrokeWidth = 4;
	
	/**
	 * Paint x position (start point for text draw)
	 */
	private int mPosX = 0;
	
	/**
	 * Paint y position (start point for text draw)
	 */
	private int mPosY = 0;
	
	/**
	 * Border position for text (automatic text height translation)
	 */
	private String mBorder = TextData.BORDER_TOP;
	
	/**
	 * Manual set automatic size decrease in percent
	 */
	private int mSizeDecrease = 0;
	
	/**
	 * Manual set rows 
	 */
	private int mRows = 1;
	
	/**
	 * Text alignment
	 */
	private int mAlign = TextData.ALIGN_CENTER;
	
	/**
	 * Text width in Pixels. 
	 * Set after readjust size.
	 */
	private int mWidth = 0;
	
	/**
	 * Displayed text
	 */
	private String mText = null;
	
	/**
	 * Affected font style
	 */
	private int mStyle = Typeface.NORMAL;
	
	/**
	 * Current text font paint from object.
	 * Automaticly set after setting of string font properties
	 */
	private TextPaint mTextPaint = new TextPaint();
	
	/**
	 * Current text font stroke paint from object.
	 * Automaticly set after setting of string font properties
	 */
	private TextPaint mStrokePaint = null;
	
	/**
	 * Both paints are built here from the field defaults. mStrokePaint is never null after this,
	 * so the setters update it without a check.
	 */
	public TextDataProperty(){
		mTextPaint.setTextSize(mInitFontSize);
		mTextPaint.setAntiAlias(mAntiAlias);
		mTextPaint.setColor(mColor);
		mTextPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, mStyle));
		mStrokePaint = new TextPaint();
		mStrokePaint.setTextSize(mInitFontSize);
		mStrokePaint.setAntiAlias(mAntiAlias);
		mStrokePaint.setColor(mStrokeColor);
		mStrokePaint.setStrokeWidth(mStrokeWidth);
		mStrokePaint.setStyle(Paint.Style.STROKE);
		mStrokePaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, mStyle));
	}
	
	/**
	 * Set font size
	 * @param 
	 * 			fontSize
	 */
	public void setInitFontSize(int fontSize){
		// This resets the run size too, so any earlier shrink by computeWidth is discarded.
		mInitFontSize = fontSize;
		mRunFontSize = fontSize;
		//Auto set size to paints
		mTextPaint.setTextSize(fontSize);
		mStrokePaint.setTextSize(fontSize);
	}
	
	/**
	 * Get current font size
	 * @return
	 * 		  current font size
	 */
	public int getInitFontSize(){
		return mInitFontSize;
	}
	
	/**
	 * Set font size after re-adjustment or work
	 * @param 
	 * 			runFontSize
	 */
	public void setRunFontSize(int size){
		// Both paints change with the run size, so measureText in computeWidth measures at the
		// size being tried.
		mRunFontSize = size;
		//Auto set size to paints
		mTextPaint.setTextSize(size);
		mStrokePaint.setTextSize(size);
	}
	
	/**
	 * Get font size after re-adjustment or work
	 * @return
	 * 		  current run font size
	 */
	public int getRunFontSize(){
		return mRunFontSize;
	}
	
	/**
	 * Set paint antiAlias
	 * @param 
	 * 			antiAlias
	 */
	public void setAntiAlias(boolean antiAlias){
		mAntiAlias = antiAlias;
		mTextPaint.setAntiAlias(mAntiAlias);
		mStrokePaint.setAntiAlias(mAntiAlias);
	}
	
	/**
	 * Get paint antiAlias
	 * @return
	 * 			paint antiAlias
	 */
	public boolean isAntiAlias(){
		return mAntiAlias;
	}
	
	/**
	 * Set paint color
	 * @param 
	 * 			color
	 */
	public void setColor(int color){
		// Only the fill paint changes; the outline keeps the stroke color.
		mColor = color;
		mTextPaint.setColor(mColor);
	}

	/**
	 * Get paint color
	 * @return
	 * 			paint color
	 */
	public int getColor(){
		return mColor;
	}
	
	/**
	 * Set paint stroke
	 * @param 
	 * 			stroke
	 */
	public void setStroke(boolean stroke){
		// This flag only decides whether TextData draws the stroke paint. The stroke paint is kept
		// up to date either way.
		mStroke = stroke;
	}
	
	/**
	 * Get paint stroke
	 * @return
	 * 			paint stroke
	 */
	public boolean isStroke(){
		return mStroke;
	}
	
	/**
	 * Set paint stroke color
	 * @param 
	 * 			color
	 */
	public void setStrokeColor(int color){
		mStrokeColor = color;
		mStrokePaint.setColor(color);
	}
	
	/**
	 * Get paint stroke color
	 * @return
	 * 			paint stroke color
	 */
	public int getStrokeColor(){
		return mStrokeColor;
	}
	
	/**
	 * Set paint stroke width
	 * @param 
	 * 			width
	 */
	public void setStrokeWidth(int width){
		mStrokeWidth = width;
		mStrokePaint.setStrokeWidth(width);
	}
	
	/**
	 * Get paint stroke width
	 * @return
	 * 			paint stroke width
	 */
	public int getStrokeWidth(){
		return mStrokeWidth;
	}
	
	/**
	 * Set X position of text start point
	 * @param 
	 * 			posX
	 */
	public void setPosX(int posX){
		mPosX = posX;
	}
	
	/**
	 * Get X position of text start point
	 * @return
	 * 			paint X position
	 */
	public int getPosX(){
		return mPosX;
	}
	
	/**
	 * Set Y position of text start point
	 * @param 
	 * 			posY
	 */
	public void setPosY(int posY){
		mPosY = posY;
	}
	
	/**
	 * Get Y position of text start point
	 * @return
	 * 			paint Y position
	 */
	public int getPosY(){
		return mPosY;
	}
	
	/**
	 * 
	 * @return
	 * 			text paint
	 */
	public TextPaint getTextPaint(){
		return mTextPaint;
	}
	
	/**
	 * 
	 * @return
	 * 			text paint stroke
	 */
	public TextPaint getStrokePaint(){
		return mStrokePaint;
	}
	
	/**
	 * Set border position for text (automatic text height translation)
	 * @param 
	 * 			border
	 */
	public void setBorder(String border){
		mBorder = border;
	}
	
	/**
	 * Get border position for text (automatic text height translation)
	 * @return
	 * 			border position
	 */
	public String getBorder(){
		return mBorder;
	}
	
	/**
	 * Set manual automatic size decrease in percent
	 * Depends of initFontSize
	 * @param 
	 * 			sizeDecrease
	 */
	public void setSizeDecrease(int sizeDecrease){
		// A percent of the init font size. computeWidth shrinks text down to that floor and no
		// further; 0 disables shrinking.
		mSizeDecrease = sizeDecrease;
	}
	
	/**
	 * Get manual automatic size decrease in percent
	 * Depends of initFontSize
	 * @return 
	 * 			sizeDecrease
	 */
	public int getSizeDecrease(){
		return mSizeDecrease;
	}
	
	/**
	 * Set manual rows 
	 * It is not neccesary compute rows.
	 * @param 
	 * 			rows
	 */
	public void setRows(int rows){
		// The most lines composeMultiRow may use. Values below 1 add no row at all.
		mRows = rows;
	}
	
	/**
	 * Get manual rows 
	 * It is not neccesary compute rows.
	 * @return  
	 * 			rows
	 */
	public int getRows(){
		return mRows;
	}
	
	/**
	 * Set alignment of string
	 * @param 
	 * 			align
	 */
	public void setAlign(int align){
		mAlign = align;
	}
	
	/**
	 * Get alignment of string
	 * @return  
	 * 			align
	 */
	public int getAlign(){
		return mAlign;
	}
	
	/**
	 * Set current text width
	 * @param 
	 * 			width
	 */
	public void setWidth(int width){
		mWidth = width;
	}
	
	/**
	 * Get current text width
	 * @return 
	 * 			width
	 */
	public int getWidth(){
		return mWidth;
	}
	
	/**
	 * If size of text to big for display, automatic compute size
	 * depending of sizeDecrease
	 */
	public boolean computeWidth(){
		// Floor example: init size 18 with a decrease of 20 gives 14.4, compared as (int) 14, so
		// the font shrinks one point at a time to 14 at most.
		double minSize = mInitFontSize * (1 - (double) mSizeDecrease / 100); 
		boolean ret = true;
		boolean wasResized = false;
		// Each call starts again from the init size, so repeated calls give the same result.
		setRunFontSize(mInitFontSize);
		if (mText != null && mTextPaint != null){
			do {
				//Compute
				mWidth = (int) mTextPaint.measureText(mText);
				//Is it string width bigger then allowable display width?
				if (mWidth > 128){
					//Is text not too small for display
					if (mRunFontSize > (int) minSize){
						setRunFontSize(mRunFontSize - 1);
						wasResized = true;
					}
					else 
						wasResized = false;
				}
				else
					wasResized = false;
			} 
			while (wasResized);
		}
		//If string width now not bigger then allowable display width
		if (mWidth > 128){
			mWidth = 128;
			ret = false; //We have to cut text
		}
		
		return ret;
	}
	
	/**
	 * Set current text
	 * @param 
	 * 			text
	 */
	public void setText(String text){
		mText = text;
	}
	
	/**
	 * Get current text
	 * @return
	 * 			text
	 */
	public String getText(){
		return mText;
	}
	
	/**
	 * Create hard copy of this object
	 * @return
	 */
	public TextDataProperty copyOf(){
		// The copy gets its own paints, rebuilt through the setters, so the two objects share no
		// paint. setRunFontSize must follow setInitFontSize, because the latter resets the run
		// size.
		TextDataProperty _tmp = new TextDataProperty();
		_tmp.setAlign(mAlign);
		_tmp.setAntiAlias(mAntiAlias);
		_tmp.setBorder(mBorder);
		_tmp.setColor(mColor);
		_tmp.setPosX(mPosX);
		_tmp.setPosY(mPosY);
		_tmp.setRows(mRows);
		_tmp.setInitFontSize(mInitFontSize);
		_tmp.setRunFontSize(mRunFontSize);
		_tmp.setSizeDecrease(mSizeDecrease);
		_tmp.setStroke(mStroke);
		_tmp.setStrokeColor(mStrokeColor);
		_tmp.setStrokeWidth(mStrokeWidth);
		_tmp.setText(mText);
		_tmp.setWidth(mWidth);
		_tmp.setStyle(mStyle);
		return _tmp;
	}
	
	/**
	 * Set style of string
	 * @see Typeface
	 * @param 
	 * 			style
	 */
	public void setStyle(int style){
		mStyle = style;
		Typeface tf = Typeface.create(Typeface.SANS_SERIF, mStyle);
		mTextPaint.setTypeface(tf);
		mStrokePaint.setTypeface(tf);
	}
	
	/**
	 * Get style of string
	 * @return 
	 * 			style
	 */
	public int getStyle(){
		// The style is read back from the paint's typeface rather than from mStyle, and is -1 when
		// the paint has no typeface.
		Typeface tf = mTextPaint.getTypeface();
		return (tf != null) ? tf.getStyle() : -1; 
	}
	
}
