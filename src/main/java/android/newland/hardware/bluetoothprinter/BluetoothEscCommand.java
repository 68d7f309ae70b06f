package android.newland.hardware.bluetoothprinter;

import android.graphics.Bitmap;

import java.io.UnsupportedEncodingException;

/**
 * Builds printer commands by calling into the native EscCommandApi library. Apart from TAG there
 * are no fields, so every instance forwards to the same static native functions.
 */
public class BluetoothEscCommand {
	
	static {
		// Runs once when the class is initialized. If the library cannot be loaded, class
		// initialization fails and no method here can be used.
		System.loadLibrary("EscCommandApi");  // 加载指令实现的库
	}
	private final static String TAG  = "BluetoothEscCommand";
	
	//jni api Command
	//声明native函数时不实现，函数体为空，在调用该函数前要先调用库加载 System.loadLibrary("EscCommandApi")
	private static native int jniAddInitializePrinter();   //printer initialize
	private static native int jniAddHorTab();
	private static native int jniAddText(byte[] text);    //add text
	private static native int jniAddPrintAndLineFeed();   //print and line feed
	private static native int jniAddPrint();				//print
	private static native int jniAddSetRightSideCharacterSpacing( int nSpacing);
	private static native int jniAddSelectPrintModes(int bFont,int bBold,int bDoubleHeight,int bDoubleWidth,int bUnderline);    //set font mode
	private static native int jniAddSetAbsolutePrintPosition(int nPosition);
	private static native int jniAddSetLineSpacing(int nSpacing);  //set line height
	private static native int jniAddSelectDefualtLineSpacing();
	private static native int jniAddDoubleStrikeOnOrOff(int on);   //set double strike
	private static native int jniAddPrintAndFeedPaper(int nWholePulse);
	private static native int jniAddPrintAndFeedLines(int nLines);
	private static native int jniAddSelectCharacterFont(int nFont);
	private static native int jniAddSelectInternationalCharacterSet(int countrycode);
	private static native int jniAddTurn90ClockWiseRotatin(int on);   //set turn 90 degrees
	private static native int jniAddSetRelativePrintPositon(int position);
	private static native int jniAddSelectJustification(int align);   //set align
	private static native int jniAddSelectCodePage(int codePage);
	private static native int jniAddTurnUpsideDownModeOnOrOff(int on);   //set turn up
	private static native int jniAddSetCharcterSize(int width,int height);   //set text size
	private static native int jniAddTurnReverseModeOnOrOff(int reverseOn);   //set reverse
	private static native int jniAddSelectPrintingPositionForHRICharacters(int position);
	private static native int jniAddSetLeftMargin(int left);
	private static native int jniAddSetHorAndVerMotionUnits(int horUnit,int verUnit);
	private static native int jniAddCutAndFeedPaper(int width);
	private static native int jniAddSetPrintingAreaWidth(int width);
	private static native int jniAddSelectKanjiMode();
	private static native int jniAddSetKanjiUnderLineMode(int under);
	private static native int jniAddCancelKanjiMode();
	private static native int jniAddSetKanjiLeftAndRightSpacing(int left,int right);
	private static native int jniAddSetQuadrupleModeForKanji(int on);
	private static native int jniAddSetFontForHRICharacter(int font);
	private static native int jniAddSetBarcodeHeight(int heigth);
	private static native int jniAddSetBarcodeWidth(int width);
	private static native int jniPrnImage(int lWidth, int lHeight, byte[] gray, int len);
	private static native int jniSetBitmapMode(int nMode, int lWidth, int lHeight,byte[] gray,int len);	
	private static native int jniAddQRCode(int level, int lens, byte[] data);
	


	/**
	 * add lnit Printer command
	 * 
	 * @return result of the native call
	 */
	public  int addInitializePrinter() {
		// This method and addHorTab return the native result; the void add* methods discard it.
		return jniAddInitializePrinter();
	}

	/**
	 * add horizontal tab command
	 * 
	 * @return result of the native call
	 */
	public int addHorTab() {
		return jniAddHorTab();
	}

