/*
 * Builds a four-column PDF table that counts devices by connection state, with verified and
 * unverified counts side by side and a row total. The counts come from a map of descriptor ids to
 * state codes. With network id -1 every entry in the map is counted; otherwise only ids of devices
 * the topology lists for that network are counted. Cells are added left to right, so the order of
 * the addCell calls fixes the layout, and any exception is logged while the partly filled table is
 * still returned.
 */
package com.torrodor.ivdbanalyze.topo;

import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.torrodor.dsbsvr.server.IntravueDbAnalyzer;
import com.torrodor.intravue.ChildInfo;
import com.torrodor.intravue.topology.IntravueTopology;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.logging.log4j.Logger;

public class NetworkConnectionStats {
	/*
	 * This methon can return connectivity statistics (for pdf reports)
	 * for an single network or all networks.
	 * The return value is a PdfPTable instance representing the table 
	 * ready for addition to any pdf document.
	 */
	public static PdfPTable getNetworkConnectionStatus(HashMap<Integer, Integer> descidStates, IntravueTopology ivTopo,
			int networkid, Logger logger) {
		// the devices are connected if they register a state of 1 or 11...
		PdfPTable table = new PdfPTable(4); // column count
		PdfPCell cell = new PdfPCell(new Paragraph("Connection Status"));
				
		// The first column is twice as wide as each count column; setWidths below needs exactly
		// one width per column set in the constructor.
		float[] widths = {2f, 1f, 1f, 1f};
		cell.setColspan(5);  // 5 columns...
		
		// The header row is four cells: a blank corner, the verified heading, the unverified
		// heading and Total.
		table.addCell(""); // blank space top left..
		cell = new PdfPCell(new Phrase("Known & Verified"));
		cell.setBackgroundColor(IntravueDbAnalyzer.verifiedBackground);
		table.addCell(cell);
		
		cell = new PdfPCell(new Phrase("New & Not Verified"));
		cell.setBackgroundColor(IntravueDbAnalyzer.unverifiedBackground);
		table.addCell(cell);
		
		table.addCell("Total");
		boolean debugCS=false;
		
		try {
			table.setWidths(widths);
			
			// In these codes the tens digit marks verified and the units digit marks connected;
			// any other state value is counted nowhere, so it is left out of every total.
			int uDisc_state = 0;    // unknown disconnected
			int uConn_state = 1;    // unknown connected
			int vDisc_state = 10;   // verified disconnected
			int vConn_state = 11;   // verified connected
			
			int uDisc = 0;
			int uConn = 0;
			int vDisc = 0;
			int vConn = 0;

			// With -1 the network does not matter: every descid in the map is counted, even one
			// the topology does not hold.
			if (networkid == -1 ) { // all nets in this analysis
				Iterator it = descidStates.keySet().iterator();
				while (it.hasNext()) {
					Integer descid = (Integer)it.next();
					Integer iState = descidStates.get(descid);
					if (debugCS) logger.debug("getNetworkConnectionStatus DEBUG CS descid " + descid);
					int state = iState.intValue();
					if (state == uDisc_state) {
						uDisc++;
					}
					else if (state == uConn_state) {
						uConn++;
					}
					else if (state == vDisc_state) {
						vDisc++;
					}
					else if (state == vConn_state) {
						vConn++;
					}
				}
			}
			else {   // just for one network...
				ArrayList<ChildInfo> deviceList = ivTopo.getDevicesInNetwork(networkid);
				Iterator itr = deviceList.iterator();
				while (itr.hasNext()) {
					ChildInfo ci = (ChildInfo) itr.next();
					Integer descid = ci.descid;
					// Devices with no entry in the state map are skipped rather than counted as
					// disconnected.
					if (descidStates.containsKey(descid)) {
						Integer iState = descidStates.get(descid);
						if (debugCS) logger.debug("getNetworkConnectionStatus DEBUG CS descid " + descid);
						int state = iState.intValue();
						if (state == uDisc_state) {
							uDisc++;
						}
						else if (state == uConn_state) {
							uConn++;
						}
						else if (state == vDisc_state) {
							vDisc++;
						}
						else if (state == vConn_state) {
							vConn++;
						}
					}
				}
			}
			// Each data row is a label, then the verified count, the unverified count and their
			// sum; for example vConn 3 and uConn 2 give a Connected row of 3, 2, 5.
			table.addCell("Connected");
			cell = new PdfPCell(new Phrase("" + vConn));
			cell.setBackgroundColor(IntravueDbAnalyzer.verifiedBackground);
			table.addCell(cell);
			
			cell = new PdfPCell(new Phrase("" + uConn));
			cell.setBackgroundColor(IntravueDbAnalyzer.unverifiedBackground);
			table.addCell(cell);
			
			table.addCell("" + (vConn+uConn));
			
			table.addCell("Disconnected");
			
			cell = new PdfPCell(new Phrase("" + vDisc));
			cell.setBackgroundColor(IntravueDbAnalyzer.verifiedBackground);
			table.addCell(cell);

			cell = new PdfPCell(new Phrase("" + uDisc));
			cell.setBackgroundColor(IntravueDbAnalyzer.unverifiedBackground);
			table.addCell(cell);
			
			table.addCell("" + (vDisc+uDisc));

			table.addCell("Totals");
			
			cell = new PdfPCell(new Phrase("" + (vConn + vDisc )));
			cell.setBackgroundColor(IntravueDbAnalyzer.verifiedBackground);
			table.addCell(cell);

			cell = new PdfPCell(new Phrase("" + (uConn + uDisc)));
			cell.setBackgroundColor(IntravueDbAnalyzer.unverifiedBackground);
			table.addCell(cell);

			// The grand total is the sum of all four counters, so it equals both the sum of the
			// row totals and the sum of the column totals.
			table.addCell("" + (uConn  + uDisc + vConn + vDisc));
		}
		catch (Exception ex) {
			// Only the message is logged, and the table keeps whatever cells were added before the
			// failure.
			logger.error("getNetworkConnectionStatus Exception " + ex.getMessage());
		}
		return table;
	}
	
}
