-- The system tables of the model zdeksystem (gallenex/model/definition/zdeksystem.java), and the
-- id ranges that zql.PhysicalConnection reads and writes. Dates are stored as text
-- 'yyyyMMdd HH:mm:ss.SSS', booleans as numbers. Each AUTO table gets its first id range in
-- SYS_Sequence: ids from 1, without upper bound (MaxValue 0).

CREATE TABLE SYS_Sequence (Name VARCHAR(100) NOT NULL, NextValue BIGINT NOT NULL, MaxValue BIGINT NOT NULL, Server_Id BIGINT);
CREATE TABLE SYS_FunctionalSequence (Name VARCHAR(100) NOT NULL PRIMARY KEY, NextValue BIGINT NOT NULL);

CREATE TABLE SYS_DCAffiliation (DCAffiliation_ID BIGINT NOT NULL PRIMARY KEY, InvocationId VARCHAR(4000), HighestCommittedUSN BIGINT, Url VARCHAR(4000), BindUser VARCHAR(4000), BindPassword VARCHAR(4000), SyncBaseDN VARCHAR(4000), SearchFilter VARCHAR(4000), SearchDeletedObjectsFilter VARCHAR(4000), AttributesToSync VARCHAR(4000), RootDN VARCHAR(4000), DCGuid VARCHAR(4000));
CREATE TABLE SYS_Blob (Blob_Id BIGINT NOT NULL PRIMARY KEY, Version BIGINT, IsReady INT, BlobLocation NVARCHAR(4000), BlobName NVARCHAR(4000), FileName NVARCHAR(4000), AccessKey VARCHAR(4000), EncryptKey VARCHAR(4000), IsCrypted INT, Session_Id BIGINT, UserStamp BIGINT, TimeStamp VARCHAR(23));
CREATE TABLE SYS_Notification (Notification_Id BIGINT NOT NULL PRIMARY KEY, SenderSession_Id BIGINT, SenderUser_Id BIGINT, EmissionTime VARCHAR(23), Subject NVARCHAR(4000), Message NVARCHAR(4000));
CREATE TABLE SYS_NamedLockType (NamedLockType_ID BIGINT NOT NULL PRIMARY KEY, LockTypeName VARCHAR(4000), Description VARCHAR(4000));
CREATE TABLE SYS_Session (Session_Id BIGINT NOT NULL PRIMARY KEY, User_Id BIGINT, UserName VARCHAR(4000), Token VARCHAR(4000), LastCallTime VARCHAR(23), ManagingServerName VARCHAR(4000), ManagingServerPort BIGINT, LastProcessedNotification_Id BIGINT, LastProcessedNotificationTime VARCHAR(23), DataServerClientIP VARCHAR(4000), DataServerClientDetails VARCHAR(4000), OriginatorClientIP VARCHAR(4000), OriginatorClientDetails VARCHAR(4000), PermanentSession_Id BIGINT, Locale VARCHAR(4000), ValidationToken VARCHAR(4000));
CREATE TABLE SYS_User (User_Id BIGINT NOT NULL PRIMARY KEY, UserName VARCHAR(4000), UserPassword VARCHAR(4000), LastLoginDate VARCHAR(23), LastFailedLoginDate VARCHAR(23), PasswordDate VARCHAR(23), PasswordExpired INT, UserIsEnabled INT, NumberOfFailedLogins BIGINT, AutoDeclared INT);
CREATE TABLE SYS_Server (Server_Id BIGINT NOT NULL PRIMARY KEY, Name VARCHAR(4000), StartTime VARCHAR(23), LastCallTime VARCHAR(23));
CREATE TABLE SYS_NamedLock (NamedLock_ID BIGINT NOT NULL PRIMARY KEY, LockName VARCHAR(255), Message VARCHAR(4000), ExpireAt VARCHAR(23), NamedLockType_ID BIGINT, Session_Id BIGINT, UserStamp BIGINT, TimeStamp VARCHAR(23));
CREATE TABLE SYS_PredictiveField (PredictiveField_Id BIGINT NOT NULL PRIMARY KEY, FieldCode VARCHAR(4000), FieldDefinition VARCHAR(4000), LastUpdate VARCHAR(23));
CREATE TABLE SYS_MonitoringValue (MonitoringValue_Id BIGINT NOT NULL PRIMARY KEY, DumpDateTime VARCHAR(23), AppName VARCHAR(4000), AppIdentifier VARCHAR(4000), VariableName VARCHAR(4000), Unit VARCHAR(4000), CurrValue FLOAT, MinValue FLOAT, MinValueTime VARCHAR(23), MinValueContext VARCHAR(4000), MaxValue FLOAT, MaxValueTime VARCHAR(23), MaxValueContext VARCHAR(4000), Average FLOAT, StandardDeviation FLOAT, WarningCount BIGINT, ErrorCount BIGINT);
CREATE TABLE SYS_MonitoringMessage (MonitoringMessage_Id BIGINT NOT NULL PRIMARY KEY, MessageDateTime VARCHAR(23), Message NVARCHAR(4000), AppName VARCHAR(4000), AppIdentifier VARCHAR(4000), VariableName VARCHAR(4000), Unit VARCHAR(4000), Value FLOAT, MessageContext NVARCHAR(4000), MessageType BIGINT, MessageLevel BIGINT);
CREATE TABLE SYS_Otp (Otp_Id BIGINT NOT NULL PRIMARY KEY, Session_Id BIGINT, OtpCode VARCHAR(4000), GenerationTime VARCHAR(23), Owner VARCHAR(4000));
CREATE TABLE SYS_VerifiedBlob (VerifiedBlob_Id BIGINT NOT NULL PRIMARY KEY, Status BIGINT, ReplacedBy VARCHAR(4000), GUID VARCHAR(4000), BlobType BIGINT, Metadata VARCHAR(4000));
CREATE TABLE SYS_RegisteredDevice (RegisteredDevice_Id BIGINT NOT NULL PRIMARY KEY, Generated_Id VARCHAR(4000), DeviceName VARCHAR(4000), DeviceType BIGINT, Session_Id BIGINT, CreationTime VARCHAR(23), UserStamp BIGINT, TimeStamp VARCHAR(23));
CREATE TABLE SYS_IdCardData (IdCardData_ID BIGINT NOT NULL PRIMARY KEY, CardData NVARCHAR(4000), RegisteredDevice_ID BIGINT, UserStamp BIGINT, TimeStamp VARCHAR(23));
CREATE TABLE SYS_PermanentSession (PermanentSession_Id BIGINT NOT NULL PRIMARY KEY, Name VARCHAR(4000), LastAcknowledegedNotif_Id BIGINT, LastAcknowledgedNotifTime VARCHAR(23));
CREATE TABLE SYS_PredictiveFieldValue (PredictiveFieldValue_Id BIGINT NOT NULL PRIMARY KEY, FieldValue NVARCHAR(4000), ValueCount BIGINT, LastUpdate VARCHAR(23), PredictiveField_Id BIGINT);
CREATE UNIQUE INDEX SYS_NamedLock_Name ON SYS_NamedLock (NamedLockType_ID, LockName);

