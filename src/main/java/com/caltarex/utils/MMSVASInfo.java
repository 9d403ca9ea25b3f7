package com.caltarex.utils;

import com.caltarex.dbase.api.FastCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.UTFDataFormatException;
import java.util.HashMap;
import java.util.Vector;

/**
 * load mmsc vas info from cache table.
 * The mmsc vas info layout of cache table:<br>
 * 	 SP table:<br>
 * 		 cache table id: 238<br>
 *       array byte key: vasId@spCode<br>
 *       array byte value: SP info details in XML format: [VAS]...[/VAS]<br>
 *       one record of VAS info represent one sp.<br>
 * 	 SERVICE table:<br>
 *       cache table id: 239<br>
 *       array byte key: serviceId<br>
 *       array byte value: service info details in XML format: [MmsServiceInfo]...[/MmsServiceInfo]<br>
 *       one record of service info represent one service.
 */
public class MMSVASInfo
{
    public static final String VAS_DEFINITIONS = "pxlet.0.mms.vas.definitions";
	public static final String SERVICE_INFO = "pxlet.0.mms.service.info";
   
    private static final String XML_HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    private static final String XML_SP_HEAD = "<SPList>";
    private static final String XML_SP_TAIL = "</SPList>";
    private static final String XML_VAS_HEAD = "<VAS>";
    private static final String XML_VAS_TAIL = "</VAS>";
    private static final String XML_SPCODE_HEAD = "<spCode>";
    private static final String XML_SPCODE_TAIL = "</spCode>";
    private static final String XML_VASID_HEAD = "<vasId>";
    private static final String XML_VASID_TAIL = "</vasId>";
    private static final String XML_SERVICELIST_HEAD = "<MMSServiceInfoList>";
    private static final String XML_SERVICELIST_TAIL = "</MMSServiceInfoList>";
    private static final String XML_SRVINFO_HEAD = "<MmsServiceInfo>";
    private static final String XML_SRVINFO_TAIL = "</MmsServiceInfo>";
    private static final String XML_SERVICEID_HEAD = "<serviceId>";
    private static final String XML_SERVICEID_TAIL = "</serviceId>";
    
    private static final String AT = "@";
    private static final String OP_T = "\t";
    private static final String OP_N = "\n";
    
    private static final int SP_TABLE_ID = 238;
    private static final int SERVICE_TABLE_ID = 239;
    
