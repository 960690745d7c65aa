-- A small iWORLAIS database for WORLAISImportTest: kebele ደህ/01/06/009 (070106009). Parcel 00001 has
-- a geometry and one earlier state (application 101); parcel 00002 has no geometry.
CREATE EXTENSION postgis;
CREATE SCHEMA active;
CREATE SCHEMA history;
CREATE SCHEMA spatial;
CREATE TABLE "user" (id int, username text);
CREATE TABLE active.application (id bigint, registeredby int, applicationdate date);
CREATE TABLE active.parcel (upi text, status text, application bigint, holdingtype int, landuse int, annotations text);
CREATE TABLE active.right (parcel text, status text, application bigint, party text, sharenumerator int, sharedenominator int);
CREATE TABLE active.party (id text, status text, application bigint, type int);
CREATE TABLE active.naturalparty (id text, application bigint, firstname text, fathersname text, grandfathersname text, sex text, maritalstatus text);
CREATE TABLE active.nonnaturalparty (id text, application bigint, name text, address text);
CREATE TABLE history.parcel (LIKE active.parcel);
CREATE TABLE history.right (LIKE active.right);
CREATE TABLE history.party (LIKE active.party);
CREATE TABLE history.naturalparty (LIKE active.naturalparty);
CREATE TABLE history.nonnaturalparty (LIKE active.nonnaturalparty);
CREATE TABLE history.applicationparcels (application bigint, parcel text, primaryparcel boolean);
CREATE TABLE spatial.active (thegeom geometry, parcelid int, kebelecode int);
CREATE TABLE spatial.history (thegeom geometry, parcelid int, kebelecode int, applicationid bigint);

INSERT INTO "user" VALUES (1, 'clerk');
INSERT INTO active.application VALUES (101, 1, '2015-03-10'), (102, 1, '2016-01-20');
INSERT INTO active.parcel VALUES ('ደህ/01/06/009/00001', 'active', 102, 1, 12, 'Near the river'), ('ደህ/01/06/009/00002', 'active', 102, 2, 5, 'Grazing');
INSERT INTO active.right VALUES ('ደህ/01/06/009/00001', 'active', 102, 'H1', 1, 1), ('ደህ/01/06/009/00002', 'active', 102, 'C1', 1, 1);
INSERT INTO active.party VALUES ('H1', 'active', 102, 1), ('C1', 'active', 102, 2);
INSERT INTO active.naturalparty VALUES ('H1', 102, 'Abebe', 'Kebede', 'Tola', 'M', 'ባል');
INSERT INTO active.nonnaturalparty VALUES ('C1', 102, 'Cooperative', 'Box 9');
INSERT INTO spatial.active VALUES ('SRID=20137;POLYGON((0 0,0 50,100 50,100 0,0 0))', 1, 70106009);

INSERT INTO history.applicationparcels VALUES (101, 'ደህ/01/06/009/00001', true);
INSERT INTO history.parcel VALUES ('ደህ/01/06/009/00001', 'history', 101, 1, 1, 'Before');
INSERT INTO history.right VALUES ('ደህ/01/06/009/00001', 'history', 101, 'H0', 1, 1);
INSERT INTO history.party VALUES ('H0', 'history', 101, 1);
INSERT INTO history.naturalparty VALUES ('H0', 101, 'Kebede', 'Tola', 'Gobena', 'M', '');
INSERT INTO spatial.history VALUES ('SRID=20137;POLYGON((0 0,0 40,100 40,100 0,0 0))', 1, 70106009, 101);
