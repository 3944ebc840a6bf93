/*
 * Builds a multi-part PDF audit report from a network monitoring database with iText, then merges
 * the parts into one file. After initialize, createReportDir and createDocNames,
 * createAuditDocument opens the start PDF and draws its cover page. analyze then finishes and
 * closes the start PDF, and writes the summary PDF and the body PDF from topology, device, event
 * and history data. createFinalDoc concatenates the three temporary PDFs with "page X of Y" stamps
 * and merged bookmarks, and deletes the temporaries once every import succeeds. The open Document
 * objects, fonts, report type and a single chapter counter are shared across these calls, so the
 * call order matters.
 */
package com.torrodor.dsbsvr.server;

import com.lowagie.text.Anchor;
import com.lowagie.text.Chapter;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.Section;
import com.lowagie.text.pdf.BadPdfFormatException;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.CMYKColor;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PRAcroForm;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.SimpleBookmark;
import com.torrodor.intravue.topology.IntravueNetworkInfo;
import com.torrodor.intravue.topology.IntravueTopology;
import com.torrodor.intravue.topology.Networks;
import com.torrodor.ivdbanalyze.DeviceInfo;
import com.torrodor.ivdbanalyze.DeviceInfoBuilder;
import com.torrodor.ivdbanalyze.DisconnectedAndPingFailureData;
import com.torrodor.ivdbanalyze.DisconnectedAndPingFailuresTable;
import com.torrodor.ivdbanalyze.EventAnalyzer;
import com.torrodor.ivdbanalyze.IpHistory;
import com.torrodor.ivdbanalyze.MacHistory;
import com.torrodor.ivdbanalyze.MaintenanceTechReport;
import com.torrodor.ivdbanalyze.NhmUtils;
import com.torrodor.ivdbanalyze.ReportSummary;
import com.torrodor.ivdbanalyze.graphics.java2dGraphics;
import com.torrodor.ivdbanalyze.threshold.ThresholdTime;
import com.torrodor.ivdbanalyze.topo.NetworkConnectionStats;
import com.torrodor.ivdbanalyze.util.itextUtil;
import com.torrodor.jooq.intravue_generated.tables.Properties;
import com.torrodor.mysql.MysqlConnection;
import com.torrodor.utils.ProductKey;
import com.torrodor.utils.TimeUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;
import org.jooq.DSLContext;
import org.jooq.Record2;
import org.jooq.Result;

/**
 * Each instance is stateful and holds one report in progress: three Document objects, their file
 * names and a chapter counter that continues across all three parts.
 */
public class IntravueDbAnalyzer {
	
	/**
	 * Printed on the cover as "version ..."; it is assigned only in initialize and stays null
	 * until then.
	 */
	String dmpAnalyzerVersion;
	/**
	 * Receives the constructor's hostAndIp text unchanged and is printed as its own centered line
	 * on the cover page.
	 */
	String hostName;
	String hostIp;
	String reportName;			// name of final report
	String reportDir;			// report directory
	Document startDoc;			// document containing misc information
	/**
	 * The three temporary file paths are set by createDocNames under reportDir/temp.
	 * createAuditDocument, analyze and createFinalDoc all read them, so createDocNames must run
	 * first.
	 */
	String startDocName;
	Document summaryDoc;		// section to hold summary information
	String summaryDocName;
	Document bodyDoc;			// document containing all of the data
	String bodyDocName;
	/**
	 * Chapter numbers are taken with chapterNumber++ in createStartDoc, createSummaryPage,
	 * analyze's tables and each per-network chapter. After the three PDFs are merged, the chapters
	 * therefore read as one sequence.
	 */
	int chapterNumber;
	
	/**
	 * These hold the border rectangle computed in createAuditDocument: the text area inset by a
	 * further pageMargin on each side.
	 */
	float docLeft;
	float docTop;
	float docW;
	float docH;
	Rectangle pageSize;
	float pageMargin;

	CMYKColor ivCmykColor;
	java.awt.Color ivColor;
	/**
	 * These colors are static and public, so every initialize call overwrites them for all
	 * instances and for any other class that reads them.
	 */
	public static java.awt.Color verifiedBackground;
	public static java.awt.Color unverifiedBackground;
	public static java.awt.Color disconnectedBackground;
	public static java.awt.Color connectedBackground;

	/**
	 * The fonts are created in initialize and passed to the helper report classes, so initialize
	 * must precede any document building.
	 */
	com.lowagie.text.Font tr10;
	com.lowagie.text.Font tr12;
	com.lowagie.text.Font tr12bold; // for network summary items
	com.lowagie.text.Font tr12warning; // for network summary items
	com.lowagie.text.Font tr18bold;
	com.lowagie.text.Font tr24bold;
	BaseFont bf_times;

	/**
	 * Selects which sections analyze writes and whether hyperlinks are made. It is compared
	 * against the REPORT_TYPE_* values below.
	 */
	int reportType;
	/**
	 * These type codes are non-final statics; initialize assigns them the same values again.
	 */
	public static int REPORT_TYPE_ME = 0;
	public static int REPORT_TYPE_ADMIN = 1;
	public static int REPORT_TYPE_BOTH = 2;
	public static int REPORT_TYPE_TS = 3;
	public static int REPORT_TYPE_CONFIG = 4;
	
	/**
	 * When false, itextUtil.createLink and the table printers are asked to produce plain text
	 * rather than internal links to network anchors.
	 */
	boolean makeHyperlinks;
	
	String versionAndDate; // product version numbers for all components of system, and current date
	String userComments;
	/**
	 * Passed to ReportSummary for the operating-dates block and to ProductKey to print the
	 * licensed device limit in the network table.
	 */
	String productKey;
	
	public IntravueDbAnalyzer() {
	}

	/**
	 * This constructor only records the directory, host text, report file name and type. Fonts,
	 * colors and page settings stay unset until initialize is called.
	 */
	public IntravueDbAnalyzer(String reportDir, String hostAndIp, String rName, int reportType) {
		this.hostName = hostAndIp;
		this.reportName = rName;
		this.reportDir = reportDir;
		this.reportType = reportType;
	}
	
