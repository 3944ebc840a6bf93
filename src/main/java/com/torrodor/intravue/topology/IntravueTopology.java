/*
 * Loads the Intravue network and descriptor hierarchy from MySQL in two separate ways.
 * scanTopology runs plain JDBC queries that fill three instance tables: the network list, descid
 * to ChildInfo, and parent descid to child descids. The getters and lookup methods only read those
 * tables, so they return empty results until a scan has run. The static getTopology uses jOOQ to
 * build a per-network map of parent descid to child descids from top-level links and
 * device-to-device links, then links parents to their own parents. getTopologyPairs flattens that
 * map into ParentChild pairs, and makeNetworkMap groups a DeviceInfo map by network id.
 */
package com.torrodor.intravue.topology;

import com.torrodor.dashboard2dto.browser.ParentChild;
import com.torrodor.intravue.ChildInfo;
import com.torrodor.intravue.DeviceInfo;
import com.torrodor.jooq.intravue_generated.enums.DescriptorDesctype;
import com.torrodor.jooq.intravue_generated.tables.Desclink;
import com.torrodor.jooq.intravue_generated.tables.Descriptor;
import com.torrodor.jooq.intravue_generated.tables.Ifdesc;
import com.torrodor.mysql.MysqlConnection;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import org.jooq.DSLContext;
import org.jooq.Record3;
import org.jooq.Result;
import org.jooq.impl.EnumConverter;

public class IntravueTopology {

  /**
   * Filled by scanTopology, one entry per network row in NetworkId order; nothing clears it, so a
   * second scan appends the rows again.
   */
  private final ArrayList<IntravueNetworkInfo> networks = new ArrayList<>();
  private final Hashtable<Integer, ChildInfo> childInfoTable = new Hashtable<>();   // descid -> its descriptor
  /**
   * The raw lists hold Integer descids. Descriptors with no desclink row sit under key 0, because
   * getInt reads SQL NULL as 0.
   */
  private final Hashtable<Integer, ArrayList> childrensTable = new Hashtable<>();   // parent descid -> child descids

  /**
   * Read the networks and every descriptor with its parent link from the database.
   */
  public void scanTopology (MysqlConnection conn) throws SQLException {
    try (Statement stmt = conn.createStatement()) {
      // The LEFT JOIN keeps networks that have no scanrange; their MIN(TopParent) is NULL, so
      // getString hands null to IntravueNetworkInfo.
      ResultSet rs = stmt.executeQuery("SELECT n.NetworkId, n.Name, MIN(sr.TopParent) FROM network AS n "
              + "LEFT JOIN scanrange AS sr ON sr.NetworkId = n.NetworkId GROUP BY n.NetworkId, n.Name ORDER BY n.NetworkId");
      while (rs.next()) {
        networks.add(new IntravueNetworkInfo(rs.getInt(1), rs.getString(2), rs.getString(3)));
      }
      rs.close();

      // A descriptor with several desclink parents yields several rows. The later put replaces its
      // ChildInfo, but each row still adds the id under its own parent.
      rs = stmt.executeQuery("SELECT d.DescId, dl.Parent, d.NetworkId, d.DescType, pd.IsUplinkPort, dd.name FROM descriptor AS d "
              + "LEFT JOIN desclink AS dl ON dl.Child = d.DescId LEFT JOIN portdesc AS pd ON pd.DescId = d.DescId "
              + "LEFT JOIN devicedesc AS dd ON dd.DescId = d.DescId");
      while (rs.next()) {
        String desctype = rs.getString(4);
        // Any other DescType, including NULL, is treated as a device.
        int type = "Port".equals(desctype) ? ChildInfo.TYPE_PORT : "If".equals(desctype) ? ChildInfo.TYPE_IF : ChildInfo.TYPE_DEVICE;
        ChildInfo ci = new ChildInfo(rs.getInt(1), rs.getInt(2), rs.getInt(3), type);
        // Non-port rows have no portdesc match, so IsUplinkPort reads as 0 and the flag is false.
        ci.isUplinkPort = rs.getInt(5) != 0;
        // Only descriptors with a devicedesc row get a name; the others keep whatever ChildInfo
        // sets by default.
        if (rs.getString(6) != null) {
          ci.name = rs.getString(6);
        }
        childInfoTable.put(ci.descid, ci);
        childrensTable.computeIfAbsent(ci.parent, k -> new ArrayList<Integer>()).add(ci.descid);
      }
      rs.close();
    }
  }