    /**
     * load total sp and vas info from sp and vas tables.
     * @param handle FastCache handle.
     * @return A string in XML fomat.
     */
    public static String loadAllSpInfo(FastCache handle){
        
        StringBuffer ret = new StringBuffer();
        ret.append(XML_HEAD).append(OP_N).append(XML_SP_HEAD).append(OP_N);
        
        int handleFcCursor = -1;
        try {
            if (null == handle) {
                handle = new FastCache();
            }
            handleFcCursor = handle.listSetup(SP_TABLE_ID, null, true);
            Vector<?> entrysVector = handle.listEntries(handleFcCursor);
            for (int i = 0; i < entrysVector.size(); i++) {  
                try {
                FastCache.Entry entry = (FastCache.Entry) entrysVector.elementAt(i);  
                DataInputStream li = new DataInputStream(new ByteArrayInputStream(entry.getValue()));
                ret.append(li.readUTF());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }    
        ret.append(XML_SP_TAIL);
        return new String(ret);
    }
        
    /**
     * load total service info from SERVICE table.
     * @param handle FastCache handle.
     * @return A string in XML fomat.
     */
    public static String loadAllServiceInfo(FastCache handle){
        
        StringBuffer ret = new StringBuffer();
        ret.append(XML_HEAD).append(OP_N).append(XML_SERVICELIST_HEAD).append(OP_N);
        
        int handleFcCursor = -1;
        try {
            if (null == handle){
                handle = new FastCache();
            }
            handleFcCursor = handle.listSetup(SERVICE_TABLE_ID, null, true);
            Vector<?> entrysVector = handle.listEntries(handleFcCursor);
            for (int i = 0; i < entrysVector.size(); i++) {  
                try {
                FastCache.Entry entry = (FastCache.Entry) entrysVector.elementAt(i);  
                DataInputStream li = new DataInputStream(new ByteArrayInputStream(entry.getValue()));
                ret.append(li.readUTF());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }    
        ret.append(XML_SERVICELIST_TAIL);
        return new String(ret);
    }
      
    /**
     * save total vas and sp info to sp table.
     * @param handle FastCache handle.
     * @param XMLvas String.
     */
    public static void saveAllSpInfo(FastCache handle, String XMLvas){
        
        try{
            int s, en;
            s = XMLvas.indexOf(XML_SP_HEAD);
            en = XMLvas.indexOf(XML_SP_TAIL);
            String[] slice = XMLvas.substring(s+XML_SP_HEAD.length(), en).split(XML_VAS_HEAD);
            // clear XML_SP table all entries in FastCache
            handle.flush(SP_TABLE_ID);
            HashMap<String, Integer> map = new HashMap<String, Integer>();
            for(int j = 1; j < slice.length; j++){
                slice[j] = OP_T + XML_VAS_HEAD + slice[j];
                s = slice[j].indexOf(XML_SPCODE_HEAD);
                en = slice[j].indexOf(XML_SPCODE_TAIL);
                String sp = slice[j].substring(s+XML_SPCODE_HEAD.length(), en);
                s = slice[j].indexOf(XML_VASID_HEAD);
                en = slice[j].indexOf(XML_VASID_TAIL);
                String vas = slice[j].substring(s+XML_VASID_HEAD.length(), en);
                // The key is vasId@spCode, e.g. vasId "100" and spCode "9000" give "100@9000". For
                // a repeated key only the first VAS block is stored.
                String vasNsp = vas + AT + sp;
                if(map.containsKey(vasNsp)){
                    continue;
                }
                // add to XML_SP table
                ByteArrayOutputStream bao = new ByteArrayOutputStream();
                DataOutputStream uf = new DataOutputStream(bao);
                try
                {
                    // A block whose encoded length exceeds 65535 bytes throws here and is
                    // not stored.
                    uf.writeUTF(slice[j]);
                } catch (UTFDataFormatException e)
                {
                    System.out.println("sp info format error!" + vasNsp);
                    continue;
                }
                handle.put(SP_TABLE_ID, vasNsp.getBytes(), bao.toByteArray(), 0);
                map.put(vasNsp, 1);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * save total service info to SERVICE table.
     * @param handle FastCache handle.
     * @param XMLvas String.
     */
    public static void saveAllServiceInfo(FastCache handle, String XMLvas){
        
        try{
            int s, en;
            s = XMLvas.indexOf(XML_SERVICELIST_HEAD);
            en = XMLvas.indexOf(XML_SERVICELIST_TAIL);
            String[] so = XMLvas.substring(s+XML_SERVICELIST_HEAD.length(), en).split(XML_SRVINFO_HEAD);
            // clear SERVICE table all entries in FastCache
            handle.flush(SERVICE_TABLE_ID);
            HashMap<String, Integer> map = new HashMap<String, Integer>();
            for(int j = 1; j < so.length; j++){
                so[j] = OP_T + XML_SRVINFO_HEAD + so[j];
                s = so[j].indexOf(XML_SERVICEID_HEAD);
                en = so[j].indexOf(XML_SERVICEID_TAIL);
                String serviceId = so[j].substring(s+XML_SERVICEID_HEAD.length(), en);
                if(map.containsKey(serviceId)){
                    continue;
                }
                // add to XML_SERVICE table
                ByteArrayOutputStream bao = new ByteArrayOutputStream();
                DataOutputStream uf = new DataOutputStream(bao);
                try
                {
                    uf.writeUTF(so[j]);
                } catch (UTFDataFormatException e)
                {
                    System.out.println("service info format error!" + serviceId);
                    continue;
                }
                handle.put(SERVICE_TABLE_ID, serviceId.getBytes(), bao.toByteArray(), 0);
                map.put(serviceId, 1);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
}
