-- The tables of IntraVUE's database `intravue` that ivDashboard reads and writes,
-- with only the columns the code uses. jOOQ classes are generated from this file.
CREATE TABLE aamarker (dummy INT);
CREATE TABLE zzmarker (dummy INT);
CREATE TABLE adjthr (
  threshid INT NOT NULL PRIMARY KEY,
  tpl TINYINT,
  sampleno INT,
  v1thr DOUBLE,
  v2thr DOUBLE,
  speed DOUBLE
);
CREATE TABLE adjthrsample (
  threshid INT NOT NULL,
  sampleno INT NOT NULL,
  v1 DOUBLE,
  v2 DOUBLE,
  v1pk DOUBLE,
  v2pk DOUBLE,
  PRIMARY KEY (threshid, sampleno)
);
CREATE TABLE descriptor (
  DescId INT NOT NULL PRIMARY KEY,
  NetworkId INT,
  Type INT,
  DescType ENUM('D','If','Port')
);
CREATE TABLE desclink (
  LinkId INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  Parent INT,
  Child INT
);
CREATE TABLE devicedesc (
  DeviceId INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  DescId INT,
  name VARCHAR(255) DEFAULT '',
  description VARCHAR(255) DEFAULT '',
  location VARCHAR(255) DEFAULT '',
  AutoConnect TINYINT DEFAULT 0,
  IsWireless TINYINT DEFAULT 0,
  Verified TINYINT DEFAULT 0
);
CREATE TABLE deviceview (
  ViewId INT NOT NULL,
  DeviceId INT NOT NULL,
  viewname VARCHAR(255),
  thumbnailname VARCHAR(255),
  PRIMARY KEY (ViewId, DeviceId)
);
CREATE TABLE event (
  EventId INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  DescId INT,
  Occurred DATETIME,
  IpAddress VARCHAR(64),
  Description VARCHAR(1024),
  Type INT,
  Class INT,
  eventtime INT
);
CREATE TABLE ifdesc (
  IfId INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  DescId INT,
  IpAddress VARCHAR(64),
  NetMask VARCHAR(64),
  MacAddress VARCHAR(64),
  IfWasPinged TINYINT DEFAULT 0,
  PingTime INT UNSIGNED DEFAULT 0
);
CREATE TABLE modification (
  mod_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  command VARCHAR(255),
  parent INT UNSIGNED,
  child INT UNSIGNED,
  mod_time TIMESTAMP NULL
);
CREATE TABLE network (
  NwId INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  NetworkId INT,
  Name VARCHAR(255)
);
CREATE TABLE portdesc (
  PortId INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  DescId INT,
  Speed INT UNSIGNED,
  PortNo INT UNSIGNED,
  IfIndex INT UNSIGNED,
  IsUplinkPort TINYINT DEFAULT 0
);
CREATE TABLE portdetails (
  descid INT,
  ifindex INT UNSIGNED,
  ifdesc VARCHAR(255)
);
CREATE TABLE properties (
  PropId INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  RefType VARCHAR(32),
  RefId INT,
  refname VARCHAR(64),
  name VARCHAR(255),
  value VARCHAR(1024)
);
CREATE TABLE scanrange (
  NetworkId INT,
  IpAddressFrom VARCHAR(64),
  IpAddressTo VARCHAR(64),
  TopParent VARCHAR(64)
);
CREATE TABLE threshold (
  ThreshId INT NOT NULL PRIMARY KEY,
  DescId INT
);
CREATE TABLE strings (
  rowindex INT NOT NULL PRIMARY KEY,
  string VARCHAR(1024)
);