  /**
   * Returns the live list, not a copy, so changes made by callers show up here too; the same holds
   * for the two table getters below.
   */
  public ArrayList<IntravueNetworkInfo> getIntravueNetworks () {
    return networks;
  }

  public Hashtable<Integer, ChildInfo> getChildInfoTable () {
    return childInfoTable;
  }

  public Hashtable<Integer, ArrayList> getChildrensTable () {
    return childrensTable;
  }

  // the devices (D descriptors) of a network
  public ArrayList<ChildInfo> getDevicesInNetwork (int networkId) {
    ArrayList<ChildInfo> devices = new ArrayList<>();
    // Linear pass over every descriptor on each call; the result order follows Hashtable
    // iteration, not descid.
    for (ChildInfo ci : childInfoTable.values()) {
      if (ci.networkId == networkId && ci.iType == ChildInfo.TYPE_DEVICE) {
        devices.add(ci);
      }
    }
    return devices;
  }

  // the children of a descriptor, empty when it has none
  public ArrayList<ChildInfo> getChildrenOfDescid (int descid) {
    ArrayList<ChildInfo> children = new ArrayList<>();
    ArrayList ids = childrensTable.get(descid);
    if (ids != null) {
      for (Object id : ids) {
        children.add(childInfoTable.get(id));
      }
    }
    return children;
  }


  /**
   * Looks at the device info HashMap, and creates a HashMap with each networkid as a key and the list of device ids in that networkid as value
   */
  public static HashMap<Integer, ArrayList<Integer>> makeNetworkMap (HashMap<Integer, DeviceInfo> deviceInfoHashMap){
    HashMap<Integer, ArrayList<Integer>> nwmap = new HashMap<>();

    // Descids are unique keys, so each appears in exactly one list. Example: {5→network 1,
    // 7→network 1, 9→network 2} gives {1:[5,7], 2:[9]}, with list order following HashMap
    // iteration.
    for (Integer descid : deviceInfoHashMap.keySet()){
      DeviceInfo di = deviceInfoHashMap.get(descid);
      int nwid = di.networkid;

      if (nwmap.containsKey(nwid)){
        nwmap.get(nwid).add(descid);
      }
      else{
        ArrayList<Integer> devices = new ArrayList<Integer>();
        devices.add(descid);
        nwmap.put(nwid, devices);
      }
    }
    return nwmap;
  }


  private static enum  DESCTYPES {
    D,
    P,
    IF
  }

  private static class DesctypeConverter extends EnumConverter<String,DESCTYPES> {
    public DesctypeConverter() {
      super(String.class, DESCTYPES.class);
    }
  }

  /**
   * Build the network map and traverse it making a list of parent/child pairs.
   */
  public static ArrayList<ParentChild> getTopologyPairs (DSLContext dsl){

    ArrayList<ParentChild> pcList = new ArrayList<>();
    // All querying happens in getTopology; this method only flattens the nested map.
    HashMap<Integer, HashMap<Integer, ArrayList<Integer>>> topoMap = getTopology(dsl);

    for (Integer networkId : topoMap.keySet()){
      HashMap<Integer, ArrayList<Integer>> parentList = topoMap.get(networkId);

      for (Integer parentDescid : parentList.keySet()){
        ArrayList<Integer> childList = parentList.get(parentDescid);

        for (Integer childDescid: childList){
          // Gives one pair per list entry, so repeated child ids become repeated pairs. Example:
          // network 2 with {10:[11,12]} gives (10,11) and (10,12).
          pcList.add(new ParentChild(parentDescid, childDescid));
        }
      }
    }
    return pcList;
  }


