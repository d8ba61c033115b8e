/*
 * Collects the connector's shared literals: messaging topic and payload keys, device-management
 * action names and reply texts, human-readable labels for reader properties, reader REST endpoint
 * templates, JSON field names, and the HSQLDB driver, table and column names. Nothing here is
 * computed and the class holds no state; every member is a public static final String or int set
 * from a literal. Java inlines such compile-time constants into each class that reads them, so a
 * changed value takes effect only in classes recompiled against it.
 */
package com.zallaren.impinjreader.utils;

public class ImpinjConnectorConstants {

    // Application specific constants
    public static final String SETTINGS_FILE_PATH =
            "C:\\Program Files\\ExampleVendor\\MdmImpinjConnector\\MdmSettings.conf";
    /**
     * The value is in systemd unit form (the .service suffix), while SETTINGS_FILE_PATH above is a
     * Windows path whose doubled backslashes are single backslashes at run time.
     */
    public static final String SERVICE_NAME = "impinjrfidreader.service";

    /**
     * Each value is the literal key or topic text, so editing one changes the key that every
     * producer and reader of those messages must agree on.
     */
    public static final String UPDATE_TOPIC_KEY = "update";
    public static final String PROPERTY_JOB = "propertyJob";
    public static final String ACTION_JOB = "actionJob";
    public static final String SUB_TOPIC = "subTopic";
    public static final String DATA_KEY = "data";
    /**
     * Same text as DISCONNECTED_EVENT, but the two are separate constants, so changing one leaves
     * the other at "disconnected".
     */
    public static final String DISCONNECTED_STATUS = "disconnected";
    public static final String JOB_DETAILS_KEY = "jobDetails";
    public static final String PROPERTY_PAYLOAD_KEY = "propertyPayload";
    public static final String ACTION_PAYLOAD_KEY =
            "actionPayload";
    /**
     * Holds the same "jobDetails" text as JOB_DETAILS_KEY.
     */
    public static final String JOB_DETAILS_NAME = "jobDetails";
    public static final String ACTION_NAME_KEY = "actionName";
    /**
     * Ends in "/" so appending an id gives a full topic, e.g. CONNECTOR_TO_DEVICE_PREFIX + "42" is
     * "CONNECTORTODEVICE/42"; DEVICE_TO_CONNECTOR_TOPIC below is one fixed topic with no suffix.
     */
    public static final String CONNECTOR_TO_DEVICE_PREFIX = "CONNECTORTODEVICE/";
    public static final String DEVICE_TO_CONNECTOR_TOPIC = "DEVICETOCONNECTOR";

    // Message Field keys
    public static final String CUSTOMER_ID_KEY = "customerId";
    public static final String IS_DELETED_KEY = "isDeleted";
    public static final String THING_ID_KEY = "thingId";
    public static final String ALERT_MESSAGE_HISTORY_TITLE = "Alert Message History";
    public static final String LATEST_ALERT_TITLE = "Latest Alert";
    public static final String CONNECTOR_NAME_KEY = "connectorName";
    public static final String CONNECTOR_VERSION_KEY = "connectorVersion";
    public static final String UPDATE_RESPONSE_KEY = "updateResponse";
    public static final String IS_SUCCESS_KEY = "isSuccess";
    public static final String PROPERTY_JOB_RESPONSE_KEY = "propertyJobResponse";

    public static final int MAX_ATTEMPTS = 3;
    /**
     * Absolute Unix-style directory with a trailing slash, so a file name can be appended
     * directly, e.g. TEMP_CONNECTOR_DIR + "a.zip" gives "/tmp/connector/a.zip".
     */
    public static final String TEMP_CONNECTOR_DIR = "/tmp/connector/";

    // Device management related constants
    public static final String DELETE_DEVICE_ACTION = "DeleteDevice";
    public static final String DELETE_DEVICE_RESPONSE_KEY = "DeleteDeviceResponse";
    public static final String REASON_KEY = "reason";
    public static final String REGISTRATION_FAILED_STATUS = "registrationFailed";
    public static final String NAME_CHANGE_ACTION = "nameChange";
    public static final String NAME_CHANGE_JOB_PAYLOAD_KEY = "nameChangeJobPayload";
    public static final String NAME_CHANGE_RESPONSE_KEY = "nameChangeResponse";
    public static final String DEVICE_NAME_KEY = "deviceName";
    public static final String GATEWAY_PASSWORD_KEY = "gatewayPassword";
    /**
     * These reply texts are upper case with spaces, unlike the camelCase keys around them, and are
     * compared as exact strings.
     */
    public static final String INVALID_PASSWORD_MESSAGE  = "INVALID PASSWORD";
    public static final String INVALID_REQUEST_MESSAGE  = "INVALID REQUEST";
    public static final String GATEWAY_DISABLED_MESSAGE = "GATEWAY DISABLED";
    public static final String BROADCAST_TOPIC = "broadcast";
    public static final String DISCONNECTED_EVENT = "disconnected";