INSERT INTO SYS_Sequence (Name, NextValue, MaxValue, Server_Id) VALUES ('$TBL_SYS_DCAFFILIATION', 1, 0, NULL);
INSERT INTO SYS_Sequence (Name, NextValue, MaxValue, Server_Id) VALUES ('$TBL_SYS_BLOB', 1, 0, NULL);
INSERT INTO SYS_Sequence (Name, NextValue, MaxValue, Server_Id) VALUES ('$TBL_SYS_NOTIFICATION', 1, 0, NULL);
INSERT INTO SYS_Sequence (Name, NextValue, MaxValue, Server_Id) VALUES ('$TBL_SYS_NAMEDLOCKTYPE', 1, 0, NULL);
INSERT INTO SYS_Sequence (Name, NextValue, MaxValue, Server_Id) VALUES ('$TBL_SYS_SESSION', 1, 0, NULL);
INSERT INTO SYS_Sequence (Name, NextValue, MaxValue, Server_Id) VALUES ('$TBL_SYS_USER', 1, 0, NULL);
INSERT INTO SYS_Sequence (Name, NextValue, MaxValue, Server_Id) VALUES ('$TBL_SYS_SERVER', 1, 0, NULL);
INSERT INTO SYS_Sequence (Name, NextValue, MaxValue, Server_Id) VALUES ('$TBL_SYS_NAMEDLOCK', 1, 0, NULL);
INSERT INTO SYS_Sequence (Name, NextValue, MaxValue, Server_Id) VALUES ('$TBL_SYS_PREDICTIVEFIELD', 1, 0, NULL);
INSERT INTO SYS_Sequence (Name, NextValue, MaxValue, Server_Id) VALUES ('$TBL_SYS_MONITORINGVALUE', 1, 0, NULL);
INSERT INTO SYS_Sequence (Name, NextValue, MaxValue, Server_Id) VALUES ('$TBL_SYS_MONITORINGMESSAGE', 1, 0, NULL);
INSERT INTO SYS_Sequence (Name, NextValue, MaxValue, Server_Id) VALUES ('$TBL_SYS_OTP', 1, 0, NULL);
INSERT INTO SYS_Sequence (Name, NextValue, MaxValue, Server_Id) VALUES ('$TBL_SYS_REGISTEREDDEVICE', 1, 0, NULL);
INSERT INTO SYS_Sequence (Name, NextValue, MaxValue, Server_Id) VALUES ('$TBL_SYS_IDCARDDATA', 1, 0, NULL);
INSERT INTO SYS_Sequence (Name, NextValue, MaxValue, Server_Id) VALUES ('$TBL_SYS_PERMANENTSESSION', 1, 0, NULL);
INSERT INTO SYS_Sequence (Name, NextValue, MaxValue, Server_Id) VALUES ('$TBL_SYS_PREDICTIVEFIELDVALUE', 1, 0, NULL);