	/**
	 * add Text
	 * 
	 * @param text
	 */
	public void addText(String text) throws UnsupportedEncodingException {
		// Encodes the text as GBK, and a null text throws NullPointerException. Unlike the byte[]
		// overload, no trailing zero byte is added.
		jniAddText(text.getBytes("GBK"));
		return;
	}
	// 复制到多一个字节的缓冲区，末尾补 0
	public void addText(byte[] text) {
		// New arrays are zero-filled, so copying is enough. For example, {0x41,0x42} becomes
		// {0x41,0x42,0x00}, and an empty array becomes a single 0 byte. A null array throws
		// NullPointerException.
		byte[] tmptext = new byte[text.length + 1];
		System.arraycopy(text, 0, tmptext, 0, text.length);
		jniAddText(tmptext);
		return;
	}
	
	public void addText(String text,String charsetname) throws UnsupportedEncodingException {
		// An unknown charset name surfaces to the caller as UnsupportedEncodingException, and
		// nothing is sent to the native side.
		jniAddText(text.getBytes(charsetname));
		return;
	}

	/**
	 * add Print and Feedline command
	 */
	public void addPrintAndLineFeed() {
		jniAddPrintAndLineFeed();
		return;
	}

	/**
	 * add Print command
	 */
	public void addPrint() {
		jniAddPrint();
		return;
	}

	/**
	 * add Generate pulse command (does nothing)
	 */
	private  void addGeneratePluseAtRealTime( int foot, byte t) {
		return;
	}

	/**
	 * add Set right side character spacing command
	 * 
	 * @param nSpacing
	 */
	public void addSetRightSideCharacterSpacing(int nSpacing) {
		jniAddSetRightSideCharacterSpacing (nSpacing);
		return;
	}

	/**
	 * add Select print modes command
	 * 
	 * @param mode
	 *            Command mode
	 */
	public void addSelectPrintModes(int mode) {
		//字体
		int bFont = 0;
		int bBold = 0;  //是否加粗
		int bDoubleHeight = 0; 
		int bDoubleWidth = 0;
		int bUnderline = 0;
		// Only bits 0, 3, 4, 5 and 7 of mode are read; the other bits are ignored. For example,
		// 0x39 gives font 1, bold, double height and double width, with no underline.
		if((mode & 0x01) == 0)
		{
			bFont = 0;
		}
		else
		{
			bFont = 1;
		}
		
		if((mode & 0x08) == 0)
		{
			bBold = 0;
		}
		else
		{
			bBold = 1;
		}
		if((mode & 0x10) == 0)
		{
			bDoubleHeight = 0;
		}
		else
		{
			bDoubleHeight = 1;
		}
		
		if((mode & 0x20) == 0)
		{
			bDoubleWidth = 0;
		}
		else
		{
			bDoubleWidth = 1;
		}
		
		if((mode & 0x80) == 0)
		{
			bUnderline = 0;
		}
		else
		{
			bUnderline = 1;
		}
		
		jniAddSelectPrintModes (bFont,bBold,bDoubleHeight,bDoubleWidth,bUnderline);
		return;
	}

	/**
	 * add Set absolute print position command
	 * 
	 * @param nL
	 *            low byte
	 * @param nH
	 *            high byte
	 */
	public void addSetAbsolutePrintPosition(int nL, int nH) {
		 // Combines the low and high byte: nL=44, nH=1 gives 300. Neither value is masked, so an
		 // nL above 255 adds into the high part (nL=300, nH=0 also gives 300).
		 int nPosition = nL + nH * 256;
		 jniAddSetAbsolutePrintPosition(nPosition);
		 return;
	}

	private  void addTurnUnderlineModeOnOrOff(int mode) {
		return;
	}

	/**
	 * add Select default line spacing comman value
	 */
	public void addSelectDefualtLineSpacing() {
		jniAddSelectDefualtLineSpacing();
		return;
	}

	/**
	 * addSetLineSpacing
	 * 
	 * @param xpitch
	 */
	public  void addSetLineSpacing(int xpitch) {
		jniAddSetLineSpacing(xpitch);
		return;
	}

