-- Reference data of the engine database, loaded by itec.denim.DataAccess when it creates the
-- database. Column names are those Hibernate gives the entities of META-INF/persistence.xml.

-- Units: a metric unit names its English counterpart and the other way round. A value v of a unit
-- is v * FACTOR + UNIT_OFFSET in the base unit of its kind.
INSERT INTO UNIT (name, factor, UNIT_OFFSET, uomSystem, counterpart_name) VALUES
	('', 1, 0, NULL, NULL),
	('RPM', 1, 0, NULL, NULL),
	('ms', 0.001, 0, NULL, NULL),
	('s', 1, 0, NULL, NULL),
	('min', 60, 0, NULL, NULL),
	('h', 3600, 0, NULL, NULL),
	('%', 1, 0, NULL, NULL),
	('V', 1, 0, NULL, NULL),
	('°F', 0.5555555555555556, -17.77777777777778, 'ENGLISH', NULL),
	('psi', 6.894757293168361, 0, 'ENGLISH', NULL),
	('mph', 1.609344, 0, 'ENGLISH', NULL),
	('°C', 1, 0, 'METRIC', '°F'),
	('kPa', 1, 0, 'METRIC', 'psi'),
	('km/h', 1, 0, 'METRIC', 'mph'),
	('mph/s', 1.609344, 0, 'ENGLISH', NULL),
	('km/h/s', 1, 0, 'METRIC', 'mph/s');
UPDATE UNIT SET counterpart_name = '°C' WHERE name = '°F';
UPDATE UNIT SET counterpart_name = 'kPa' WHERE name = 'psi';
UPDATE UNIT SET counterpart_name = 'km/h' WHERE name = 'mph';
UPDATE UNIT SET counterpart_name = 'km/h/s' WHERE name = 'mph/s';

INSERT INTO ACCESS_LEVEL (id, name, level) VALUES (1, 'LIMITED', 0), (2, 'SOFTWARE', 50);

-- One row for each constant of itec.v.elec.engine.Engines, named as the constant.
INSERT INTO ENGINE_TYPE (id, name, description, simulated) VALUES
	(1, 'i63BX', 'i63BX', FALSE), (2, 'v83BX', 'v83BX', FALSE), (3, 'i308', 'i308', FALSE),
	(4, 't444e', 't444e', FALSE), (5, 'i313', 'i313', FALSE), (6, 'i341', 'i341', FALSE),
	(7, 'v126', 'v126', FALSE), (8, 'v128', 'v128', FALSE), (9, 'v155', 'v155', FALSE),
	(10, 'v134', 'v134', FALSE), (11, 'v152', 'v152', FALSE), (12, 'i326', 'i326', FALSE),
	(13, 'i334', 'i334', FALSE), (14, 'i766', 'i766', FALSE), (15, 'i783', 'i783', FALSE),
	(16, 'i355', 'i355', FALSE), (17, 'b718', 'b718', FALSE), (18, 'b716', 'b716', FALSE),
	(19, 'i770', 'i770', FALSE), (20, 'ct764', 'ct764', FALSE), (21, 'ct718', 'ct718', FALSE),
	(22, 'ct11', 'ct11', FALSE), (23, 'ct15', 'ct15', FALSE), (24, 'military13', 'military13', FALSE),
	(25, 'i1300EDI', 'i1300EDI', FALSE), (26, 'i1600EDI', 'i1600EDI', FALSE), (27, 'b764', 'b764', FALSE),
	(28, 'i367', 'i367', FALSE), (29, 'i746', 'i746', FALSE), (30, 'v179', 'v179', FALSE),
	(31, 'P418V50', 'P418V50', FALSE), (32, 'P625V13', 'P625V13', FALSE), (33, 'P800V24', 'P800V24', FALSE),
	(34, 'P800V32', 'P800V32', FALSE), (35, 'P1090V52', 'P1090V52', FALSE), (36, 'NP600E3', 'NP600E3', FALSE),
	(37, 'NP820E4', 'NP820E4', FALSE), (38, 'NP600E5', 'NP600E5', FALSE), (39, 'v136', 'v136', FALSE),
	(40, 'i335', 'i335', FALSE),
	(41, 'j1939SIM', 'J1939 Simulator', TRUE),
	(42, 'j1708SIM', 'J1708 Simulator', TRUE);