  // Builds a map of networkid -> (parent descid -> list of child descids)
  public static HashMap<Integer, HashMap<Integer, ArrayList<Integer>>> getTopology (DSLContext dsl){

    HashMap<Integer, HashMap<Integer, ArrayList<Integer>>> topoMap = new HashMap<>();

    // Aliases are needed because desclink and descriptor are each joined to themselves. The first
    // query takes every link whose parent is descid 1, except child 3, and tags it with the
    // child's network id.
    Desclink dl1 = Desclink.DESCLINK.as("dl1");
    Desclink dl2 = Desclink.DESCLINK.as("dl2");
    Desclink dl3 = Desclink.DESCLINK.as("dl3");
    Descriptor tor1 = Descriptor.DESCRIPTOR.as("tor1");
    Descriptor tor2 = Descriptor.DESCRIPTOR.as("tor2");
    Ifdesc ifd = Ifdesc.IFDESC.as("ifd");

    // for top-level devices
    Result<Record3<Integer,Integer,Integer>> topRecords = dsl.select(dl1.PARENT, dl1.CHILD, tor1.NETWORKID)
            .from(dl1)
            .join (tor1).on(dl1.CHILD.eq(tor1.DESCID))
            .where(dl1.PARENT.eq(1))
            .and(dl1.CHILD.notEqual(3))
            .fetch();

    // The debug flags are local constants set to false, so their prints never run.
    boolean debug3 = false;
    for (Record3<Integer,Integer,Integer> topRecord : topRecords){
      // Unboxing a NULL NETWORKID here would throw a NullPointerException; ids below 1 are dropped
      // from every part of the map.
      int nwid = topRecord.value3();
      if (nwid < 1) // dont map networkids < 1
        continue;

      int parentDevice = topRecord.value1();
      int childDevice = topRecord.value2();
      // The same insert-or-append pattern is used for the second query below. It creates the
      // network map and child list on first use and appends after that.
      if (topoMap.containsKey(nwid)){
        HashMap<Integer, ArrayList<Integer>> networkMap = topoMap.get(nwid);
        if (networkMap.containsKey(parentDevice)){
          networkMap.get(parentDevice).add(childDevice);
        }
        else{
          ArrayList<Integer> children = new ArrayList<>();
          children.add(childDevice);
          networkMap.put(parentDevice, children);
        }
      }
      else{
        // no map at all, make a new children list and save here
        HashMap<Integer, ArrayList<Integer>> networkMap = new HashMap<>();
        ArrayList<Integer> children = new ArrayList<>();
        children.add(childDevice);
        networkMap.put(parentDevice, children);
        topoMap.put(nwid, networkMap);
        if (debug3)
           System.out.println("Adding network parents, added parent " + parentDevice + " with child " + childDevice);
      }

    }

    // device-to-device links where the child device has a pinged, unresolved or n/a interface
    Result<Record3<Integer,Integer,Integer>> records = dsl.select(dl1.PARENT, dl2.CHILD, tor1.NETWORKID)
            .from(dl1)
            .join(tor1).on(dl1.PARENT.eq(tor1.DESCID))
            .join(dl2).on(dl2.PARENT.eq(dl1.CHILD))
            .join(tor2).on(dl2.CHILD.eq(tor2.DESCID))
            .join(dl3).on(dl3.PARENT.eq(dl2.CHILD))
            .join(ifd).on(ifd.DESCID.eq(dl3.CHILD))
            .where(tor1.DESCTYPE.equal(DescriptorDesctype.D))
            .and (tor2.DESCTYPE.equal(DescriptorDesctype.D))
            .and(ifd.IFWASPINGED.eq(Byte.valueOf("1")).or(ifd.IPADDRESS.eq("Unresolved")).or(ifd.IPADDRESS.startsWith("n/a")))
            .orderBy(dl1.PARENT.asc())
            .fetch();


    // create a child to parent map

    boolean debug1 = false;


    // The second query pairs a device with a device two links below it, through one middle
    // descriptor. It keeps only child devices that have an interface that was pinged, is
    // "Unresolved", or starts with "n/a", and it uses the parent's network id. Rows come ordered
    // by parent ascending, so this map keeps the lowest parent for each child. Example: rows (4,9)
    // and (6,9) store 9→4 and only print a warning for 6.
    HashMap <Integer, Integer> child2ParentMap = new HashMap<>();
    for (Record3<Integer,Integer,Integer> record : records){

      int nwid = record.value3();
      if (nwid < 1) // dont map networkids < 1
        continue;

      int parentDevice = record.value1();
      int childDevice = record.value2();


      if (child2ParentMap.containsKey(childDevice)){
        System.out.println ("getTopology: child " + childDevice + " has more than one parent !!!!");
      }
      else{
        child2ParentMap.put(childDevice, parentDevice);

      }
    }

    if (debug1){
      for (Integer child : child2ParentMap.keySet()){
        System.out.println("Child " + child + " has parent " + child2ParentMap.get(child));
      }
    }


    boolean debug2 = false;
    // Unlike child2ParentMap, this pass adds every row. A child with two matching interfaces is
    // listed twice under the same parent, and a child with two parents appears under both.
    for (Record3<Integer,Integer,Integer> record : records) {

      int nwid = record.value3();
      if (nwid < 1) // dont map networkids < 1
        continue;

      int parentDevice = record.value1();
      int childDevice = record.value2();

      if (debug2)
        System.out.println("DEBUG: parent " + parentDevice + " child " + childDevice);

      if (topoMap.containsKey(nwid)){
        HashMap<Integer, ArrayList<Integer>> networkMap = topoMap.get(nwid);
        if ( networkMap.containsKey(parentDevice)) {
          networkMap.get(parentDevice).add(childDevice);
        }
        else{
          ArrayList<Integer> children = new ArrayList<>();
          children.add(childDevice);
          networkMap.put(parentDevice, children);
        }
      }
      else{// no map at all, make a new children list and save here too
        HashMap<Integer, ArrayList<Integer>> networkMap = new HashMap<>();
        ArrayList<Integer> children = new ArrayList<>();
        children.add(childDevice);
        networkMap.put(parentDevice, children);
        topoMap.put(nwid, networkMap);
      }
    }

    boolean debug5 = false;
    // next, we will add in the parents for each of the parents-with-children, so that when if a top-level parent has no ip address, we
    // can still connect it, if the child has an ip address.
    for (Integer nwid : topoMap.keySet()){

      HashMap<Integer, ArrayList<Integer>> parentsMap = topoMap.get(nwid);

      for (Integer parentWithChildren : parentsMap.keySet()){

        if (debug5)
          System.out.println ("Adding parents, parentWithChildren " + parentWithChildren);

        // A parent that is also a known child gets attached to its own parent, but only when that
        // parent already has a child list in the same network map. Example: in network 1, {4:[12],
        // 9:[15]} with 9→4 becomes 4:[12,9]; if 4 had no list in network 1, nothing changes.
        if (child2ParentMap.containsKey(parentWithChildren)){
          int parentOfParent = child2ParentMap.get(parentWithChildren);

          if (debug5)
            System.out.println ("parentWithChildren " + parentWithChildren + " has parent " + parentOfParent);

          // ensure the parent is in this same network
          if (parentsMap.containsKey(parentOfParent)){

            ArrayList<Integer> children = parentsMap.get(parentOfParent);
            // The contains check stops duplicates. Only child lists change, never the key set, so
            // changing them while iterating keySet does not fail.
            if (children.contains(parentWithChildren)){
              if (debug5)
                System.out.println ("parent of parent already in children");
            }

            else {
              children.add(parentWithChildren);
              if (debug5)
                System.out.println ("parent of parent added to children");
            }
          }
          else{
            if (debug5){
              System.out.println ("parentsMap does not have parentOfParent " + parentOfParent);
            }
          }
        }
      }
    }

    // Networks appear only if at least one link survived the network-id filter, so callers must
    // handle a missing network key.
    return topoMap;
  }
}
