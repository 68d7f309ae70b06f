/*
 * Tracks the firmware version, patch level and update status using text files, a persistent system
 * property and a recovery result file. A patch level is a line of '/'-separated entries followed
 * by a line with '@' and a six-hex-digit SHA-256 stamp. readPatchLevelFile strips and checks that
 * stamp, and insertCurPatchLevel merges entries and writes a fresh stamp. The status property
 * holds a state token, optionally followed by '#' and a note, which the set and is helpers write
 * and test. syncUpdateStat and compareVersion combine these to decide whether the recorded version
 * and patch level follow the firmware ones, to reset or merge them, and to broadcast the outcome.
 */
package android.newland.security;

import android.content.Context;
import android.content.Intent;
import android.newland.util.FileTools;
import android.os.SystemProperties;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PatchUtil {
    final static String FW_PATCHLEVEL_PATH = "/system/SecureMudule/patchLevel.txt";
    final static String CUR_PATCHLEVEL_PATH = "/newland/system/patchLevel";
    final static String CUR_VERSION_PATH = "/newland/system/version";
    final static String UPDATE_STATUS_FILE = "/cache/recovery/last_stat";
    /**
     * Content of an empty current patch level: no entries and a bare '@' with no stamp.
     * readPatchLevelFile reads this back as "" whether or not the stamp is checked.
     */
    final static String PATCHLEVEL_EMPTY = "\n@" +"\n";
    final static String TAG = "key";

    /**
     * State tokens kept in persist.sys.FWupdateSta before an optional '#' note; the isTryto checks
     * below find them by substring anywhere in the value.
     */
    final static String STATUS_WAIT_PATCH ="wait_patch";
    final static String STATUS_WAIT_OTA = "wait_ota";
    final static String STATUS_WAIT_MIX = "wait_mix";
    final static String STATUS_PATCH_FAIL ="patch_fail";
    final static String STATUS_OTA_FAIL = "ota_fail";
    final static String STATUS_MIX_FAIL = "mix_fail";
    final static String STATUS_OK = "ok";

    /**
    *get FW patchLevel from /system/SecureMudule/patchLevel.txt
    *@param withHASH - true: append the stamp after checking it
     *if not exist or unavailable, return ""
    */
    public static String getFwPatchLevel(boolean withHASH) {
        return readPatchLevelFile(PatchUtil.FW_PATCHLEVEL_PATH, withHASH);
    }

    /**
     *get CURRENT patchLevel from /newland/system/patchLevel
     *@param withHASH - true: append the stamp after checking it
     *if not exist or unavailable, return ""
     */
    public static String getCurPatchLevel(boolean withHASH) {
        return readPatchLevelFile(PatchUtil.CUR_PATCHLEVEL_PATH, withHASH);
    }
    /**
     * Overwrites the whole status with the wait token and the note, so any earlier state and note
     * are lost; a null note leaves the value ending in '#'.
     */
    public static void setTrytoPatch(String note) {
        SystemProperties.set("persist.sys.FWupdateSta" , STATUS_WAIT_PATCH+"#"+(note==null?"":note));
    }
    public static void setTrytoOta(String note) {
        SystemProperties.set("persist.sys.FWupdateSta" , STATUS_WAIT_OTA+"#"+(note==null?"":note));
    }
    /**
     * Called when the current file is missing, when the firmware ships no patch level, and after
     * an OTA entry whose level is not new, so later merges start from no entries.
     */
    static boolean resetCurPatchLevel() {
        Log.w(TAG,"resetCurPatchLevel");
        return writeTxtFile(CUR_PATCHLEVEL_PATH, PATCHLEVEL_EMPTY);
    }
    public static boolean isTrytoPatch() {

        // Substring match, so this is true whenever the token appears anywhere in the property,
        // including inside a note; an unset property reads as "" and gives false.
        return SystemProperties.get("persist.sys.FWupdateSta" , "")
                .contains(STATUS_WAIT_PATCH);
    }
    public static boolean isTrytoOta() {

        return SystemProperties.get("persist.sys.FWupdateSta" , "")
                .contains(STATUS_WAIT_OTA);
    }
    public static boolean isTrytoMixUpdate() {

        return SystemProperties.get("persist.sys.FWupdateSta" , "")
                .contains(STATUS_WAIT_MIX);
    }
    /**
     * When withNote is set and the current value has a '#', the old '#note' suffix is carried
     * over. For example, current "wait_ota#abc" with sta "ok" becomes "ok#abc". Returns whether
     * reading the property back gives exactly the value written.
     */
    public static boolean setFwUpdateStatus(String sta, boolean withNote){
        String msg = SystemProperties.get("persist.sys.FWupdateSta" , "");
        int i = msg.indexOf('#');
        if(i>=0 && withNote){
                sta= sta +msg.substring(i);
        }
        Log.w(TAG,"FWupdateSta from: "+msg+" to: "+sta );
        SystemProperties.set("persist.sys.FWupdateSta" , sta);
        return SystemProperties.get("persist.sys.FWupdateSta" , "").equals(sta);
    }
    /**
     * Writes "fail#sta#note" with nulls as empty; the isTryto checks then match only if sta or
     * note itself holds a wait token.
     */
    public static void setFwUpdateStatusFail( String sta, String note) {
        SystemProperties.set("persist.sys.FWupdateSta"
                , "fail#"+(sta==null?"":sta)+"#"+(note==null?"":note));
    }
    static String getFwUpdateStatus( ) {
        return SystemProperties.get("persist.sys.FWupdateSta" , "");
    }
    static String getFwVersion( ) {
        // The "unknown" fallback cannot be parsed by versionToNumber and becomes -1 there.
        return SystemProperties.get("ro.build.version.nl_firmware" , "unknown");
    }
    static boolean syncFwUpdate() {
        boolean ret;
        // Records the running firmware as current: its version first, then an unchanged copy of
        // the firmware patch-level file. The result is false if either write fails, and the
        // short-circuit && skips the copy once the first write failed.
        ret = writeTxtFile(CUR_VERSION_PATH, getFwVersion());
        // A new firmware is expected to ship without patch entries; a non-empty level is only
        // logged and is still copied below.
        if (!getFwPatchLevel(false).equals("")){
            Log.e(TAG, "warning!!: new FW's pl is not Empty!");
        }
        ret = ret && writeTxtFile(CUR_PATCHLEVEL_PATH, readTxtFile(FW_PATCHLEVEL_PATH));
        // The status becomes ok either way, but the old note is kept only when an OTA was pending.
        if (PatchUtil.isTrytoOta()) {
            setFwUpdateStatus(STATUS_OK, true);
        } else {
            setFwUpdateStatus(STATUS_OK, false);
        }
        return ret;
    }

    /**
     * sync FW patchLevel
     * @return false if the patch state could not be confirmed
     */
    static boolean syncFwPatch() {
        // Creates an empty current level first, so the later reads and merge work on a file that
        // reads as "" rather than failing.
        if (!FileTools.FileisExist(CUR_PATCHLEVEL_PATH)) {
            resetCurPatchLevel();
        }

        // Reached with an unchanged version, so a still-pending OTA did not take effect and is
        // marked failed, keeping its note.
        if (isTrytoOta()) {
            setFwUpdateStatus(STATUS_OTA_FAIL, true);
            return false;
        }
        // check if patched

        String fwPl = getFwPatchLevel(false);
        // New firmware entries with a pending patch mean the patch applied: the status is marked
        // ok and the entries are merged in. New entries with no pending patch are unexpected, so
        // the firmware file is copied over the current one and false is returned.
        if (isNewPatchLevel(fwPl)) {
            if (isTrytoPatch()) {
                setFwUpdateStatus(STATUS_OK, true);
                return insertCurPatchLevel(fwPl);
            } else {
                Log.e(PatchUtil.TAG, "warning!!: patch updated,new FW's pl ?");
                writeTxtFile(CUR_PATCHLEVEL_PATH, readTxtFile(FW_PATCHLEVEL_PATH));
                return false;
            }
        } else {// no new pl
            // No new entries while a patch was pending means the patch did not apply.
            if (isTrytoPatch()) {
                setFwUpdateStatus(STATUS_PATCH_FAIL, true);
                return false;
            }
        }
        return true;
    }

    /**
    *  check if is new patchLevel (not in CUR_PATCHLEVEL)
    *  patchLevel:  20170816/20170917/20180119
    * @return true if new patch
    * @exception
     *   return false when error
    */
    public static boolean isNewPatchLevel(String patchLevel) {
        try {
            // Checks each entry starting with "20" against the current level by substring, and
            // returns true on the first one not found. E.g. current "20A/20B/" with input
            // "20A/20C" returns true on "20C". An empty input, or one whose entries are all
            // present, gives false; a null input throws inside the try and also gives false.
            String[] arrayPl = patchLevel.split("/");
            String CurPl = getCurPatchLevel(false);
            for (String pl : arrayPl) {
                if (pl.startsWith("20")) {
                    if (CurPl.contains(pl)) {
                        continue;
                    }
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     *       merge new patch levels into the current patchLevel, sorted, with a new stamp
     *          eg: curPL: 20170320/20170620
     *              newPL:          20170920/
     *              result--> 20170320/20170620/20170920
     *
     * @return true if written
     */
    static boolean insertCurPatchLevel(String newPl) {
        try {
            String curPl = readPatchLevelFile(CUR_PATCHLEVEL_PATH,false);
            Log.i(PatchUtil.TAG, newPl +" insert into "+curPl);
            // Java's split drops a trailing empty piece, so "20A/20B/" gives [20A, 20B], while an
            // empty current level gives a single "" entry that the join below skips.
            String[] arrayPl=  curPl.split("/");
            ArrayList<String> list = new ArrayList<String>(Arrays.asList(arrayPl));
            arrayPl=  newPl.split("/");
            for (String pl : arrayPl) {
                if (pl.startsWith("20")) {
                    // New entries are deduplicated by exact match, and pieces not starting with
                    // "20" are ignored.
                    if (list.indexOf(pl) >= 0) {
                        continue;
                    }
                    list.add(pl);
                }
            }
            // Plain string order, which puts digit entries of equal length in numeric order.
            Collections.sort(list);
            curPl ="";
            for (String st: list){
                if(st.equals("")){
                    continue;
                }
                curPl+=st+"/";
            }
            // create new
            String strHash = getSHA256(curPl).substring(0,6);
            curPl=  curPl + "\n@" + strHash + "\n";
            Log.i(PatchUtil.TAG, " result "+curPl.replaceAll("\n", "_"));
            return writeTxtFile(CUR_PATCHLEVEL_PATH, curPl);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * get SHA256 string format
     */
    static String getSHA256(String val) throws Exception {
        // Hashes the string's bytes in the platform default charset and returns 64 lowercase hex
        // digits.
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        sha256.update(val.getBytes());
        return bytesToHexString(sha256.digest());
    }

    private static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF treats the byte as unsigned, and the padding keeps two digits per
            // byte; e.g. -1 becomes "ff" and 10 becomes "0a".
            String hex = Integer.toHexString(0xFF & bytes[i]);
            if (hex.length() == 1) {
                sb.append('0');
            }
            sb.append(hex);
        }
        return sb.toString();
    }

//Read patchLevel string, check the stamp checksum when withHASH,
    // return "" on exception
    private static String readPatchLevelFile(String filename, boolean withHASH) {
        String readStr = "";
        try {
            String read = readTxtFile(filename);
            int pos = read.lastIndexOf('/');
            readStr = read.substring(0, pos+1);
            if (withHASH) {
                // Takes '@' plus the next six characters as the stamp. A mismatch with the hash of
                // the entries is only logged, and the stamp is still appended, giving e.g.
                // 20A/20B/@1a2b3c. A missing '@' or a short stamp throws, and the whole result
                // becomes "".
                pos = read.indexOf('@');
                read = read.substring(pos, pos + 7);// get checkSum
                if (!getSHA256(readStr).contains(read.substring(1))) {
                    Log.e(PatchUtil.TAG, readStr + " checkSum err: " + read);
                }
                readStr+=read;
            }
        } catch (Exception e) {
            readStr ="";
        }
        Log.i(PatchUtil.TAG, filename + " = " +readStr);
        return readStr;
    }

    //read text
    // return "" on exception
    private static String readTxtFile(String filename) {
        String readStr = "";
        FileReader fileread = null;
        BufferedReader bufread = null;
        String read;
        try {
            fileread = new FileReader(filename);
            bufread = new BufferedReader(fileread);

            // Each line is re-terminated with a newline, so non-empty content always ends in one;
            // any error, including a missing file, yields "".
            while ((read = bufread.readLine()) != null) {
                readStr = readStr + read + '\n';
            }
        } catch (Exception e) {
            readStr ="";
        } finally {
            try {
                if (bufread != null) {
                    bufread.close();
                }
                if (fileread != null) {
                    fileread.close();
                }
            } catch (Exception e) {
            }
        }
        return readStr;
    }

        //write text
        // return false on exception
    private static boolean writeTxtFile(String path, String pl) {
        FileWriter fw = null;
        try {
            // FileWriter creates or truncates the file. True is returned once the write call
            // succeeds, and errors while flushing or closing are ignored.
            fw = new FileWriter(path);
            fw.write(pl);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (fw != null) {
                    fw.flush();
                    fw.close();
                }
            } catch (Exception e) {
            }
        }
        return true;
    }
    /**
     * Use it on startup to check if system  is updated, and sync patchLevel
     */
    public static boolean syncUpdateStat(Context context) {
        boolean ret = true;

        // The recovery result is parsed only while an update is pending. The current level is then
        // reconciled with the firmware: an empty firmware level with a non-empty current one
        // resets it, and new firmware entries are only logged. The stamped current level is
        // published last, and it reads "" when the level is empty or its stamp can't be read.
        if (isTrytoOta() || isTrytoPatch() || isTrytoMixUpdate()) {
                ret = parseUpdateStat(UPDATE_STATUS_FILE, context);
        }
        String fwPl = getFwPatchLevel(false);
        if(fwPl.equals("")){
            if(!getCurPatchLevel(false).equals("")){
                Log.e(PatchUtil.TAG,"warning!!: patch  empty,new FW ?");
                resetCurPatchLevel();

            }
        }else{
            if (isNewPatchLevel(fwPl)) {
                Log.e(PatchUtil.TAG, "warning!!: patch updated, " + fwPl + " is new FW's pl ?");
            }
        }
        // init
        SystemProperties.set("persist.sys.patchLevel", getCurPatchLevel(true));
        return ret;
    }

    /**
     * Files come before directories, then names compare case-insensitively.
     */
    static class FilesFirstByNameComparator implements Comparator<File> {
        public int compare(File obj1, File obj2) {
            if (obj1.isDirectory() && obj2.isFile())
                return 1;
            if (obj1.isFile() && obj2.isDirectory())
                return -1;
            return obj1.getName().toUpperCase().compareTo(obj2.getName().toUpperCase());
        }
    }
    static boolean parseUpdateStat(String filename, Context context) {
        FileReader fileread = null;
        BufferedReader bufread = null;
        String read;
        boolean result = true;
        boolean hasOta = false;
        String updatedPackageName ="";
        String failedOTAPackageName ="";
        Intent updateCompletedIntent = new Intent();
        updateCompletedIntent.setAction("android.intent.extra.ota.silent.installation.result");
        String[] stat;

        // Reads the recovery result file. Its first line is a root path followed by '|'-separated
        // package names, and then comes one line per package, in the same order, shaped as
        // name|result|level. A line that is missing or does not contain its package name fails
        // that package. Successful entries whose name has "...P" merge their level into the
        // current one. Other successful entries count as an OTA and either reset the current level
        // or, when their level is new, copy the firmware file over it.
        if (!FileTools.FileisExist(CUR_PATCHLEVEL_PATH)) {
            resetCurPatchLevel();
        }
        try {
            fileread = new FileReader(filename);
            bufread = new BufferedReader(fileread);

            String fileList = bufread.readLine();
            Log.d(TAG, "ota files : " + fileList);
            // E.g. a first line /cache/x/a.zip|b.zip gives the names a.zip and b.zip.
            int pos = fileList.lastIndexOf('/');
            String rootPath= fileList.substring(0,pos+1);
            fileList = fileList.substring(pos+1);
            String[] files = fileList.split("\\|");

            for(String name :files){
                read = bufread.readLine();
                if(read ==null||!read.contains(name) ){
                    result = false;
                    Log.e(TAG, "ota err : " + name);
                    // Names accumulate as a '|'-separated list with no leading separator.
                    failedOTAPackageName+=failedOTAPackageName.equals("")?"":"|";
                    failedOTAPackageName+=(name);
                    continue;
                }
                Log.d(TAG, "ota stat : " + read);
                // stat[1] is the result and stat[2] the level or version. A success line with
                // fewer than three parts, or any line with fewer than two, throws and goes to the
                // catch below.
                stat = read.split("\\|");
                // parse  succ / fail
                if ("ok".equals(stat[1])) {// result
                    updatedPackageName+=updatedPackageName.equals("")?"":"|";
                    updatedPackageName+=(name);
                    if(stat[0].contains("...P")){
                        Log.d(TAG, stat[0]+" update patchLevel to : "+stat[2]);
                        insertCurPatchLevel(stat[2]);
                        UpdateDeviceInfoUtil.UpdateFirmwareInfo("PATCH", stat[2]);
                    }else{// version
                        Log.d(TAG, "Update Verion : " + stat[0]);
                        hasOta = true;
                        UpdateDeviceInfoUtil.UpdateFirmwareInfo("OTA", stat[2]);
                        //reset pl
                        if (!isNewPatchLevel(stat[2])){
                            resetCurPatchLevel();
                        }else{
                            Log.e(PatchUtil.TAG, "warning!!: patch changed,new FW's pl ?");
                            writeTxtFile(CUR_PATCHLEVEL_PATH, readTxtFile(FW_PATCHLEVEL_PATH));
                        }
                    }

                } else {
                    result = false;
                    failedOTAPackageName+=failedOTAPackageName.equals("")?"":"|";
                    failedOTAPackageName+=(name);
                    Log.e(TAG, stat[0] + "update : " + stat[1]);
                }
            }
            int state;
            int errCode;
            // reply
            if (result) {
                state = 0;
                errCode = 0;
                setFwUpdateStatus(STATUS_OK, true);

            } else {
                if(isTrytoMixUpdate()){
                    state = 4;
                    errCode = -110;
                    setFwUpdateStatus(STATUS_MIX_FAIL, true);
                }else{
                    if(hasOta){
                        state = 1;
                        errCode = -110;
                        setFwUpdateStatus(STATUS_OTA_FAIL, true);
                    }else{
                        state = 3;
                        errCode = -110;
                        setFwUpdateStatus(STATUS_PATCH_FAIL, true);
                    }

                }
            }
            updateCompletedIntent.putExtra("state", state);
            updateCompletedIntent.putExtra("errCode", errCode);
            updateCompletedIntent.putExtra("failedOTAPackageName", failedOTAPackageName);
            updateCompletedIntent.putExtra("updatedPackageName", updatedPackageName);
            context.sendBroadcast(updateCompletedIntent);
            Log.i(PatchUtil.TAG,"result broadcast : "+state+" - "+errCode
                    +" succ: "+updatedPackageName +" fail:"+failedOTAPackageName);
        } catch (Exception e) {
            // Any exception, such as a missing, empty or malformed file, marks the pending kind of
            // update failed, with mixed checked before OTA, and returns false.
            e.printStackTrace();
            if(isTrytoMixUpdate()){
                setFwUpdateStatus(STATUS_MIX_FAIL, true);
            }else{
                if(isTrytoOta()){
                    setFwUpdateStatus(STATUS_OTA_FAIL, true);
                }else{
                    setFwUpdateStatus(STATUS_PATCH_FAIL, true);
                }
            }
            return false;
        } finally {
            try {
                if (bufread != null) {
                    bufread.close();
                }
                if (fileread != null) {
                    fileread.close();
                }
            } catch (Exception e) {
            }
        }
        // Reached after the broadcast, so true means the file was processed, not that every
        // package succeeded.
        return true;
    }

    //parse the ota result ,update Version | patch
    //need patchLEVEL set
    static boolean parseUpdateStat(String filename) {
        // Uses the same line format as the overload above, but the first line is split as it
        // stands, so any directory prefix stays on the first name. Patch entries are merged into
        // the current level. A fully successful run with an OTA entry resets the status to waiting
        // for OTA with an empty note; with only patches it sets ok, and any failure sets mixed
        // failure. Exceptions return false without changing the status.
        FileReader fileread = null;
        BufferedReader bufread = null;
        String read;
        boolean result = true;
        boolean hasOta = false;
        String [] stat;
        try {
            fileread = new FileReader(filename);
            bufread = new BufferedReader(fileread);

            String fileList = bufread.readLine();
            Log.d(TAG, "ota files : " + fileList);
            String[] files = fileList.split("\\|");

            for(String name :files){
                read = bufread.readLine();
                if(read ==null||!read.contains(name) ){
                    result = false;
                    Log.e(TAG, "ota err : " + name);
                    continue;
                }
                Log.d(TAG, "ota stat : " + read);
                stat = read.split("\\|");
                // parse  succ / fail
                if ("ok".equals(stat[1])) {// result
                    if(stat[0].contains("...P")){
                        Log.d(TAG, stat[0]+" update patchLevel to : "+stat[2]);
                        insertCurPatchLevel(stat[2]);
                    }else{// version
                        Log.d(TAG, "Update Verion : " + stat[0]);
                        hasOta = true;
                    }

                } else {
                    result = false;
                    Log.e(TAG, stat[0] + "update : " + stat[1]);
                }
            }

            if (result) {
                if( hasOta ){
                    setTrytoOta("");
                }else{
                    setFwUpdateStatus(STATUS_OK,true);
                }
            } else {
                    setFwUpdateStatus(STATUS_MIX_FAIL,true);
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (bufread != null) {
                    bufread.close();
                }
                if (fileread != null) {
                    fileread.close();
                }
            } catch (Exception e) {
            }
        }
        return true;
    }

    /**
     * parse new otaFiles ,and get duplicate version files for patch update
     * @param rawFilePath
     * @return fixed files name used for ota
     */
    public static String getOtaFiles(String rawFilePath ) {
        try {
        String fixOtaFileNames =rawFilePath;
        // Splits the file name on "..." into old and new versions; e.g. /d/V1.0...V1.1.zip gives
        // root /d/, old V1.0 and new V1.1. A 'P' in the new version marks a patch package, and a
        // name without "..." throws, which returns the raw path.
        int pos = rawFilePath.lastIndexOf('/');
        String rootPath= rawFilePath.substring(0,pos+1);
        String rawFileName= rawFilePath.substring(pos+1);
        String[] strs  = rawFileName.split("\\.\\.\\.");// 8.21....
        String oldVer = strs[0];
        pos = strs[1].lastIndexOf('.');
        String newVer = strs[1].substring(0,pos);
        boolean isPatchFile = false;
        if(newVer.indexOf('P')>=0) { isPatchFile=true; }
        Log.w(PatchUtil.TAG, "rawFilePath "+rawFilePath +" newVer="+newVer+" isPatchFile:"+isPatchFile );

        List<String> filelist= getFiles(rootPath);
        // With at most one file in the folder, the raw path is returned and the status is left
        // alone.
        if(filelist.size()<=1){
            return rawFilePath;// no dup
        }
        SystemProperties.set("persist.sys.FWupdateSta" , STATUS_WAIT_MIX);
        fixOtaFileNames = rootPath;
        boolean verFound= false;
        // Walks the sorted names and takes the first one starting with the old version plus every
        // later name, joined as root plus '|'-separated names. E.g. V1.0...V1.1.zip and
        // V1.1...V1.2.zip give /d/V1.0...V1.1.zip|V1.1...V1.2.zip. If no name starts with the old
        // version, only the root is returned.
        for (String name : filelist) {
               if( verFound || name.startsWith(oldVer) ){
                    verFound = true;
                }else{
                    continue;
                }

            Log.w(PatchUtil.TAG, "name "+name +" oldVer="+name.startsWith(oldVer)
                    + " isPatchFile?"+name.contains("..."+"P")  );

            // For a full-version raw package, patch packages built from the same old version are
            // left out of the list.
            if( !isPatchFile && name.startsWith(oldVer) && name.contains("..."+"P")){
                    Log.w(PatchUtil.TAG, "skip "+name);
                    continue;
                }
                if(fixOtaFileNames.equals(rootPath)){
                    fixOtaFileNames += name;
                }else{
                    fixOtaFileNames += ("|"+name);
                }
            }

        Log.w(PatchUtil.TAG, strs[1] +" oldVer="+oldVer +"\n ret:"+fixOtaFileNames);
        SystemProperties.set("persist.sys.FWupdateSta" , STATUS_WAIT_MIX);
        return fixOtaFileNames;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rawFilePath;
    }

    private static  List<String> getFiles(String filePath){
        // Returns only plain file names, in the comparator's case-insensitive order; a root that
        // does not exist gives an empty list.
        List<String> filelist= new ArrayList<String>();
        File root = new File(filePath);
        if(!root.exists()){
            Log.d(PatchUtil.TAG, filePath+" not exist!");
        }else{
            File[] files = root.listFiles();
            Arrays.sort(files, new FilesFirstByNameComparator());
            for (File file:files){
                if(!file.isDirectory()){
                    Log.w(PatchUtil.TAG, file.getName()+" add~");
                    filelist.add(file.getName());
                }
            }
        }
        return   filelist;
    }

    private static long versionToNumber(String version) {
        if (version == null)
            return -1;
        try {
            String dest = null;
            //去掉字符串中的空格,回车,换行符,制表符
            Pattern p = Pattern.compile("\\s*|\t|\r|\n");
            Matcher m = p.matcher(version);
            dest = m.replaceAll("");

            // Drops the first char and reads each dotted part as one base-1000 digit, so parts of
            // one to three digits compare in order. For example, "V8.2.1" becomes 8002001 and
            // "V8.10.0" 8010000. A null or unparsable value gives -1.
            long tmpValue = 0;
            for (String part : dest.substring(1).split("[.]")) {
                tmpValue = tmpValue * 1000 + Integer.parseInt(part);
            }
                Log.i(TAG, version+" = "+tmpValue);
            return tmpValue;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }
    /***
     * compare Version in CUR_VERSION_PATH ,
     *   and patch if neccesary
     *
     * @return true if the firmware version is older than the recorded one
     */
    public static boolean compareVersion() {
        String version = null;
        long iFwVer,iCurVer;
        // The recorded version is read with its trailing newline, which versionToNumber strips. A
        // newer firmware number records the new firmware and returns false. An older one returns
        // true and changes nothing, and equal numbers check the patch state instead. E.g. recorded
        // V1.2 (1002) and firmware V1.3 (1003) take the update path. A recorded value that can't
        // be parsed gives -1, so any parsable firmware counts as newer.
        if (FileTools.FileisExist(CUR_VERSION_PATH)) {
            Log.i(TAG, CUR_VERSION_PATH +" is exist");
            String fwVersion = getFwVersion();
            try {
                version = readTxtFile(CUR_VERSION_PATH );
            } catch (Exception e) {
                e.printStackTrace();
            }

            iFwVer = versionToNumber(fwVersion );
            iCurVer = versionToNumber(version);
            if (iFwVer != iCurVer) {
                // not equal ,in case of FW Update
                if (iFwVer > iCurVer ) {
                    try {
                        syncFwUpdate();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return false;
                }
                return true;
            }else{
                syncFwPatch();
            }
        } else {
            // sync to Current
            try {
                // With no recorded version, the running firmware becomes the baseline.
                syncFwUpdate();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
