-- The whole database of the program; bin/setup-db runs it on a new database.
CREATE EXTENSION IF NOT EXISTS postgis;

CREATE TABLE autoincr (name text PRIMARY KEY, val int NOT NULL);

CREATE TABLE auditinfo (id int PRIMARY KEY, time bigint NOT NULL, username text, operation text);

-- password: hex SHA-256 of the password; role: a Constants.ROLE name
CREATE TABLE users (username text PRIMARY KEY, password text NOT NULL, role text NOT NULL);

-- The kebeles of the woreda: code is the 9-digit kebele part of a upi.
CREATE TABLE kebele (code text PRIMARY KEY, name text NOT NULL);
INSERT INTO kebele VALUES ('070106001', 'Kebele 01'), ('070106002', 'Kebele 02'), ('070106003', 'Kebele 03'),
    ('070106004', 'Kebele 04'), ('070106005', 'Kebele 05'), ('070106006', 'Kebele 06');

-- One row per upi, pointing at its current parcel_data row.
CREATE TABLE parcel (upi text PRIMARY KEY, dataid int NOT NULL, transfered boolean NOT NULL DEFAULT false);

-- One row per data version of a parcel; aid is the auditinfo row of the write that made it.
CREATE TABLE parcel_data (
    dataid int PRIMARY KEY, upi text NOT NULL, aid int, stage int NOT NULL, prevstage int,
    linkedupi text, holdingorderno int, teaminfo int, orthmapsheetno text, certificateno text,
    acquisitiontype int, acquisitionyear int, landusetype int, soilfertilitytype int, encumbrancetype int,
    surveydate text, holdingtype int, area float8, acquisitiontypeother text, landusetypeother text,
    encumbrancetypeother text, soilfertilitytypeother text, remark text, parceladdress text, project int,
    holdingid text, dataformat int);
CREATE INDEX ON parcel_data (upi);

-- dateofbirth: epoch milliseconds; sex: 1 male, 2 female
CREATE TABLE person (
    id int PRIMARY KEY, firstname text, fathername text, grandfathername text, idno text, idnotype int,
    sex int, dateofbirth bigint, familyrole int, hasphysicalimpairment int, isorphan int, address text,
    photo bytea);
CREATE TABLE guardian (personid int PRIMARY KEY, guardianid int NOT NULL);
CREATE TABLE individualholder (dataid int NOT NULL, personid int NOT NULL);
CREATE TABLE groupholdingmembers (dataid int NOT NULL, personid int NOT NULL, numerator int, denominator int, ord int);
CREATE TABLE organizationholder (dataid int NOT NULL, organizationname text, orgtype int);
CREATE TABLE dispute (dataid int NOT NULL, personid int, disputetype int, handledby int, ord int);
CREATE TABLE personwithinterest (dataid int NOT NULL, personid int NOT NULL, ord int);
CREATE TABLE attachment (id int PRIMARY KEY, filename text, data bytea, date text, description text, aid int);
CREATE TABLE evidence (dataid int NOT NULL, evidencetype int, attachmentid int, ord int);

-- Lookup tables: code, the text key, the national system's code and the text in each language.
CREATE TABLE landusetypes (code int PRIMARY KEY, textvalue text, nrlais_code int, english text, amharic text, tigrigna text, oromiffa text);
CREATE TABLE acquisitiontypes (LIKE landusetypes INCLUDING ALL);
CREATE TABLE disputestatustypes (LIKE landusetypes INCLUDING ALL);
CREATE TABLE encumbrancetypes (LIKE landusetypes INCLUDING ALL);
CREATE TABLE familyroletypes (LIKE landusetypes INCLUDING ALL);
CREATE TABLE holdingtypes (LIKE landusetypes INCLUDING ALL);
CREATE TABLE organizationtypes (LIKE landusetypes INCLUDING ALL);
CREATE TABLE otherevidencetypes (LIKE landusetypes INCLUDING ALL);
CREATE TABLE soilfertilitytypes (LIKE landusetypes INCLUDING ALL);
CREATE TABLE disputetypes (LIKE landusetypes INCLUDING ALL);
CREATE TABLE dataformat (LIKE landusetypes INCLUDING ALL);
CREATE TABLE dataformattype (LIKE landusetypes INCLUDING ALL);

INSERT INTO landusetypes (code, textvalue, nrlais_code) VALUES
    (1, 'Rain fed annual crops', 1), (2, 'Rain fed perennial crops', 2), (3, 'Irrigated annual crops', 3),
    (4, 'Irrigated perennial crops', 4), (5, 'Grazing land', 5), (6, 'Shrubland/Woodland', 6),
    (7, 'Natural forest', 7), (8, 'Artificial forest', 8), (9, 'Wetland', 9), (10, 'Built-up area', 10),
    (11, 'Bareland', 11), (12, 'Homestead', 12), (13, 'Other', 13);
INSERT INTO acquisitiontypes (code, textvalue, nrlais_code) VALUES
    (1, 'Redistribution', 1), (2, 'Inheritance', 2), (3, 'Gift', 3), (4, 'Divorce', 4), (5, 'Reallocation', 5),
    (6, 'Expropriation', 6), (7, 'Exchange', 7), (8, 'Other', 8);
INSERT INTO encumbrancetypes (code, textvalue, nrlais_code) VALUES
    (1, 'Right of way', 1), (2, 'Rental arrangement or lease', 2), (3, 'Other', 3), (4, 'None', 4);
