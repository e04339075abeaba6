-- The table that the upload flags: CFEE_REPORT_STATUS is set to 'Y' on the rows created today.
CREATE SCHEMA ipps;
CREATE TABLE ipps.IPPS_INV_RC (
    ID INT NOT NULL PRIMARY KEY,
    CREATED_DATE DATETIME NOT NULL,
    CFEE_REPORT_STATUS CHAR(1) NULL
);