-- Validators: 1-13 j1939SIM signals, 20-26 j1708SIM signals, 30-42 j1939SIM parameters.
INSERT INTO VALIDATOR (DTYPE, id, min, max, resolution, RANGE_OFFSET, displayUnit_name, rawUnit_name) VALUES
	('RangeValidator', 1, 0, 8031.875, 0.125, 0, 'RPM', 'RPM'),
	('RangeValidator', 2, -125, 125, 1, -125, '%', '%'),
	('RangeValidator', 3, 0, 250.99609375, 0.00390625, 0, 'km/h', 'km/h'),
	('RangeValidator', 4, -40, 210, 1, -40, '°C', '°C'),
	('RangeValidator', 5, 0, 1000, 4, 0, 'kPa', 'kPa'),
	('RangeValidator', 6, 0, 3212.75, 0.05, 0, 'V', 'V'),
	('RangeValidator', 7, 0, 210554060.75, 0.05, 0, 'h', 'h'),
	('RangeValidator', 8, 0, 59.75, 0.25, 0, 's', 's'),
	('RangeValidator', 9, 0, 59, 1, 0, 'min', 'min'),
	('RangeValidator', 10, 0, 23, 1, 0, 'h', 'h'),
	('RangeValidator', 11, 1, 12, 1, 0, '', ''),
	('RangeValidator', 12, 0.25, 31.75, 0.25, 0, '', ''),
	('RangeValidator', 13, 1985, 2235, 1, 1985, '', ''),
	('RangeValidator', 20, 0, 127.5, 0.5, 0, 'mph', 'mph'),
	('RangeValidator', 21, 0, 127.5, 0.5, 0, 'psi', 'psi'),
	('RangeValidator', 22, 0, 255, 1, 0, '°F', '°F'),
	('RangeValidator', 23, 0, 3276.75, 0.05, 0, 'V', 'V'),
	('RangeValidator', 24, 0, 16383.75, 0.25, 0, 'RPM', 'RPM'),
	('RangeValidator', 32, 0, 250, 0.00390625, 0, 'km/h', 'km/h'),
	('RangeValidator', 42, 0, 65535, 1, 0, '', '');
INSERT INTO VALIDATOR (DTYPE, id, length, padding) VALUES
	('StringValidator', 25, 17, 'NONE'),
	('StringValidator', 26, 0, 'NONE'),
	('StringValidator', 30, 17, 'NONE'),
	('StringValidator', 31, 14, 'NONE');
INSERT INTO VALIDATOR (DTYPE, id) VALUES ('BooleanValidator', 33), ('ListValidator', 34);
INSERT INTO VALIDATOR (DTYPE, id, LIST_VALUE, text) VALUES
	('ValueValidator', 35, 0, 'Off'), ('ValueValidator', 36, 1, 'Low'), ('ValueValidator', 37, 2, 'High');
INSERT INTO LISTVALIDATOR_SUBVALIDATORS (ListValidator_id, subValidators_id, subValidators_ORDER) VALUES
	(34, 35, 0), (34, 36, 1), (34, 37, 2);
INSERT INTO VALIDATOR (DTYPE, id, SECONDS_PER_COUNT) VALUES ('ElapsedTimeValidator', 38, 1);
INSERT INTO VALIDATOR (DTYPE, id, length) VALUES
	('HexValidator', 39, 4), ('BCDStringValidator', 40, 4), ('BCDValidator', 41, 4);

-- j1939SIM: signals (id = SPN), the messages that carry them and where.
INSERT INTO SIGNAL_DEFINITION (id, name, configType, validator_id) VALUES
	(190, 'Engine Speed', 'U16', 1),
	(513, 'Actual Engine - Percent Torque', 'U8', 2),
	(84, 'Wheel-Based Vehicle Speed', 'U16', 3),
	(110, 'Engine Coolant Temperature', 'U8', 4),
	(100, 'Engine Oil Pressure', 'U8', 5),
	(158, 'Keyswitch Battery Potential', 'U16', 6),
	(247, 'Engine Total Hours of Operation', 'U32', 7),
	(959, 'Seconds', 'U8', 8),
	(960, 'Minutes', 'U8', 9),
	(961, 'Hours', 'U8', 10),
	(963, 'Month', 'U8', 11),
	(962, 'Day', 'U8', 12),
	(964, 'Year', 'U8', 13);
-- Refresh rates are among those the simulator sends at: 10, 20, 50, 100, 200, 250, 500, 1000,
-- 5000 and 10000 ms.
INSERT INTO SIGNAL_PGN (id, refreshRate, onRequest) VALUES
	(61444, 100, FALSE), (65265, 100, FALSE), (65262, 1000, FALSE), (65263, 500, FALSE),
	(65271, 1000, FALSE), (65253, 0, TRUE), (65254, 0, TRUE);
INSERT INTO SignalPoint (id, signal_id, signalPgn_id, bitOffset) VALUES
	(1, 190, 61444, 24), (2, 513, 61444, 16), (3, 84, 65265, 8), (4, 110, 65262, 0),
	(5, 100, 65263, 24), (6, 158, 65271, 48), (7, 247, 65253, 0), (8, 959, 65254, 0),
	(9, 960, 65254, 8), (10, 961, 65254, 16), (11, 963, 65254, 24), (12, 962, 65254, 32),
	(13, 964, 65254, 40);
