package com.caltarex.mgmt.bos;

/** This class defines alarm constants */
public class AlarmConstants {

    // Host Alarm codes
    static int ALARM_DBFAILED = 1;
    /**
     * Fields without public are visible only inside com.caltarex.mgmt.bos. Codes that are not
     * final are not compile-time constants and cannot be used as switch case labels.
     */
    static int ALARM_HOSTCREATED = 2;
    static int ALARM_HOSTDELETED = 3;
    static int ALARM_HOSTUP = 4;
    static int ALARM_HOSTDOWNADM = 5;
    static int ALARM_HOSTDOWNSIGAPP = 6;
    static int ALARM_HOSTDOWNSIG = 7;
    static int ALARM_HOSTDOWN = 8;

    // Instance alarm codes
    static int ALARM_INSTCREATED = 9;
    static int ALARM_INSTREMOVED = 10;
    static int ALARM_APPDEPLOYREQ = 11;
    static int ALARM_APPDEPLOYED = 12;
    static int ALARM_APPDEPFAIL = 13;
    static int ALARM_INSTSTART = 14;
    static int ALARM_INSTAUTOSTART = 15;
    static int ALARM_INSTAUTOREST = 16;
    static int ALARM_INSTSTARTUPG = 17;
    static int ALARM_INSTRESTART = 18;
    static int ALARM_INSTUP = 19;
    static int ALARM_INSTDOWNUPG = 20;
    static int ALARM_INSTDOWN = 21;
    static int ALARM_NOLICENSE = 22;
    static int ALARM_INSTAUTOFAIL = 23;
    static int ALARM_INSTSTOPFAIL = 24;
    static int ALARM_INSTDOWNUSR = 25;

    // legacy
    static int ALARM_LEGACY = 50;

    // Agent alarm codes
    static int ALARM_AGENTCONNECT = 56;
    static int ALARM_AGENTDISCONNCTED = 57;
    static int ALARM_WS_SHUTDOWN = 59;

    /**
     * 连接SMSC 成功
     */
    public static int ALARM_SMSCCONNECTED = 51;
    /**
     * Codes 310 to 312 are the bind successes and the connection check. The failure chain starts
     * right after them at 313.
     */
    public static int ALARM_TRANSCEIVER_BIND_SUC = 310;
    /**
     * 绑定 为接收者功能 成功
     */
    public static int ALARM_RECEIVER_BIND_SUC = 311;
    /**
     * Ranges are not kept per group: 51 and 52 sit between legacy 50 and agent codes 56 to 59.
     * Check a new code against every group for clashes.
     */
    public static int ALARM_SMSCDISCONNECTED = 52;
    /**
     * enquireLink failure
     */
    public static int ALARM_CONNECTION_CHECK = 312;

    public static int ALARM_RECEIVER_BIND_FAIL = 313;

    /**
     * Each code is the previous one plus 1, evaluated in textual order: 314, 315, 316, 317, 318,
     * then 319 for the submit timeout. Inserting a line renumbers everything below it.
     */
    public static int ALARM_TRANSCEIVER_BIND_FAIL = ALARM_RECEIVER_BIND_FAIL + 1;

    public static int ALARM_TRANSMITTER_BIND_FAIL = ALARM_TRANSCEIVER_BIND_FAIL + 1;

    public static int ALARM_RECEIVER_UNBIND_FAIL = ALARM_TRANSMITTER_BIND_FAIL + 1;

    public static int ALARM_TRANSCEIVER_UNBIND_FAIL = ALARM_RECEIVER_UNBIND_FAIL + 1;

    public static int ALARM_TRANSMITTER_UNBIND_FAIL = ALARM_TRANSCEIVER_UNBIND_FAIL + 1;

    public static int ALARM_SUBMIT_REQUEST_TIMEOUT = ALARM_TRANSMITTER_UNBIND_FAIL + 1;