	/**
	 * add Double strike on or off command
	 * 
	 * @param on
	 */
	public void addDoubleStrikeOnOrOff(int on) {
		jniAddDoubleStrikeOnOrOff(on);
		return;
	}

	/**
	 * print and feed paper
	 * 
	 * @param nWholePulse
	 */
	public  void addPrintAndFeedPaper(int nWholePulse) {
		jniAddPrintAndFeedPaper (nWholePulse);
		return;
	}

	/**
	 * add Select character font command
	 * 
	 * @param nFont
	 */
	public void addSelectCharacterFont(int nFont) {
		jniAddSelectCharacterFont (nFont);
		return;
	}

	/**
	 * add Select an international character set command
	 * 
	 * @param countrycode
	 *            国际字符集
	 */
	public void addSelectInternationalCharacterSet(int countrycode) {
		jniAddSelectInternationalCharacterSet  (countrycode);
		return;
	}

	/**
	 * add Enable or cancel turn 90 clockwise rotatin mode command
	 * 
	 * @param on
	 */
	public void addTurn90ClockWiseRotatin(int on) {
		// Only bit 0 is passed on: on=2 turns the mode off and on=3 turns it on. The other "& 0x1"
		// calls behave the same way.
		jniAddTurn90ClockWiseRotatin (on & 0x1);
		return;
	}

	/**
	 * add Set relative print position command
	 * 
	 * @param nL
	 * @param nH
	 */
	public void addSetRelativePrintPositon(int nL, int nH) {
		// Uses the same unmasked nL + nH * 256 combination as the absolute position.
		int nPosition = nL + nH * 256;
		jniAddSetRelativePrintPositon (nPosition);
		return;
	}

	/**
	 * addSelectJustification
	 * 
	 * @param align
	 */
	public void addSelectJustification(int align) {
		jniAddSelectJustification (align);
		return;
	}

	/**
	 * add print and feed lines command
	 * 
	 * @param nLines
	 */
	public  void addPrintAndFeedLines(int nLines) {
		jniAddPrintAndFeedLines (nLines);
		return;
	}

	/**
	 * add Select Codepage
	 * 
	 * @param codePage
	 */
	public void addSelectCodePage(int codePage) {
		jniAddSelectCodePage(codePage);
		return;
	}

	/**
	 * add Turn up and down mode on or off command
	 * 
	 * @param on
	 */
	public void addTurnUpsideDownModeOnOrOff(int on) {
		jniAddTurnUpsideDownModeOnOrOff (on & 0x1);
		return;
	}

	/**
	 * add Set character size command
	 * 
	 * @param param
	 */
	public void addSetCharcterSize(int param) {
		int width = 0;
		int height = 0;
		
		// Each dimension is only ever 1 or 2: bit 0 doubles the height, bit 4 doubles the width,
		// and other bits are ignored. For example, 0x11 gives width 2 and height 2, while 0x10
		// gives width 2 and height 1.
		if((param & 0x01)== 0)
		{
			height = 1;
		}
		else
		{
			height = 2;
		}
		
		if((param & 0x10)== 0)
		{
			width  = 1;
		}
		else
		{
			width  = 2;
		}
		
		jniAddSetCharcterSize(width ,height );
		return;
	}

	/**
	 * add Turn Black/White reverse print mode command
	 * 
	 * @param reverseOn
	 */
	public void addTurnReverseModeOnOrOff(int reverseOn) {
		jniAddTurnReverseModeOnOrOff(reverseOn & 0x1);
		return;
	}

	/**
	 * addSelectPrintingPositionForHRICharacters
	 * 
	 * @param position
	 */
	public void addSelectPrintingPositionForHRICharacters(int position) {
		jniAddSelectPrintingPositionForHRICharacters(position);
		return;
	}

	/**
	 * add Set left margin command
	 * 
	 * @param nL
	 * @param nH
	 */
	public void addSetLeftMargin(int nL, int nH) {
		// Uses the same unmasked low/high combination: nL=0, nH=2 gives a margin of 512.
		int left = nL + nH * 256;
		jniAddSetLeftMargin (left);
		return;
	}

