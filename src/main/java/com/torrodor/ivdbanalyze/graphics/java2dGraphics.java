package com.torrodor.ivdbanalyze.graphics;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.CMYKColor;
import com.lowagie.text.pdf.PdfContentByte;

import java.awt.Color;
import java.io.IOException;

public class java2dGraphics {

	/**
	 * Draws a rectangle with a solid-color boarder
	 * @param cb
	 * @param borderColor
	 * @param startX
	 * @param startY
	 * @param w
	 * @param h
	 * @throws IOException
	 */
	public static void drawBorderRect(PdfContentByte cb, CMYKColor borderColor, float startX, float startY,
			float w, float h
	) throws IOException {		
		// The rectangle hangs down from startY, since PDF y grows upward. For example, startY 700
		// and h 50 span y 650 to 700.
		Rectangle rr = new Rectangle(startX, startY, startX + w, startY - h);
		rr.setBorder(Rectangle.BOX);
		// The border is 5 user units wide and is centred on the edge, so it reaches about 2.5
		// units past w and h.
		rr.setBorderWidth(5);
		rr.setBorderColor(borderColor);
		cb.rectangle(rr);
	}

	
	/**
	 * Draws a rectangle filled in with "color". The boarder of the rectangle
	 * is also the "color"
	 * @param cb
	 * @param color
	 * @param startX
	 * @param startY
	 * @param w
	 * @param h
	 * @throws IOException
	 */
	public static void drawFilledRect(PdfContentByte cb, Color color, float startX, float startY,
			float w, float h
	) throws IOException {
		// The same downward layout as drawBorderRect: the top edge is at startY and the bottom at
		// startY - h.
		Rectangle rr = new Rectangle(startX, startY, startX + w, startY - h);
		rr.setBorder(Rectangle.BOX);
		rr.setBorderWidth(5);
		rr.setBorderColor(color);
		rr.setBackgroundColor(color);
		cb.rectangle(rr);
		cb.fillStroke();		
	}
	

}