	/**
	 * Sets the page size, margin, colors and fonts, and stores the product key and version text.
	 * The return value is always an empty string.
	 */
	public String initialize(String pk, String version) {
		this.productKey = pk;
		versionAndDate = version;
		dmpAnalyzerVersion = "230530.2";
		this.chapterNumber = 1;
		pageSize = PageSize.LETTER;
		pageMargin = 18;
		
		REPORT_TYPE_ME = 0;
		REPORT_TYPE_ADMIN = 1;
		REPORT_TYPE_BOTH = 2;
		REPORT_TYPE_TS = 3;
		REPORT_TYPE_CONFIG = 4;

		ivCmykColor = new CMYKColor(67,0,4,48);		
		ivColor = new java.awt.Color(152,207,204);
		
		verifiedBackground = new java.awt.Color(181,219,255);
		unverifiedBackground = new java.awt.Color(255,227,165);

		disconnectedBackground = new java.awt.Color(0xC0,0x00,0x00);
		connectedBackground    = new java.awt.Color(0x00,0xC0,0x00);

		
		tr10 = new Font(Font.TIMES_ROMAN, 10);
		tr12 = new Font(Font.TIMES_ROMAN, 12);
		tr12bold = new Font(Font.TIMES_ROMAN, 12, Font.BOLD);
		tr12warning = new Font(Font.TIMES_ROMAN, 12, Font.BOLD, new java.awt.Color(0xFF,0,0));
		tr18bold = new Font(Font.TIMES_ROMAN, 18, Font.BOLD);
		tr24bold = new Font(Font.TIMES_ROMAN, 24, Font.BOLD);
		
		makeHyperlinks = true;
		// The maintenance (ME) and configuration report types are rendered without internal
		// hyperlinks; every other type keeps them.
		if (reportType == this.REPORT_TYPE_ME || reportType == this.REPORT_TYPE_CONFIG) {
			makeHyperlinks = false;
		}
		return "";
	}

	/**
	 * Returns true when the directory already exists, otherwise the result of mkdirs. The temp
	 * subdirectory used by createDocNames is not created here.
	 */
	public boolean createReportDir() {
		File file = new File(reportDir);
		if (!file.exists()) {
			boolean test = file.mkdirs();
			return test;
		}
		return true;	
	}
	
	public String getVersion() {
	    return this.dmpAnalyzerVersion;
	}
	

	/**
	 * All three temporary parts go into reportDir/temp. The paths are only strings here, so the
	 * writers opened later fail if that directory is missing.
	 */
	public boolean createDocNames() {
		startDocName = reportDir + "/temp/start.pdf";
		summaryDocName = reportDir + "/temp/summary.pdf";
		bodyDocName = reportDir + "/temp/body.pdf";
		return true;
	}

	public void setVersionInfo(String csvString) {
		this.versionAndDate = csvString;
	}
	public void setUserComments(String comments) {
		this.userComments = comments;
	}
	public String getUserComments() {
		return this.userComments;
	}	
	public String getReportName() {
		return this.reportName;
	}
	public String getProductKey() {
		return this.productKey;
	}
	public void setProductKey(String pk) {
		this.productKey = pk;
	}

	
	/**
	 * Merges start.pdf, summary.pdf and body.pdf into reportDir/reportName in that order. It
	 * returns an empty string on success or a message naming the first failure. Each part is
	 * imported only if the previous import returned an empty result.
	 */
	public String createFinalDoc() {
		String result = "";
		int pageOffset = 0;
		String pdf1, pdf2, pdf3, pdfFinal;
		
		
				
		pdf1 = this.startDocName;
		pdf2 = this.summaryDocName;
		pdf3 = this.bodyDocName;
		pdfFinal = this.reportDir + "/" + this.getReportName();

		// A missing part aborts before the output file is opened, so no partial final PDF is
		// created in that case.
		File test = new File(pdf1);
		if (!test.exists()) {
			return "pdf1 does not exist, abort. " + pdf1;
		}
		test = new File(pdf2);
		if (!test.exists()) {
			return "pdf2 does not exist, abort. " + pdf2 ;
		}
		
		test = new File(pdf3);
		if (!test.exists()) {
			return "pdf3 does not exist, abort. " + pdf3;
		}
		
		Document document = new Document();
		try {
			PdfCopy copy = new PdfCopy(document, new FileOutputStream(pdfFinal));
			document.open();
			
			PdfReader reader1 = new PdfReader(pdf1); // start document
			int n1 = reader1.getNumberOfPages();
			
			PdfReader reader2 = new PdfReader(pdf2); // summary section, might be blank
			int n2 = reader2.getNumberOfPages();
			
			PdfReader reader3 = new PdfReader(pdf3); // body document
			int n3 = reader3.getNumberOfPages();
			
			// The total is used in every page stamp. For example, with 2 start pages, 1 summary
			// page and 10 body pages, each stamp reads "of 13".
			int totalPages = n1 + n2 + n3; 
			
			PdfImportedPage page = null;
			PdfCopy.PageStamp stamp = null;
			
		    ArrayList<HashMap<String, Object>> masterBookmarks = new ArrayList<HashMap<String, Object>>();
		    pageOffset = 0;
		    // The empty page and stamp variables are passed in only as scratch parameters. Java
		    // passes them by value, so importPdf's reassignments do not come back to this method.
		    result = importPdf(reader1, copy, page, stamp, masterBookmarks, pageOffset, totalPages);
			copy.freeReader(reader1);
			reader1.close();
			
		    if (result.isEmpty()) {
		    	// The offset is the number of pages already copied. It shifts this part's
		    	// bookmarks and its page labels; with n1 = 2, the summary's first page is labeled
		    	// "page 3 of ...".
		    	pageOffset = n1; // start of second pdf
			    result = importPdf(reader2, copy, page, stamp, masterBookmarks, pageOffset, totalPages);
			    copy.freeReader(reader2);
			    reader2.close();
		    }

		    if (result.isEmpty()) {
		    	pageOffset = n1 + n2; // start of third pdf
			    result = importPdf(reader3, copy, page, stamp, masterBookmarks, pageOffset, totalPages);
			    copy.freeReader(reader3);
			    reader3.close();
		    }

		    // if everything OK, then remove the start.pdf, summary.pdf, and body.pdf files
		    if (result.isEmpty()) {
		    	File deleteMe = new File(pdf1);
		    	if (deleteMe.exists()) { deleteMe.delete();  }
		    	
		    	deleteMe = new File(pdf2);
		    	if (deleteMe.exists()) { deleteMe.delete();  }
		    	
		    	deleteMe = new File(pdf3);
		    	if (deleteMe.exists()) { deleteMe.delete();  }
		    }
		    
		    // The outline is set from whatever bookmarks were collected, even when a later import
		    // failed, and then closing the document finishes writing the output file.
		    copy.setOutlines(masterBookmarks);
		    document.close();
		    
		    
		} catch (DocumentException ex) {
			result = "DocumentException creating finalDoc: " + ex.getMessage();
		} catch (IOException ex) {
			result = "IOException creating finalDoc: " + ex.getMessage();
		}
		
		return result;
	}	