    public static final String PROPERTIES_KEY = "properties";
    public static final String INPUTS_KEY = "inputs";

    public static final String ACTION_JOB_RESPONSE_KEY = "actionJobResponse";

    // Action names
    public static final String COMPLIANCE_UPDATE_ACTION = "COMPLIANCE_UPDATE";

    /**
     * Three semicolons, so a value holding a single ";" survives: joining "a;b" and "c" gives
     * "a;b;;;c", which splits on ";;;" back into the same two values.
     */
    public static final String FIELD_SEPARATOR = ";;;";
    public static final String PATH_SEPARATOR = "/";
    /**
     * Padded with a space on each side so it can sit between a table name and a condition, e.g.
     * "SELECT * FROM things_table" + SQL_WHERE_CLAUSE + "id=1".
     */
    public static final String SQL_WHERE_CLAUSE = " WHERE ";
    public static final int CONNECTION_RETRY_LIMIT = 2;


    // API related constants
    public static final String IMPINJ_NAMESPACE = "impinj";
    public static final String ROOT_USER = "root";
    /**
     * These labels contain spaces and parentheses and are literal map keys, not identifiers; the
     * exact text, case included, is the key.
     */
    public static final String ANTENNA_COUNT_KEY = "Antenna Count";
    public static final String READER_CONNECTED_KEY = "Reader Connected";
    public static final String READER_SINGULATING_KEY = "Reader Singulating";
    public static final String TEMPERATURE_CELSIUS_KEY = "Temperature (celsius)";
    public static final String BATTERY_PERCENT_KEY = "BatteryPercent";
    public static final String GPI_COUNT_KEY = "GPI Count";
    public static final String GPO_COUNT_KEY = "GPO Count";
    public static final String FAST_ID_AVAILABLE_KEY = "FastId Available";
    public static final String FILTERING_AVAILABLE_KEY = "Filtering Available";
    public static final String GPI_DEBOUNCE_AVAILABLE_KEY = "GPI Debounce Available";
    public static final String HOPPING_REGION_KEY = "Hopping Region";
    public static final String RSSI_REPORTING_AVAILABLE_KEY = "Impinj RSSI Reporting Available";
    public static final String LINK_MONITOR_AVAILABLE_KEY = "Link Monitor Available";
    public static final String MULTIWORD_BLOCK_WRITE_AVAILABLE_KEY = "Multiword Block Write Available";
    public static final String PHASE_ANGLE_REPORTING_AVAILABLE_KEY = "Phase Angle Reporting Available";
    public static final String TAG_ACCESS_AVAILABLE_KEY = "Tag Access Available";
    /**
     * ANTENNA_PREFIX has a trailing space and ENABLED_SUFFIX a leading one so they can wrap an
     * antenna number: "Antenna " + 2 + " enabled" gives "Antenna 2 enabled".
     */
    public static final String ANTENNA_PREFIX = "Antenna ";
    public static final String ENABLED_SUFFIX = " enabled";
    public static final String HOSTNAME_KEY = "Hostname";
    public static final String ANTENNA_HUB_STATUS_KEY = "Antenna Hub status";
    public static final String INTERFACE_KEY = "Interface";
    public static final String SYSTEM_TIME_KEY = "System Time";
    public static final String DEVICE_UPTIME_KEY = "Device upTime";
    public static final String POWER_SOURCE_KEY = "Power Source";
    /**
     * The label carries the unit; the matching camelCase field further down is
     * ALLOCATED_POWER_FIELD, "allocatedPowerMilliwatts".
     */
    public static final String ALLOCATED_POWER_KEY = "Allocated power(milliwatts)";
    public static final String FREE_MEMORY_KEY = "Free Memory";
    public static final String BATTERY_SERIAL_KEY = "Battery Serial";
    public static final String FIRMWARE_VERSION_KEY = "Firmware Version";
    public static final String MAC_ADDRESS_KEY = "MAC Address";
    /**
     * Unlike its spaced neighbours, this label is upper case with an underscore, so it must be
     * written exactly as it stands.
     */
    public static final String SERIAL_NUMBER_KEY = "SERIAL_NUMBER";
    public static final String CHARGING_STATUS_KEY = "Charging Status";
    public static final String CONNECTION_TYPE_KEY = "Connection Type";
    public static final String IP_ADDRESS_KEY = "IP Address";
    /**
     * The four memory keys are camelCase with no spaces, a different style from the display labels
     * around them.
     */
    public static final String AVAILABLE_PHYSICAL_MEMORY_KEY = "AvailablePhysicalMemory";
    public static final String TOTAL_PHYSICAL_MEMORY_KEY = "TotalPhysicalMemory";
    public static final String AVAILABLE_STORAGE_MEMORY_KEY = "AvailableStorageMemory";
    public static final String TOTAL_STORAGE_MEMORY_KEY = "TotalStorageMemory";
    public static final String INTERFACE_TYPE_KEY = "Interface Type";
    public static final String LAST_ALERT_TITLE = "Last Alert";
    public static final String DEVICE_TIME_ZONE_KEY = "DeviceTimeZone";
    public static final String DEVICE_DATE_TIME_KEY = "DeviceDateTime";
    /**
     * Pattern with month first, a two-digit year and a 24-hour clock (HH), in the letter syntax
     * shared by SimpleDateFormat and DateTimeFormatter.
     */
    public static final String DATE_TIME_FORMAT = "MM/dd/yy HH:mm:ss";


