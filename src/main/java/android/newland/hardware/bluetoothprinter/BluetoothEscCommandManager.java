/*
 * Buffers incoming bytes in the static out until a 0x0A line end arrives, then parses everything
 * up to the last line end as printer command sequences that start with 0x1B, 0x1D, 0x1C or 0x10,
 * plus plain text. Each recognised command becomes a call on the BluetoothEscCommand held by a
 * lazily created singleton. Text bytes collect in a ByteBuffer and are added as text, or as
 * CODE128 data after a 0x1D 0x6B sequence, when a tab, a command byte or a line end follows them.
 * A command cut off at the end, and any bytes after the last line end, are written back into out
 * for the next call.
 */
package android.newland.hardware.bluetoothprinter;

import android.newland.util.Dump;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class BluetoothEscCommandManager {
	private static final String TAG = "BluetoothEscCommandManager";
	private static final boolean DBG = false;
    /**
     * Collects the translated commands across calls; the constructor seeds it with one
     * addInitializePrinter call.
     */
    private BluetoothEscCommand mEscCommand = null;
    private static BluetoothEscCommandManager instance = null;
    /**
     * Set to 1 and a one-byte reply when a 0x10 0x04 0x01 sequence is parsed; nothing in this
     * class clears them, so a reader sees the last query's reply.
     */
    public static int  responseLen = 0;
    public static byte[] response;         
    /**
     * Holds bytes received but not yet parsed: every byte while no 0x0A has arrived, and
     * afterwards any cut-off command plus the bytes after the last 0x0A. It is static, so it
     * outlives each call.
     */
    public static ByteArrayOutputStream out = new ByteArrayOutputStream(); 
    
    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static BluetoothEscCommandManager getInstance(){
    	if(instance == null){
    		instance = new BluetoothEscCommandManager();
    	}
    	return instance;
    }
    /**
     * Because out is static, resetting it here drops any bytes written before the instance
     * existed.
     */
    private BluetoothEscCommandManager(){
    	mEscCommand = new BluetoothEscCommand();
    	mEscCommand.addInitializePrinter();
    	out.reset();
    }
	/**
	 * Example: with out empty and buf "AB\nC", the bytes "AB\n" are parsed now and "C" waits in
	 * out for the next call.
	 */
	public synchronized void analyzeEscAndSend(byte[] buf){
		boolean containEnd = false;
		int position = 0;
		boolean doPrint = false;
		byte[] head = null;		
		byte[] rest = null;
		
		try {
			/*get the command before the last \n*/
			for(position = buf.length-1; position >=0; position--){
				if(buf[position] == '\n'){
					containEnd = true;
					break;
				}
			}			
			// Without a line end nothing is parsed; the bytes only wait in out.
			if(!containEnd){
				out.write(buf);
				return;
			}
			if(position == buf.length-1){
				out.write(buf);
			}else{
				// Split just after the line end: head, which ends with the 0x0A, is parsed now and
				// rest is re-buffered at the end. For a 4-byte buf with 0x0A at index 2, head gets
				// 3 bytes and rest gets 1.
				head = new byte[position+1];
				rest = new byte[buf.length-position-1];
				System.arraycopy(buf, 0, head, 0, head.length);
				System.arraycopy(buf, position+1, rest, 0, rest.length);
				out.write(head);
			}					
			// From here buf is every pending byte in order, earlier leftovers first, and it ends
			// with 0x0A.
			buf = out.toByteArray();
			
		} catch (IOException e1) {
			e1.printStackTrace();
			return;
		} 

	    // Each byte is put into echo at most once, so buf.length is enough capacity; echolen
	    // counts the filled bytes, and echo.array() is read only up to it.
	    ByteBuffer echo = ByteBuffer.allocate(buf.length);  
	    int echolen = 0;
	    int n = 0;
	    byte m = 0;
	    int h = 0;
	    int w = 0;
	    int nL = 0;
	    int nH = 0;
	    int dataLength = 0;
		byte[] data = null;
		// Local, so the extra addPrint before a bitmap happens once per call.
		boolean isFirstPrint = true;
		int barcodeHeight = 0;
		int barcodeWidth = 0;
		boolean barcodePrint = false;
		byte qrcodewidth=0;
		byte seclevel=0;
		byte qrcodepl=0;
		byte qrcodeph=0;
		int qrcodeLength=0;
		byte[] qrDataBuff=null;
		// A command whose bytes run past the end (its parameter may be the 0x0A taken as the last
		// line end) is kept whole, from start, for the next call.
		int start = 0;
		int keep = -1;
	    try {
	    for (int j = 0; j < buf.length; j++) {       		
	    	start = j;
	    	// Pending text is flushed before any tab or command byte. After a 0x1D 0x6B sequence
	    	// it goes to addCODE128 with the width and height last read in this call, which are 0
	    	// if none were read.
	    	if((buf[j] == 0x09 || buf[j] == 0x1b || buf[j] == 0x1c || buf[j] == 0x1d) && echolen>0 ){
	    		byte[] actualEcho = new byte[echolen];
	    		System.arraycopy(echo.array(), 0, actualEcho, 0, echolen);
	    		Log.d(TAG, "actualAscii : " + Dump.getHexDump(actualEcho));
	    		if(barcodePrint){
					mEscCommand.addCODE128(barcodeWidth, barcodeHeight,actualEcho);
	    			barcodePrint = false;
	    		}else{
	    			mEscCommand.addText(actualEcho);
	    		}
	    		echolen = 0;
	    		echo.clear();
	    	}
	    	if (buf[j] == 0x09)			// HT
	    	 {
	    		mEscCommand.addHorTab();
	    	 }
	       else if (buf[j] == 0x0a)
	       {
	    	   doPrint = true;
	    	   // A line end at the start, or right after another line end, has no text before it,
	    	   // so only a line feed is added. Otherwise the text, including this 0x0A, is added
	    	   // and followed by addPrint.
	    	   if((j == 0) || (buf[j-1] == 0x0A)){
	    		   Log.e(TAG, "just oa oa oa --------------");
	    		   mEscCommand.addPrintAndLineFeed();
	    	   }else{
	    		   Log.e(TAG, "just oa oa oa else else");
		    		echo.put(buf[j]);
		    		echolen++;
		    		
		    		byte[] actualEcho = new byte[echolen];
		    		System.arraycopy(echo.array(), 0, actualEcho, 0, echolen);
		    		if(barcodePrint){
		    			// The barcode data leaves out the trailing 0x0A that was just put into
		    			// echo.
		    			mEscCommand.addCODE128(barcodeWidth, barcodeHeight,Arrays.copyOf(actualEcho, echolen-1));
		    			barcodePrint = false;
		    		}else{
		    			mEscCommand.addText(actualEcho);
		    		}
		    		
	    		mEscCommand.addPrint();
	    		echolen = 0;
	    		echo.clear();
	    	   }
	       }
	       else if (buf[j] == 0x1b){
	    	   // Parameter reads here advance j without bounds checks. A read past the end throws
	    	   // the exception caught below, which keeps the command from start.
	    	   j = j + 1;
	    	   if(buf[j] == 0x20){
	    		   j = j + 1;
	    		   mEscCommand.addSetRightSideCharacterSpacing(buf[j] & 0xff);
	    	   }
	    	   else if(buf[j] == 0x21){
	    		   j = j + 1;
	    		   mEscCommand.addSelectPrintModes(buf[j]);
	    	   }
	    	   else if(buf[j] == 0x24){
	    		   j++;
	    		   int nl = buf[j];
	    		   j++;
	    		   int nh = buf[j];
	    		   mEscCommand.addSetAbsolutePrintPosition(nl & 0xff, nh & 0xff);
	    	   }
	    	   else if(buf[j] == 0x2a){
	    		   // Three bytes (m, nL, nH) must follow the 0x2A; with fewer, the whole command
	    		   // waits for more data.
	    		   if(j + 3 >= buf.length){
	    			   keep = start;
	    			   break;
	    		   }
	    		   j ++;
	    		   m = buf[j];

	    		   j ++;
	    		   nL = buf[j];
				   	  
	    		   j ++;
	    		   nH = buf[j];
                 j++;
                    h = 0;
                    w = 0;
                    // The dot height comes from m: 24 for 0x20 or 0x21, 8 for 0x00 or 0x01,
                    // otherwise 0, which makes dataLength 0. Example: m 0x21, nL 0x80, nH 0x01
                    // give w 384 and dataLength 24*384/8 = 1152 bytes.
                    if(m == 0x21 || m == 0x20){
                      h = 24;
                    }else if(m == 0x00 || m == 0x01){
                         h = 8;
                    }
                    w = (nL&0xff) + (nH&0xff) * 256;
                    dataLength = h * w / 8;      
                    // If the image data has not fully arrived, the command is kept from start for
                    // the next call instead of copying a short block.
                    if(dataLength > buf.length - j){
                    	keep = start;
                    	break;
                    }
                    
                    data = new byte[dataLength];
                    System.arraycopy(buf, j,data, 0, dataLength);
                    j += dataLength;
                    
                    if(isFirstPrint){                    	
                    	isFirstPrint = false;
                    	
                    	mEscCommand.addPrint();
                    	
                    	echolen = 0;
			    		echo.clear();
			    		doPrint = true;
                    }                    
                    mEscCommand.setBitmapMode(m, w, h, data);

	    	   }
	    	   else if(buf[j] == 0x32){
	    		   mEscCommand.addSelectDefualtLineSpacing();
	    	   }
	    	   else if(buf[j] == 0x33){
	    		   j = j + 1;
	    		   mEscCommand.addSetLineSpacing(buf[j] & 0xff);
	    	   }
	    	   else if(buf[j] == 0x40){
	    		   mEscCommand.addInitializePrinter();
	    	   }
	    	   else if(buf[j] == 0x45){
	    		   j = j + 1;
	    		   mEscCommand.addDoubleStrikeOnOrOff(buf[j]);
	    	   }
	    	   else if(buf[j] == 0x4a){
	    		   j = j + 1;
	    		   mEscCommand.addPrintAndFeedPaper(buf[j] & 0xff);
	    	   }
	    	   else if(buf[j] == 0x4d){
	    		   j = j + 1;
	    		   mEscCommand.addSelectCharacterFont(buf[j]);
	    	   }
	    	   else if(buf[j] == 0x52){
	    		   j = j + 1;
	    		   mEscCommand.addSelectInternationalCharacterSet(buf[j]);
	    	   }
	    	   else if(buf[j] == 0x56){
	    		   j = j + 1;
	    		   mEscCommand.addTurn90ClockWiseRotatin(buf[j]);
	    	   }
	    	   else if(buf[j] == 0x5c){
	    		   j = j + 1;
	    		   byte nl = buf[j];
	    		   j = j + 1;
	    		   byte nh = buf[j];	            		  
	    		   mEscCommand.addSetRelativePrintPositon(nl & 0xff, nh & 0xff);
	    	   }
	    	   else if(buf[j] == 0x61){
	    		   j = j + 1;
	    		   mEscCommand.addSelectJustification(buf[j]);
	    	   }
	    	   else if(buf[j] == 0x64){
	    		   j++;
	    		   mEscCommand.addPrintAndFeedLines(buf[j] & 0xff);
	    	   }
	    	   else if(buf[j] == 0x74){
	    		   j++;
	    		   mEscCommand.addSelectCodePage(buf[j]);
	    	   }
	    	   else if(buf[j] == 0x7b){
	    		   j++;
	    		   mEscCommand.addTurnUpsideDownModeOnOrOff(buf[j]);
	    	   }
	       }
	       else if(buf[j] == 0x1d){  
	      	   j++;	      	   
	      	   if(buf[j] == 0x21){
	      		   j++;
	      		   mEscCommand.addSetCharcterSize(buf[j]);
	      	   }
	      	   else if(buf[j] == 0x28 && j + 6 >= buf.length){
	      		   keep = start;
	      		   break;
	      	   }
	      	   else if(buf[j] == 0x28 && buf[j+1] == 0x6b){
	      		   // QR code: GS ( k pL pH cn fn ...
	      		   byte qrcodetype = buf[j+5];
	      		   if(qrcodetype == 0x43){
	      			   qrcodewidth=buf[j+6];
	      			   j += 6;
	      		   }
	      		   else if(qrcodetype == 0x45){
	      			   seclevel=buf[j+6];
	      			   seclevel=(byte) (seclevel-48);
	      			   j += 6;
	      		   }
	      		   else if(qrcodetype == 0x50){
	      			   qrcodepl=buf[j+2];
	      			   qrcodeph=buf[j+3];
	      			   // The length counts three header bytes, so the data length is pL + pH*256 -
	      			   // 3. pL 0x0B and pH 0 give 8 data bytes starting at j+7.
	      			   qrcodeLength=(qrcodepl&0xff)+(qrcodeph&0xff)*256-3;
	      			   if(qrcodeLength < 0){
	      				   // A negative length ends parsing without setting keep, so the unparsed
	      				   // rest of this buffer is not kept.
	      				   break;
	      			   }
	      			   if(qrcodeLength > buf.length - (j + 7)){
	      				   keep = start;
	      				   break;
	      			   }
	      			   qrDataBuff=new byte[qrcodeLength];
	      			   System.arraycopy(buf,j+7,qrDataBuff, 0, qrcodeLength);
	      			   // Leaves j on the last data byte; the loop's j++ steps past it.
	      			   j=j+6+qrcodeLength;
	      		   }
	      		   else if(qrcodetype == 0x51){
	      			   j += 6;
	      			   mEscCommand.addQRCode(seclevel, qrcodeLength, qrDataBuff);
	      		   }
	      	   }
	      	   else if(buf[j] == 0x42){
	      		   j++;
	      		   mEscCommand.addTurnReverseModeOnOrOff(buf[j]);
	      	   }
	      	   else if(buf[j] == 0x48){
	      		   j++;
	      		   mEscCommand.addSelectPrintingPositionForHRICharacters(buf[j]);
	      	   }
	      	   else if(buf[j] == 0x4c){
	      		   j++;
	      		   int nl = buf[j];
	      		   j++;
	      		   int nh = buf[j];
	      		   mEscCommand.addSetLeftMargin(nl & 0xff, nh & 0xff);
	      	   }  
	      	   else if(buf[j] == 0x50){
	      		   j++;
	      		   byte nl = buf[j];
	      		   j++;
	      		   byte nh = buf[j];
	        		   mEscCommand.addSetHorAndVerMotionUnits(nl & 0xff, nh & 0xff);
	      	   }
	      	   else if(buf[j] == 0x57){
	      		   j++;
	      		   int nl = buf[j];
	      		   j++;
	      		   int nh = buf[j];
	      		   mEscCommand.addSetPrintingAreaWidth(nl & 0xff, nh & 0xff);
	      	   }
	      	   else if(buf[j] == 0x66){
	      		   j++;
	      		   mEscCommand.addSetFontForHRICharacter(buf[j]);
	      	   }
	      	   else if(buf[j] == 0x68){
	      		   j++;
	      		   barcodeHeight = buf[j] & 0xff;
	      		   mEscCommand.addSetBarcodeHeight(barcodeHeight);
	      	   }
	      	   else if(buf[j] == 0x77){
	      		   j++;
	      		   barcodeWidth = buf[j]  & 0xff;
	      		   mEscCommand.addSetBarcodeWidth(barcodeWidth);
	      	   }
				else if (buf[j] == 0x6b) {
					// Only the type, and n for types 0x41 to 0x49, is read here. The barcode
					// content arrives as ordinary bytes and is flushed as CODE128 at the next
					// command byte or line end.
					barcodePrint = true;
					j++;
					m = buf[j];
					n = 0;
					if (m >= 0x41 && m <= 0x49) {
						j++;
						n = buf[j];
					}
				}
	       }
	       else if(buf[j] == 0x1c){
	      	   j++;
	      	   if(buf[j] == 0x2e){
	      		   mEscCommand.addCancelKanjiMode();
	      	   }
	      	   else if(buf[j] == 0x26){
	      		   mEscCommand.addSelectKanjiMode();
	      	   }
	      	   else if(buf[j] == 0x2d){
	      		   j++;
	      		   mEscCommand.addSetKanjiUnderLineMode(buf[j]);
	      	   }      	   
	      	   else if(buf[j] == 0x53){
	      		   j++;
	      		   int nl = buf[j];
	      		   j++;
	      		   int nh = buf[j];
	      		   mEscCommand.addSetKanjiLeftAndRightSpacing(nl & 0xff, nh & 0xff);
	      	   }
	      	   else if(buf[j] == 0x57){
	      		   j++;
	      		   mEscCommand.addSetQuadrupleModeForKanji(buf[j]);
	      	   }
	      	   else if(buf[j] == 0x21){
	      		   // The parameter byte is skipped and no command is added.
	      		   j++;
	      	   }
	      			   
	       }
	       else if(buf[j] == 0x10){
	    	   j++;
	    	   if(buf[j] == 0x04){
	    		   j++;
	    		   // This query is answered by setting the static response fields, not by adding a
	    		   // command.
	    		   if( buf[j] == 0x01){
	    			   responseLen = 1;
	    			   response = new byte[1];
	    			   response[0] = 0x16;
	    		   }
	    	   }
	      			   
	       }else if(buf[j] != 0x00 ){
	    		echo.put(buf[j]);
	    		echolen++;
	    	}
	    }	    
	    } catch (ArrayIndexOutOfBoundsException e) {
	    	// A command cut off at the end is kept whole, from its first byte.
	    	keep = start;
	    }
	    // out is rebuilt in stream order, the cut-off command first and then the bytes after the
	    // last line end, so the next call continues where this one stopped.
	    out.reset();
	    if(keep >= 0){
	    	out.write(buf, keep, buf.length - keep);
	    }
	    if(rest != null && rest.length >0){
			try {
				out.write(rest);
			} catch (IOException e) {
				e.printStackTrace();
			}
	    }      
	}
}
