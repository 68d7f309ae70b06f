/*
 * Keeps four XML record files on the device. Each public method either parses its file with a DOM
 * builder or, when the file is absent, creates the directory and a fresh document. It then edits
 * the tree in memory and writes it back over the same path through an indenting Transformer. The
 * software, hardware and firmware methods append an item stamped with the current local time, and
 * the software and hardware files also keep a running count beside their items. The forbidden-IP
 * file holds one value that each call overwrites. The methods share no state and need no call
 * order, and every exception is printed and swallowed, so callers get no signal of failure.
 */
package android.newland.security;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Holds only static methods and caches nothing, so each call builds its own parser and transformer
 * factories.
 */
public class UpdateDeviceInfoUtil
{
	/**
	 * Appends one item holding time, an empty place and the given type under software_attack, and
	 * raises count by one. The first call creates the file with count 1. The type is stored as
	 * text content, so a null argument leaves the type element empty.
	 */
	public static void UpdateSoftwareAttackInfo(String attacktype)
	{
		try
		{
			File softAttackFile = new File("/newland/softattack/attackrecord.xml");
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance(); 
			DocumentBuilder db; 
		    db = dbf.newDocumentBuilder(); 
		    Element rootElement;
			// Creation path: the directory is made first because the later write needs the parent
			// folder to exist. If mkdirs cannot create it, the transform throws and the catch
			// reports it.
			if (!softAttackFile.exists()) //文件不存在时新建
			{
				File file = new File("/newland/softattack/");
				if (!file.exists())
				{   
					file.mkdirs();       
				}
				
				Document document = db.newDocument();
				rootElement = document.createElement("software_attack");
				document.appendChild(rootElement);
				Element countElement = document.createElement("count");	
				rootElement.appendChild(countElement);
				// A new file starts at 1 because it is created together with its first item.
				countElement.setTextContent("1");
				Element itemElement = document.createElement("item");
				rootElement.appendChild(itemElement);
				Element timeElement = document.createElement("time");	
				// The pattern gives a 14-digit timestamp in the default time zone, year first and
				// zero-padded, so the time strings sort in the same order as the moments they
				// record.
				SimpleDateFormat formatter = new SimpleDateFormat ("yyyyMMddHHmmss");	
				Date date = new Date(System.currentTimeMillis());	
				String time = formatter.format(date);	
				timeElement.setTextContent(time);
				itemElement.appendChild(timeElement);
				// place is created empty here and is never filled in this file.
				Element placeElement = document.createElement("place");
				itemElement.appendChild(placeElement);
				Element typeElement = document.createElement("type");
				typeElement.setTextContent(attacktype);
				itemElement.appendChild(typeElement);
				
				TransformerFactory tff =TransformerFactory.newInstance();
			
				Transformer tf=tff.newTransformer();
				
				tf.setOutputProperty(OutputKeys.INDENT, "yes");
				tf.setOutputProperty(OutputKeys.STANDALONE, "yes");
				     
				// Sets two spaces per nesting level on transformers that honour this extension
				// key; INDENT alone does not fix the width.
				tf.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
				// Writes the whole tree to the record path and replaces any file already there.
				tf.transform(new DOMSource(document), new StreamResult(new File("/newland/softattack/attackrecord.xml")));
			}
			else
			{
				// Update path: the whole file is parsed, edited in memory and rewritten, so each
				// call's cost grows with the number of items already stored.
				Document document = db.parse(softAttackFile);
				//总数加1
				Element countElement = (Element)document.getElementsByTagName("count").item(0);
				// A missing count element or non-numeric count text throws here, and the catch
				// leaves the file as it was because nothing has been written yet. Example: count 4
				// becomes 5.
				int oldcount = Integer.parseInt(countElement.getTextContent());
				countElement.setTextContent((oldcount+1)+"");
				
				//根元素取第一个item的父节点
				Node firstnode = document.getElementsByTagName("item").item(0).getParentNode();
				// The root is taken as the parent of the first item, so the file must already hold
				// at least one item. With none, item(0) returns null, the next call throws, and
				// the method ends in the catch without writing.
				rootElement = (Element)firstnode;		
				Element itemElement = document.createElement("item");
				rootElement.appendChild(itemElement);
				Element timeElement = document.createElement("time");	
				SimpleDateFormat formatter = new SimpleDateFormat ("yyyyMMddHHmmss");	
				Date date = new Date(System.currentTimeMillis());	
				String time = formatter.format(date);
				timeElement.setTextContent(time);
				itemElement.appendChild(timeElement);
				Element placeElement = document.createElement("place");
				itemElement.appendChild(placeElement);
				Element typeElement = document.createElement("type");
				typeElement.setTextContent(attacktype);
				itemElement.appendChild(typeElement);
				TransformerFactory tff =TransformerFactory.newInstance();
				Transformer tf=tff.newTransformer();
				tf.setOutputProperty(OutputKeys.INDENT, "yes");
				tf.setOutputProperty(OutputKeys.STANDALONE, "yes");
				     
				tf.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
				tf.transform(new DOMSource(document), new StreamResult(new File("/newland/softattack/attackrecord.xml")));
			} 
		} 
		catch (Exception e)
		{  
			e.printStackTrace();    
		}     
	}
	
	
	/**
	 * Same record layout as UpdateSoftwareAttackInfo, but uses the hardware directory and the
	 * hardware_attack root. The transformer is configured once, before the branch, and serves both
	 * paths.
	 */
	public static void UpdateHardwareAttackInfo(String attacktype) 
	{    
		try 
		{    
			File hardAttackFile = new File("/newland/hardattack/attackrecord.xml");
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance(); 
			DocumentBuilder db; 
		    db = dbf.newDocumentBuilder(); 
			TransformerFactory tff =TransformerFactory.newInstance();
			Transformer tf=tff.newTransformer();
			
			tf.setOutputProperty(OutputKeys.INDENT, "yes");
			tf.setOutputProperty(OutputKeys.STANDALONE, "yes");
			tf.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");

			if (!hardAttackFile.exists()) //文件不存在时新建
			{
				File file = new File("/newland/hardattack/");
				if (!file.exists()) 
				{
					file.mkdirs();
				} 
				Document document = db.newDocument();
				Element rootElement = document.createElement("hardware_attack");
				document.appendChild(rootElement);
				
				Element countElement = document.createElement("count");	
				rootElement.appendChild(countElement);
				countElement.setTextContent("1");
			
				Element itemElement = document.createElement("item");
				rootElement.appendChild(itemElement);
				
				Element timeElement = document.createElement("time");	
				SimpleDateFormat formatter = new SimpleDateFormat ("yyyyMMddHHmmss");	
				Date date = new Date(System.currentTimeMillis());	
				String time = formatter.format(date);
				timeElement.setTextContent(time);
				itemElement.appendChild(timeElement);
				
				Element placeElement = document.createElement("place");
				itemElement.appendChild(placeElement);
				
				Element typeElement = document.createElement("type");
				typeElement.setTextContent(attacktype);
				itemElement.appendChild(typeElement);
			
				tf.transform(new DOMSource(document), new StreamResult(new File("/newland/hardattack/attackrecord.xml")));
			}
			else
			{
				Document document = db.parse(hardAttackFile);
				
				// Example: a file with count 2 and two items ends this call with count 3 and three
				// items. Both changes reach disk together in the single transform below.
				Element countElement = (Element)document.getElementsByTagName("count").item(0);
				int oldcount = Integer.parseInt(countElement.getTextContent());
				countElement.setTextContent((oldcount+1)+"");
				
				// The root is looked up by tag name, so a file that has a count but no items still
				// gets its new item. If no hardware_attack element exists, this yields null and
				// the call ends in the catch.
				Element rootElement =  (Element)document.getElementsByTagName("hardware_attack").item(0);
				
				Element itemElement = document.createElement("item");
				rootElement.appendChild(itemElement);
			
				Element timeElement = document.createElement("time");	
				SimpleDateFormat formatter = new SimpleDateFormat ("yyyyMMddHHmmss");	
				Date date = new Date(System.currentTimeMillis());	
				String time = formatter.format(date);
				timeElement.setTextContent(time);
				itemElement.appendChild(timeElement);
			
				Element placeElement = document.createElement("place");
				itemElement.appendChild(placeElement);
			
				Element typeElement = document.createElement("type");
				typeElement.setTextContent(attacktype);
				itemElement.appendChild(typeElement);
			
				tf.transform(new DOMSource(document), new StreamResult(new File("/newland/hardattack/attackrecord.xml")));
			} 
		} 
		catch (Exception e)
		{    
			e.printStackTrace();    
		}     
	}
	