    public static final String REBOOT_ACTION = "Reboot";
    public static final String REBOOT_RFID_READER_LABEL = "Reboot RFID Reader";

    /**
     * Action name and label hold the same text here and for the firmware update pair, while the
     * reboot and transfer-file pairs differ; they are separate constants either way.
     */
    public static final String INSTALL_CERTIFICATE_ACTION = "Install Certificate";
    public static final String INSTALL_CERTIFICATE_LABEL = "Install Certificate";
    public static final String ZPL_DATA_KEY = "ZPLData";
    public static final String JOB_MODIFY_ID_KEY = "jobModifyId";
    public static final String URL_KEY = "Url";

    public static final String TRANSFER_FILE_ACTION = "Transfer File";
    public static final String TRANSFER_FILE_TO_PRINTER_LABEL = "Transfer file to Printer";

    public static final String FIRMWARE_UPDATE_ACTION = "Firmware Update";
    public static final String FIRMWARE_UPDATE_LABEL = "Firmware Update";

    /**
     * The *DOMAIN* token, like *HOSTNAME* in the reader endpoints below, is not a resolvable host,
     * so it must be replaced before the string can serve as a request URL.
     */
    public static final String BROKER_URL_ENDPOINT = "https://*DOMAIN*/mqttgateway/brokerurl";
    public static final String DEVICE_SERVICES_URL = "https://mdm.example/deviceservices.ashx";
    /**
     * Standard HTTP success status code; RESPONSE_CODE_401_KEY below names the HTTP Unauthorized
     * status in its text.
     */
    public static final int HTTP_OK = 200;
    public static final String RESPONSE_CODE_401_KEY = "RESPONSE_CODE_401";

    /**
     * Fully qualified class name of the HSQLDB JDBC driver, held as a string so the driver can be
     * loaded by name at run time.
     */
    public static final String HSQLDB_DRIVER_CLASS = "org.hsqldb.jdbc.JDBCDriver";
    /**
     * The app-version and database-version tables use a different name stem from the other three
     * tables.
     */
    public static final String APP_TABLE_NAME = "impinj_reader_app_table";
    public static final String GATEWAY_DETAILS_TABLE_NAME = "impinj_reader_gateway_details_table";
    public static final String DEVICE_CRED_TABLE_NAME = "impinj_reader_device_cred_table";
    public static final String APP_VERSION_TABLE_NAME = "app_version_datalogic_app_table";
    public static final String DATABASE_VERSION_TABLE_NAME = "database_version_datalogic_app_table";
    /**
     * The value is the column name itself, spelled as it stands; changing it makes queries name a
     * different column.
     */
    public static final String DATABASE_VERSION_COLUMN = "DATABSEVERSION";
    public static final String SECRET_PASSWORD_KEY = "secretPassword";

