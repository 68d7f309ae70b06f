/*
 * Exercises PatchUtil and UpdateDeviceInfoUtil under Robolectric against files at the device's own
 * paths, which DevicePaths makes and tearDown removes. The update status lives in a system
 * property that setUp clears. Patch-level files are written in the code's own "levels\n@stamp\n"
 * form, with stamp recomputing the check value. The tests follow the status notes of an update
 * attempt and how patch levels are read and compared. They also cover the start-up sync, which
 * reads last_stat, merges levels, broadcasts the outcome and records it in XML, along with version
 * comparison, chaining of OTA package names, and the growing record files.
 */
package tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.newland.security.PatchUtil;
import android.newland.security.UpdateDeviceInfoUtil;
import android.os.SystemProperties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    private static final String FW_PATCHLEVEL = "/system/SecureMudule/patchLevel.txt";
    private static final String CUR_PATCHLEVEL = "/newland/system/patchLevel";
    private static final String CUR_VERSION = "/newland/system/version";
    private static final String LAST_STAT = "/cache/recovery/last_stat";
    private static final String STATUS = "persist.sys.FWupdateSta";

    /**
     * Records each file and folder a test makes, for tearDown to remove.
     */
    private final DevicePaths paths = new DevicePaths();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Made here so that tearDown removes it along with everything the code under test writes
        // into it.
        paths.mkdirs(new File("/newland/system"));
        // Cleared so that no test starts with a status another test left behind.
        SystemProperties.set(STATUS, "");
    }

    @After
    public void tearDown() {
        paths.cleanUp();
    }

    /**
     * The first three bytes of the SHA-256 of the levels, as six lower-case hex digits; %x treats
     * a Byte as unsigned, so a negative byte still gives two digits.
     */
    private static String stamp(String levels) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(levels.getBytes(StandardCharsets.UTF_8));
        return String.format("%02x%02x%02x", digest[0], digest[1], digest[2]);
    }

    /** A patch-level file as the code writes it: "levels\n@stamp\n". */
    private static String patchLevelFile(String levels) throws Exception {
        return levels + "\n@" + stamp(levels) + "\n";
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    private static Document xml(String path) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));
    }

    /**
     * The latest broadcast, or null when none went out.
     */
    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    @Test
    public void updateStatusKeepsOrDropsTheNote() {
        // A noted patch attempt: setFwUpdateStatus with true appends the note to the status and
        // ends the attempt.
        PatchUtil.setTrytoPatch("job-7");
        assertTrue(PatchUtil.isTrytoPatch());
        assertFalse(PatchUtil.isTrytoOta());
        assertTrue(PatchUtil.setFwUpdateStatus("ok", true));
        assertEquals("ok#job-7", SystemProperties.get(STATUS));
        assertFalse(PatchUtil.isTrytoPatch());
        // A null note still marks an OTA attempt; with false, the status is written bare.
        PatchUtil.setTrytoOta(null);
        assertTrue(PatchUtil.isTrytoOta());
        assertTrue(PatchUtil.setFwUpdateStatus("ok", false));
        assertEquals("ok", SystemProperties.get(STATUS));
        // A failure joins fail, the kind and the reason with '#', and clears every attempt flag.
        PatchUtil.setFwUpdateStatusFail("ota", "disk full");
        assertEquals("fail#ota#disk full", SystemProperties.get(STATUS));
        assertFalse(PatchUtil.isTrytoOta() || PatchUtil.isTrytoPatch() || PatchUtil.isTrytoMixUpdate());
    }

    @Test
    public void patchLevelsAreReadWithTheirStampAndCheckedForNewOnes() throws Exception {
        // With no patch-level file, the level reads empty and any level counts as new.
        assertEquals("", PatchUtil.getCurPatchLevel(true));
        assertTrue(PatchUtil.isNewPatchLevel("20170320/"));
        paths.write(CUR_PATCHLEVEL, patchLevelFile("20170320/20170620/"));
        // true keeps the stamp after '@'; false gives only the levels.
        assertEquals("20170320/20170620/@" + stamp("20170320/20170620/"), PatchUtil.getCurPatchLevel(true));
        assertEquals("20170320/20170620/", PatchUtil.getCurPatchLevel(false));
        // A level already in the list is not new even if the list holds more; a list with one
        // level beyond is new; null never is.
        assertFalse(PatchUtil.isNewPatchLevel("20170620/"));
        assertTrue(PatchUtil.isNewPatchLevel("20170620/20170920/"));
        assertFalse(PatchUtil.isNewPatchLevel(null));
        // An empty file reads as empty, just as a missing one does.
        paths.write(CUR_PATCHLEVEL, "");
        assertEquals("", PatchUtil.getCurPatchLevel(true));
    }

    @Test
    public void startUpSyncMergesASucceededPatchAndRecordsIt() throws Exception {
        // The device's levels are out of order and the firmware's list has one more; last_stat
        // names the package on its first line and marks it ok, with that level, on the second.
        paths.write(CUR_PATCHLEVEL, patchLevelFile("20170620/20170320/"));
        paths.write(FW_PATCHLEVEL, patchLevelFile("20170320/20170620/20170920/"));
        paths.write(LAST_STAT, "/data/ota/V8.2.0...P20170920.zip\nV8.2.0...P20170920.zip|ok|20170920/\n");
        PatchUtil.setTrytoPatch("job-9");

        // The sync merges into the firmware's order, writes the result back with a new stamp,
        // mirrors it into persist.sys.patchLevel, and keeps the attempt's note on the ok status.
        assertTrue(PatchUtil.syncUpdateStat(app));

        String merged = "20170320/20170620/20170920/";
        assertEquals(patchLevelFile(merged), read(CUR_PATCHLEVEL));
        assertEquals(merged + "@" + stamp(merged), SystemProperties.get("persist.sys.patchLevel"));
        assertEquals("ok#job-9", SystemProperties.get(STATUS));
        Intent result = lastBroadcast();
        assertEquals("android.intent.extra.ota.silent.installation.result", result.getAction());
        // state 0 and errCode 0 report success; the failed-package extra is present but empty.
        assertEquals(0, result.getIntExtra("state", -1));
        assertEquals(0, result.getIntExtra("errCode", -1));
        assertEquals("V8.2.0...P20170920.zip", result.getStringExtra("updatedPackageName"));
        assertEquals("", result.getStringExtra("failedOTAPackageName"));
        // A PATCH item carrying the new level is appended to the update record.
        Document record = xml("/newland/firmupdate/updaterecord.xml");
        assertEquals("PATCH", record.getElementsByTagName("mode").item(0).getTextContent());
        assertEquals("20170920/", record.getElementsByTagName("state").item(0).getTextContent());
    }

    @Test
    public void startUpSyncReportsAFailedPatchBesideASucceededOta() throws Exception {
        // One last_stat with two packages chained on its first line: the version package succeeded
        // and the patch after it failed; the attempt was noted as an OTA.
        paths.write(CUR_PATCHLEVEL, patchLevelFile("20170320/"));
        paths.write(FW_PATCHLEVEL, patchLevelFile("20170320/"));
        paths.write(LAST_STAT, "/data/ota/V8.2.0...V8.2.1.zip|V8.2.1...P20180101.zip\n"
                + "V8.2.0...V8.2.1.zip|ok|20170320/\nV8.2.1...P20180101.zip|fail|20180101/\n");
        PatchUtil.setTrytoOta("job-10");

        assertTrue(PatchUtil.syncUpdateStat(app));

        Intent result = lastBroadcast();
        // A failure in the chain gives state 1 and errCode -110, each package is named by its
        // outcome, and the status becomes ota_fail with the note.
        assertEquals(1, result.getIntExtra("state", -1));
        assertEquals(-110, result.getIntExtra("errCode", 0));
        assertEquals("V8.2.0...V8.2.1.zip", result.getStringExtra("updatedPackageName"));
        assertEquals("V8.2.1...P20180101.zip", result.getStringExtra("failedOTAPackageName"));
        assertEquals("ota_fail#job-10", SystemProperties.get(STATUS));
        // The current level now reads empty, though a stamped level was there before the sync.
        assertEquals("", PatchUtil.getCurPatchLevel(false));
        assertEquals("OTA", xml("/newland/firmupdate/updaterecord.xml").getElementsByTagName("mode").item(0).getTextContent());
    }

    @Test
    public void startUpSyncOnAnUnreadableLastStatFailsWithoutABroadcast() {
        PatchUtil.setTrytoPatch("job-11");
        // With no last_stat at all, the sync returns false, broadcasts nothing and marks the noted
        // patch as patch_fail.
        assertFalse(PatchUtil.syncUpdateStat(app));
        assertEquals(null, lastBroadcast());
        assertEquals("patch_fail#job-11", SystemProperties.get(STATUS));
    }

    @Test
    public void compareVersionFollowsANewerFirmwareRefusesAnOlderOneAndTakesANewPatchLevel() throws Exception {
        paths.write(CUR_VERSION, "V8.2.0\n");
        paths.write(FW_PATCHLEVEL, patchLevelFile("20180101/"));
        // The build's V8.1.9 is older than the recorded V8.2.0, and compareVersion returns true
        // for that case.
        SystemProperties.set("ro.build.version.nl_firmware", "V8.1.9");
        assertTrue(PatchUtil.compareVersion());

        paths.write(CUR_PATCHLEVEL, patchLevelFile("20170320/"));
        SystemProperties.set("ro.build.version.nl_firmware", "V8.2.0");
        PatchUtil.setTrytoPatch("job-12");
        // Same version, but the firmware lists a level the device lacks: false is returned, the
        // new level is merged onto the current list, and the noted patch ends as ok with its note.
        assertFalse(PatchUtil.compareVersion());
        assertEquals("20170320/20180101/", PatchUtil.getCurPatchLevel(false));
        assertEquals("ok#job-12", SystemProperties.get(STATUS));

        SystemProperties.set("ro.build.version.nl_firmware", "V8.2.1");
        // A newer build is followed: the version file gets the build's version with no newline,
        // the patch-level file is replaced by the firmware's own list, and the status is a bare
        // ok.
        assertFalse(PatchUtil.compareVersion());
        assertEquals("V8.2.1", read(CUR_VERSION));
        assertEquals(patchLevelFile("20180101/"), read(CUR_PATCHLEVEL));
        assertEquals("ok", SystemProperties.get(STATUS));

        paths.write(CUR_VERSION, "V8.2.10\n");
        SystemProperties.set("ro.build.version.nl_firmware", "V8.10.1");
        // Version parts compare as numbers: as text, V8.10.1 would sort before V8.2.10, but 10 > 2
        // makes it the newer one, so the file follows it.
        assertFalse(PatchUtil.compareVersion());
        assertEquals("V8.10.1", read(CUR_VERSION));
    }

    @Test
    public void otaFilesChainFromTheOldVersionAndLeavePatchesOutOfAVersionUpdate() throws Exception {
        for (String name : new String[] {"V8.2.0...P20170920.zip", "V8.2.0...V8.2.1.zip", "V8.2.1...V8.2.2.zip", "V8.1.0...V8.1.1.zip"}) {
            paths.write("/cache/ota/" + name, "x");
        }
        // From a version package, the chain follows each package whose old version is the previous
        // one's new version, V8.2.0 to V8.2.1 to V8.2.2, leaving out the patch on V8.2.0 and the
        // V8.1 package. The first name keeps its folder, the rest are bare names joined by '|',
        // and the status becomes wait_mix.
        assertEquals("/cache/ota/V8.2.0...V8.2.1.zip|V8.2.1...V8.2.2.zip", PatchUtil.getOtaFiles("/cache/ota/V8.2.0...V8.2.1.zip"));
        assertEquals("wait_mix", SystemProperties.get(STATUS));
        // From a patch package, the version chain from the same old version follows the patch.
        assertEquals("/cache/ota/V8.2.0...P20170920.zip|V8.2.0...V8.2.1.zip|V8.2.1...V8.2.2.zip",
                PatchUtil.getOtaFiles("/cache/ota/V8.2.0...P20170920.zip"));
        // A name outside the old...new pattern comes back unchanged.
        assertEquals("/cache/ota/update.zip", PatchUtil.getOtaFiles("/cache/ota/update.zip"));
    }

    @Test
    public void deviceRecordsAreMadeOnTheFirstCallAndGrowOnTheNext() throws Exception {
        // Each record file is made by the first call and added to by later ones: two calls give
        // count 2 and items in call order, each with a 14-character time.
        UpdateDeviceInfoUtil.UpdateSoftwareAttackInfo("root");
        UpdateDeviceInfoUtil.UpdateSoftwareAttackInfo("hook");
        Document soft = xml("/newland/softattack/attackrecord.xml");
        assertEquals("2", soft.getElementsByTagName("count").item(0).getTextContent());
        assertEquals("hook", soft.getElementsByTagName("type").item(1).getTextContent());
        assertEquals(14, soft.getElementsByTagName("time").item(1).getTextContent().length());

        UpdateDeviceInfoUtil.UpdateHardwareAttackInfo("case-open");
        UpdateDeviceInfoUtil.UpdateHardwareAttackInfo("probe");
        Document hard = xml("/newland/hardattack/attackrecord.xml");
        // The hardware records use their own root element.
        assertEquals("hardware_attack", hard.getDocumentElement().getTagName());
        assertEquals("2", hard.getElementsByTagName("count").item(0).getTextContent());
        assertEquals(2, hard.getElementsByTagName("item").getLength());

        UpdateDeviceInfoUtil.UpdateFirmwareInfo("OTA", "V8.2.1");
        UpdateDeviceInfoUtil.UpdateFirmwareInfo("PATCH", "20180101/");
        Document firmware = xml("/newland/firmupdate/updaterecord.xml");
        assertEquals(2, firmware.getElementsByTagName("item").getLength());
        assertEquals("PATCH", firmware.getElementsByTagName("mode").item(1).getTextContent());

        // The forbidden list is the exception: it keeps one entry, the latest call's.
        UpdateDeviceInfoUtil.UpdateForbiddenIpInfo("192.0.2.1");
        UpdateDeviceInfoUtil.UpdateForbiddenIpInfo("192.0.2.2");
        Document forbidden = xml("/newland/ip_forbidden/forbiddenlist.xml");
        assertEquals(1, forbidden.getElementsByTagName("ip_forbidden").getLength());
        assertEquals("192.0.2.2", forbidden.getElementsByTagName("ip_forbidden").item(0).getTextContent());
    }
}