	/**
	 * Copies every page of one reader into the shared PdfCopy and stamps each page with its
	 * position in the merged file. It also appends this part's bookmarks to masterBookmarks and
	 * copies any AcroForm. Errors are returned as a message instead of being thrown.
	 */
	private String importPdf(PdfReader reader, PdfCopy copy, PdfImportedPage page, PdfCopy.PageStamp stamp, ArrayList masterBookmarks, int start, int totalPages) {
		String result = "";
		try {
			boolean debug3 = false;
			int pageOffset = start;
			int thisPdfPages = reader.getNumberOfPages();
			// Named destinations are turned into direct page references before the pages are
			// copied, so bookmarks and links keep pointing at the right pages.
			reader.consolidateNamedDestinations();
        	
			List bookmarks = SimpleBookmark.getBookmark(reader);
			if (bookmarks != null) {
				// The first part needs no shift. Later parts move each bookmark forward by the
				// pages already merged; for example, a body bookmark on page 1 with start 3 lands
				// on page 4.
				if (pageOffset != 0) {
					SimpleBookmark.shiftPageNumbers(bookmarks, pageOffset, null);
				}
			    masterBookmarks.addAll(bookmarks);
			}
			
			// Incrementing before use makes i run from 1 to the page count, which matches iText's
			// 1-based page numbers and makes start + i the absolute page number.
			for (int i = 0; i < thisPdfPages; ) {
		    	++i;
		        page = copy.getImportedPage(reader, i);
		        stamp = copy.createPageStamp(page);
		        // The label is drawn on the under-content layer, centered at x 297.5 and 28 points
		        // above the page bottom.
		        ColumnText.showTextAligned(stamp.getUnderContent(), Element.ALIGN_CENTER, new Phrase(String.format("page %d of %d", start + i, totalPages)), 297.5f, 28, 0);
		        // alterContents must run before addPage, or the stamped label is not written into
		        // the copied page.
		        stamp.alterContents();
		        copy.addPage(page);
		    }
		    
		    PRAcroForm form = reader.getAcroForm();
		    if (form != null) {
		        copy.copyAcroForm(reader);
		    }

		    
	    } catch (IOException ex) {
	    	result = "importPdf: IOException: " + ex.getMessage();
	    } catch (BadPdfFormatException ex) {
	    	result = "importPdf: BadPdfFormatException: "  + ex.getMessage();
	    }
		
	    return result;
	}
	