	/**
	 * add Set horizontal and vertical motion units command
	 * 
	 * @param horUnit
	 * @param verUnit
	 */
	public void addSetHorAndVerMotionUnits(int horUnit, int verUnit) {
		jniAddSetHorAndVerMotionUnits (horUnit,verUnit);
		return;
	}

	/**
	 * add Cut Paper command
	 * 
	 * @param width
	 */
	public void addCutAndFeedPaper(int width) {
		jniAddCutAndFeedPaper (width);
		return;
	}

	/**
	 * addCutPaper (does nothing)
	 */
	private  void addCutPaper() {
		return;
	}

	/**
	 * addSetPrintingAreaWidth
	 * 
	 * @param nL
	 * @param nH
	 */
	public void addSetPrintingAreaWidth(int nL, int nH) {
		// Uses the same unmasked low/high combination as the left margin.
		int width = nL + nH * 256;
		jniAddSetPrintingAreaWidth(width);
		return;
	}

	/**
	 * add Select Kanji mode command
	 */
	public void addSelectKanjiMode() {
		jniAddSelectKanjiMode();
		return;
	}

	/**
	 * add Set Kanji underline mode
	 * 
	 * @param under
	 */
	public void addSetKanjiUnderLineMode(int under) {
		jniAddSetKanjiUnderLineMode(under);
		return;
	}

	/**
	 * add Cancel Kanji mode command
	 */
	public void addCancelKanjiMode() {
		jniAddCancelKanjiMode();
		return;
	}

	/**
	 * add Set left and right spacing for Kanji command
	 * 
	 * @param left
	 * @param right
	 */
	public void addSetKanjiLeftAndRightSpacing(int left, int right) {
		jniAddSetKanjiLeftAndRightSpacing (left,right);
		return;
	}

	/**
	 * add Set. Cancel quadruple mode for Kanji command
	 * 
	 * @param on
	 */
	public void addSetQuadrupleModeForKanji(int on) {
		jniAddSetQuadrupleModeForKanji (on & 0x1);
		return;
	}

	/**
	 * add raster bit image command (does nothing)
	 */
	public  void addRastBitImage(Bitmap bitmap, int nWidth,
			int nMode) {
		return;
	}

	/**
	 * add select font for HRI character
	 * 
	 * @param font
	 *            select font
	 */
	public void addSetFontForHRICharacter(int font) {
		jniAddSetFontForHRICharacter (font);
		return;
	}

	/**
	 * add Set Barcode height command
	 * 
	 * @param height
	 */
	public void addSetBarcodeHeight(int height) {
		jniAddSetBarcodeHeight (height);
		return;
	}

	/**
	 * add set barcode width command
	 * 
	 * @param width
	 */
	public void addSetBarcodeWidth(int width) {
		jniAddSetBarcodeWidth (width);
		return;
	}

	/**
	 * add upc-a command (does nothing)
	 * 
	 * @param content
	 */
	public  void addUPCA(String content) {
		return;
	}

	/**
	 * add CODE128 command, printed as an image
	 * 
	 * @param nWidth
	 * @param nHeight
	 * @param cByBuff
	 */
	public void addCODE128(int nWidth, int nHeight, byte[] cByBuff) {
		// The length is taken from the array itself, so a null buffer throws NullPointerException.
		// nWidth and nHeight are not checked against the buffer size.
		jniPrnImage(nWidth, nHeight, cByBuff, cByBuff.length);
		return;
	}
	
	public void setBitmapMode(int nMode, int nWidth, int nHeight, byte[] pByteBuff)
	{
		// As in addCODE128, the length comes from pByteBuff.length, so a null buffer throws
		// NullPointerException.
		jniSetBitmapMode(nMode, nWidth, nHeight, pByteBuff, pByteBuff.length);
		return;
	}
	
	/**
	 * add SetQRcode command
	 * @param level
	 * @param lens
	 * @param data
	 */
	public void addQRCode(int level, int lens, byte[] data){
		// lens is forwarded as given and is not compared with data.length.
		jniAddQRCode(level, lens, data);
		return;
	}
	
	
}