INSERT INTO SignalPoint_ENGINE_TYPE (signalPoints_id, engineTypes_id) VALUES
	(1, 41), (2, 41), (3, 41), (4, 41), (5, 41), (6, 41), (7, 41), (8, 41), (9, 41), (10, 41),
	(11, 41), (12, 41), (13, 41);

-- j1939SIM: parameters (id = block * 1000 + level + 1) that the simulator answers VETS polls with.
-- The engines read the ECM serial number at block 66 level 1 and program the EFRC, block 82
-- level 1, first.
INSERT INTO DataEngineParameter (id, block, level, name, abbreviation, description, hasTattletale,
		resettable, configType, validator_id, readAccessLevel_id, writeAccessLevel_id) VALUES
	(85001, 85, 0, 'Vehicle Identification Number', 'VIN', 'Vehicle identification number', FALSE, FALSE, 'CHAR', 30, 1, 2),
	(88001, 88, 0, 'Vehicle ID', 'VID', 'Vehicle identification', FALSE, FALSE, 'CHAR', 31, 1, 2),
	(16001, 16, 0, 'Road Speed Limit', 'RSL', 'Highest vehicle speed', TRUE, FALSE, 'U16', 32, 1, 1),
	(16002, 16, 1, 'Cruise Control Enable', 'CCE', 'Cruise control on or off', TRUE, FALSE, 'U8', 33, 1, 1),
	(16003, 16, 2, 'Engine Brake Mode', 'EBM', 'Engine brake setting', TRUE, FALSE, 'U8', 34, 1, 1),
	(20001, 20, 0, 'Idle Shutdown Time', 'IST', 'Idle time before the engine stops', TRUE, TRUE, 'U16', 38, 1, 1),
	(90001, 90, 0, 'Calibration ID', 'CAL', 'Calibration identifier', FALSE, FALSE, 'U32', 39, 1, 2),
	(66002, 66, 1, 'ECM Serial Number', 'ESN', 'Engine control module serial number', FALSE, FALSE, 'U32', 40, 1, 2),
	(90003, 90, 2, 'Programming Date', 'PD', 'Date of the last programming', FALSE, FALSE, 'U32', 41, 1, 2),
	(82002, 82, 1, 'Engine Family Rating Code', 'EFRC', 'Rating the engine is programmed for', TRUE, FALSE, 'U16', 42, 1, 2);
INSERT INTO DataEngineParameter_ENGINE_TYPE (parameters_id, supportedEngineTypes_id) VALUES
	(85001, 41), (88001, 41), (16001, 41), (16002, 41), (16003, 41), (20001, 41), (90001, 41),
	(66002, 41), (90003, 41), (82002, 41);
-- The customer password: written, never read back.
INSERT INTO VALIDATOR (DTYPE, id, length, padding) VALUES ('PasswordValidator', 45, 8, 'NONE');
INSERT INTO DataEngineParameter (id, block, level, name, abbreviation, description, hasTattletale,
		resettable, configType, validator_id, readAccessLevel_id, writeAccessLevel_id) VALUES
	(99001, 99, 0, 'Customer Password', 'CPW', 'Password that guards the customer parameters', FALSE, FALSE, 'CHAR', 45, 1, 1);
INSERT INTO DataEngineParameter_ENGINE_TYPE (parameters_id, supportedEngineTypes_id) VALUES (99001, 41);
-- The groups the parameters are listed under.
UPDATE DataEngineParameter SET parameterGroup = 'Identification' WHERE id IN (85001, 88001, 66002);
UPDATE DataEngineParameter SET parameterGroup = 'Calibration' WHERE id IN (90001, 90003, 82002);
UPDATE DataEngineParameter SET parameterGroup = 'Vehicle Speed' WHERE id IN (16001, 16002);
UPDATE DataEngineParameter SET parameterGroup = 'Engine' WHERE id IN (16003, 20001);
UPDATE DataEngineParameter SET parameterGroup = 'Security' WHERE id = 99001;

-- Global engines: the battery voltage their flash features watch, broadcast on J1939 as SPN 158.
INSERT INTO SIGNAL_DEFINITION (id, name, configType, validator_id) VALUES
	(10005, 'Battery Voltage', 'U16', 6), (10014, 'Battery Voltage', 'U16', 6), (11036, 'Battery Voltage', 'U16', 6);
INSERT INTO SignalPoint (id, signal_id, signalPgn_id, bitOffset) VALUES
	(14, 10005, 65271, 48), (15, 10014, 65271, 48), (16, 11036, 65271, 48);
INSERT INTO SignalPoint_ENGINE_TYPE (signalPoints_id, engineTypes_id) VALUES
	(14, 33), (14, 34), (15, 35), (16, 36), (16, 37), (16, 38);

