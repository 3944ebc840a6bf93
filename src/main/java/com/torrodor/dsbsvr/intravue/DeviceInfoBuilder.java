package com.torrodor.dsbsvr.intravue;

import com.torrodor.dsbsvr.utility.WbcUtilities;
import com.torrodor.intravue.DeviceInfo;
import com.torrodor.ivdbanalyze.PortInfo;
import com.torrodor.jooq.intravue_generated.enums.DescriptorDesctype;
import com.torrodor.jooq.intravue_generated.tables.Adjthr;
import com.torrodor.jooq.intravue_generated.tables.Desclink;
import com.torrodor.jooq.intravue_generated.tables.Descriptor;
import com.torrodor.jooq.intravue_generated.tables.Devicedesc;
import com.torrodor.jooq.intravue_generated.tables.Deviceview;
import com.torrodor.jooq.intravue_generated.tables.Ifdesc;
import com.torrodor.jooq.intravue_generated.tables.Portdesc;
import com.torrodor.jooq.intravue_generated.tables.Properties;
import com.torrodor.jooq.intravue_generated.tables.Threshold;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.logging.log4j.Logger;
import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.Record1;
import org.jooq.Record2;
import org.jooq.Record3;
import org.jooq.Record5;
import org.jooq.Record6;
import org.jooq.Record9;
import org.jooq.Result;
import org.jooq.impl.EnumConverter;
import org.jooq.types.UInteger;

/**
 * Builds DeviceInfo entries keyed by parent descriptor id from interface rows, then enriches each
 * entry with device, view, threshold, port and KPI data.
 */
public class DeviceInfoBuilder 
{
	private  enum DESCTYPES 
	{
		D,
		P,
		IF
	};
	
	private static class DesctypeConverter extends EnumConverter<String, DESCTYPES> 
	{

		public DesctypeConverter() 
		{
			super(String.class, DESCTYPES.class);
		}	
	}
	
	public static HashMap <Integer,DeviceInfo> getDeviceInfo( DSLContext dsl, boolean printDeviceInfo, Logger logger )
	{
		HashMap <Integer,DeviceInfo> diMap = new HashMap <Integer,DeviceInfo>();
		
		Ifdesc ifdesc = Ifdesc.IFDESC;
		Desclink desclink = Desclink.DESCLINK;
		Descriptor tor = Descriptor.DESCRIPTOR;
		Devicedesc dd = Devicedesc.DEVICEDESC;
		Deviceview dv = Deviceview.DEVICEVIEW;
		Threshold thr = Threshold.THRESHOLD;
		Adjthr adj = Adjthr.ADJTHR;
		Portdesc pd = Portdesc.PORTDESC;
		
		try
		{
			//we might get multiple child records for each parent device; the last one read for a parent is kept
			Byte wasPinged   = Byte.valueOf("1");
			Result<Record9<Integer, Integer, String, DescriptorDesctype, Integer,String,String,UInteger,Byte>> results = dsl.select(
					ifdesc.DESCID, desclink.PARENT, ifdesc.IPADDRESS,tor.DESCTYPE, tor.NETWORKID, ifdesc.MACADDRESS,ifdesc.NETMASK,
					ifdesc.PINGTIME,ifdesc.IFWASPINGED
					).from(
					ifdesc).join(desclink).on( desclink.CHILD.eq( ifdesc.DESCID )).join( tor ).on( tor.DESCID.eq( desclink.PARENT )).where(
					ifdesc.IFWASPINGED.equal(wasPinged).or( ifdesc.IPADDRESS.eq("Unresolved")).
					  or( ifdesc.IPADDRESS.startsWith("n/a") ).
							  or( ifdesc.IPADDRESS.contains("-"))
							).fetch();
		
			for ( Record9<Integer, Integer, String, DescriptorDesctype, Integer,String,String,UInteger,Byte> result : results)
			{
				DeviceInfo di =  new DeviceInfo( result.value3(), result.value6(), result.value7(), result.value5(), result.value1(),result.value2() );
				DescriptorDesctype desctype = result.value4();
				if ( result.value8() ==  UInteger.valueOf(0))
					di.connected = true;
				if ( result.value9() ==  Byte.valueOf("1") )
						di.ifWasPinged = true;
				
				// Keyed by parent, so when a parent has several interfaces the last row read
				// replaces the earlier ones.
				diMap.put(result.value2(), di );
			}
			
			//populate device info for parents that were put in into the map
			getDeviceInfoFromChildMap(dsl, printDeviceInfo, diMap, logger); 
		} catch (Exception e1)
		{
			// Any failure is logged and whatever the map already holds is still returned.
			logger.error( WbcUtilities.getExceptionStackLines( "getDeviceInfo: Exception :" + e1.getMessage(), e1, 15 ) );
		}
		
		return diMap;
	}
	
