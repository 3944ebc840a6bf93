package com.torrodor.dsbsvr.intravue;

import com.torrodor.intravue.DeviceInfo;
import com.torrodor.ivdashboard.shared.model.ErrorInfoIv;
import com.torrodor.jooq.intravue_generated.enums.DescriptorDesctype;
import com.torrodor.jooq.intravue_generated.tables.Desclink;
import com.torrodor.jooq.intravue_generated.tables.Descriptor;
import com.torrodor.jooq.intravue_generated.tables.Scanrange;
import com.wbcnvi.util.Ip;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import junit.framework.Assert;

import org.apache.commons.net.util.SubnetUtils;
import org.apache.logging.log4j.Logger;
import org.jooq.DSLContext;
import org.jooq.Record1;
import org.jooq.Record2;
import org.jooq.Result;

// class to get list of switches for each network
public class ScanrangeHelper {

	/**
	 * Instance state: entries survive between calls and are only added when a networkid is not yet
	 * present.
	 */
	HashMap<Integer, ScanrangeInfo> mapOfNetworks = new HashMap<>();
	
	/**
	 * we have network ID of device
	 *  get parent of device, keep going with parent until we get top parent
	 *  
	 *  list network id and top parent 
	 *  pick devices that are not top parent and get network id
	 *  starting with device 
	 *  
	 *  for each device check to see if it is a switch and add to list if not already in list
	 *  
	 */
	
	/*
	 * step 1 get information from scanRange table for each network
	 * 
	 * step 2 put devices in devices map and other stuff ios switch map
	 * 
	 * step 3 for each device get parent 
	 */
	
	public void buildScanRangeInput(DSLContext dslContext, Logger logger) 
	{
		getSwitchesForNetworks(dslContext, logger);
		
		
		
		// tempNetworkInfo is used for testing only
		ArrayList<String> tempNetworkInfo = new ArrayList<>();
		tempNetworkInfo.add("10.1.1.215,255.255.255.0,local1");  // ip address, netmask, name
		tempNetworkInfo.add("172.16.1.1,255.255.0.0,simulator");
		tempNetworkInfo.add("127.0.0.1,255.255.255.0,local2");
		
		makeNetworks(mapOfNetworks);
		
		// following code just for testing
		Ip top = new Ip("10.1.1.250");
		Ip a1 = new Ip("10.1.1.215");
		Ip a2 = new Ip("255.255.255.0");
		top.isSeenBy(a1, a2);
		
		String subnet = "192.168.0.1" + "/" + "29";
        SubnetUtils utils = new SubnetUtils(subnet);
        SubnetUtils.SubnetInfo info = utils.getInfo();
        
        System.out.printf("First Usable Address:\t\t%s\t[%s]\n", 
        		info.getLowAddress(), Integer.toBinaryString(info.asInteger(info.getLowAddress())));
        System.out.printf("Last Usable Address:\t\t%s\t[%s]\n", 
        		info.getHighAddress(), Integer.toBinaryString(info.asInteger(info.getHighAddress())));
		
		
	}
	