-- j1939SIM: the particulate filter's serial number and fitting date (yyyyMMdd), block 87.
INSERT INTO VALIDATOR (DTYPE, id, length, padding) VALUES
	('StringValidator', 43, 15, 'NONE'),
	('StringValidator', 44, 8, 'NONE');
INSERT INTO DataEngineParameter (id, block, level, name, abbreviation, description, hasTattletale,
		resettable, configType, validator_id, readAccessLevel_id, writeAccessLevel_id) VALUES
	(87001, 87, 0, 'DPF Serial Number', 'DPFSN', 'Serial number of the fitted particulate filter', TRUE, FALSE, 'CHAR', 43, 1, 1),
	(87002, 87, 1, 'DPF Fitting Date', 'DPFDATE', 'Date the particulate filter was fitted', TRUE, FALSE, 'CHAR', 44, 1, 1);
INSERT INTO DataEngineParameter_ENGINE_TYPE (parameters_id, supportedEngineTypes_id) VALUES
	(87001, 41), (87002, 41);
UPDATE DataEngineParameter SET parameterGroup = 'Aftertreatment' WHERE id IN (87001, 87002);

-- j1939SIM: the deceleration from which its event data recorder keeps a hard brake event, block
-- 0x59 level 5.
INSERT INTO VALIDATOR (DTYPE, id, min, max, resolution, RANGE_OFFSET, displayUnit_name, rawUnit_name) VALUES
	('RangeValidator', 46, 0, 25.5, 0.1, 0, 'km/h/s', 'km/h/s');
INSERT INTO DataEngineParameter (id, block, level, name, abbreviation, description, hasTattletale,
		resettable, configType, validator_id, readAccessLevel_id, writeAccessLevel_id) VALUES
	(89006, 89, 5, 'Hard Brake Threshold', 'HBT', 'Deceleration from which a hard brake event is recorded', TRUE, FALSE, 'U8', 46, 1, 1);
INSERT INTO DataEngineParameter_ENGINE_TYPE (parameters_id, supportedEngineTypes_id) VALUES (89006, 41);
UPDATE DataEngineParameter SET parameterGroup = 'Engine' WHERE id = 89006;

-- j1708SIM: PIDs (length -1: the first data byte gives the length) and the signals in them
-- (id = 100000 + PID * 100). MIN_VALUE and MAX_VALUE are raw values.
INSERT INTO PID (id, length, priority, onRequest) VALUES
	(84, 1, 4, FALSE), (100, 1, 4, FALSE), (110, 1, 4, FALSE), (168, 2, 4, FALSE), (190, 2, 4, FALSE),
	(237, -1, 8, TRUE), (240, -1, 8, TRUE);
INSERT INTO SIGNAL_DEFINITION (id, name, configType, validator_id) VALUES
	(108400, 'Road Speed', 'U8', 20),
	(110000, 'Engine Oil Pressure', 'U8', 21),
	(111000, 'Engine Coolant Temperature', 'U8', 22),
	(116800, 'Battery Potential', 'U16', 23),
	(119000, 'Engine Speed', 'U16', 24),
	(123700, 'Vehicle Identification Number', 'CHAR', 25),
	(124000, 'Software Identification', 'CHAR', 26);
INSERT INTO PidItem (id, pid_id, signal_id, startByte, startBit, MIN_VALUE, MAX_VALUE) VALUES
	(1, 84, 108400, 0, 0, 0, 255), (2, 100, 110000, 0, 0, 0, 255), (3, 110, 111000, 0, 0, 0, 255),
	(4, 168, 116800, 0, 0, 0, 65535), (5, 190, 119000, 0, 0, 0, 12000), (6, 237, 123700, 0, 0, 0, 0),
	(7, 240, 124000, 0, 0, 0, 0);
INSERT INTO PidItem_ENGINE_TYPE (pidItems_id, supportedEngines_id) VALUES
	(1, 42), (2, 42), (3, 42), (4, 42), (5, 42), (6, 42), (7, 42);

-- Faults: one of each kind, both in the one join table of engine types and faults.
INSERT INTO GenericDataFault (DTYPE, uniqId, address, spn, fmi) VALUES ('J1939DataFault', 1, 0, 111, 3);
INSERT INTO GenericDataFault (DTYPE, uniqId, mid, sid, pid, fmi) VALUES ('J1708DataFault', 2, 128, 0, 110, 0);
INSERT INTO GENERICDATAFAULT_ENGINE_TYPE (SUPPORTEDENGINES_ID, FAULTS_UNIQID) VALUES (41, 1), (42, 2);

-- Rows stored later take generated ids above these.
ALTER SEQUENCE hibernate_sequence RESTART WITH 1000;
