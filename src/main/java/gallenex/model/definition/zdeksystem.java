/*
 * Declares the system schema in the model definition language. Each nested class extending TABLE
 * or M_TABLE describes one table whose fields are its columns, and each nested class extending
 * ENUM lists named int codes. REF<T> columns point at rows of another declared table: sessions
 * link to users, notifications and permanent sessions; blobs, devices and named locks link to
 * sessions; card data links to devices. The entity facades alongside read these columns by
 * position in declaration order, so reordering fields here shifts their indices.
 */
package gallenex.model.definition;

import gallenex.zdek.zql.ModelDefinitionLanguage.*;

public class zdeksystem extends MODEL
{
	static final String version ="V1";	
	public static class SYS_Server extends TABLE
	{
		AUTO_PK Server_Id;
		STRING Name;			
		DATETIME StartTime;
		DATETIME LastCallTime;
	}

	public static class SYS_Session extends TABLE
	{
		AUTO_PK Session_Id;
		REF<SYS_User> User_Id;
		STRING UserName;
		STRING Token;
		DATETIME LastCallTime;
		STRING ManagingServerName;
		INT ManagingServerPort;
		/**
		 * Sessions and permanent sessions each record the last notification they reached as a
		 * reference plus its time.
		 */
		REF<SYS_Notification> LastProcessedNotification_Id;		
		DATETIME LastProcessedNotificationTime;		
		STRING DataServerClientIP;
		STRING DataServerClientDetails;		
		STRING OriginatorClientIP;
		STRING OriginatorClientDetails;		
		REF<SYS_PermanentSession> PermanentSession_Id;
		STRING Locale;
		STRING ValidationToken;		
	}

	public static class SYS_PermanentSession extends TABLE
	{
		AUTO_PK PermanentSession_Id;
		STRING Name;			
		REF<SYS_Notification> LastAcknowledegedNotif_Id;
		DATETIME LastAcknowledgedNotifTime;		
	}

	public static class SYS_Blob extends TABLE
	{
		AUTO_PK Blob_Id;
		INT Version;
		BOOLEAN IsReady;
		WSTRING BlobLocation;
		WSTRING BlobName;
		WSTRING FileName;		
		STRING AccessKey;
		STRING EncryptKey;
		BOOLEAN IsCrypted;		
		/**
		 * Field order fixes the facade indices: Session_Id is the tenth field, so E_SYS_Blob reads
		 * it at index 9.
		 */
		REF<SYS_Session> Session_Id;
		INT UserStamp;
		DATETIME TimeStamp;
	}

	
	/**
	 * These codes match the DeviceType Java enum, where SMART_CARD_READER also maps to 1.
	 */
	public static class DeviceType extends ENUM
	{
		int SMART_CARD_READER=1;
	}
	
	public static class SYS_RegisteredDevice extends TABLE
	{
		AUTO_PK RegisteredDevice_Id;
		STRING Generated_Id;
		STRING DeviceName;
		DeviceType DeviceType;
		REF<SYS_Session> Session_Id;
		DATETIME CreationTime;
		INT UserStamp;
		DATETIME TimeStamp;
	}
	
	public static class SYS_IdCardData extends TABLE
	{
		AUTO_PK IdCardData_ID;
		WSTRING CardData;
		REF<SYS_RegisteredDevice> RegisteredDevice_ID;
		INT UserStamp;
		DATETIME TimeStamp;
	}

	public static class SYS_NamedLockType extends TABLE
	{
		AUTO_PK NamedLockType_ID;
		STRING LockTypeName;
		STRING Description;		
	}

	
	public static class SYS_NamedLock extends TABLE
	{
		AUTO_PK NamedLock_ID;
		STRING LockName;
		STRING Message;		
		DATETIME ExpireAt;		
		REF<SYS_NamedLockType> NamedLockType_ID;
		REF<SYS_Session> Session_Id;
		INT UserStamp;
		DATETIME TimeStamp;
	}

	public static class SYS_PredictiveField extends TABLE
	{
		AUTO_PK PredictiveField_Id;
		STRING FieldCode;
		STRING FieldDefinition;	
		DATETIME LastUpdate;
	}

	public static class SYS_PredictiveFieldValue extends TABLE
	{
		AUTO_PK PredictiveFieldValue_Id;
		WSTRING FieldValue;		
		INT ValueCount;
		DATETIME LastUpdate;
		REF<SYS_PredictiveField> PredictiveField_Id;
	}