	/**
	 * get mapping from nwid to list of switched in that network
	 * @param dslIv IV database
	 * @param logger logger
	 * @return map from nwid to list of descids
	 */
	public HashMap<Integer, ArrayList<Integer>> getSwitchesForNetworks( DSLContext dslIv, Logger logger)
	{
		Desclink dlink = Desclink.DESCLINK;
		// Throws an assertion error at once when no DSLContext is given.
		Assert.assertNotNull("testGetLastThreshold failed to get IV DSLContext ", dslIv);
		
		HashMap<Integer, DeviceInfo> deviceInfoHashMap = DeviceInfoBuilder.getDeviceInfo(dslIv, true, logger);
		HashMap<Integer, DeviceInfo> deviceMap = new HashMap<>();  // map from descid of devices to device object
		HashMap<Integer, DeviceInfo> switchMap = new HashMap<>();  // descid of switched 
		HashMap<Integer, ArrayList<Integer>> mapOfSwitchesInNetwork = new HashMap<>();
		
		// Only non-switch devices are walked; switches enter the result only as parents found
		// during the walk.
		deviceInfoHashMap.forEach((k,v)->{
			DeviceInfo di = v;
			if (di.isSwitch)
				switchMap.put(k, v);
			else
				deviceMap.put(k,v);
		});
		Scanrange scanrange = Scanrange.SCANRANGE;

		Result<Record2<String, Integer>> snresult = dslIv.select(scanrange.TOPPARENT, scanrange.NETWORKID).from(scanrange).fetch();	

		
		if (snresult.isNotEmpty())
		{
			for(Record2<String, Integer> rec : snresult)
			{
				int nwid =  rec.value2();
				// The first scanrange row per networkid sets the top parent; later rows for the
				// same network are ignored.
				if (!this.mapOfNetworks.containsKey(nwid))
				{
					ScanrangeInfo si = new ScanrangeInfo();
					si.setTopParent(rec.value1());
					si.setNetworkid(nwid);
					this.mapOfNetworks.put(nwid,si);
					System.out.println("mapOfNetworks put "+nwid+", "+rec.value1());
				}
			}
		}
		
		// Any exception ends the walk for all remaining devices, yet the partial map is still
		// printed and returned.
		try
		{
			devices:
			for(Map.Entry<Integer, DeviceInfo>  entry : deviceMap.entrySet() )
			{
				int descid = entry.getKey();
				DeviceInfo di = entry.getValue();
				DeviceInfo parentInfo = null;
				int nwid = di.networkid;
				System.out.println("Main loop device id "+di.parentid+", " + di.ipAddress +
						" ----------------------------------");
				// "Unresolved" is the ipAddress marker for devices without an address; such
				// devices and those under such a parent are skipped.
				if (di.ipAddress.equals("Unresolved"))
				{
					System.out.println("skip unresolved");
					continue;
				}
				int checkedParentid;
				boolean parentDrecordFound = false;
				boolean topFound = false;


				// get parent, child
				while (!parentDrecordFound) {
					int descidD = getDescidOfParentDrecord(dslIv, descid);
					System.out.println("while loop descidD id of parent "+descidD);

					parentDrecordFound = true;
					// No D parent within two levels, so the labeled continue moves straight on to
					// the next device.
					if (descidD <= 0) {
						System.out.println("no parent D record found, skipping device");
						continue devices;
					}
					else if (descidD == 1) // if this is top then device parent is top parent
					{
						topFound = true;
					} else {
						parentInfo = deviceInfoHashMap.get(descidD);
					}
				}
				// A device whose D parent is descid 1 sits directly under the top and adds no
				// switch.
				if (topFound) continue;
				int parentDescid = parentInfo.parentid;

				System.out.println("Parent of switch found "+parentInfo.parentid+", " + parentInfo.ipAddress);
				if (parentInfo.ipAddress.equals("Unresolved"))
				{
					System.out.println("skipping any devices under unresolved");
					continue;
				}
				// check if parent is a switch in the switch map

				if (switchMap.containsKey(parentDescid))
				{
					if (mapOfNetworks.containsKey(di.networkid)) 
					{
						if (mapOfSwitchesInNetwork.containsKey(di.networkid)) 
						{
							if (mapOfSwitchesInNetwork.get(di.networkid).contains(parentDescid)) 
							{
								System.out.println("switch in list skipping");
								// already there, skip
							} else {
								System.out.println("switch NOT in list adding " + parentDescid);
								mapOfSwitchesInNetwork.get(di.networkid).add(parentDescid); // add switch to list
							}
						} else {
							ArrayList<Integer> list = new ArrayList<>();
							list.add(parentDescid);
							System.out.println("switch NOT in list 2 adding " + parentDescid);
							mapOfSwitchesInNetwork.put(di.networkid, list);
						}
					} else {
						// should not happen
						ErrorInfoIv errorInfoIv = new ErrorInfoIv();
						// Assert.assertTrue throws an Error, which the catch below (Exception
						// only) does not take, so it leaves this method.
						errorInfoIv.makeErrorWithMessage("Error, nwid of network should not be missing from map, = " + di.networkid);
						// assert error to fail test
						Assert.assertTrue(errorInfoIv.isOK());
					}
				}
				else
				{
					System.out.println("Device "+di.ipAddress+" has parent "+parentInfo.ipAddress+" which is not a switch");
				}

				// now check if parent is the top of the network
				System.out.println("Checking if parent is the top parent for "+parentInfo.parentid+", "+parentInfo.ipAddress);
				// The top parent is matched by IP string against scanrange TOPPARENT. A network
				// missing from mapOfNetworks makes get return null here.
				if (this.mapOfNetworks.get(di.networkid).getTopParent().equals(parentInfo.ipAddress))
				{
					System.out.println("Device "+di.ipAddress+" has parent "+parentInfo.ipAddress+ " "+parentInfo.ipAddress+" which is the top parent "+
						parentInfo.ipAddress);
				}
				// parent not top parent

				else
				{
					System.out.println("Device "+di.ipAddress+" has parent "+parentInfo.ipAddress+ " "+
							parentInfo.ipAddress+" which is NOT the top parent "
							+this.mapOfNetworks.get(di.networkid).getTopParent());
					while (true)
					{

						// work our way up to top parent
						int nextParent = getDescidOfParentDrecord(dslIv, parentInfo.parentid);
						// 0 means no D record within two levels above the current parent, so the
						// climb ends.
						if (nextParent == 0)
						{
							System.out.println("main: Done with lists");
							break;
						}
						else if (nextParent <= 0)
						{
							System.out.println("isParentParentTopParent returned "+nextParent+", quitting ");
							break;
						}
						parentInfo = deviceInfoHashMap.get(nextParent);
						// Returns 0 at the top, -2 when no D parent exists, otherwise
						// parentInfo.parentid, which becomes the next parentInfo below.
						checkedParentid = isParentParentTopParent(dslIv, deviceInfoHashMap, parentInfo, switchMap, mapOfNetworks, mapOfSwitchesInNetwork);
				
						
					
					if (checkedParentid <= 0) {
						System.out.println("this is top parent, or no parent D record found " + checkedParentid);
						break;  // we're done
					}
					System.out.println("main: still not to top paren "+nextParent);
					// not to the top yet, keep going
					// get switches along the way, no top to worry about
					if (parentInfo.isSwitch) {
						parentDescid = parentInfo.parentid;
						if (mapOfSwitchesInNetwork.containsKey(di.networkid)) {
							if (mapOfSwitchesInNetwork.get(di.networkid).contains(parentDescid)) {
								System.out.println("switch in list skipping");
								// already there, skip
							} else {
								System.out.println("switch NOT in list adding " + parentDescid);
								mapOfSwitchesInNetwork.get(di.networkid).add(parentDescid); // add switch to list
							}
						} else {
							ArrayList<Integer> list = new ArrayList<>();
							list.add(parentDescid);
							System.out.println("switch NOT in list 2 adding " + parentDescid);
							mapOfSwitchesInNetwork.put(di.networkid, list);
						}
					}
					parentInfo = deviceInfoHashMap.get(checkedParentid);
				} // end of while true
				}
			
			}  //end of forEach		
		} // end main try
		catch (Exception e)
		{
			System.out.println("Exception "+e.getMessage());
			e.printStackTrace();
		}
		
		System.out.println("==========================================");
		mapOfSwitchesInNetwork.forEach((k,v)->{
			int nwid =  k;
			for (Integer item : v)
			{
				DeviceInfo di = deviceInfoHashMap.get(item);
				System.out.println("Network "+nwid + " has switch "+item + " ip "+di.ipAddress);
			}
		});
		return mapOfSwitchesInNetwork;
	}

