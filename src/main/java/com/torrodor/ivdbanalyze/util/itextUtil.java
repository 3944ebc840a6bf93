package com.torrodor.ivdbanalyze.util;

import com.lowagie.text.Chunk;
import com.lowagie.text.Font;
import com.lowagie.text.pdf.PdfAction;

import java.awt.Color;

/** 
 *  Static methods used to do some common PDF format operation
 */
public class itextUtil
{
	
	/**
	 * Create a link in a pdf to a named destination, and apply the specified font and color.
	 */
	static public Chunk createLink (String chunkText, Font font, String linkName, boolean bCreate)
	{
		// Both branches replace this chunk. When bCreate is false the text keeps the caller's font
		// and gets no action.
		Chunk c = new Chunk();
		if (bCreate)
		{
		    c = new Chunk(chunkText);
		    // A separate Font is built so the blue underline does not change the font the caller
		    // passed in.
		    Font linkFont = new Font(font);
		    linkFont.setColor(Color.BLUE);
		    linkFont.setStyle(Font.UNDERLINE);
		    c.setFont(linkFont);
		    // With false, linkName is used as a destination string, so it must match the name of
		    // the target destination.
		    c.setAction(PdfAction.gotoLocalPage(linkName, false));
		    
		}
		else
		{
			c = new Chunk(chunkText, font);
		}
		return c;
	}
	
	/**
	 * Create a link in a PDF, specified by a LocalDest, which we can use to link between various pages in a pdf. 
	 */
	static public Chunk createLocalGoto (String chunkText, Font font, String linkName)
	{
		Chunk c = new Chunk();
		c = new Chunk(chunkText);
		Font linkFont = new Font(font);
		linkFont.setColor(Color.BLUE);
		linkFont.setStyle(Font.UNDERLINE);
		c.setFont(linkFont);
		// linkName must match a local destination defined in this same document for the link to
		// resolve.
		c.setLocalGoto(linkName);
		
		return c;
	}
	
	/** 
	 * Create a link in a PDF, specified by a LocalDest, for a different PDF. 
	 * @param chunkText - the caption displayed on the PDF page.
	 * @param font - the font selected for displaying the link.
	 * @param linkName - the destination name associated with the target page
	 * @param remotePdf - the name of the document to be retrieved.
	 * @return the link chunk
	 */
	static public Chunk createRemoteGoto (String chunkText, Font font, String  linkName, String remotePdf)
	{
		Chunk c = new Chunk();
		c = new Chunk(chunkText);
		Font linkFont = new Font(font);
		linkFont.setColor(Color.BLUE);
		linkFont.setStyle(Font.UNDERLINE);
		c.setFont(linkFont);
		// The file name comes first and the destination name second, the reverse of this method's
		// parameters.
		c.setRemoteGoto(remotePdf, linkName);
		
		return c;
	}

}