	/**
	 * No try here, so a failing query reaches the caller, unlike getDeviceInfo.
	 */
	public static HashMap <Integer,DeviceInfo> getDeviceInfoForList( DSLContext dsl, boolean printDeviceInfo, ArrayList<Integer> childids, Logger logger )
	{
		HashMap <Integer,DeviceInfo> diMap = new HashMap <Integer,DeviceInfo>();
		
		Ifdesc ifdesc = Ifdesc.IFDESC;
		Desclink desclink = Desclink.DESCLINK;
		Descriptor tor = Descriptor.DESCRIPTOR;
		
		//we might get multiple child records for each parent device; the last one read for a parent is kept
		Result<Record9<Integer, Integer, String, DescriptorDesctype, Integer,String,String,UInteger,Byte>> results = dsl.select(
				ifdesc.DESCID, desclink.PARENT, ifdesc.IPADDRESS,tor.DESCTYPE, tor.NETWORKID, ifdesc.MACADDRESS,ifdesc.NETMASK,
				ifdesc.PINGTIME,ifdesc.IFWASPINGED
				).from(
				ifdesc).join(desclink).on( desclink.CHILD.eq( ifdesc.DESCID )).join( tor ).on( tor.DESCID.eq( desclink.PARENT )).where(
				ifdesc.DESCID.in(childids)
						).fetch();
	
		for ( Record9<Integer, Integer, String, DescriptorDesctype, Integer,String,String,UInteger,Byte> result : results)
		{
			DeviceInfo di =  new DeviceInfo( result.value3(), result.value6(), result.value7(), result.value5(), result.value1(),result.value2() );
			DescriptorDesctype desctype = result.value4();
			if ( result.value8() ==  UInteger.valueOf(0))
				di.connected = true;
			if ( result.value9() ==  Byte.valueOf("1") )
					di.ifWasPinged = true;
			
			diMap.put(result.value2(), di );
		}
		
		//populate device info for parents that were put in into the map
		getDeviceInfoFromChildMap(dsl, printDeviceInfo, diMap,logger); 
		
		return diMap;
	}
	
