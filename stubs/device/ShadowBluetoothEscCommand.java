/*
 * Robolectric swaps each native of BluetoothEscCommand for the matching method here, and each one
 * goes through record, which builds one line and appends it to a static list shared by every
 * caller. Tests read that list through commands(), which returns a copy, so later calls don't
 * change a list already taken. The @Resetter clears the list when Robolectric resets shadows
 * between tests, and record always returns 0 whatever the arguments.
 */
package device;

import android.newland.hardware.bluetoothprinter.BluetoothEscCommand;
import android.newland.util.Dump;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the terminal's printer library libEscCommandApi, as a Robolectric shadow of
 * BluetoothEscCommand's natives. Each command is recorded, in the order received, as its name
 * followed by its arguments (numbers in decimal, byte data in hex), and answered 0.
 */
@Implements(value = BluetoothEscCommand.class, isInAndroidSdk = false)
public class ShadowBluetoothEscCommand {
    private static final List<String> COMMANDS = new ArrayList<>();

    /** What reached the printer, e.g. "AddText 41 42 00" or "AddSelectJustification 1". */
    public static synchronized List<String> commands() {
        return new ArrayList<>(COMMANDS);
    }

    @Resetter
    public static synchronized void reset() {
        COMMANDS.clear();
    }

    private static synchronized int record(String command, Object... args) {
        StringBuilder sb = new StringBuilder(command);
        for (Object arg : args) {
            sb.append(' ').append(arg instanceof byte[] ? Dump.getHexDump((byte[]) arg) : String.valueOf(arg));
        }
        COMMANDS.add(sb.toString());
        return 0;
    }

    @Implementation
    protected static int jniAddInitializePrinter() {
        return record("AddInitializePrinter");
    }

    @Implementation
    protected static int jniAddHorTab() {
        return record("AddHorTab");
    }

    @Implementation
    protected static int jniAddText(byte[] text) {
        return record("AddText", text);
    }

    @Implementation
    protected static int jniAddPrintAndLineFeed() {
        return record("AddPrintAndLineFeed");
    }

    @Implementation
    protected static int jniAddPrint() {
        return record("AddPrint");
    }

    @Implementation
    protected static int jniAddSetRightSideCharacterSpacing(int nSpacing) {
        return record("AddSetRightSideCharacterSpacing", nSpacing);
    }

    @Implementation
    protected static int jniAddSelectPrintModes(int bFont, int bBold, int bDoubleHeight, int bDoubleWidth, int bUnderline) {
        return record("AddSelectPrintModes", bFont, bBold, bDoubleHeight, bDoubleWidth, bUnderline);
    }

    @Implementation
    protected static int jniAddSetAbsolutePrintPosition(int nPosition) {
        return record("AddSetAbsolutePrintPosition", nPosition);
    }

    @Implementation
    protected static int jniAddSetLineSpacing(int nSpacing) {
        return record("AddSetLineSpacing", nSpacing);
    }

    @Implementation
    protected static int jniAddSelectDefualtLineSpacing() {
        return record("AddSelectDefualtLineSpacing");
    }

    @Implementation
    protected static int jniAddDoubleStrikeOnOrOff(int on) {
        return record("AddDoubleStrikeOnOrOff", on);
    }

    @Implementation
    protected static int jniAddPrintAndFeedPaper(int nWholePulse) {
        return record("AddPrintAndFeedPaper", nWholePulse);
    }

    @Implementation
    protected static int jniAddPrintAndFeedLines(int nLines) {
        return record("AddPrintAndFeedLines", nLines);
    }

    @Implementation
    protected static int jniAddSelectCharacterFont(int nFont) {
        return record("AddSelectCharacterFont", nFont);
    }

    @Implementation
    protected static int jniAddSelectInternationalCharacterSet(int countrycode) {
        return record("AddSelectInternationalCharacterSet", countrycode);
    }

    @Implementation
    protected static int jniAddTurn90ClockWiseRotatin(int on) {
        return record("AddTurn90ClockWiseRotatin", on);
    }

    @Implementation
    protected static int jniAddSetRelativePrintPositon(int position) {
        return record("AddSetRelativePrintPositon", position);
    }

    @Implementation
    protected static int jniAddSelectJustification(int align) {
        return record("AddSelectJustification", align);
    }

    @Implementation
    protected static int jniAddSelectCodePage(int codePage) {
        return record("AddSelectCodePage", codePage);
    }

    @Implementation
    protected static int jniAddTurnUpsideDownModeOnOrOff(int on) {
        return record("AddTurnUpsideDownModeOnOrOff", on);
    }

    @Implementation
    protected static int jniAddSetCharcterSize(int width, int height) {
        return record("AddSetCharcterSize", width, height);
    }

    @Implementation
    protected static int jniAddTurnReverseModeOnOrOff(int reverseOn) {
        return record("AddTurnReverseModeOnOrOff", reverseOn);
    }

    @Implementation
    protected static int jniAddSelectPrintingPositionForHRICharacters(int position) {
        return record("AddSelectPrintingPositionForHRICharacters", position);
    }

    @Implementation
    protected static int jniAddSetLeftMargin(int left) {
        return record("AddSetLeftMargin", left);
    }

    @Implementation
    protected static int jniAddSetHorAndVerMotionUnits(int horUnit, int verUnit) {
        return record("AddSetHorAndVerMotionUnits", horUnit, verUnit);
    }

    @Implementation
    protected static int jniAddCutAndFeedPaper(int width) {
        return record("AddCutAndFeedPaper", width);
    }

    @Implementation
    protected static int jniAddSetPrintingAreaWidth(int width) {
        return record("AddSetPrintingAreaWidth", width);
    }

    @Implementation
    protected static int jniAddSelectKanjiMode() {
        return record("AddSelectKanjiMode");
    }

    @Implementation
    protected static int jniAddSetKanjiUnderLineMode(int under) {
        return record("AddSetKanjiUnderLineMode", under);
    }

    @Implementation
    protected static int jniAddCancelKanjiMode() {
        return record("AddCancelKanjiMode");
    }

    @Implementation
    protected static int jniAddSetKanjiLeftAndRightSpacing(int left, int right) {
        return record("AddSetKanjiLeftAndRightSpacing", left, right);
    }

    @Implementation
    protected static int jniAddSetQuadrupleModeForKanji(int on) {
        return record("AddSetQuadrupleModeForKanji", on);
    }

    @Implementation
    protected static int jniAddSetFontForHRICharacter(int font) {
        return record("AddSetFontForHRICharacter", font);
    }

    @Implementation
    protected static int jniAddSetBarcodeHeight(int heigth) {
        return record("AddSetBarcodeHeight", heigth);
    }

    @Implementation
    protected static int jniAddSetBarcodeWidth(int width) {
        return record("AddSetBarcodeWidth", width);
    }

    @Implementation
    protected static int jniPrnImage(int lWidth, int lHeight, byte[] gray, int len) {
        return record("PrnImage", lWidth, lHeight, gray, len);
    }

    @Implementation
    protected static int jniSetBitmapMode(int nMode, int lWidth, int lHeight, byte[] gray, int len) {
        return record("SetBitmapMode", nMode, lWidth, lHeight, gray, len);
    }

    @Implementation
    protected static int jniAddQRCode(int level, int lens, byte[] data) {
        return record("AddQRCode", level, lens, data);
    }
}