	public static class SYS_MonitoringValue extends TABLE
	{
		AUTO_PK MonitoringValue_Id;		
		DATETIME DumpDateTime;
		STRING AppName;
		STRING AppIdentifier;		
		STRING VariableName;
		STRING Unit;
		
		DOUBLE CurrValue;
		
		DOUBLE MinValue;		
		DATETIME MinValueTime;
		STRING MinValueContext;
		
		DOUBLE MaxValue;
		DATETIME MaxValueTime;		
		STRING MaxValueContext;		
		
		DOUBLE Average;
		DOUBLE StandardDeviation;
		
		INT WarningCount;
		INT ErrorCount;
	}
	
	public static class MonitoringMessageType extends ENUM
	{
		int UNSPECIFIED = 0;
		int TOO_LOW = 1;		
		int TOO_HIGH = 2;
	}

	public static class MonitoringMessageLevel extends ENUM
	{
		int ERROR = 1;
		int WARNING = 2;		
		int INFO = 3;		
	}
	
	public static class SYS_MonitoringMessage extends TABLE
	{
		AUTO_PK MonitoringMessage_Id;
		DATETIME MessageDateTime;		
		WSTRING Message;				
		STRING AppName;
		STRING AppIdentifier;		
		STRING VariableName;
		STRING Unit;
		DOUBLE Value;
		WSTRING MessageContext;
		/**
		 * Both columns hold ENUM codes; only MessageType has a 0 (UNSPECIFIED), while MessageLevel
		 * runs from 1 ERROR to 3 INFO.
		 */
		MonitoringMessageType MessageType;
		MonitoringMessageLevel MessageLevel;
	}

	/**
	 * Unlike the SYS_ tables this extends M_TABLE; E_MonitoringConfigValue reads its three fields
	 * at indices 0 to 2.
	 */
	public static class MonitoringConfigValue extends M_TABLE
	{
		AUTO_PK MonitoringConfigValue_Id;
		STRING Name;			
		INT Value;
	}
	
	public static class SYS_Otp extends TABLE
	{
		AUTO_PK Otp_Id;
		/**
		 * Session_Id here is a plain INT rather than a REF to SYS_Session, so no link or back link
		 * is declared for it.
		 */
		INT Session_Id;
		STRING OtpCode;		
		DATETIME GenerationTime;
		STRING Owner;
	}

	public static class SYS_Notification extends TABLE
	{
		AUTO_PK Notification_Id;		
		/**
		 * The sender session is a plain INT, while the sender user is a REF to SYS_User.
		 */
		INT SenderSession_Id;
		REF<SYS_User> SenderUser_Id;		
		DATETIME EmissionTime;
		WSTRING Subject;		
		WSTRING Message;
	}
	
	public static class SYS_DCAffiliation extends TABLE
	{
		/**
		 * Key declared as INT with the AUTO and PK flags instead of AUTO_PK; the facade reads it
		 * as a LongAttribute at index 0.
		 */
		INT DCAffiliation_ID= new flags(Flag.AUTO,Flag.PK);				
		STRING InvocationId;
		INT HighestCommittedUSN;
		STRING Url;
		STRING BindUser;
		STRING BindPassword;		
		STRING SyncBaseDN;		
		STRING SearchFilter;
		STRING SearchDeletedObjectsFilter;		
		STRING AttributesToSync;
		STRING RootDN;
		STRING DCGuid;
	}
	

	public static class SYS_VerifiedBlob extends TABLE
	{
		/**
		 * The primary key is itself a reference to SYS_Blob, so each row is keyed by the blob it
		 * describes.
		 */
		REF_PK<SYS_Blob> VerifiedBlob_Id;
		INT Status;
		STRING ReplacedBy;
		STRING GUID;
		INT BlobType;
		STRING Metadata;
	}
	
	public static class SYS_User extends TABLE
	{
		/**
		 * Same flagged-INT key style as SYS_DCAffiliation.
		 */
		INT User_Id= new flags(Flag.AUTO,Flag.PK);		
		STRING UserName;
		STRING UserPassword;
		DATETIME LastLoginDate;
		DATETIME LastFailedLoginDate;
		DATE PasswordDate;
		BOOLEAN PasswordExpired;
		BOOLEAN UserIsEnabled;
		INT NumberOfFailedLogins;
		BOOLEAN AutoDeclared;
	}

}