	/**
	 * Opens the writer for the start PDF and draws the cover page directly on its content layer.
	 * The start document is left open for createStartDoc (run through analyze) or quickAndDirty to
	 * close. The summary and body Documents are only constructed here; analyze attaches their
	 * writers.
	 */
	public String createAuditDocument() {
		String result = "";
		
        this.startDoc = new Document(this.pageSize);
        this.summaryDoc = new Document(this.pageSize);
        this.bodyDoc = new Document(this.pageSize);
        
        try {
        	String fullFilename;

        	// Any earlier output with the same names is removed first. The report name is resolved
        	// as a bare path here, while the temporary parts use their full paths.
        	File file = new File(this.reportName);
    		if (file.exists()) {
    			file.delete();
    		}

    		fullFilename = this.startDocName;
    		file = new File(fullFilename);
    		if (file.exists()) {
    			file.delete();
    		}

    		fullFilename = this.summaryDocName;
    		file = new File(fullFilename);
    		if (file.exists()) {
    			file.delete();
    		}

    		fullFilename = this.bodyDocName;
    		file = new File(fullFilename);
    		if (file.exists()) {
    			file.delete();
    		}

          	PdfWriter startWriter = PdfWriter.getInstance(startDoc, new FileOutputStream(startDocName));
          	
          	// The header page event is registered only on the start writer, so only start.pdf
          	// pages get chapter-title headers.
          	HeaderFooter event = new HeaderFooter();
			// The "art" box that HeaderFooter reads runs from (50, 50) to (562, 742). Headers are
			// centered along its top edge.
			startWriter.setBoxSize("art", new Rectangle(50, 50, 562, 742)); // (left, bottom, right, top)
			startWriter.setPageEvent(event);         			
          	
          	this.startDoc.addTitle(this.reportName);
          	this.startDoc.addSubject("Database Audit");
          	this.startDoc.addCreator("IntravueDbAnalyzer");
          	this.startDoc.addAuthor("A. Writer, vendor.example");
          	this.startDoc.addHeader(this.reportName, "0");
          	this.startDoc.open();

          	PdfContentByte cb = startWriter.getDirectContent();

    		// The margins are set after open, and the border coordinates below are computed from
    		// these new values.
    		startDoc.setMargins(36,  36,  60,  50);
    		summaryDoc.setMargins(36,  36,  60,  50);
    		bodyDoc.setMargins(36,  36,  60,  50);
    		// Each edge is inset by its margin plus pageMargin. On a 612 x 792 letter page, left
    		// is 36 + 18 = 54 and top is 792 - (60 + 18) = 714.
    		docLeft  = startDoc.left(this.pageMargin);
    		docTop   = startDoc.top(this.pageMargin);
    		docW     = startDoc.right(this.pageMargin)- startDoc.left(this.pageMargin);
    		docH     = (startDoc.top(this.pageMargin) - startDoc.bottom(this.pageMargin));

    		
    		bf_times = BaseFont.createFont(BaseFont.TIMES_BOLD, BaseFont.CP1252, false);
    		// Cover text starts two inches below the border top and moves down by fixed steps
    		// after each line.
    		float yPos = docTop - 144;
    		cb.setFontAndSize(bf_times, 18);
          	cb.beginText();
          	// Half of the right margin edge is used as the centering x coordinate for every cover
          	// line.
          	cb.showTextAligned(Element.ALIGN_CENTER, "WBC Network Health Monitor", startDoc.right()/2f, yPos, 0);
            cb.endText();
            yPos -= 50;
            cb.beginText();
          	cb.showTextAligned(Element.ALIGN_CENTER, "Instant IntraVUE Audit and Analysis", startDoc.right()/2f, yPos, 0);
            cb.endText();
            
            yPos -= 25;
            cb.beginText();
          	cb.showTextAligned(Element.ALIGN_CENTER, "for", startDoc.right()/2f, yPos, 0);
            cb.endText();
            
            yPos -= 25;
            cb.beginText();
          	cb.showTextAligned(Element.ALIGN_CENTER, this.hostName, startDoc.right()/2f, yPos, 0);
            cb.endText();
            
            
            // No text is drawn in this block, so it only leaves a 50-point vertical gap.
            yPos -= 50;
            cb.beginText();
            cb.endText();
            
            
            yPos -= 50;
            cb.beginText();
          	cb.showTextAligned(Element.ALIGN_CENTER, getReportType(), startDoc.right()/2f, yPos, 0);
            cb.endText();

            yPos -= 25;
          	cb.setFontAndSize(bf_times, 12);
          	// wrap the user comments at the first space after each 80 characters
          	int commentLen = this.userComments.length();
          	final int marker = 80;
          	int begin = 0;
          	int iSpace = commentLen;
          	int rows = 0;
          	if (commentLen > marker) {  
          		iSpace = this.userComments.indexOf(" ", marker);
          		if (iSpace < 0) {
          			iSpace = commentLen;
          		}
          	}
          	
          	// For a 100-character comment with a space at index 85, row one is 0..85. begin then
          	// becomes 86, leaving 14 characters, so row two runs 86..100. begin becomes 101 and
          	// the loop stops with rows = 2. An empty comment prints one empty row.
          	while (commentLen - begin >= 0) {
	            cb.beginText();
	          	String text = this.userComments.substring(begin, iSpace);
	            cb.showTextAligned(Element.ALIGN_LEFT, text, startDoc.left() + 36, yPos, 0);
	            cb.endText();
	            
	            yPos -= 16;
	            begin = iSpace + 1;
	            if ((commentLen - begin) > marker) {  
	            	iSpace = this.userComments.indexOf(" ", begin + marker);
	            	if (iSpace < 0) {
	            		iSpace = commentLen;
	            	}
	            } else {
	            	iSpace = commentLen;
	            }
	            rows++;
          	}
            // The rows have already moved yPos down 16 points each. Subtracting 72 - rows*16 makes
            // the comment block plus the gap after it total 72 points.
            yPos -= 72-rows*16;
            
            
            cb.setFontAndSize(bf_times, 12);
            cb.beginText();
          	cb.showTextAligned(Element.ALIGN_CENTER, "This report is based on the IntraVUE database only,", startDoc.right()/2f, yPos, 0);
            cb.endText();
            yPos -= 18;
            
            cb.beginText();
            Timestamp ts = new Timestamp(System.currentTimeMillis());
          	cb.showTextAligned(Element.ALIGN_CENTER, "Report generated at " + TimeUtil.shortTimestamp(ts), startDoc.right()/2f, yPos, 0);
            cb.endText();
            
            yPos -= 18;
            cb.beginText();
          	cb.showTextAligned(Element.ALIGN_CENTER, "version " + this.dmpAnalyzerVersion, startDoc.right()/2f, yPos, 0);
            cb.endText();
            
            yPos -= 120;
	
			// The border is drawn using the rectangle computed from the margins plus pageMargin.
			java2dGraphics.drawBorderRect(cb, ivCmykColor, docLeft, docTop, docW, docH);
            
           
		} catch (Exception e) {
			result = "createAuditDocument: Exception (see stacktrace under apache logs) " + e.getMessage();
		}
		
		
		return result;
	}