	/**
	 * adds the parent of the given device to the switch list if it is a switch
	 * and checks whether that parent is the top parent of the network
	 * @param dslIv IV database
	 * @param di device whose parent is checked
	 * @return 0 if the top parent is reached
	 * @return -2 if no parent D record was found
	 * @return otherwise parentid of the device passed in
	 */
	private static int isParentParentTopParent(DSLContext dslIv, HashMap<Integer, DeviceInfo> deviceInfoHashMap, DeviceInfo di, 
			 HashMap<Integer, DeviceInfo> switchMap,HashMap<Integer, ScanrangeInfo> mapOfNetworks,
			 HashMap<Integer, ArrayList<Integer>> mapOfSwitchesInNetwork)
	{
		Desclink dlink = Desclink.DESCLINK;
		ErrorInfoIv errorInfoIv = new ErrorInfoIv();

		int nwid = di.networkid;
		int descid = di.parentid;
		boolean parentDrecordFound = false;
		System.out.println("isParentParentTopParent start descid = "+descid);
		DeviceInfo parentInfo = null;
		// Body runs once: either it returns, or it sets the flag and exits.
		while (!parentDrecordFound) {
			int descidD = getDescidOfParentDrecord(dslIv, descid);
			// -2 tells the caller no D parent was found; the caller stops on any value <= 0.
			if (descidD <= 0) {
				return -2;
			}
			else if (descidD == 1)
			{
				System.out.println("This is a top parent, return 0");
				return 0;
			}
			parentDrecordFound = true;
			parentInfo = deviceInfoHashMap.get(descidD);
		}
		int parentDescid = parentInfo.parentid;
		
		
		// check to see if parent of parsnt is switch
		if (switchMap.containsKey(parentDescid))
		{
			if (mapOfNetworks.containsKey(di.networkid)) 
			{
				if (mapOfSwitchesInNetwork.containsKey(di.networkid)) 
				{
					if (mapOfSwitchesInNetwork.get(di.networkid).contains(parentDescid)) 
					{
						// already there, skip
					} 
					else 
					{
						mapOfSwitchesInNetwork.get(di.networkid).add(parentDescid); // add switch to list
					}
				} 
				else 
				{
					ArrayList<Integer> list = new ArrayList<>();
					list.add(parentDescid);
					mapOfSwitchesInNetwork.put(di.networkid, list);
				}
			} 
			else 
			{
				// should not happen
				errorInfoIv.makeErrorWithMessage("isParentParentTopParent: Error, nwid of network should not be missing from map, = " + di.networkid);
				// assert error to fail test
				Assert.assertTrue(errorInfoIv.isOK());
			}
		}
		else
		{
			System.out.println("isParentParentTopParent: Device "+di.ipAddress+" has parent "+parentInfo.ipAddress+" which is not a switch");
		}
		boolean test = false;
		if (test)
		{
			return -1;  // not yet
		}
		
		if (mapOfNetworks.get(di.networkid).getTopParent().equals(parentInfo.ipAddress))
		{
			System.out.println("isParentParentTopParent: Device "+di.ipAddress+" has parent "+parentInfo.ipAddress+ " "+parentInfo.ipAddress+" which is the top parent "+
					parentInfo.ipAddress);
			return 0;  // device parent is top parent
		}

		// parent not top parent
		else
		{
			System.out.println("Device "+di.ipAddress+" has parent "+parentInfo.ipAddress+ " "+
					parentInfo.ipAddress+" which is NOT the top parent "
					+mapOfNetworks.get(di.networkid).getTopParent());
		}

		// Not at the top yet; the caller uses this parentid to pick the next device to climb from.
		return di.parentid;  // same as one passed in
	}
	
