/*
 * Builds the JSON connection table for the browser from one jOOQ query. Each device descriptor is
 * inner-joined through desclink to its interface row, so a device with no linked interface row is
 * left out. Name and network are left-joined and may be null. A correlated subquery adds the
 * newest class-103 event time. A failure is stored in the error info of the same result object, so
 * the caller still gets JSON, holding any rows added before the failure.
 */
package com.torrodor.dsbsvr.helper;

import com.google.gson.Gson;
import com.torrodor.dsbsvr.model.ConnectionInfoData;
import com.torrodor.dsbsvr.model.ConnectionInfoInfo;
import com.torrodor.dsbsvr.utility.WbcUtilities;
import com.torrodor.jooq.intravue_generated.enums.DescriptorDesctype;
import com.torrodor.jooq.intravue_generated.tables.Desclink;
import com.torrodor.jooq.intravue_generated.tables.Descriptor;
import com.torrodor.jooq.intravue_generated.tables.Devicedesc;
import com.torrodor.jooq.intravue_generated.tables.Event;
import com.torrodor.jooq.intravue_generated.tables.Ifdesc;
import com.torrodor.jooq.intravue_generated.tables.Network;

import java.sql.Timestamp;
import java.util.ArrayList;

import org.apache.logging.log4j.Logger;
import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.Record;
import org.jooq.impl.DSL;
import org.jooq.types.UInteger;

public class ConnectionHelper {

	/**
	 * The connection state of each device (D descriptor) of the networks in nwList, [0] for all networks,
	 * keyed by the device descid: name, IP, network, connected (PingTime 0), verified and its last connect/disconnect event.
	 */
	public static String getConnectionDataJooq(DSLContext dsl, ArrayList<Integer> nwList, Logger logger) {
		ConnectionInfoInfo info = new ConnectionInfoInfo();
		Descriptor d = Descriptor.DESCRIPTOR;
		Desclink dl = Desclink.DESCLINK;
		Ifdesc ifd = Ifdesc.IFDESC;
		Devicedesc dd = Devicedesc.DEVICEDESC;
		Network n = Network.NETWORK;
		Event e = Event.EVENT;
		try {
			// A 0 anywhere in nwList drops the network filter. For example, [0, 4] reads every
			// network, not only network 4.
			Condition networks = nwList.contains(0) ? DSL.trueCondition() : d.NETWORKID.in(nwList);
			// The subquery column has no name of its own, so it is read back by position as
			// r.get(6), the seventh field. Adding or moving a field before it breaks that cast.
			for (Record r : dsl.select(d.DESCID, dd.NAME, ifd.IPADDRESS, n.NAME, ifd.PINGTIME, dd.VERIFIED,
						DSL.select(DSL.max(e.OCCURRED)).from(e).where(e.DESCID.eq(d.DESCID)).and(e.CLASS.eq(103)).asField())
					.from(d)
					.join(dl).on(dl.PARENT.eq(d.DESCID))
					.join(ifd).on(ifd.DESCID.eq(dl.CHILD))
					.leftJoin(dd).on(dd.DESCID.eq(d.DESCID))
					.leftJoin(n).on(n.NETWORKID.eq(d.NETWORKID))
					.where(d.DESCTYPE.eq(DescriptorDesctype.D)).and(networks)
					.fetch()) {
				// VERIFIED comes from a left join, so it can be null. Both null and 0 count as not
				// verified.
				Byte verified = r.get(dd.VERIFIED);
				// Rows share a key when one device links to several interfaces, so that device is
				// put once per such row under the same key. Connected is true only for a ping time
				// of exactly unsigned 0.
				info.getConnTable().put(String.valueOf(r.get(d.DESCID)), new ConnectionInfoData(r.get(d.DESCID), r.get(dd.NAME),
						r.get(ifd.IPADDRESS), r.get(n.NAME), UInteger.valueOf(0).equals(r.get(ifd.PINGTIME)),
						verified != null && verified != 0, (Timestamp) r.get(6)));
			}
		} catch (Exception ex) {
			info.getErrorInfo().makeErrorWithMessage("getConnectionDataJooq: Exception " + ex.getMessage());
			// At most 15 stack frames are logged under the stored error text.
			logger.error(WbcUtilities.getExceptionStackLines(info.getErrorInfo().getErrorText(), ex, 15));
		}
		return new Gson().toJson(info);
	}
}
