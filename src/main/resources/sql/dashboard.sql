-- The `dashboard` schema of ivDashboard. jOOQ classes are generated from this file.
CREATE SCHEMA dashboard;
CREATE TABLE dashboard.portinfo (
  portid INT NOT NULL PRIMARY KEY
);
CREATE TABLE dashboard.crcerror (
  crcerrorid INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  occured DATETIME,
  deviceid BIGINT,
  switchip VARCHAR(64),
  switchport VARCHAR(64),
  count INT
);
