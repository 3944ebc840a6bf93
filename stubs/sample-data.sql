-- Stand-in: sample rows of IntraVUE's database as its scanner writes them (IntraVUE itself is not here).
-- Two networks; a switch with an uplink port and two ports, a PLC, an HMI whose ping samples are all
-- v2pk 100 / v1pk 0 (a cloaked device), and a disconnected printer. Sample numbers are minutes since the epoch.
INSERT INTO zzmarker VALUES (1);
INSERT INTO aamarker VALUES (1);
INSERT INTO network VALUES (1, 1, 'Plant'), (2, 2, 'Office');
INSERT INTO scanrange VALUES (1, '10.1.1.1', '10.1.1.254', '10.1.1.1'), (2, '10.2.1.1', '10.2.1.254', '10.2.1.40');
INSERT INTO descriptor VALUES (10, 1, 1, 'D'), (11, 1, 2, 'If'), (12, 1, 3, 'Port'), (13, 1, 3, 'Port'), (14, 1, 3, 'Port'),
  (20, 1, 1, 'D'), (21, 1, 2, 'If'), (30, 1, 1, 'D'), (31, 1, 2, 'If'), (40, 2, 1, 'D'), (41, 2, 2, 'If');
INSERT INTO desclink VALUES (1, 1, 10), (2, 10, 11), (3, 10, 12), (4, 10, 13), (5, 10, 14),
  (6, 13, 20), (7, 20, 21), (8, 14, 30), (9, 30, 31), (10, 1, 40), (11, 40, 41);
INSERT INTO ifdesc VALUES (1, 11, '10.1.1.1', '255.255.255.0', '00:1D:9C:00:00:01', 1, 0),
  (2, 21, '10.1.1.20', '255.255.255.0', '00:1D:9C:00:00:20', 1, 0),
  (3, 31, '10.1.1.30', '255.255.255.0', '00:1D:9C:00:00:30', 1, 0),
  (4, 41, '10.2.1.40', '255.255.255.0', '00:1D:9C:00:00:40', 1, 1234);
INSERT INTO devicedesc VALUES (1, 10, 'core-switch', 'main switch', 'rack 1', 1, 0, 1),
  (2, 20, 'plc-1', 'line controller', 'line 1', 1, 0, 1),
  (3, 30, 'hmi-1', 'operator panel', 'line 1', 1, 0, 0),
  (4, 40, 'printer-1', 'label printer', 'office', 1, 0, 0);
INSERT INTO deviceview VALUES (1, 1, '', 'switch.png'), (3, 2, 'cell A', ''), (1, 3, '', 'hmi.png');
INSERT INTO portdesc VALUES (1, 12, 1000000000, 1, 1, 1), (2, 13, 100000000, 2, 2, 0), (3, 14, 100000000, 3, 3, 0);
INSERT INTO portdetails VALUES (10, 1, 'GigabitEthernet0/1'), (10, 2, 'FastEthernet0/2'), (10, 3, 'FastEthernet0/3');
INSERT INTO threshold VALUES (101, 21), (102, 21), (103, 31), (104, 12), (105, 13), (106, 14), (107, 41);
INSERT INTO adjthr VALUES (101, 7, 29400000, 5000, 0, 0), (102, 5, 29400000, 800000, 900000, 100000000),
  (103, 7, 29400000, 5000, 0, 0), (104, 5, 29400000, 1000, 2000, 1000000000),
  (105, 5, 29400000, 3000, 4000, 100000000), (106, 5, 29400000, 5000, 6000, 100000000), (107, 7, 29400000, 5000, 0, 0);
INSERT INTO adjthrsample VALUES (101, 29399998, 1.5, 0, 2, 0), (101, 29399999, 2.5, 0, 3, 0),
  (102, 29399999, 100, 200, 150, 250), (103, 29399998, 0, 100, 0, 100), (103, 29399999, 0, 100, 0, 100),
  (107, 29399999, 4, 0, 5, 0);
INSERT INTO event (EventId, DescId, Occurred, IpAddress, Description, Type, Class) VALUES
  (1, 40, '2025-11-20 10:00:00', '10.2.1.40', 'joined network', 2, 4),
  (2, 40, '2025-11-22 08:00:00', '10.2.1.40', 'disconnected', 2, 103),
  (3, 40, '2025-11-22 09:00:00', '10.2.1.40', 'connected', 2, 103),
  (4, 40, '2025-11-23 07:00:00', '10.2.1.40', 'disconnected', 2, 103),
  (5, 20, '2025-11-23 12:00:00', '10.1.1.20', 'disconnected', 2, 103),
  (6, 20, '2025-11-23 12:05:00', '10.1.1.20', 'connected', 2, 103);
INSERT INTO properties (RefType, RefId, refname, name, value) VALUES ('Desc', 20, 'pki', 'critical', '2'), ('Desc', 0, '', 'userDefined1', 'Cell');
INSERT INTO dashboard.crcerror (occured, deviceid, switchip, switchport, count) VALUES
  ('2025-11-25 06:00:00', 20, '10.1.1.1', '2', 3), ('2025-11-25 07:00:00', 20, '10.1.1.1', '2', 4),
  ('2025-11-25 07:30:00', 30, '10.1.1.1', '3', 5);
