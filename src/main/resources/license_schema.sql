-- Tables of the licence module and of the platform tables it reads (H2).
CREATE TABLE IF NOT EXISTS t_lic_group (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(200), ftype CHAR(1));
CREATE TABLE IF NOT EXISTS t_lic_userlicensegroup (fid BIGINT PRIMARY KEY, fuserid BIGINT, fgroupid BIGINT,
  fsyncstatus CHAR(1), fstatus CHAR(1), fassigntime TIMESTAMP, fsynclogid BIGINT);
CREATE TABLE IF NOT EXISTS t_lic_userlicgroup_trial (fid BIGINT PRIMARY KEY, fuserid BIGINT, fgroupid BIGINT,
  fsyncstatus CHAR(1), fstatus CHAR(1), fassigntime TIMESTAMP, fsynclogid BIGINT);
CREATE TABLE IF NOT EXISTS t_lic_assignlog (fid BIGINT PRIMARY KEY, fassigntime TIMESTAMP, foperatorid BIGINT, fuserid BIGINT,
  fdescription VARCHAR(1000), foptype CHAR(1), fstatus CHAR(1), fgroupid BIGINT, fauto CHAR(1));
CREATE TABLE IF NOT EXISTS t_lic_isvprod (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_lic_license (fid BIGINT PRIMARY KEY, ftid VARCHAR(100), ftype VARCHAR(10), fprodinstcode VARCHAR(100),
  fproductid VARCHAR(100), fproductno VARCHAR(100), fsoftwarecode VARCHAR(100), findustry VARCHAR(100), fproductversion VARCHAR(50),
  factivedate DATE, fexpdate DATE, fsoftwarename VARCHAR(200), fprodid VARCHAR(100), fname VARCHAR(200), fscenetype VARCHAR(50));
CREATE TABLE IF NOT EXISTS t_lic_licensedetail (fentryid BIGINT PRIMARY KEY, fid BIGINT, fgroupid BIGINT, ftotalcount INT,
  fassignedcount INT, fremaincount INT, fbegindate DATE, fenddate DATE);
CREATE TABLE IF NOT EXISTS t_lic_module (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_lic_licensegroupapps (fdetailid BIGINT PRIMARY KEY, fentryid BIGINT, fbizappid VARCHAR(100),
  fmoduleid BIGINT, fmodulebegindate DATE, fmoduleenddate DATE);
CREATE TABLE IF NOT EXISTS T_LIC_Snapshot (FID BIGINT PRIMARY KEY, FDATA CLOB, FCREATETIME TIMESTAMP, FISTRIAL CHAR(1), FSNAPSHOTTYPE CHAR(1));
CREATE TABLE IF NOT EXISTS T_LIC_GroupBitMap (fid BIGINT PRIMARY KEY, fgroupid BIGINT, fbitmap VARBINARY, fsign VARCHAR(500), fcreatetime TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_lic_userbitmapindex (fuserid BIGINT PRIMARY KEY, findex INT UNIQUE);
CREATE TABLE IF NOT EXISTS t_perm_encryptionscheme (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fkey VARCHAR(500));
CREATE TABLE IF NOT EXISTS t_meta_bizapp (fid VARCHAR(100) PRIMARY KEY, fnumber VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_sec_user (fid BIGINT PRIMARY KEY, fname VARCHAR(200), fphone VARCHAR(50), femail VARCHAR(200),
  fenable CHAR(1), fforbidden CHAR(1));
CREATE TABLE IF NOT EXISTS t_log_app (fid BIGINT PRIMARY KEY, fbizappid VARCHAR(100), fbizobjid VARCHAR(100), fopname VARCHAR(200),
  fopdescription VARCHAR(1000), fcreatetime TIMESTAMP);