	/**
	 * Starts a new page in the start document and adds a blank line. It then closes the statement,
	 * the caller's connection and the start document. SQL or document errors are returned as text.
	 */
	public String quickAndDirty(MysqlConnection conn, String dbName) {
		String result = "";

		this.startDoc.newPage();
		try {
			java.sql.Statement stmt = conn.createStatement();
	        Paragraph para = new Paragraph();
	        Phrase phrase = new Phrase();
	        
	        this.startDoc.add(Chunk.NEWLINE);
	        
			stmt.close();
			conn.close();
        } catch (SQLException se) {
        	result = "analyze SqlException: " + se.toString();
        } catch (DocumentException ex) {
        	result = "analyze DocumentException: "  + ex.getMessage();
        } finally {
	       this.startDoc.close();
      } 
		
		return result;
	}

	
	/**
	 * Writes the "Database Statistics" chapter into the start document: the introduction text,
	 * then the operating-dates block built from the first and last event dates and the analyzed
	 * sample range. The finally block always closes the start document, completing start.pdf
	 * whether or not an error occurred.
	 */
	private String createStartDoc(MysqlConnection conn, int oldestAnalyzedSampleno, int newestAnalyzedSampleno, Logger logger) {
		String result = "";
		boolean debugSection = false;
		float indentation = 20;

		try {
			this.startDoc.newPage();
			Paragraph title; Chapter chapter;
			
			// chapter 1, Database Statistics
			title = new Paragraph("Database Statistics", tr18bold);
			// Because the counter starts at 1 after initialize, this is the first chapter number
			// in the merged report.
			chapter = new Chapter(title, chapterNumber++);
			chapter.setNumberStyle(Section.NUMBERSTYLE_DOTTED_WITHOUT_FINAL_DOT);
			this.startDoc.add(chapter);
			this.startDoc.add(Chunk.NEWLINE);

			ReportSummary.printIntroduction(startDoc, reportType, tr12, tr12bold);

			this.startDoc.newPage();
			this.startDoc.add(Chunk.NEWLINE);
			// Only the first space-separated token of versionAndDate is printed. For example, "3.2
			// build" prints as "3.2"; text with no space is used whole.
			String version = versionAndDate;
			if (versionAndDate != null) {
    			if (versionAndDate.indexOf(" ") > 0) {
    				String temp[] = versionAndDate.split(" ");
    				version = temp[0];
    			}
			}
			
			ReportSummary.reportOperatingDates(conn, startDoc,
				EventAnalyzer.getIvFirstOrLastEventDate(conn, "min", logger), 
				EventAnalyzer.getIvFirstOrLastEventDate(conn, "max", logger), 
				oldestAnalyzedSampleno, newestAnalyzedSampleno,
				version, this.productKey
			);
			
			Paragraph para;
			Phrase phrase;
			para = new Paragraph();
	        phrase = new Phrase();
	        
		} catch (DocumentException ex) {
        	result = "analyze DocumentException: "  + ex.getMessage();
        	ex.printStackTrace();
        } catch (Exception ex) {
        	result = "analyze Exception: "  + ex.getMessage();
        	ex.printStackTrace();
        } finally {
	       this.startDoc.close();
	   }
		return result;
	}
	
	
	/**
	 * Builds the summary and body PDFs from the database. It scans the topology and device data,
	 * writes a network table, then one chapter per network whose sections depend on reportType,
	 * and finally the IP/MAC history chapter. Summary phrases from each network's configuration
	 * and diagnostic reports go into the summary document. Both documents are closed in finally
	 * and the connection is closed on success, so the instance cannot run analyze twice.
	 */
	public String analyze(DSLContext dsl, MysqlConnection conn, int col1Number, int col2Number, int col3Number, Logger logger) {
		boolean debugSection = false;
		float indentation = 20;
		long startTime = System.currentTimeMillis();
		String result = "";
		
		try {
			IntravueTopology ivTopo = new IntravueTopology();
			Networks networks = new Networks();
			ivTopo.scanTopology(conn);
	        ArrayList<IntravueNetworkInfo> networksList = ivTopo.getIntravueNetworks(); 
	        
			// Maps each device's descid to its connection/verification state. It is later filtered
			// per network by NetworkConnectionStats.
			HashMap<Integer, Integer> descidStateMap = networks.getConnectionVerifiedStateForAllDevices(conn);
			
			// The oldest and newest sample numbers from ThresholdTime bound every analyzed period
			// in this report, including the start document's dates and the "Good" message.
			ThresholdTime tTime = new ThresholdTime(conn);
			int newestAnalyzedSampleno = tTime.newest;
			Timestamp d = TimeUtil.convertSamplenoToTimestamp(newestAnalyzedSampleno);
			String newestAnalyzedDate = TimeUtil.samplenoAsDate(newestAnalyzedSampleno);
			int oldestAnalyzedSampleno = tTime.oldest;
			Timestamp d2 = TimeUtil.convertSamplenoToTimestamp(oldestAnalyzedSampleno);
			String oldestAnalyzedDate = TimeUtil.samplenoAsDate(oldestAnalyzedSampleno);

			// The start document is completed first, which uses chapter 1. An error returns here
			// before the summary and body writers exist.
			result = createStartDoc(conn, oldestAnalyzedSampleno, newestAnalyzedSampleno, logger);
			if (result.length() > 0) { 
				return result;
			}

			 
			// Both files are created under reportDir/temp, and opening the streams truncates any
			// earlier contents.
			PdfWriter instance = PdfWriter.getInstance(this.bodyDoc, new FileOutputStream(this.bodyDocName));
        	
			PdfWriter instance2 = PdfWriter.getInstance(this.summaryDoc, new FileOutputStream(this.summaryDocName));
			this.summaryDoc.open();
			// The summary chapter takes the next chapter number, so it is numbered between the
			// start chapter and the body chapters.
			String result2 = createSummaryPage(this.summaryDoc);
			if (!result2.isEmpty()) {
				logger.error("createSummaryPage had error " + result2);
				return result2;
			}
			
			this.bodyDoc.open();
			this.bodyDoc.newPage();
			
			HashMap<Integer, DeviceInfo> deviceInfoMap = DeviceInfoBuilder.getDeviceInfo(conn, logger);
			// This corrects the verified flag for some devices in place, before any per-network
			// table reads the map.
			DeviceInfoBuilder.fixVerifiedFlagForRedboxesInMap(conn, deviceInfoMap, logger);
			boolean showDeviceInfo = false;
			if (showDeviceInfo) {
				List<DeviceInfo> finalList = new ArrayList<DeviceInfo>();
				Iterator it = deviceInfoMap.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<Integer, DeviceInfo> pairs = (Map.Entry<Integer, DeviceInfo>)it.next();
					DeviceInfo data = pairs.getValue();
					finalList.add(data);
				}

				Collections.sort(finalList);
				for (DeviceInfo info : finalList) {
				}
			}

			Paragraph title = new Paragraph("Table of Networks", tr18bold);
			Chapter chapter = new Chapter(title, chapterNumber++);
			this.bodyDoc.add(chapter);
			this.bodyDoc.add(Chunk.NEWLINE);
			this.bodyDoc.add(Chunk.NEWLINE);
			
						
			Paragraph p = new Paragraph();
			p.add("The following table will list each network contained in the IntraVUE database.  ");
			p.add("Each network contained in this list will be individually analyzed for issues occurring on the network. ");
			p.add("It is important when configuring IntraVUE that Local Area Networks (LANs and VLANS) be configured as separate IntraVUE networks with names that help identify each.");
			this.bodyDoc.add(p);
			this.bodyDoc.add(Chunk.NEWLINE);
			this.bodyDoc.add(Chunk.NEWLINE);
			
			DeviceInfo di;
			// Counts devices per network id. The first device seen for a network stores 1 and each
			// later one adds 1; for example, three devices on network 5 give {5=3}.
			HashMap<Integer, Integer> countMap = new HashMap<Integer, Integer>(); // with nw, number devices
			Iterator it = deviceInfoMap.keySet().iterator();
			while (it.hasNext()) {
	      	  	Integer descid = (Integer)it.next();
	      	  	di = deviceInfoMap.get(descid);
	      	  	int nw = di.networkid;
      	  	
	      	  	// since key is not unique here, only add and update keys
	      	  	if (countMap.containsKey(nw)) {
	      	  		Integer count = countMap.get(nw);
	      	  		countMap.put(nw, count + 1);
	      	  	} else {
	      	  		countMap.put(nw, 1);
	      	  	}
	      	  	 
			}
			
			// title row, then columns network name, count and top parent
			PdfPTable table = new PdfPTable(3);
			PdfPCell cell = new PdfPCell(new Paragraph("List of IntraVUE networks"));
			// Relative widths 9:2:3 give the name column most of the table width.
			float columnWidths2[] = {9, 2, 3};
			table.setWidths(columnWidths2);
			cell.setColspan(3);
			cell.setHorizontalAlignment(Element.ALIGN_CENTER);
			table.addCell(cell);
			
			table.addCell("Network Name");
			table.addCell("Count");
			table.addCell("Top Parent");
			Iterator i = networksList.iterator();	
			
			int tCount = 0;
			while (i.hasNext()) {
				IntravueNetworkInfo nwinfo = (IntravueNetworkInfo) i.next();
				// The name becomes a link to the anchor that each network's chapter registers
				// under the same name, when hyperlinks are enabled.
				Chunk nwC = itextUtil.createLink(nwinfo.name, tr12, nwinfo.name, makeHyperlinks);
				table.addCell(new Phrase(nwC));
				
				// A network with no devices in the map is shown with count 0 and adds nothing to
				// the total.
				if (countMap.containsKey(nwinfo.networkId)) {
					int count = countMap.get(nwinfo.networkId);
					tCount += count;
					table.addCell(new Phrase(Integer.toString(count)));
				} else {
					table.addCell(new Phrase("0"));
				}
				
				// finally, add top parent to table
				table.addCell(nwinfo.topParent);
			}
			// The footer row pairs the licensed limit from the product key with the total device
			// count summed above.
			table.addCell("Licensed for " + ProductKey.getLimitFromProductKey(this.productKey) + ", total found");			
			table.addCell(new Phrase(Integer.toString(tCount)));
			table.addCell("");
			this.bodyDoc.add(table);
			
			
        	
        	// one chapter per network
        	i = networksList.iterator();	
			// Each network starts on a new page and gets its own chapter. networkHasSummary makes
			// the network name appear in the summary at most once, and only before its first
			// non-empty finding.
			while (i.hasNext()) {
				boolean networkHasSummary = false;
				
				this.bodyDoc.newPage();
				
				IntravueNetworkInfo nwinfo = (IntravueNetworkInfo) i.next();

				chapter = new Chapter("Network Analysis:  " + nwinfo.name, chapterNumber++);
				chapter.add(Chunk.NEWLINE);
				Chunk sectionText = new Chunk("General Network Details:  " + nwinfo.name, tr12bold);
				Section section1 = chapter.addSection(indentation, new Paragraph(sectionText), 2);

				section1.add(Chunk.NEWLINE);
				section1.add(Chunk.NEWLINE);
				Anchor aName = new Anchor("The Top Parent of this network is  " + nwinfo.topParent);
				// This anchor name is the link target used by the network table, so it must stay
				// equal to nwinfo.name.
				aName.setName(nwinfo.name);				
				section1.add(aName);
				section1.add(Chunk.NEWLINE);
				section1.add(Chunk.NEWLINE);

				section1.add(new Chunk("List of network scan ranges:", tr12bold));
				section1.add(Chunk.NEWLINE);
				section1.add(Chunk.NEWLINE);

				java.sql.Statement stmt2 = conn.createStatement();
				// The network id comes from the topology scan and is placed directly into the SQL
				// text.
				ResultSet rs2 = stmt2.executeQuery("select ipaddressfrom, ipaddressto from scanrange where networkid=" + nwinfo.networkId);
				table = new PdfPTable(2);
				table.setWidthPercentage(60);
				table.setKeepTogether(true);
				float columnWidths[] = {1,1};
				// A width error is only logged, and the table is still built with its default
				// column widths.
				try { table.setWidths(columnWidths); } catch (DocumentException ex) { logger.debug("DocumentException: " + ex.getMessage()); }

				cell = new PdfPCell();
				cell.setHorizontalAlignment(Element.ALIGN_CENTER);
				cell.setPhrase(new Phrase("From"));
				table.addCell(cell);

				cell = new PdfPCell();
				cell.setHorizontalAlignment(Element.ALIGN_CENTER);
				cell.setPhrase(new Phrase("To"));
				table.addCell(cell);
				while (rs2.next()) {
					table.addCell(new Phrase(rs2.getString(1)));
					table.addCell(new Phrase(rs2.getString(2)));
				}
				rs2.close();
				stmt2.close();
				section1.add(table);
				section1.add(Chunk.NEWLINE);
				
				// show counts of connected/unverified, disconnected/unverified, etc 
				section1.add(new Phrase("Summary of Connection and Verification States:"));
				section1.add(Chunk.NEWLINE);
				PdfPTable connTable = NetworkConnectionStats.getNetworkConnectionStatus(descidStateMap, ivTopo, nwinfo.networkId, logger);			
				connTable.setWidthPercentage(60);
				connTable.setKeepTogether(true);
				section1.add(connTable);
				section1.add(Chunk.NEWLINE);
				// Starts a new page within the section after the connection-state table, ahead of
				// the notes.
				section1.newPage();
				p = new Paragraph();
				p.add(new Chunk("NOTE:  The connection and verification status are as of the time the database was saved, " + newestAnalyzedDate + "."));
				section1.add(p);
				
				section1.add(Chunk.NEWLINE);
				p = new Paragraph();
				p.add(new Chunk("NOTE:  All devices should be verified.  This will provide important details and better maintenance on device additions and moves."));
				section1.add(p);
				
				p = new Paragraph();
				
				section1.add(Chunk.NEWLINE);
				ReportSummary.printNetworkLegend(section1, tr12);
				section1.add(Chunk.NEWLINE);
				
				// Only this network's devices are kept, so the IP table and the per-network
				// reports see just this subset.
				HashMap<Integer, DeviceInfo> nwDeviceMap = new HashMap<Integer, DeviceInfo>();
				it = deviceInfoMap.keySet().iterator();
				while (it.hasNext()) {
		      	  	Integer descid = (Integer)it.next();
		      	  	di = deviceInfoMap.get(descid);
		      	  	if (di.networkid == nwinfo.networkId) {
		      	  		nwDeviceMap.put(descid, di);
		      	  	}
				}
				if (nwDeviceMap.isEmpty()) {
					logger.debug("The deviceMap is empty for this network????  network " + nwinfo.networkId + ", " + nwinfo.name);
				}
				
				
				
				// The column headings for the three chosen device columns are loaded again for
				// each network.
				ArrayList<String> userNames = getUserDefinedNames(dsl, col1Number, col2Number, col3Number, logger);
				ReportSummary.printNetworkIpTable(section1, tr10, nwDeviceMap, col1Number, col2Number, col3Number, userNames, makeHyperlinks);
				section1.add(Chunk.NEWLINE);
				section1.add(Chunk.NEWLINE);
	
				// ME, CONFIG and BOTH get the Configuration Review. Of these, ME and BOTH also get
				// the diagnostic section, while CONFIG stops after configuration.
				if (this.reportType == this.REPORT_TYPE_ME || this.reportType == this.REPORT_TYPE_CONFIG || this.reportType == this.REPORT_TYPE_BOTH) {
					Section section2 = chapter.addSection(indentation, new Paragraph(new Chunk("Configuration Review", tr12bold)), 3);
					MaintenanceTechReport mtr = new MaintenanceTechReport(section2, conn, nwDeviceMap, tTime, ivTopo, nwinfo, this.getReportName(), logger, logger);
					mtr.setFonts(tr12, tr10, tr12bold, tr12warning);
					
					Phrase summaryPhrase = mtr.doConfigurationReport(tTime, nwinfo.networkId, logger);
					if (!summaryPhrase.isEmpty()) {
						// The network heading is written to the summary only before its first
						// non-empty phrase, so networks without findings do not appear there.
						if (!networkHasSummary) {
							addNetworkNameToSummary(summaryDoc, nwinfo.name);
							networkHasSummary = true;
						}
						summaryDoc.add(summaryPhrase);
					}
					
					section2.add(Chunk.NEWLINE);
					section2.add(Chunk.NEWLINE);

					if (this.reportType != this.REPORT_TYPE_CONFIG) {
						sectionText = new Chunk("General Network Details:  " + nwinfo.name, tr12bold);
						section2 = chapter.addSection(indentation, new Paragraph(sectionText), 3);
						mtr.setSection(section2);
						
						summaryPhrase = mtr.doDiagnosticReport(tTime, nwinfo.networkId, this.makeHyperlinks, logger);
						if (!summaryPhrase.isEmpty()) {
							if (!networkHasSummary) {
								addNetworkNameToSummary(summaryDoc, nwinfo.name);
								networkHasSummary = true;
							}
							summaryDoc.add(summaryPhrase);
						}
					}
				}
				
				
				// ADMIN, BOTH and TS reports get the Technical Analysis section. ME and CONFIG
				// skip it.
				if (this.reportType != this.REPORT_TYPE_ME && this.reportType != this.REPORT_TYPE_CONFIG) { 
					Section section2 = chapter.addSection(indentation, new Paragraph("Technical Analysis"), 3);
					p = new Paragraph();
					
					// technical report sits here...
					DisconnectedAndPingFailuresTable dpfTable = new DisconnectedAndPingFailuresTable(tTime, nwinfo.networkId);
					dpfTable.getDisconnectsForNetwork(conn, nwDeviceMap, logger);
					dpfTable.getPingFailuresForNetwork(conn, nwDeviceMap, logger);
					
					HashMap<Integer, DisconnectedAndPingFailureData> dpfMap = dpfTable.getDataMap();
					boolean showGood = true;
					// With showGood fixed at true, an empty disconnect/ping-failure map always
					// produces the "Good" sentence with the analyzed date range instead of a
					// table.
					if (dpfMap.isEmpty() && showGood) {
						p.add("Good: There were no disconnection or ping failure events for the period ");
						p.add(oldestAnalyzedDate);
						p.add(" to ");
						p.add(newestAnalyzedDate);
						p.add(Chunk.NEWLINE);
						section2.add(p);
					} else {
						// problems exist, show them in a table
						
						dpfTable.printTable(section2, tr10, oldestAnalyzedDate, newestAnalyzedDate, this.makeHyperlinks);
					}
					section2.add(Chunk.NEWLINE);
					section2.add(Chunk.NEWLINE);
				}
				

				this.bodyDoc.add(chapter);
				if (debugSection) {
            		logger.debug("added chapter");
            	}  

			}
			
			// Every type except ME gets the closing chapter of IP and MAC history tables.
			if (this.reportType != this.REPORT_TYPE_ME) {
				Section section2;
				
				chapter = new Chapter("Detailed Tables", chapterNumber++);
				
				IpHistory ipHistory = new IpHistory();
				boolean ok = ipHistory.getHistory(conn, logger);				
				String appendixText = "IP History";
				section2 = chapter.addSection(indentation, new Paragraph(appendixText), 2);
				section2.add(Chunk.NEWLINE);
				section2.add(Chunk.NEWLINE);
				
				ipHistory.printTable(section2, tr10, tr12bold);
				section2.newPage();
				// The IP history data is cleared once its table has been added, before the MAC
				// history is loaded.
				ipHistory.clearMemory();
				
				MacHistory macHistory = new MacHistory();
				ok = macHistory.getHistory(conn, logger);
				section2 = chapter.addSection(indentation, new Paragraph("MAC History"), 2);
				section2.add(Chunk.NEWLINE);
				section2.add(Chunk.NEWLINE);
				macHistory.printTable(section2, tr10, tr12bold);
				this.bodyDoc.add(chapter);
			}
			
			// On success the caller's connection is closed here. On an exception it stays open.
			conn.close();
			
		} catch (SQLException se) {
    	result = "analyze SqlException: " + se.toString();
    	logger.error(NhmUtils.getExceptionStackLines(result, se, 15));
    } catch (DocumentException ex) {
    	result = "analyze DocumentException: "  + ex.getMessage();
    	logger.error(NhmUtils.getExceptionStackLines(result, ex, 15));
    } catch (Exception ex) {
    	result = "analyze Exception: "  + ex.getMessage();
    	logger.error(NhmUtils.getExceptionStackLines(result, ex, 15));
    } finally {
       // The finally block also runs on the early returns above, so body.pdf and summary.pdf are
       // always closed once analyze has entered the try block.
       this.bodyDoc.close();
       this.summaryDoc.close();
   }
		
		
		