    /**
     * 60 and 61 follow agent code 59 and must stay clear of that group.
     */
    public static int ALARM_CODE_HIGN_FLOW_CONTROL = 60;

    public static int ALARM_CODE_LOW_FLOW_CONTROL = 61;

    // System alarm codes
    static int ALARM_CPUALARMSTART = 80;
    static int ALARM_CPUALARMSTOP = 81;
    static int ALARM_MEMORYSTART = 82;
    static int ALARM_MEMORYSTOP = 83;
    static int ALARM_DISKSTART = 86;
    static int ALARM_DISKSTOP = 87;

    // SectorDB alarm codes
    static int ALARM_LINKFAILED = 89;
    static int ALARM_PARATITIONFAILED = 90;
    static int ALARM_TABLECREATEFAILED = 91;

    // Nmscript alarm codes
    static int ALARM_CDRFAILED = 92;
    static int ALARM_DAILYREPORTFAILED = 93;
    static int ALARM_DROPEXPIREDDATAFAILED = 94;
    static int ALARM_STATBACKUPFAILED = 95;
    static int ALARM_TASKFAILED = 96;

    // Flow mediation alarm codes
    static int ALARM_FLOWOVER = 110;
    static int ALARM_WAP1XDELAY = 111;
    static int ALARM_WAP20DELAY = 112;
    static int ALARM_DBHITRATIO = 113;
    static int ALARM_FWCPU = 114;
    static int ALARM_FWMEMORY = 115;
    static int ALARM_FWSESSIONS = 116;

    // ISMP alarm codes
    static int ALARM_ISMPCONNECTED = 130;
    static int ALARM_ISMPDISCONNECTED = 131;
    static int ALARM_ISMPBINDFAILED = 132;

    // Mobile Tracing alarm codes
    static int ALARM_MOBILETRACING = 188;
    static int ALARM_DISCONNECTED = 189;
    static int ALARM_CONNECTED = 190;
    static int ALARM_PPGHIGHLOADSTART = 221;
    static int ALARM_PPGHIGHLOADSTOP = 222;
    /**
     * This is public while its neighbours are package-private, and it sits after the PPG codes 221
     * and 222 rather than with mobile tracing at 188 to 190.
     */
    public static int ALARM_UPLOADMOBILETRACING = 223;

    /**
     * the check error code1 of service provider
     */
    public final static int ALARM_SP_ERROR_CODE_SEND_CODE1 = 195;
    /**
     * the check right code1 of service provider
     */
    public final static int ALARM_SP_ERROR_CODE_CLEAR_CODE1 = 196;

    /**
     * the check error code2 of service provider
     */
    public final static int ALARM_SP_ERROR_CODE_SEND_CODE2 = 197;

    /**
     * the check right code2 of service provider
     */
    public final static int ALARM_SP_ERROR_CODE_CLEAR_CODE2 = 198;

    /**
     * the check error code3 of service provider
     */
    public final static int ALARM_SP_ERROR_CODE_SEND_CODE3 = 199;

    /**
     * the check right code3 of service provider
     */
    public final static int ALARM_SP_ERROR_CODE_CLEAR_CODE3 = 200;

    /**
     * the check error code4 of service provider
     */
    public final static int ALARM_SP_ERROR_CODE_SEND_CODE4 = 201;

    /**
     * the check right code4 of service provider
     */
    public final static int ALARM_SP_ERROR_CODE_CLEAR_CODE4 = 202;

    /**
     * the check error code5 of service provider
     */
    public final static int ALARM_SP_ERROR_CODE_SEND_CODE5 = 203;

    /**
     * the check right code5 of service provider
     */
    public final static int ALARM_SP_ERROR_CODE_CLEAR_CODE5 = 204;

    /**
     * 205 follows the service-provider pairs 195 to 204. Send code N is 193 + 2N and its clear
     * code is one higher, e.g. code3 is 199 and 200.
     */
    public final static int ALARM_DSP_SYNC_CODE = 205;

}
