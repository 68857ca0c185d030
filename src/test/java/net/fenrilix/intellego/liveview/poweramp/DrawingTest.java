/*
 * Checks how text and bitmaps are laid out on the 128-pixel square display frame. TextData
 * collects BitmapProperty and TextDataProperty items, composeMultiRow splits one text property
 * into wrapped rows, and sendMultiTextBitmap renders everything into a single frame that the
 * display adapter records. The text helper puts every text property's border line at y 100, so
 * each expected position below is measured from that line. Width checks go through computeWidth,
 * which shrinks the run font size within the allowed decrease and returns true only when the text
 * then fits in 128 pixels. Positions are checked through the static getTextPosX and
 * translateTextPosY.
 */
package net.fenrilix.intellego.liveview.poweramp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.sonyericsson.extras.liveview.plugins.LiveViewAdapter;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Drawing a 128x128 frame: bitmaps placed by align and border, text shrunk, wrapped and aligned.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawingTest {
	/**
	 * Builds a text property on the border line at y 100. The decrease bounds how far the font may
	 * shrink: with 18 and 20 the size stops at 14, as the shrink test shows. Rows is the most rows
	 * the text may wrap into.
	 */
	static TextDataProperty text(String text, int size, int decrease, int rows, String border) {
		TextDataProperty property = new TextDataProperty();
		property.setText(text);
		property.setInitFontSize(size);
		property.setSizeDecrease(decrease);
		property.setRows(rows);
		property.setBorder(border);
		property.setPosY(100);
		return property;
	}

	@Test
	public void aFrameHoldsTheBitmapsPlacedByAlignAndBorderUnderTheText() {
		// The 20x10 red source is drawn scaled to the 40x20 size set below, so red is expected
		// over a 40-pixel-wide, 20-pixel-tall area.
		Bitmap red = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		TextData data = new TextData();
		BitmapProperty art = new BitmapProperty();
		art.setBitmap(red);
		art.setBitmapWidth(40);
		art.setBitmapHeight(20);
		// Right align and a bottom border at 100 place the art at x 88 to 127 (128 - 40 = 88) and
		// y 80 to 99 (100 - 20 = 80).
		art.setBitmapAlign(TextData.ALIGN_RIGHT);
		art.setBitmapTopPosition(100);
		art.setBitmapBorder(TextData.BORDER_BOTTOM);
		data.add(art);
		TextDataProperty hello = text("Hello", 18, 0, 1, TextData.BORDER_BOTTOM);
		hello.setColor(Color.GREEN);
		hello.setAlign(TextData.ALIGN_RIGHT);
		data.composeMultiRow(hello);
		LiveViewAdapter display = new LiveViewAdapter();
		// The frame is numbered 1 and is sent whole at the origin, so exactly one call is
		// recorded.
		data.sendMultiTextBitmap(display, 1);

		assertEquals(Arrays.asList("frame 1 at 0,0"), display.getCalls());
		Bitmap frame = display.getFrames().get(0);
		assertEquals(128, frame.getWidth());
		assertEquals(128, frame.getHeight());
		assertEquals(Color.RED, frame.getPixel(88, 80));
		assertEquals(Color.RED, frame.getPixel(127, 99));
		// The three black pixels sit just left of, just above and just below the art, which pins
		// its edges exactly.
		assertEquals(Color.BLACK, frame.getPixel(87, 80));
		assertEquals(Color.BLACK, frame.getPixel(127, 79));
		assertEquals(Color.BLACK, frame.getPixel(100, 101));
		// Green is counted only inside the art's area, using the same per-channel tolerance as
		// ServiceTest.near, so antialiased glyph pixels still count.
		int green = 0;
		for (int x = 88; x < 128; x++) {
			for (int y = 80; y < 100; y++) {
				green += ServiceTest.near(frame.getPixel(x, y), Color.GREEN) ? 1 : 0;
			}
		}
		assertTrue(green > 20); // The text lies over the bitmap.
	}

	@Test
	public void textShrinksDownToItsSizeDecreaseThenIsCut() {
		// At 18 this text is wider than 128, but shrinking within the decrease makes it fit. So
		// computeWidth returns true and leaves a run size from 14 to 17.
		TextDataProperty fits = text("Hello world, hello", 18, 20, 1, TextData.BORDER_TOP);
		assertTrue(fits.getTextPaint().measureText("Hello world, hello") > 128);
		assertTrue(fits.computeWidth());
		int size = fits.getRunFontSize();
		assertTrue(size < 18 && size >= 14);
		assertTrue(fits.getWidth() <= 128);
		// One size larger no longer fits, which shows the shrink stops at the largest size that
		// fits.
		fits.setRunFontSize(size + 1);
		assertTrue(fits.getTextPaint().measureText("Hello world, hello") > 128);

		// This longer text is still too wide at the smallest size, 14. computeWidth returns false,
		// and the width is held to the frame's 128.
		TextDataProperty cut = text("Hello world, hello world, hello", 18, 20, 1, TextData.BORDER_TOP);
		assertFalse(cut.computeWidth());
		assertEquals(14, cut.getRunFontSize());
		assertEquals(128, cut.getWidth());

		// With a decrease of 0 the size cannot move from 18, so computeWidth reports no fit.
		TextDataProperty fixed = text("Hello world, hello", 18, 0, 1, TextData.BORDER_TOP);
		assertFalse(fixed.computeWidth());
		assertEquals(18, fixed.getRunFontSize());
	}

	@Test
	public void textWrapsIntoRowsDownwardFromTheTopBorder() {
		TextData data = new TextData();
		// Three rows are allowed, but the title needs two. Each row keeps whole words and stays
		// within 128 pixels. The first row is placed on the border at 100, and the next one is 28
		// lower, at 128.
		data.composeMultiRow(text("One More Time, the Radio Edit", 18, 0, 3, TextData.BORDER_TOP));
		TextDataProperty first = data.getTextProperty(0);
		TextDataProperty second = data.getTextProperty(1);
		assertEquals("One More Time, the Radio Edit", first.getText() + " " + second.getText());
		assertTrue(first.getText().contains(" ") && first.getWidth() <= 128);
		assertEquals(100, first.getPosY());
		assertEquals(128, second.getPosY());
		// 118 is the border 100 plus the font size 18.
		assertEquals(118, TextData.translateTextPosY(first)); // The baseline hangs below the top border.
		// Only two rows were needed, so index 2 holds nothing rather than an empty row.
		assertEquals(null, data.getTextProperty(2));
	}

	@Test
	public void bottomBorderRowsAreReversedToReadTopDown() {
		TextData data = new TextData();
		// With a bottom border the rows stack upward: the last row sits on 100 and the one above
		// it is 28 higher, at 72. The list is then reversed, so index 0 still holds the first
		// words.
		data.composeMultiRow(text("One More Time, the Radio Edit", 18, 0, 2, TextData.BORDER_BOTTOM));
		assertTrue(data.getTextProperty(0).getText().startsWith("One"));
		assertEquals(72, data.getTextProperty(0).getPosY());
		assertEquals(100, data.getTextProperty(1).getPosY());
		// For a bottom border the baseline is the border itself, so translateTextPosY returns posY
		// unchanged.
		assertEquals(100, TextData.translateTextPosY(data.getTextProperty(1)));
	}

	@Test
	public void aWordTooLongForARowIsCutOnIt() {
		TextData data = new TextData();
		// A word that cannot share a row keeps its whole text as row one, and the next word starts
		// row two.
		data.composeMultiRow(text("Supercalifragilisticexpialidocious too", 18, 0, 2, TextData.BORDER_TOP));
		assertEquals("Supercalifragilisticexpialidocious", data.getTextProperty(0).getText());
		assertEquals("too", data.getTextProperty(1).getText());
	}

	@Test
	public void textIsAlignedLeftCentredOrRight() {
		TextDataProperty property = text("Hello", 18, 0, 1, TextData.BORDER_TOP);
		// The width must be computed before getTextPosX can use it.
		property.computeWidth();
		int width = property.getWidth();
		property.setAlign(TextData.ALIGN_LEFT);
		assertEquals(0, TextData.getTextPosX(property));
		property.setAlign(TextData.ALIGN_CENTER);
		// Centre is 64 minus half the width, using integer division. For example, a width of 40
		// gives 0, 44 and 88 for left, centre and right.
		assertEquals(64 - width / 2, TextData.getTextPosX(property));
		property.setAlign(TextData.ALIGN_RIGHT);
		assertEquals(128 - width, TextData.getTextPosX(property));
		assertTrue(TextData.time().matches("\\d\\d:\\d\\d"));
		// 3725000 ms is 3725 s, which is 62 minutes and 5 seconds; the minutes are padded to three
		// digits.
		assertEquals("062:05", TextData.timeWithSec(3725000)); // An hour and more stays in the minutes.
	}
}