	/**
	 * get descid of the D type descriptor of direct parent
	 * @param dslIv
	 * @param childid
	 * @return descid of the D type parent, 0 if none was found
	 */
	public static int getDescidOfParentDrecord(DSLContext dslIv, int childid)
	{
		Desclink dlink = Desclink.DESCLINK;
		Result<Record1<Integer>> desclinkResult =
				dslIv.select(dlink.PARENT).from(dlink).where(dlink.CHILD.eq(Integer.valueOf(childid))).fetch();

		if (desclinkResult.isNotEmpty()) {
			// Only the first DESCLINK row is used, so a child with several parents follows
			// whichever row the query returns first.
			int parentIdOfDevice = desclinkResult.get(0).value1();
			Descriptor descriptor = Descriptor.DESCRIPTOR;
			Result<Record1<DescriptorDesctype>> dresult =
					dslIv.select(descriptor.DESCTYPE).from(descriptor).where(descriptor.DESCID.eq(parentIdOfDevice)).fetch();
					
			if (dresult.isNotEmpty()) {
				if (dresult.get(0).value1().getLiteral().equals("D"))
				{
					return parentIdOfDevice;
				}
				// go up one more 
				desclinkResult =
						dslIv.select(dlink.PARENT).from(dlink).where(dlink.CHILD.eq(Integer.valueOf(parentIdOfDevice))).fetch();
	
				if (desclinkResult.isNotEmpty()) {
					int grandparentId = desclinkResult.get(0).value1();
					dresult =
							dslIv.select(descriptor.DESCTYPE).from(descriptor).where(descriptor.DESCID.eq(grandparentId)).fetch();
					if (dresult.get(0).value1().getLiteral().equals("D"))
					{
						return grandparentId;
					}
					System.out.println("this is an issue, need to go higher");
					return 0;
				}
			}		
		}
		return 0;
	}
	