INSERT INTO familyroletypes (code, textvalue, nrlais_code) VALUES
    (1, 'MALE_HEADED_HOUSEHOLD', 6), (2, 'FEMALE_HEADED_HOUSEHOLD', 5), (3, 'HUSBAND', 1), (4, 'WIFE', 2),
    (5, 'NOT AVAILABLE', 0), (7, 'UNDER_AGE_WITH_GUARDIAN', 0);
INSERT INTO holdingtypes (code, textvalue, nrlais_code) VALUES
    (1, 'Private', 1), (2, 'Communal', 2), (3, 'State', 3), (4, 'Federal', 4);
INSERT INTO organizationtypes (code, textvalue, nrlais_code) VALUES (1, 'OTHERS', 1);
INSERT INTO soilfertilitytypes (code, textvalue, nrlais_code) VALUES (1, 'High', 1), (2, 'Medium', 2), (3, 'Low', 3);
INSERT INTO disputetypes (code, textvalue, nrlais_code) VALUES (1, 'Boundary', 1), (2, 'Ownership', 2), (3, 'Inheritance', 3), (4, 'Other', 4);
INSERT INTO disputestatustypes (code, textvalue, nrlais_code) VALUES (1, 'Open', 1), (2, 'Resolved', 2);
INSERT INTO otherevidencetypes (code, textvalue, nrlais_code) VALUES (1, 'Other', 1);
INSERT INTO dataformat (code, textvalue) VALUES (1, 'LIFT'), (2, 'Government'), (3, 'ISLA'), (4, 'REILA'), (5, 'SLMP'), (6, 'ELTAP'), (7, 'IFAD');
INSERT INTO dataformattype (code, textvalue) VALUES (1, 'F01'), (2, 'F02'), (3, 'F03'), (4, 'F04'), (5, 'F05'), (6, 'F06');
UPDATE landusetypes SET english = textvalue;
UPDATE acquisitiontypes SET english = textvalue;
UPDATE encumbrancetypes SET english = textvalue;
UPDATE familyroletypes SET english = textvalue;
UPDATE holdingtypes SET english = textvalue;
UPDATE organizationtypes SET english = textvalue;
UPDATE soilfertilitytypes SET english = textvalue;
UPDATE disputetypes SET english = textvalue;
UPDATE disputestatustypes SET english = textvalue;
UPDATE otherevidencetypes SET english = textvalue;
UPDATE dataformat SET english = textvalue;
UPDATE dataformattype SET english = textvalue;

-- The geometry of each parcel, in Adindan / UTM zone 37N (SRID 20137).
CREATE TABLE parcelgeometry (upi text PRIMARY KEY, geom geometry);

-- Thematic maps: one tmap row per generated map with its legend, one tmap_data row per parcel.
CREATE SCHEMA mapedit;
CREATE TABLE mapedit.tmap (id text PRIMARY KEY, sessionid text, username text, logtime bigint, legend json);
CREATE TABLE mapedit.tmap_data (mapid text NOT NULL, upi text NOT NULL, val int, geom geometry);

-- Kebele locks for map editing: the edit copy of the locked kebele's geometries is
-- mapedit.editgeometry under the lock's id; unlocktime stays -1 while the lock holds.
CREATE TABLE mapedit.kebelelock (lockid text PRIMARY KEY, username text NOT NULL, kebelecode text NOT NULL,
    locktime bigint NOT NULL, unlocktime bigint NOT NULL DEFAULT -1, errorscount int NOT NULL DEFAULT 0);
CREATE UNIQUE INDEX ON mapedit.kebelelock (kebelecode) WHERE unlocktime = -1;
CREATE UNIQUE INDEX ON mapedit.kebelelock (username) WHERE unlocktime = -1;
CREATE TABLE mapedit.editgeometry (lockid text NOT NULL, upi text NOT NULL, geom geometry, PRIMARY KEY (lockid, upi));

-- Teams: their parcel-number ranges and assigned areas.
CREATE TABLE team (teamid int PRIMARY KEY, teamname text, teamdescription text, userid int, kebele text);
CREATE TABLE teamparcelnorange (teamid int NOT NULL, rangefrom int, rangeto int);
CREATE TABLE teamassignment (teamid int NOT NULL, assignedarea geometry, ord int);

-- Quality-control remarks; the file itself is qc_data/<file_id>.
CREATE TABLE qualityremark (file_id text PRIMARY KEY, date bigint, username text, remark text, file_name text, mime text);

-- Mappings for the ISLA import (type 6): mr_value is this program's value (a lookup code, or the
-- 9-digit kebele code), ext_value ISLA's. A kebele's ext_value is read as R-Z-W-K (e.g.
-- 07-01-13-10) by /api/data_import and /api/worlais_import, as R/Z/W/K (07/01/13/10) by
-- /api/worlais_import?api=2.
CREATE SCHEMA vm_f06;
CREATE TABLE vm_f06.acquisitiontype (mr_value text, ext_value text);
CREATE TABLE vm_f06.holdingtype (LIKE vm_f06.acquisitiontype);
CREATE TABLE vm_f06.landusetype (LIKE vm_f06.acquisitiontype);
CREATE TABLE vm_f06.soilfertilitytype (LIKE vm_f06.acquisitiontype);
CREATE TABLE vm_f06.region (LIKE vm_f06.acquisitiontype);
CREATE TABLE vm_f06.zone (LIKE vm_f06.acquisitiontype);
CREATE TABLE vm_f06.woreda (LIKE vm_f06.acquisitiontype);
CREATE TABLE vm_f06.kebele (LIKE vm_f06.acquisitiontype);
