-- A small LIFT database for DataImportTest (type 5): its codes differ from this program's, the
-- text values match. Kebele 70106007: 00501 a couple with a guardian and a polygon, 00502 an
-- organization, 00503 a land use LIFT does not know; 70106008/00504 is another kebele's.
CREATE EXTENSION postgis;
CREATE TABLE landusetypes (code int, textvalue text);
CREATE TABLE encumbrancetypes (LIKE landusetypes);
CREATE TABLE holdingtypes (LIKE landusetypes);
CREATE TABLE acquisitiontypes (LIKE landusetypes);
CREATE TABLE soilfertilitytypes (LIKE landusetypes);
CREATE TABLE familyroletypes (LIKE landusetypes);
INSERT INTO landusetypes VALUES (21, 'Grazing land'), (22, 'Homestead');
INSERT INTO encumbrancetypes VALUES (61, ' None ');
INSERT INTO holdingtypes VALUES (41, 'Private'), (42, 'Communal');
INSERT INTO acquisitiontypes VALUES (51, 'Gift');
INSERT INTO soilfertilitytypes VALUES (71, 'Low');
INSERT INTO familyroletypes VALUES (31, 'HUSBAND'), (32, 'WIFE'), (33, 'NOT AVAILABLE');

CREATE TABLE parcel (upi text, stage int, registeredon timestamp, status text, acquisitionyear int, area float8,
    certificateno text, landusetype int, encumbrancetype int, holdingtype int, acquisitiontype int,
    soilfertilitytype int, mapsheetno text, surveydate text);
CREATE TABLE individualholder (upi text, stage int, registeredon timestamp, status text, dateofbirth text,
    familyrole int, firstname text, fathersname text, grandfathersname text, physicalimpairment bool, isorphan bool, sex text);
CREATE TABLE guardian (upi text, stage int, registeredon timestamp, status text, dateofbirth text,
    familyrole int, firstname text, fathersname text, grandfathersname text, sex text);
CREATE TABLE organizationholder (upi text, stage int, registeredon timestamp, status text, organizationname text);
CREATE TABLE dispute (upi text, stage int, registeredon timestamp, status text);
CREATE TABLE personwithinterest (LIKE dispute);
CREATE TABLE gis (the_geom geometry, parcel_id int, kebele_code int);

INSERT INTO parcel VALUES
    ('70106007/00501', 1, '2019-01-01', 'active', 2005, 1, 'LC-501', 21, 61, 41, 51, 71, 'MS-5', '1/1/2010'),
    ('70106007/00502', 2, '2019-01-02', 'active', 2006, 350.5, '', 22, 61, 42, 51, 71, 'MS-6', ''),
    ('70106007/00503', 1, '2019-01-03', 'active', 2007, 1, 'LC-503', 29, 61, 41, 51, 71, 'MS-5', ''),
    ('70106008/00504', 1, '2019-01-04', 'active', 2008, 1, 'LC-504', 21, 61, 41, 51, 71, 'MS-5', '');
INSERT INTO individualholder VALUES
    ('70106007/00501', 1, '2019-01-01 10:00', 'active', '1/1/1980', 31, 'Tesfaye', 'Bekele', 'Abebe', true, false, 'm'),
    ('70106007/00501', 1, '2019-01-01 11:00', 'active', '5/2/1982', 32, 'Meseret', 'Alemu', 'Tadesse', false, false, 'f');
INSERT INTO guardian VALUES ('70106007/00501', 1, '2019-01-01', 'active', '1/1/1960', 33, 'Gebre', 'Haile', 'Kassa', 'm');
INSERT INTO organizationholder VALUES ('70106007/00502', 2, '2019-01-02', 'active', 'Kebele school');
INSERT INTO gis VALUES ('SRID=20137;POLYGON((0 0,0 10,20 10,20 0,0 0))', 501, 70106007);
