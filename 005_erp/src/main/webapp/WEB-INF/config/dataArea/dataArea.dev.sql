-- Tables of the sample layer "sys" in the data area "dev" (as the designer or 006 MergeDatabase.syncDatabaseTable creates them)
CREATE TABLE IF NOT EXISTS `Customer` (
  `RecId` bigint(20) NOT NULL AUTO_INCREMENT,
  `RecVersion` bigint(20) NOT NULL DEFAULT 0,
  `AccountNum` varchar(20) NOT NULL DEFAULT '',
  `Name` varchar(60) NOT NULL DEFAULT '',
  `CustType` int(11) NOT NULL DEFAULT 0,
  `CreditLimit` decimal(26,2) NOT NULL DEFAULT 0.00,
  `OpenDate` date DEFAULT NULL,
  `Blocked` tinyint(1) NOT NULL DEFAULT 0,
  PRIMARY KEY (`RecId`),
  UNIQUE KEY `AccountIdx` (`AccountNum`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
