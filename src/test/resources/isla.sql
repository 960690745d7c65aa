-- A small ISLA database for WORLAISImportTest (woreda 13, kebele 11): property 1 with two parcels
-- and a couple, property 3 whose only holder has no name; property 4 of kebele 10 is not imported.
CREATE TABLE PROPERTY (PROPERTY_UID varchar(36), PROPERTYID int, PROPERTY_TYPE_CODE varchar(10), VALID int, WOREDAID int, KEBELEID int);
CREATE TABLE PARCEL (PROPERTY_UID varchar(36), PARCELID int, VALID int, REGIONID varchar(10), ZONEID varchar(10), WOREDAID int, KEBELEID int, LANDUSE_CODE varchar(10), LAND_FERTILITY varchar(10));
CREATE TABLE HOLDING (PROPERTY_UID varchar(36), ACTIVE int, HOLDING_ID int, REGISTRATION_DATE date, TRANSFER_CODE varchar(10), HOLDINGBOOKNR varchar(20));
CREATE TABLE HOLDER (PROPERTY_UID varchar(36), NAME nvarchar(50), FATH_NAME nvarchar(50), GRA_FATH_NAME nvarchar(50), BIRTH_DATE date, SEX char(1),
    HOLDING_SHARE_REL int, HOLDING_SHARE_BASE int, SPOUSE nvarchar(50), ADDRESS1 nvarchar(50), ADDRESS2 nvarchar(50), BOX nvarchar(50), TOWN nvarchar(50), GUARDIAN nvarchar(50));
CREATE TABLE PARCEL_PATH (PROPERTY_UID_OLD varchar(36), PROPERTY_UID_NEW varchar(36), PARCELID_OLD int, PARCELID_NEW int, TRANSFERUSER varchar(20),
    TRANSFERTIME date, FILEREFERENCE varchar(20), COMMENT varchar(50), CRETIME datetime);

INSERT INTO PROPERTY VALUES ('A', 1, 'PRV', 1, 13, 11), ('C', 3, 'PRV', 1, 13, 11), ('D', 4, 'PRV', 1, 13, 10);
INSERT INTO PARCEL VALUES ('A', 1, 1, '07', '01', 13, 11, 'HOME', 'G'), ('A', 2, 1, '07', '01', 13, 11, 'HOME', 'G'), ('C', 1, 1, '07', '01', 13, 11, 'HOME', 'G'),
    ('D', 1, 1, '07', '01', 13, 10, 'HOME', 'G');
INSERT INTO HOLDING VALUES ('A', 1, 1, '2012-05-01', 'R', 'B1'), ('C', 1, 1, '2012-05-01', 'R', 'B3'), ('D', 1, 1, '2012-05-01', 'R', 'B4');
INSERT INTO HOLDER VALUES ('A', 'Abebe', 'Kebede', 'Tola', '1980-01-01', 'M', 1, 2, 'Almaz', 'Village 2', NULL, NULL, NULL, NULL),
    ('A', 'Almaz', 'Bekele', 'Desta', '1985-01-01', 'F', 1, 2, 'Abebe', NULL, NULL, NULL, NULL, NULL),
    ('C', '-', NULL, NULL, '1970-01-01', 'M', 1, 1, NULL, NULL, NULL, NULL, NULL, NULL),
    ('D', 'Decoy', 'Other', 'Kebele', '1975-01-01', 'M', 1, 1, NULL, NULL, NULL, NULL, NULL, NULL);