		return result;
	}

	/**
	 * Maps reportType to the title printed on the cover. An unrecognized code prints "Unknown
	 * Report Type".
	 */
	private String getReportType() {
		String type = "Unknown Report Type";
		
		if (this.reportType == this.REPORT_TYPE_ME) {
			type = "Maintenance Technician Report";
		} else if (this.reportType == this.REPORT_TYPE_ADMIN) {
			type = "IT / Administrator Report";
		} else if (this.reportType == this.REPORT_TYPE_BOTH) {
			type = "Combined Maintenance / Administrator Report";
		} else if (this.reportType == this.REPORT_TYPE_TS) {
			type = "NVI Technical Support Report";
		} else if (this.reportType == this.REPORT_TYPE_CONFIG) {
			type = "Configuration Report";
		}
		return type;
	}	
	
	
	/**
	 * Returns three headings for the chosen columns, in column order. Defaults come from
	 * getNameForColumn, then any userDefined properties stored with refid 0 replace the defaults
	 * for matching columns.
	 */
	public ArrayList<String> getUserDefinedNames(DSLContext dsl, int col1Number, int col2Number, int col3Number, Logger logger) {
		ArrayList<String> names = new ArrayList<String>();
		names.add(0, getNameForColumn(col1Number));
		names.add(1, getNameForColumn(col2Number));
		names.add(2, getNameForColumn(col3Number));
		  
		
		String sql = "SELECT name, value FROM properties where refid=0 and name like 'userDefined%'  ";
			
		try {
			// SELECT properties.`NAME`, properties.`VALUE` FROM `properties`  WHERE `REFID` = 0 AND `NAME` LIKE 'userDefined%'
			Properties properties = Properties.PROPERTIES;
			Result<Record2<String, String>> results = 
				dsl.select(properties.NAME, properties.VALUE)
				.from(properties)		
				.where(properties.REFID.eq(0).and(properties.NAME.like("userDefined%")))
				.fetch();
							
			for (Record2<String, String> row : results) { // each user defined name
				String name = row.value1();
				String value = row.value2();				
			
				// The single character after the 11-letter "userDefined" prefix is read as a digit
				// and shifted by 2 into column-id space. For example, "userDefined1" becomes 3 and
				// replaces the heading of whichever column number equals 3.
				int dbUdNumber = Integer.parseInt(name.substring(11, 12));
				dbUdNumber = dbUdNumber + 2;
				String dbUdName = value;
				// Only the first matching column takes the name, so if two column numbers are
				// equal, only the earlier heading is replaced.
				if (dbUdNumber == col1Number) {
					names.set(0, dbUdName);
				} else if (dbUdNumber == col2Number) {
					names.set(1, dbUdName);
				} else if (dbUdNumber == col3Number) {
					names.set(2, dbUdName);
				}
			}
		
		} catch (Exception ex) {
			logger.debug("getUserDefinedNames: Exception " + ex.getMessage());
		}
		
		return names;
	}
	

	/**
	 * Gives the default heading for a DeviceInfo column id. Ids not listed here yield an empty
	 * string.
	 */
	private static String getNameForColumn(int id) {
		String name = "";
		
		if (id == DeviceInfo.DEVICE_NAME)
			return "Device Name";
		if (id == DeviceInfo.LOCATION_NAME)
			return "Location Name";
		if (id == DeviceInfo.UD1_NAME)
			return "User Defined 1";
		if (id == DeviceInfo.UD2_NAME)
			return "User Defined 2";
		if (id == DeviceInfo.UD3_NAME)
			return "User Defined 3";
		if (id == DeviceInfo.UD4_NAME)
			return "Version";
		if (id == DeviceInfo.UD5_NAME)
			return "Vendor";
		if (id == DeviceInfo.UD6_NAME)
			return "Model";
		if (id == DeviceInfo.VENDORMAC_NAME)
			return "Vendor Name";
		if (id == DeviceInfo.MAC_ADDRESS)
			return "Mac Address";

		
		return name;
	}
	

	/**
	 * Page event handler that prints the current chapter title at the top of each page.
	 */
	class HeaderFooter extends PdfPageEventHelper {
		 
        Phrase[] header = new Phrase[2];
        int pagenumber;
        
        public void onOpenDocument(PdfWriter writer, Document document) {
            pagenumber = 1;
        }
 
        /**
         * Keeps the title of the most recently started chapter; onEndPage uses it for every page
         * after that.
         */
        public void onChapter(PdfWriter writer, Document document, float paragraphPosition, Paragraph title) {
            header[1] = new Phrase(title.getContent());
        }
 
        public void onStartPage(PdfWriter writer, Document document) {
            pagenumber++;
        }
 
        /**
         * Draws the stored title centered across the top edge of the "art" box set on the writer.
         */
        public void onEndPage(PdfWriter writer, Document document) {
            Rectangle rect = writer.getBoxSize("art");
            boolean leftRight = false; // used when we alternate header left and right
            
            if (leftRight) // the header at the left edge, only when headers alternate; else it is drawn centered below
            ColumnText.showTextAligned(writer.getDirectContent(),
                Element.ALIGN_CENTER, header[1], rect.getLeft(), rect.getTop(), 0);
            // Pages ending before any chapter has started get no header.
            if (header[1] == null) {
            	return;
            }
            
            String hdr = header[1].getContent();
            String newHdr = "";
            
            // For network chapters, only the network name remains after the "Network Analysis:"
            // text is removed.
            newHdr = hdr.replaceAll("Network Analysis:", "");
            
            Phrase p = new Phrase(newHdr);
            ColumnText.showTextAligned(writer.getDirectContent(),
            			// centered across the art box
                        Element.ALIGN_CENTER, p, (rect.getLeft() + rect.getRight())/2, rect.getTop() , 0);
        }
    }


	/**
	 * Writes the "Summary of Findings" chapter heading and its introduction into the already
	 * opened summary document. Findings are appended later by analyze.
	 */
	private String createSummaryPage(Document doc) {
		String result = "";
		try {
			Paragraph title = new Paragraph("Summary of Findings", tr18bold);
			Chapter chapter = new Chapter(title, chapterNumber++);
			doc.add(chapter);
			doc.add(Chunk.NEWLINE);

			Paragraph p = new Paragraph();
			p.add("This section highlights notable findings from the analysis. Only those networks having signficant events will be shown here. ");
			doc.add(p);
		} catch (DocumentException ex) {
			result = "createSummaryPage DocException: " + ex.toString();
		}

		return result;
	}

	/**
	 * Adds a bold network name between blank lines. analyze calls it just before that network's
	 * first summary phrase.
	 */
	private String addNetworkNameToSummary(Document doc, String nwName) {
		String result = "";
		try {
			doc.add(Chunk.NEWLINE);
			Phrase nwTitle = new Phrase(nwName, tr12bold);
			doc.add(nwTitle);
			doc.add(Chunk.NEWLINE);
		} catch (DocumentException ex) {
			result = "addNetworkNameToSummary DocException: " + ex.toString();
		}

		return result;
	}
	
}