	private String makeNetworks(HashMap<Integer, ScanrangeInfo> mapOfNetworks)
	{
		StringBuilder sb = new StringBuilder();
		try
		{
			// With networks 5 and 9 this yields "INSERT INTO `network` VALUES
			// (1,1,'tbd',-1,0,0),(2,2,'tbd',-1,0,0);". Numbering follows HashMap order, not nwid.
			// Name stays "tbd" because only topParent and networkid are set.
			sb.append("INSERT INTO `network` VALUES ");
			int num = 1;
			for(Map.Entry<Integer, ScanrangeInfo>  entry : mapOfNetworks.entrySet() )
			{
				Integer nwid = entry.getKey();
				ScanrangeInfo sri = entry.getValue();
				sb.append("(");
				sb.append(num);
				sb.append(",");
				sb.append(num++);
				sb.append(",'");
				sb.append(sri.getName());
				sb.append("',");
				sb.append("-1");
				sb.append(",");
				sb.append("0");
				sb.append(",");
				sb.append("0");
				sb.append("),");
			}
			// Drops the trailing comma. On an empty map it drops the space after VALUES instead,
			// giving "INSERT INTO `network` VALUES;".
			sb.deleteCharAt(sb.length()-1);
			sb.append(";");
			sb.append(System.lineSeparator());			
		}
		catch (Exception e){ }
		
		return sb.toString();
	}
	
	

	/**
	 * Fields keep their defaults ("tbd", -1) unless set; here only topParent and networkid are
	 * ever set.
	 */
	private class ScanrangeInfo
	{
		private String name = "tbd";
		private String netmask = "tbd";
		private String topParent = "tbd";
		private int networkid = -1;
		
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getNetmask() {
			return netmask;
		}
		public void setNetmask(String netmask) {
			this.netmask = netmask;
		}
		public String getTopParent() {
			return topParent;
		}
		public void setTopParent(String topParent) {
			this.topParent = topParent;
		}
		public int getNetworkid() {
			return networkid;
		}
		public void setNetworkid(int networkid) {
			this.networkid = networkid;
		}

	
	
	}

}