	/**
	 * Only updates the values already in diMap and never adds or removes keys, so the key iterator
	 * below stays valid.
	 */
	private static void getDeviceInfoFromChildMap( DSLContext dsl, boolean printDeviceInfo, HashMap <Integer,DeviceInfo> diMap , Logger logger)
	{
		Ifdesc ifdesc = Ifdesc.IFDESC;
		Desclink desclink = Desclink.DESCLINK;
		Descriptor tor = Descriptor.DESCRIPTOR;
		Devicedesc dd = Devicedesc.DEVICEDESC;
		Deviceview dv = Deviceview.DEVICEVIEW;
		Threshold thr = Threshold.THRESHOLD;
		Adjthr adj = Adjthr.ADJTHR;
		Portdesc pd = Portdesc.PORTDESC;

		Iterator<Integer> it = diMap.keySet().iterator();
		//loop through elements in the received device info map
		int noBwCount = 0;
		try
		{
			while (it.hasNext())
			{
				Integer parent = it.next();  //this is the descID field of the parent record
				DeviceInfo di = diMap.get(parent );
	
				Result<Record6<String, Byte, Byte, Byte, String, String>> ddResults = dsl.select(dd.NAME, dd.VERIFIED, dd.AUTOCONNECT,
						dd.ISWIRELESS, dd.LOCATION, dd.DESCRIPTION).from( dd ).where(dd.DESCID.equal(di.parentid)).fetch();
				if (ddResults.isNotEmpty())
				{
					// Only the first devicedesc row for the parent is used.
					Record6<String, Byte, Byte, Byte, String, String> record = ddResults.get(0);
					String name = record.value1(); 
					if( name.equals("no name"))  //shouldn't be hard coded!
						name="";
					di.setName(name);
					if (record.value2() != Byte.valueOf("0"))
						di.verified = true;
					//get autoconnect for the device.  Can be set to false for wireless hotspots.
					if (record.value3() != Byte.valueOf("0"))
						di.autoConnect = true;
					//get wireless hotspot flag
					if (record.value4() != Byte.valueOf("0"))
						di.isWAP = true;
					//get loc and desc
					di.location = record.value5();
					di.description = record.value6();
				}
	
				Result<Record3<Integer, String, String>> betterResults = dsl.select( dv.VIEWID, dv.VIEWNAME, dv.THUMBNAILNAME).from( dv ).join( dd).on(
						dd.DEVICEID.eq( dv.DEVICEID)).where( dd.DESCID.eq(di.parentid)).fetch();
				for (Record3<Integer, String, String> viewResults : betterResults)
				{
					int viewid = viewResults.value1();
					String name = viewResults.value2();
					// View id 1 supplies the thumbnail file name rather than a user-defined label.
					if (viewid == 1) //thumbnail is a special case
					{
						String thumbnail = viewResults.value3();
						di.thumbnail = thumbnail;
					} else if (viewid == DeviceInfo.UD1_NAME )
					{
						di.setUdName(1,name);
					} else if (viewid == DeviceInfo.UD2_NAME )
					{
						di.setUdName(2,name);
					} else if (viewid == DeviceInfo.UD3_NAME )
					{
						di.setUdName(3,name);
					} else if (viewid == DeviceInfo.UD4_NAME )
					{
						di.setUdName(4,name);
					} else if (viewid == DeviceInfo.UD5_NAME )
					{
						// UD5 also becomes vendorName, and a null or empty name is stored as "".
						String vendorname = "";
						if ( name != null && !name.isEmpty() )
						{
							di.setUdName(5,name);
							vendorname = name;
						} else
							di.setUdName(5,"");
						di.vendorName = vendorname;
					} else if (viewid == DeviceInfo.UD6_NAME )
					{
						di.setUdName(6,name);
					}
				}
	
				//get the port or ip device tids.  If its a parent switch they will be null, if the upstream device is a parent switch, they will not
				Result<Record2<Integer, Byte>> thrResults = dsl.select( thr.THRESHID, adj.TPL ).from( thr ).join( adj ).on(adj.THRESHID.eq(thr.THRESHID) ).where(thr.DESCID.equal(di.childid)).fetch();
				// TPL 7 sets childPingTid and TPL 5 sets childBwTid. If several rows share a TPL,
				// the last one wins.
				for ( Record2<Integer, Byte> thrResult : thrResults)
				{
					if ( thrResult.value2().equals( Byte.decode("7")))
						di.childPingTid = thrResult.value1();
					if ( thrResult.value2().equals(Byte.decode( "5")))
						di.childBwTid = thrResult.value1();
	
				}
				
				Result<Record5<Integer,UInteger,Byte,Integer,UInteger>> swResults = dsl.select(  tor.DESCID, pd.PORTNO, pd.ISUPLINKPORT, thr.THRESHID, pd.SPEED).from( pd).join( desclink).on( desclink.CHILD.eq(pd.DESCID)).join( tor).on(tor.DESCID.eq(pd.DESCID)).join(thr).on(thr.DESCID.eq(pd.DESCID)).where(desclink.PARENT.eq( di.parentid)).and(desclink.CHILD.eq(tor.DESCID)).and(tor.DESCTYPE.eq( DescriptorDesctype.Port)).fetch();
	
				for ( Record5<Integer,UInteger,Byte,Integer,UInteger> swResult : swResults) 
				{
					//get values to add the port to current devices port list  
					int descid = swResult.value1(); // tor.DESCID
					UInteger portno = swResult.value2();
					Byte isuplink = swResult.value3();
					int threshid = swResult.value4();
					UInteger speed = swResult.value5();
					di.ports.add( new PortInfo( descid, portno.intValue(), threshid, speed.intValue(), isuplink.byteValue()));
					// A single uplink port is enough to mark the device as a switch.
					if ( isuplink.byteValue() != 0)
						di.isSwitch = true;
				}
				
				//get the parent port id if there is one.  If its a switch or router it will be zero
				Result<Record2<Integer, DescriptorDesctype>> portResults = dsl.select( desclink.PARENT, tor.DESCTYPE).from( desclink ).join( tor ).on(
						tor.DESCID.eq( desclink.PARENT)).where(desclink.CHILD.equal( di.parentid)).fetch();
				for ( Record2<Integer, DescriptorDesctype> result : portResults)
				{
					// Only a Port-type parent sets parentPortId, so a switch or router parent
					// leaves it unchanged.
					if ( result.value2().equals( DescriptorDesctype.Port ))
					{
						di.parentPortId = result.value1();
					} 
				}
	
				if ( di.parentPortId != 0)
				{
					//we have a parent port id, get its id and bandwidth if known
					Result<Record1<Integer>> thrResults2 = dsl.select( thr.THRESHID).from( thr).where(
							thr.DESCID.equal( di.parentPortId)).fetch();
					if ( thrResults2.isNotEmpty())
						di.parentPortBwTid = (int) thrResults2.getValue(0, 0);
				}
	
				//if there are devices connected downstream to this switch (uplink port), monitor that link to flag connection lost
				Result<Record1<Integer>> thrResults3 = dsl.select(  thr.THRESHID).from(   thr ).join( desclink).on(desclink.PARENT.equal( di.parentid)).join(
						pd).on( pd.DESCID.eq( desclink.CHILD)).join( tor).on(tor.DESCID.eq( pd.DESCID)).where( pd.ISUPLINKPORT.eq(Byte.valueOf("1"))).and(thr.DESCID.eq(pd.DESCID)).fetch();
				if( thrResults3.isNotEmpty()) 
				{
					//not every switch is going to be in collector groups, so dont nec. expect bw thr id to be found in the upstream link
					di.switchUplinkBwTid = (int) thrResults3.getValue(0, 0);
				}
		
				if ( di.parentid != 0 )
				{
					//it is probably back down hanging from a port on a switch in a group connected up to a router
					//get the parent of the parent, and see if its a switch.  If it is get its uplink port id.
					Desclink dl2 = Desclink.DESCLINK.as("dl2");
					// dl2 links di.parentid to its parent, and desclink goes one level higher, so
					// column 0 is two links above di.parentid.
					Result<Record2<Integer,Integer>> pResults = dsl.select( desclink.PARENT, dl2.PARENT).from( desclink ).join(
							dl2).on( dl2.CHILD.equal( di.parentid)).where(desclink.CHILD.eq(dl2.PARENT)).fetch();
					if( pResults.isNotEmpty()) 
					{
						// save parent id of parent switch of uplink port
						int parent2 = (int) pResults.getValue( 0, 0);    
						// get id of the bandwidth tid of the parent sw
						Result<Record1<Integer>> swResults2 = dsl.select( thr.THRESHID).from( thr ).join( pd).on( pd.DESCID.eq( thr.DESCID)).join( desclink).on(
								desclink.CHILD.eq( pd.DESCID)).where( desclink.PARENT.eq( parent2)).and( pd.ISUPLINKPORT.eq(Byte.valueOf("1"))).fetch();
						if ( swResults2.isNotEmpty())
							di.switchUplinkBwTid = swResults2.get(0).value1();   
						//flag this ipDevice as being upstream from a wireless access point, and so is a wirelessdevice
						DeviceInfo parentDi =  diMap.get(parent2);
						// parent2 is only in the map if it had a matching interface row itself, so
						// otherwise the wireless flag stays unset.
						if ( parentDi != null)
						{
							if ( parentDi.isWAP )
							{
								di.isWirelessDevice = true;
							}
						}
					}
				}
				//get speed value
				int bwTid = 0;
				// Prefers the parent port's bandwidth threshold and falls back to the child's.
				// With neither, the speed is left untouched.
				if ( di.parentPortBwTid != 0)
					bwTid = di.parentPortBwTid;
				else
					bwTid = di.childBwTid;
				
				int DIVISOR_FOR_SPEED = 1000;
				if ( bwTid != 0 )
				{
					// fetchOne throws if a threshold has more than one adjthr row, which ends the
					// whole loop through the outer catch.
					Record1<Double> speedResult = dsl.select( adj.SPEED ).from( adj).where(adj.THRESHID.equal(bwTid)).fetchOne();
					if (speedResult != null && speedResult.size() > 0 )
					{
						Double dspeed = speedResult.value1();
						// Divides by 1000 and truncates, so 100000000.0 gives 100000 and 999.0
						// gives 0.
						int speedKbs = (int) (dspeed / DIVISOR_FOR_SPEED);   //this should be a long
						di.setSpeed(speedKbs);
					}
					else
						di.setSpeed( 0L);
				}
			
				/**
				 * get the KPI code from the properties table and assign the critical KPI based on the IV KPI code
				 */
				Properties props = Properties.PROPERTIES;
				// Looks up the critical KPI stored under refname "pki" for this parent and uses
				// the first row.
				Result<Record1<String>> kpiresult = dsl.select( props.VALUE ).from( props ).where( props.REFID.eq( di.parentid )).and( props.REFNAME.eq("pki")).and( props.NAME.eq("critical") ).fetch();
				if (kpiresult.isNotEmpty() )
				{
					String skpi = kpiresult.get(0).value1();
					// Accepts only an optional minus sign followed by digits, so "12a" becomes
					// KPI_UNKNOWN. A digit string beyond int range still throws here.
					if ( skpi.matches("-?\\d+") )
					{
						di.setCriticalType( Integer.parseInt(skpi));
					} else
					{
						logger.warn( "bad string for pki critical in properties = " + skpi );
						di.setCriticalType( DeviceInfo.KPI_UNKNOWN );
					}
				} else
				{
					di.setCriticalType( DeviceInfo.KPI_UNKNOWN );
				}
					
				if ( printDeviceInfo )
					logger.info( di.ipAddress + "  " + di.toInfoString() );
			}
			
		} catch(Exception e1)
		{
			// One failing device stops the loop. Entries visited earlier keep their enrichment,
			// and later ones keep only what the interface query set.
			logger.error( WbcUtilities.getExceptionStackLines( "getDeviceInfoFromChildMap: Exception :" + e1.getMessage(), e1,15) );
		}
	}
	
}