	/**
	 * Appends an item of state, time and mode, in that child order, under firmware_update. This
	 * file keeps no count, so the number of recorded updates is the number of item elements.
	 */
	public static void UpdateFirmwareInfo(String updatemode, String updatestate) 
	{    
		try
		{  
			File firmUpdateFile = new File("/newland/firmupdate/updaterecord.xml");
			  
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			  
			DocumentBuilder db; 
			  
			db = dbf.newDocumentBuilder(); 
			  
			TransformerFactory tff =TransformerFactory.newInstance();
			
			Transformer tf=tff.newTransformer();
			
			tf.setOutputProperty(OutputKeys.INDENT, "yes");
			tf.setOutputProperty(OutputKeys.STANDALONE, "yes");
			tf.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");  
			
			if (!firmUpdateFile.exists()) //文件不存在时新建
			{
				File file = new File("/newland/firmupdate/");
				if (!file.exists())
				{   
					file.mkdirs();     
				} 
				Document document = db.newDocument();
				
				Element rootElement = document.createElement("firmware_update");
				document.appendChild(rootElement);
			
				Element itemElement = document.createElement("item");
				rootElement.appendChild(itemElement);
				
				Element stateElement = document.createElement("state");	
				itemElement.appendChild(stateElement);
				stateElement.setTextContent(updatestate);
				
				Element timeElement = document.createElement("time");
				itemElement.appendChild(timeElement);
				SimpleDateFormat formatter = new SimpleDateFormat ("yyyyMMddHHmmss");	
				Date date = new Date(System.currentTimeMillis());	
				String time = formatter.format(date);
				timeElement.setTextContent(time);
				
				Element modeElement = document.createElement("mode");	
				itemElement.appendChild(modeElement);
				modeElement.setTextContent(updatemode);
				
				tf.transform(new DOMSource(document), new StreamResult(new File("/newland/firmupdate/updaterecord.xml")));
			}
			else
			{
				// A file that does not parse as XML throws here, and the catch leaves it
				// unchanged.
				Document document = db.parse(firmUpdateFile);
				// The root is found by tag name. If the file has no firmware_update element, this
				// yields null and the call ends in the catch without writing.
				Element rootElement =  (Element)document.getElementsByTagName("firmware_update").item(0);
				Element itemElement = document.createElement("item");
				rootElement.appendChild(itemElement);
			
				Element stateElement = document.createElement("state");	
				itemElement.appendChild(stateElement);
				stateElement.setTextContent(updatestate);
				
				Element timeElement = document.createElement("time");
				itemElement.appendChild(timeElement);
				SimpleDateFormat formatter = new SimpleDateFormat ("yyyyMMddHHmmss");	
				Date date = new Date(System.currentTimeMillis());	
				String time = formatter.format(date);
				timeElement.setTextContent(time);
				
				Element modeElement = document.createElement("mode");	
				itemElement.appendChild(modeElement);
				modeElement.setTextContent(updatemode);
				
				tf.transform(new DOMSource(document), new StreamResult(new File("/newland/firmupdate/updaterecord.xml")));
			} 
		} 
		catch (Exception e)
		{    
			e.printStackTrace();    
		}     
	} 

	
	/**
	 * Stores a single forbidden IP value, replacing any earlier one. The file holds one
	 * ip_forbidden element under ip_info, and repeated calls never add a second.
	 */
	public static void UpdateForbiddenIpInfo(String ip_forbidden) 
	{    
		try
		{     
			File forbiddenFile = new File("/newland/ip_forbidden/forbiddenlist.xml");  
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();  
			DocumentBuilder db;   
			db = dbf.newDocumentBuilder(); 
			      
			
			TransformerFactory tff =TransformerFactory.newInstance();
			
			Transformer tf=tff.newTransformer();
			
			tf.setOutputProperty(OutputKeys.INDENT, "yes");
			tf.setOutputProperty(OutputKeys.STANDALONE, "yes");
			tf.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");  
			
			if (!forbiddenFile.exists()) //文件不存在
			{
				File file = new File("/newland/ip_forbidden/");
				if (!file.exists())
				{   
					file.mkdirs();      
				} 
				//写入xml文档  
				//创建一个Document的对象
				
				Document document = db.newDocument();
				Element rootElement = document.createElement("ip_info");
				document.appendChild(rootElement);
				
				Element forbiddenElement =  document.createElement("ip_forbidden");
				forbiddenElement.setTextContent(ip_forbidden);
				rootElement.appendChild(forbiddenElement);
				
				tf.transform(new DOMSource(document), new StreamResult(new File("/newland/ip_forbidden/forbiddenlist.xml")));
			}
			else
			{
				Document document = db.parse(forbiddenFile);
				// Only the first ip_forbidden element is rewritten. If the parsed file has none,
				// item(0) is null, the next call throws, and the file stays unchanged.
				Element forbiddenElement =  (Element)document.getElementsByTagName("ip_forbidden").item(0);
				forbiddenElement.setTextContent(ip_forbidden);
                
				tf.transform(new DOMSource(document), new StreamResult(new File("/newland/ip_forbidden/forbiddenlist.xml")));
			} 
		} 
		catch (Exception e)
		 {  
			e.printStackTrace();     
		}     
	} 
	
	
}