    public static final String THINGS_TABLE_NAME = "things_table";
    public static final String ID_COLUMN = "id";
    public static final String THING_ID_COLUMN = "thingID";
    public static final String DEVICE_ID_COLUMN = "deviceID";
    public static final String DEVICE_IP_COLUMN = "deviceIp";
    public static final String DEVICE_PASSWORD_COLUMN = "devicePassword";

    /**
     * Each endpoint is a template holding a *HOSTNAME* token plus the path of one reader REST
     * resource under /api/v1; the host must replace the token before use.
     */
    public static final String SYSTEM_ENDPOINT = "https://*HOSTNAME*/api/v1/system";
    public static final String HOSTNAME_ENDPOINT = "https://*HOSTNAME*/api/v1/system/hostname";
    public static final String ANTENNA_HUB_ENDPOINT = "https://*HOSTNAME*/api/v1/system/antenna-hub";
    public static final String RFID_INTERFACE_ENDPOINT = "https://*HOSTNAME*/api/v1/system/rfid/interface";
    public static final String SYSTEM_TIME_ENDPOINT = "https://*HOSTNAME*/api/v1/system/time";
    public static final String NETWORK_INTERFACES_ENDPOINT = "https://*HOSTNAME*/api/v1/system/network/interfaces";
    public static final String POWER_ENDPOINT = "https://*HOSTNAME*/api/v1/system/power";
    public static final String REBOOT_ENDPOINT = "https://*HOSTNAME*/api/v1/system/reboot";
    public static final String CERTIFICATES_ENDPOINT = "https://*HOSTNAME*/api/v1/system/certificates/cap/certs";
    public static final String FIRMWARE_UPGRADE_ENDPOINT = "https://*HOSTNAME*/api/v1/system/image/upgrade";
    /**
     * Same URL as ANTENNA_HUB_ENDPOINT.
     */
    public static final String ANTENNA_HUB_STATUS_ENDPOINT = "https://*HOSTNAME*/api/v1/system/antenna-hub";
    public static final String STATUS_ENDPOINT = "https://*HOSTNAME*/api/v1/status";
    public static final String IMAGE_ENDPOINT = "https://*HOSTNAME*/api/v1/system/image";
    public static final String TEMPERATURE_ENDPOINT = "https://*HOSTNAME*/api/v1/system/temperature";
    public static final String GPO_ENDPOINT = "https://*HOSTNAME*/api/v1/device/gpos";
    public static final String GPI_ENDPOINT = "https://*HOSTNAME*/api/v1/device/gpis";
    /**
     * Field names are camelCase, unlike the spaced display labels above, so the two sets are not
     * interchangeable.
     */
    public static final String SERIAL_NUMBER_FIELD = "serialNumber";
    public static final String STATUS_FIELD = "status";
    public static final String HOSTNAME_FIELD = "hostname";
    public static final String RFID_INTERFACE_FIELD = "rfidInterface";
    public static final String SYSTEM_TIME_FIELD = "systemTime";
    public static final String UP_TIME_FIELD = "upTime";
    public static final String HARDWARE_ADDRESS_FIELD = "hardwareAddress";
    public static final String NETWORK_ADDRESS_FIELD = "networkAddress";
    public static final String PROTOCOL_FIELD = "protocol";
    public static final String IPV4_FIELD = "ipv4";
    public static final String ADDRESS_FIELD = "address";
    public static final String POWER_SOURCE_FIELD = "powerSource";
    public static final String ALLOCATED_POWER_FIELD = "allocatedPowerMilliwatts";
    /**
     * LLRP_MODE and LLRP_PROTOCOL_NAME share the text "llrp"; REST_MODE is the other mode value.
     */
    public static final String LLRP_MODE = "llrp";
    public static final String REST_MODE = "rest";
    public static final String PRODUCT_MODEL_FIELD = "productModel";
    public static final String PRIMARY_FIRMWARE_FIELD = "primaryFirmware";
    public static final String SYSTEM_TEMPERATURE_FIELD = "systemTemperature";
    public static final String LLRP_PROTOCOL_NAME = "llrp";
    public static final String LLRP_INTERFACE_LABEL = "LLRP Interface";
    public static final String IOT_DEVICE_INTERFACE_LABEL = "IoT Device Interface";
    public static final String GPI_CONFIGURATIONS_FIELD = "gpiConfigurations";
    public static final String GPO_CONFIGURATIONS_FIELD = "gpoConfigurations";
}
