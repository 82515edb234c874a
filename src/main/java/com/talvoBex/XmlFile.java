/*
 * Keeps one task-list XML document in memory, loads it from a file and saves it back, and mirrors
 * its tasks into the flat TreeNode lists held by hgTaskList. createDomDoc parses the file into the
 * static dom; readDom then walks the top-level task elements, while getChildNodes recurses into
 * nested ones, building each node with a colour from getIconClr, a category string from getCats
 * and an alarm flag from the Data helper. The editing methods change dom in place, and insertNode,
 * editNode, chkAttr and complRecurReuse also update the matching TreeNode. Nothing reaches disk
 * until saveDoc writes dom, after an optional timestamped backup. The document, the path fields,
 * xmlFile, mDbHelper and one SimpleDateFormat are static and carry state from call to call, so a
 * document must be loaded by readDom or built by newFile before any edit.
 */
package com.talvoBex;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XmlFile {
	/**
	 * File whose absolute path, together with a task id, is the key for alarm rows in the Data
	 * helper; readDom keeps it in step with the file being read.
	 */
	private static File xmlFile;
	/**
	 * Created lazily and reused by readDom and getChildNodes; changeAlarmDate replaces it with a
	 * fresh instance every time it runs.
	 */
	private static Data mDbHelper;
	/**
	 * Defaults to the external storage root, but every load, save and new-file method overwrites
	 * both path fields with its own arguments.
	 */
	private static String DATABASE_DIR = Environment.getExternalStorageDirectory().getPath() + "/";
	private static String DATABASE_NAME = "";
	/**
	 * The single in-memory document every method reads and edits; null until createDomDoc parses a
	 * file or newFile builds an empty one, and reset to null at the start of each parse.
	 */
	private static Document dom = null;
	/**
	 * Written into the output declaration by both newFile and saveDoc, and also handed to the
	 * parser in createDomDoc.
	 */
	public static String encoding = "UTF-8";
	/**
	 * Pattern for every date attribute read or written here: four-digit year, two-digit month and
	 * day, a space, then 24-hour time with seconds. Callers set its time zone to the device
	 * default just before each use.
	 */
	private final static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");

	public static Document createDomDoc(String pathName, String fileName) {
		// Cleared first, so a failed parse leaves dom null and readDom skips the task walk instead
		// of showing the previous document.
		dom = null;
		DATABASE_NAME = fileName;
		DATABASE_DIR = pathName;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			dbf.setIgnoringElementContentWhitespace(true);
			DocumentBuilder docBuilder = dbf.newDocumentBuilder();

			try {
				// "file exists and we can read it"
				File file = new File(DATABASE_DIR, DATABASE_NAME);
				FileInputStream dbStream;

				// A missing or unreadable file throws FileNotFoundException, an IOException, which
				// the handler below turns into a toast.
				dbStream = new FileInputStream(file);
				try {
					dom = docBuilder.parse(dbStream, XmlFile.encoding);
				} finally {
					// Runs in finally so the stream is closed even when parse throws.
					dbStream.close();
				}

				// merge adjacent text nodes
				dom.normalize();
			} catch (IOException e) {
				//file does not exist or any other problem
				Toast.makeText(hgTaskList.mCtx, e.getMessage() +  " Unable to write to external storage.", Toast.LENGTH_LONG).show();	
				// Failures are reported only by toast and stack trace; the method then returns
				// null, so callers must check the result.
				e.printStackTrace();
			} catch (SAXException e) {
				// unable to parse the document
				Toast.makeText(hgTaskList.mCtx, e.getMessage() +  " Document couldn't be parsed correctly (SAX)", Toast.LENGTH_LONG).show();	
				e.printStackTrace();
			}
		} catch (final ParserConfigurationException e) {
			Toast.makeText(hgTaskList.mCtx, e.getMessage() +  " Document couldn't be parsed correctly (Parser)", Toast.LENGTH_LONG).show();	
			e.printStackTrace();
		}
		// Returns the same object stored in dom, or null on any of the three failures above.
		return dom;
	}

	/**
	 * Rebuilds both TreeNode lists from dom. Top-level tasks go into mAllTreeNodes and
	 * mVisibleTreeNodes; nested tasks, added by getChildNodes, go into mAllTreeNodes only. An
	 * existing dom is reused as it is, so loading a different file needs createDomDoc first. The
	 * helper is opened here and closed at the end.
	 */
	public static void readDom(String pathName, String fileName) throws ParseException {
		DATABASE_NAME = fileName;
		DATABASE_DIR = pathName;
		// Created once; later calls reuse it but still open it here, matching the close at the end
		// of the method.
		if(mDbHelper == null){
			mDbHelper = new Data(hgTaskList.mCtx);
		}
		mDbHelper.open();
		// Replaced only when the path changes, so alarm lookups below and in getChildNodes use the
		// file being read.
		if(xmlFile==null || !xmlFile.equals(new File(pathName, fileName))){
			// Built from the file being read. Its absolute path is the key for alarm lookups.
			xmlFile = new File(pathName, fileName);
		}
		//create Document if null
		try{
			// A document already in memory is not reread from disk, so unsaved edits survive a
			// refresh of the lists.
			if(dom==null){
				createDomDoc(DATABASE_DIR, DATABASE_NAME);
			}
		}catch(Exception e){// might not be nessesary as long as the above exception is handled.
			Toast.makeText(hgTaskList.mCtx, "Document was null and  couldn't be created. " + e.toString(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
		// make sure ArrayList is empty
		hgTaskList.mVisibleTreeNodes.clear();
		hgTaskList.mAllTreeNodes.clear();

		// continue if Document isn't null
		if(dom!=null){
			// get the root element
			Element docElement = dom.getDocumentElement();
			// merge adjacent text nodes
			docElement.normalize();

			// Get a list of all task elements 
			NodeList nl = null;
			try {
				// Only the first tasks element is used, and only its direct children are scanned
				// here; deeper tasks are reached through getChildNodes.
				nl = dom.getElementsByTagName("tasks");
			} catch (Exception e) {
				Toast.makeText(hgTaskList.mCtx, "Error getting Task Coach root. " + e.toString(), Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
			if(nl!=null) {					
				Node firstNode = nl.item(0);
				NodeList childNodes = null;
				try {
					childNodes = firstNode.getChildNodes();
				} catch (Exception e) {
					Toast.makeText(hgTaskList.mCtx, "Error getting childnodes. " + e.toString(), Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}

				// variables that are local to the for loop below.
				String title = "";
				String id = "";
				String priority = "";
				int percentDone = 0;
				String status = "1";
				String complDueDate = "";
				String startDate = "";
				String actualStartDate = "";
				String color = "";
				String iconColor      = "";
				String cat = "";
				boolean hasAlarm = false;
				boolean hasNotes = false;
				boolean hasChild       = false;
				TreeNode ttnode         = null;

				for ( int i = 0; i < childNodes.getLength(); i++ ) {
					Node node = childNodes.item( i );
					// Only task elements become nodes; whitespace text, guid, category and
					// syncmlconfig children of the root are skipped.
					if( node.getNodeName().contentEquals("task") ){
						// Get the node attributes for task
						NamedNodeMap attrs = null;
						try {
							attrs = childNodes.item( i ).getAttributes();
						} catch (Exception e) {
							Toast.makeText(hgTaskList.mCtx, "Error getting task items. " + e.toString(), Toast.LENGTH_LONG).show();
							e.printStackTrace();
						}
						//get title attribute
						try{
							// subject has no presence check, unlike the optional attributes that
							// follow.
							title = attrs.getNamedItem("subject").getNodeValue();
						}catch(DOMException e){
							Toast.makeText(hgTaskList.mCtx, "Error getting title. " + e.toString(), Toast.LENGTH_LONG).show();
							e.printStackTrace();
						}

						//get priority attribute
						try{
							if(attrs.getNamedItem("priority")!=null){
								priority =  attrs.getNamedItem("priority").getNodeValue();
							}else{priority = "";}
						}catch(DOMException e){
							Toast.makeText(hgTaskList.mCtx, "Error getting priority. " + e.toString(), Toast.LENGTH_LONG).show();
							e.printStackTrace();
						}

						//get status attribute
						try{
							// A task without a status attribute gets "1", the same value the
							// editing methods always write.
							if(attrs.getNamedItem("status")!=null){
								status = attrs.getNamedItem("status").getNodeValue();
							}else{status = "1";}
						}catch(DOMException e){
							Toast.makeText(hgTaskList.mCtx, "Error getting status. " + e.toString(), Toast.LENGTH_LONG).show();
							e.printStackTrace();
						}

						//get colour attribute
						try{
							if(attrs.getNamedItem("fgColor")!=null){
								color = attrs.getNamedItem("fgColor").getNodeValue();
							}else{color = "";}
						}catch(DOMException e){
							Toast.makeText(hgTaskList.mCtx, "Error getting color. " + e.toString(), Toast.LENGTH_LONG).show();
							e.printStackTrace();
						}

						//get task id attribute
						try{
							id = attrs.getNamedItem("id").getNodeValue();
						}catch(DOMException e){
							Toast.makeText(hgTaskList.mCtx, "Error getting id. " + e.toString(), Toast.LENGTH_LONG).show();
							e.printStackTrace();
						}
						
						//get duedate attribute
						try{
							if(attrs.getNamedItem("duedate")!=null){
								complDueDate = attrs.getNamedItem("duedate").getNodeValue();
							}else{complDueDate = "";}
						}catch(NumberFormatException e) {
							Toast.makeText(hgTaskList.mCtx,  "Error getting duedate format. " + e.toString(), Toast.LENGTH_LONG).show();
							e.printStackTrace();
						}catch(DOMException e) {
							Toast.makeText(hgTaskList.mCtx,  "Error getting duedate. " + e.toString(), Toast.LENGTH_LONG).show();
							e.printStackTrace();
						}
						
						//get startdate attribute
						try{
							if(attrs.getNamedItem("plannedstartdate")!=null){
								startDate = attrs.getNamedItem("plannedstartdate").getNodeValue();
							}else{startDate = "";}
						}catch(NumberFormatException e) {
							Toast.makeText(hgTaskList.mCtx,  "Error getting plannedstartdate format. " + e.toString(), Toast.LENGTH_LONG).show();
							e.printStackTrace();
						}catch(DOMException e) {
							Toast.makeText(hgTaskList.mCtx,  "Error getting startdate. " + e.toString(), Toast.LENGTH_LONG).show();
							e.printStackTrace();
						}
						

						//get actualstartdate attribute
						try{
							if(attrs.getNamedItem("actualstartdate")!=null){
								actualStartDate = attrs.getNamedItem("actualstartdate").getNodeValue();
							}else{actualStartDate = ""; }
						}catch(NumberFormatException e) {
							Toast.makeText(hgTaskList.mCtx,  "Error getting actualstartdate format. " + e.toString(), Toast.LENGTH_LONG).show();
							e.printStackTrace();
						}catch(DOMException e) {
							Toast.makeText(hgTaskList.mCtx,  "Error getting actualstartdate. " + e.toString(), Toast.LENGTH_LONG).show();
							e.printStackTrace();
						}
						
						
						//get alarm attribute, then set bool hasAlarm
						try{
							// Presence of a reminder attribute sets the flag; for tasks that have
							// child nodes it is overwritten below by the alarm database lookup.
							if(attrs.getNamedItem("reminder")!=null){
								hasAlarm= true;
							}else{hasAlarm = false;}
						}catch(NumberFormatException e) {
							Toast.makeText(hgTaskList.mCtx,  "Error getting reminder format. " + e.toString(), Toast.LENGTH_LONG).show();
							e.printStackTrace();
						}catch(DOMException e) {
							Toast.makeText(hgTaskList.mCtx,  "Error getting reminder. " + e.toString(), Toast.LENGTH_LONG).show();
							e.printStackTrace();
						}


						//get percentageComplete attribute
						try{
							// Missing or empty gives 0; a non-numeric value throws
							// NumberFormatException, which is caught and reported by toast.
							if(attrs.getNamedItem("percentageComplete")==null|| attrs.getNamedItem("percentageComplete").getNodeValue().length()<=0){
								percentDone = 0;
							}else{
								percentDone =  Integer.parseInt(attrs.getNamedItem("percentageComplete").getNodeValue());
							}
						}catch(NumberFormatException e) {
							Toast.makeText(hgTaskList.mCtx,  "Error getting percentdone format. " + e.toString(), Toast.LENGTH_LONG).show();
							e.printStackTrace();
						}catch(DOMException e) {
							Toast.makeText(hgTaskList.mCtx,  "Error getting percentdone. " + e.toString(), Toast.LENGTH_LONG).show();
							e.printStackTrace();
						}
						// A finished task is green whatever its dates; any other percentage takes
						// its colour from the three date strings.
						if (percentDone == 100 ){
							iconColor = "green";
						}else{	
							iconColor = getIconClr(startDate, actualStartDate, complDueDate);
						}
						
						// Comma-separated subjects of every category that lists this task id.
						cat = getCats(id);

						// Any child node, including a description or whitespace text, takes this
						// branch, which scans the children for notes and subtasks.
						if( (childNodes.item( i ).getChildNodes().getLength() ) > 0){
							for ( int j = 0; j < childNodes.item( i ).getChildNodes().getLength(); j++ ) {
								try{
									// The scan stops at the first task child, so a description
									// after it is never checked. Children description then task
									// give hasNotes true and hasChild true; task then description
									// give hasChild true and hasNotes false.
									if(childNodes.item( i ).getChildNodes().item( j ).getNodeName().contentEquals("task")){
										hasChild = true;
										break;
									}else{hasChild=false;}
									if(childNodes.item( i ).getChildNodes().item( j ).getNodeName().contentEquals("description")){
										if(childNodes.item( i ).getChildNodes().item( j ).getTextContent().length()>0){
											hasNotes = true;
										}else{hasNotes = false;}
									}
								}catch(Exception e){
									Toast.makeText(hgTaskList.mCtx,  "Error getting child items. " + e.toString(), Toast.LENGTH_LONG).show();
									e.printStackTrace();
									break;
								}
							}
							// The alarm table is keyed by the file's absolute path and the task
							// id; any matching row counts as an alarm.
							Cursor alarm = mDbHelper.fetchAlarm(xmlFile.getAbsolutePath(),id);
							if (alarm.getCount() > 0){hasAlarm = true;}else{hasAlarm = false;}
							alarm.close();
							try{
								// Top-level nodes are built with parent "0" and level 0; the third
								// argument is false here and true for nested nodes built in
								// getChildNodes.
								ttnode = new TreeNode(id, title, false, hasChild, "0", 0, false, percentDone, complDueDate,
										startDate, priority, color, cat, status, hasNotes, hasAlarm, actualStartDate, iconColor);
							} catch(Exception e){
								Toast.makeText(hgTaskList.mCtx,  "Error adding item. " + e.toString(), Toast.LENGTH_LONG).show();
								e.printStackTrace();
							}
							// The node is added before its subtasks, so mAllTreeNodes ends up in
							// document order with each parent ahead of its children.
							hgTaskList.mAllTreeNodes.add(ttnode);
							hgTaskList.mVisibleTreeNodes.add(ttnode);
							// recurse through child nodes
							getChildNodes(childNodes.item( i ), id, 0);	
						}else{
							// A task with no child nodes keeps hasNotes false and the alarm flag
							// from its reminder attribute, without a database lookup.
							try {
								ttnode = new TreeNode(id, title, false, false, "0", 0, false, percentDone, complDueDate,
										startDate, priority, color, cat, status, hasNotes, hasAlarm, actualStartDate, iconColor);
							} catch (Exception e) {
								Toast.makeText(hgTaskList.mCtx,  "Error adding item(2). " + e.toString(), Toast.LENGTH_LONG).show();
								e.printStackTrace();
							}
							hgTaskList.mAllTreeNodes.add(ttnode);
							hgTaskList.mVisibleTreeNodes.add(ttnode);
						}
						// Reset because the child scan only ever sets these to true for the task
						// that follows.
						hasChild = false;
						hasNotes = false;
					}
				}
			}
		}
		// Closed before deleteEmptyAmount, which strips empty amount attributes and raises
		// hgTaskList.changes for each one it removes.
		mDbHelper.close();
		deleteEmptyAmount();
	}

	/**
	 * Picks a colour by the first rule that matches: due date passed gives red, actual start
	 * passed gives blue, planned start passed gives purple, due within the next day gives orange,
	 * and anything else grey. For a task due in six hours with no start dates the result is
	 * orange; with a planned start yesterday as well it is purple, because that rule comes before
	 * orange. A task due in two days with no start is grey.
	 */
	public static String getIconClr(String startDateStr, String actualStartDateStr, String complDueDateStr){
		Calendar calendar = new GregorianCalendar();
		Date date = calendar.getTime();
		// addOne is exactly now plus one calendar day, not the end of today, so a task due in 23
		// hours is orange even when that falls tomorrow.
		calendar.add(Calendar.DAY_OF_MONTH, +1);
		Date addOne = calendar.getTime();
		TimeZone tz = TimeZone.getDefault();
		
		Date startDate = null;
		Date actualStartDate = null;
		Date complDueDate = null;
		sdf.setTimeZone(tz);
		// One try covers all three parses, so a malformed start string leaves the later strings
		// unparsed and null. For example, a bad actual start date means the due date is never
		// read, and neither red nor orange can be returned.
		try {
			if(startDateStr!=null){
				if(startDateStr.length()>0){
					startDate = sdf.parse(startDateStr);
				}
			}
			if(actualStartDateStr!=null){
				if(actualStartDateStr.length()>0){
					actualStartDate = sdf.parse(actualStartDateStr);
				}
			}
			if(complDueDateStr!=null){
				if(complDueDateStr.length()>0){
					complDueDate = sdf.parse(complDueDateStr);
				}
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		//overdue
		if (complDueDate!=null){
			if (date.getTime() > complDueDate.getTime()){//red
				return "red";
			}
		}
		if (actualStartDate!=null){
			if (date.getTime() > actualStartDate.getTime()){//blue 
				return "blue";
			}
		}
		if (startDate!=null){
			if (date.getTime() > startDate.getTime()){//purple
				return "purple";//not started yet
			}
		}
		if (complDueDate!=null){
			if (complDueDate.getTime() < addOne.getTime()){//orange
				return "orange";//due this day
			}
		}
		return "grey";
	}

	//get categories
	private static String getCats(String taskId){
		String categories = "";
		// make sure Document isn't null
		if(dom!=null){
			// get the root element
			Element docElement = dom.getDocumentElement();
			// merge adjacent text nodes
			docElement.normalize();

			// Get a list of all categories 
			NodeList catElements = null;
			try {
				catElements = dom.getElementsByTagName("category");
			} catch (Exception e) {
				Toast.makeText(hgTaskList.mCtx, "Error getting Task Coach root. " + e.toString(), Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
			if(catElements!=null) {					

				NamedNodeMap attributes = null;				

				for(int i=0; i<catElements.getLength();i++){

					try {
						Node currentCat = catElements.item(i);
						attributes = currentCat.getAttributes();
					} catch (Exception e) {
						Toast.makeText(hgTaskList.mCtx, "Error getting task items. " + e.toString(), Toast.LENGTH_LONG).show();
						e.printStackTrace();
						attributes = null;
					}
					//get category attribute title, then add. 
					try{
						// Categories without a categorizables attribute are skipped; a matching
						// one must also carry a subject.
						if(attributes != null && attributes.getNamedItem("categorizables")!= null){
							String taskList = attributes.getNamedItem("categorizables").getNodeValue();
							if(taskList.contains(taskId) ){
								if(categories.length()==0){
									categories = attributes.getNamedItem("subject").getNodeValue(); 
								}else{
									categories = categories + ", " + attributes.getNamedItem("subject").getNodeValue(); 
								}
							}
						}
					}catch(DOMException e){
						Toast.makeText(hgTaskList.mCtx, "Error getting category. " + e.toString(), Toast.LENGTH_LONG).show();
						e.printStackTrace();
					}
				}
			}
		}
		return categories;
	}

	/**
	 * Adds every descendant task of node to mAllTreeNodes, depth first. level is raised on entry,
	 * so the children of a top-level task get level 1, their children level 2, and so on. Subtasks
	 * are never added to mVisibleTreeNodes here.
	 */
	private static void getChildNodes( Node node, String parent, int level ) {
		NodeList childNodes = node.getChildNodes();
		level++;

		// Only runs when the method is called before readDom has created the helper; in that case
		// the helper is opened here as well.
		if(mDbHelper == null){
			mDbHelper = new Data(hgTaskList.mCtx);
			mDbHelper.open();
		}
		
		String startDate = "";
		String complDueDate = "";
		String actualStartDate = "";
		// Falls back to the path held in hgTaskList when readDom has not set xmlFile.
		if(xmlFile==null){
			xmlFile = new File(hgTaskList.DATABASE_DIR, hgTaskList.DATABASE_NAME);
		}
		int percentDone = 0;
		String status = "1";
		String color      = "";
		String priority = "";
		String id = "";
		String cat = "";
		String iconColor      = "";
		boolean hasAlarm = false;
		boolean hasNotes = false;
		boolean hasChild       = false;
		TreeNode ttnode         = null;

		// Loop through childNodes and add their children to menu
		for ( int i = 0; i < childNodes.getLength(); i++ ) {
			Node cnode = childNodes.item( i );
			if( cnode.getNodeName().contentEquals("task"))  {
				NamedNodeMap attrs = childNodes.item( i ).getAttributes();
				// A task without a subject is skipped along with all of its subtasks, since the
				// recursion happens inside this check.
				if(attrs.getNamedItem("subject")!=null){
					if(attrs.getNamedItem("subject").getNodeValue()!=null){
						String title = attrs.getNamedItem("subject").getNodeValue();

						//get priority attribute
						try{
							if(attrs.getNamedItem("priority")!=null){
								priority =  attrs.getNamedItem("priority").getNodeValue();
							}else{priority = "";}
						}catch(DOMException e){
							Toast.makeText(hgTaskList.mCtx, "Error getting priority. " + e.toString(), Toast.LENGTH_LONG).show();
							e.printStackTrace();
						}

						//get status attribute
						try{
							if(attrs.getNamedItem("status")!=null){
								status = attrs.getNamedItem("status").getNodeValue();
							}else{status = "1";}
						}catch(DOMException e){
							Toast.makeText(hgTaskList.mCtx, "Error getting status. " + e.toString(), Toast.LENGTH_LONG).show();
							e.printStackTrace();
						}


						//get task id attribute
						id = attrs.getNamedItem("id").getNodeValue();

						//get colour attribute
						try{
							if(attrs.getNamedItem("fgColor")!=null){
								color = attrs.getNamedItem("fgColor").getNodeValue();
							}else{color = "";}
						}catch(DOMException e){
							Toast.makeText(hgTaskList.mCtx, "Error getting color. " + e.toString(), Toast.LENGTH_LONG).show();
							e.printStackTrace();
						}

						// Cleared before each task so a missing attribute never inherits the
						// previous sibling's date.
						complDueDate = "";
						//get duedate attribute
						if(attrs.getNamedItem("duedate")!=null){
							complDueDate = attrs.getNamedItem("duedate").getNodeValue();
						}else{complDueDate = "";}

						startDate = "";	
						//get startdate attribute
						if(attrs.getNamedItem("plannedstartdate")!=null){
							startDate = attrs.getNamedItem("plannedstartdate").getNodeValue();
						}else{startDate = "";}

						//get alarm attribute
						if(attrs.getNamedItem("reminder")!=null){
							hasAlarm = true;
						}else{hasAlarm = false;}
						
						//get actualstartdate attribute
						try{
							if(attrs.getNamedItem("actualstartdate")!=null){
								actualStartDate = attrs.getNamedItem("actualstartdate").getNodeValue();
							}else{actualStartDate = "";}
						}catch(NumberFormatException e) {
							Toast.makeText(hgTaskList.mCtx,  "Error getting actualstartdate format. " + e.toString(), Toast.LENGTH_LONG).show();
							e.printStackTrace();
						}catch(DOMException e) {
							Toast.makeText(hgTaskList.mCtx,  "Error getting actualstartdate. " + e.toString(), Toast.LENGTH_LONG).show();
							e.printStackTrace();
						}

						//get percentageComplete attribute
						if(attrs.getNamedItem("percentageComplete")==null|| attrs.getNamedItem("percentageComplete").getNodeValue().length()<=0){
							percentDone = 0;
						}else{
							percentDone =  Integer.parseInt(attrs.getNamedItem("percentageComplete").getNodeValue());
						}
						if (percentDone == 100 ){
							iconColor = "green";
						}else{	
							iconColor = getIconClr(startDate, actualStartDate, complDueDate);
						}
						cat = getCats(id);

						// Same child scan as in readDom: the loop stops at the first task child,
						// and description text only counts when it comes before any subtask.
						if ( (childNodes.item( i ).getChildNodes().getLength()) > 0) {
							for ( int j = 0; j < childNodes.item( i ).getChildNodes().getLength(); j++ ) {
								if(childNodes.item( i ).getChildNodes().item( j ).getNodeName().contentEquals("task")){
									hasChild = true;
									break;
								}else{hasChild=false;}
								if(childNodes.item( i ).getChildNodes().item( j ).getNodeName().contentEquals("description")
										&& childNodes.item( i ).getChildNodes().item( j ).getTextContent().length()>0){
									hasNotes = true;
								}else if(childNodes.item( i ).getChildNodes().item( j ).getNodeName().contentEquals("description")){hasNotes = false;}
							}
							// Only tasks with child nodes look up the alarm database; leaf
							// subtasks keep the flag from their reminder attribute.
							Cursor alarm = mDbHelper.fetchAlarm(xmlFile.getAbsolutePath(),id);
							if (alarm.getCount() > 0){hasAlarm = true;}else{hasAlarm = false;}

							//create Node
							ttnode = new TreeNode( id, title, true, hasChild, parent, level, false, percentDone,
									complDueDate, startDate, priority, color, cat, status, hasNotes, hasAlarm, actualStartDate, iconColor);
							//add item to array
							hgTaskList.mAllTreeNodes.add(ttnode);
							// Recursing after the add keeps pre-order: for A containing B
							// containing C, mAllTreeNodes gets A, B, C with levels 0, 1, 2.
							getChildNodes(childNodes.item( i ),id,level);
							// Closed only after the whole subtree has been processed.
							alarm.close();
						}else{
							//create Node
							ttnode = new TreeNode( id, title, true, false, parent, level, false, percentDone, complDueDate, startDate,
									priority, color, cat, status, hasNotes, hasAlarm, actualStartDate, iconColor);
							//add item to array
							hgTaskList.mAllTreeNodes.add(ttnode);
						}

						// Reset because the scan only sets these to true.
						hasChild       = false;
						hasNotes = false;
					}
				}
			}
		}
	}

	/**
	 * Replaces dom with an empty skeleton: a tasks root holding a syncmlconfig tree and a guid.
	 * The document is written to disk only when createNewFile actually created the file, so an
	 * existing file on disk is left as it was while dom is still replaced in memory.
	 */
	public static void newFile(String pathName, String fileName){
		DATABASE_NAME = fileName;
		DATABASE_DIR = pathName;
		File file=new File(DATABASE_DIR, DATABASE_NAME);
		boolean exists =false;

		try {
			// createNewFile returns true only when the file did not exist and was created, so
			// exists really means newly created.
			exists = file.createNewFile();
		} catch (IOException e) {
			Toast.makeText(hgTaskList.mCtx, e.toString() + " I/O Exception", Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}

		//create DocumentBuilderFactory
		try {
			DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();

			//create Document
			dom = db.newDocument();
			// Marks the document standalone so the written declaration carries that flag.
			dom.setXmlStandalone(true);
		} catch (final ParserConfigurationException e) {
			Toast.makeText(hgTaskList.mCtx, e.toString() + " Document couldn't be parsed properly", Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}

		// Add the root element named tasks
		Node root = dom.createElement("tasks");
		dom.appendChild(root);

		// The same random UUID is the text of the guid element and part of the names of the
		// syncmlconfig children below.
		UUID uuid = UUID.randomUUID();
		Element rootID= dom.createElement("guid");
		rootID.setTextContent(uuid.toString());
		root.appendChild(rootID);

		// Add SyncML stuff
		Element syncmlconfig = dom.createElement("syncmlconfig");
		// Inserted before guid, so the root's children end up as syncmlconfig followed by guid.
		root.insertBefore(syncmlconfig,dom.getElementsByTagName("guid").item(0));

		// Builds syncmlconfig, then an element named from the uuid, then spds, which holds
		// sources, with two uuid-named children, and syncml, with Auth and Conn.
		Element tc = dom.createElement("TaskCoach-" + uuid.toString());
		syncmlconfig.appendChild(tc);

		Element e2 = dom.createElement("spds");
		tc.appendChild(e2);

		Element e3 = dom.createElement("sources");
		e2.appendChild(e3);

		Element source = dom.createElement("TaskCoach-" + uuid.toString() + ".Tasks");
		Element source2 = dom.createElement("TaskCoach-" + uuid.toString() + ".Notes");
		e3.appendChild(source);
		e3.appendChild(source2);

		Element e4 = dom.createElement("syncml");
		e2.appendChild(e4);

		Element e5 = dom.createElement("Auth");
		Element e6 = dom.createElement("Conn");

		e4.appendChild(e5);
		e4.appendChild(e6);


		//write the content into xml file
		TransformerFactory tf = TransformerFactory.newInstance();
		// Written only for a newly created file; otherwise the skeleton exists only in memory
		// until saveDoc.
		if(exists){
			Transformer transformer;
			try {
				transformer = tf.newTransformer();
				// Output is indented by two spaces per level and declares the shared encoding.
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
				transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
				transformer.setOutputProperty(OutputKeys.ENCODING, XmlFile.encoding);
				transformer.transform(new DOMSource(dom), new StreamResult(file.toURI().getPath())); 
			} catch (TransformerConfigurationException e) {
				Toast.makeText(hgTaskList.mCtx, "4" + e.toString() + " Document couldn't be configured correctly", Toast.LENGTH_LONG).show();
				e.printStackTrace();
			} catch (TransformerException e) {
				Toast.makeText(hgTaskList.mCtx, "5" + e.toString() + " Document couldn't be written to file", Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes dom over the named file. When hgTaskList.bKeepBackup is set, the current file is
	 * first copied to a timestamped backup and older backups are pruned to five. The changes
	 * counter is cleared only after the transform succeeds.
	 */
	public static void saveDoc(String Path, String Name){
		DATABASE_NAME = Name;
		DATABASE_DIR = Path;
		File sourceFile = new File(DATABASE_DIR, DATABASE_NAME);
		
		//make a backup of current file before saving file
		if(hgTaskList.bKeepBackup){
			Calendar cal = GregorianCalendar.getInstance();
			// get year and month
			String year = String.valueOf(cal.get(Calendar.YEAR));
			// Calendar.MONTH counts from zero, hence the +1.
			int m = cal.get(Calendar.MONTH)+1;
			String month = Integer.toString(m);
			// Each field is zero-padded to two digits so backup names sort by time.
			if(m<10){
				month = "0" + month;
			}
			String day = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
			if(cal.get(Calendar.DAY_OF_MONTH)<10){
				day = "0" + day;
			}
			String hour = String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
			if(cal.get(Calendar.HOUR_OF_DAY)<10){
				hour = "0" + hour;
			}
			String minute = String.valueOf(cal.get(Calendar.MINUTE));
			if(cal.get(Calendar.MINUTE)<10){
				//add 0 before time
				minute = String.format("0%s", minute);
			}
			String second = String.valueOf(cal.get(Calendar.SECOND));
			if(cal.get(Calendar.SECOND)<10){
				second = "0" + second;
			}

			// Drops the last four characters of the list name, such as ".tsk", then appends "."
			// plus eight date digits, "-", six time digits and ".tsk.bak". A name shorter than
			// four characters throws StringIndexOutOfBoundsException.
			File backupFile = new File(DATABASE_DIR, DATABASE_NAME.substring(0, DATABASE_NAME.length()-4) + "." + year + month + day + "-" + hour + minute + second + ".tsk.bak");
			try {
				// A failed copy only shows a toast; the save still goes ahead.
				copyFile(sourceFile, backupFile);
			} catch (IOException e) {
				Toast.makeText(hgTaskList.mCtx, "List couldn't be backed up." , Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
			// delete oldest file if there are too many
			deleteOldBackups(DATABASE_DIR, DATABASE_NAME);
		}

		//write the content into xml file
		try {
			TransformerFactory tf = TransformerFactory.newInstance();
			DOMSource domSource = new DOMSource(dom);
			Transformer transformer;			
			transformer = tf.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			transformer.setOutputProperty(OutputKeys.ENCODING, XmlFile.encoding);
			// The whole document replaces the file's contents; the target is passed as the path of
			// the file's URI.
			transformer.transform(domSource, new StreamResult(sourceFile.toURI().getPath())); 
			// Cleared only here, after a successful write, so a failed save keeps the
			// pending-change count.
			hgTaskList.changes = 0;
		} catch (TransformerFactoryConfigurationError e) {
			Toast.makeText(hgTaskList.mCtx,"TransformerFactory Configuration Error: " + e.toString(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		} catch (IllegalArgumentException e){
			Toast.makeText(hgTaskList.mCtx,"Illegal Argument Exception: " + e.toString(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		} catch (TransformerException e){
			Toast.makeText(hgTaskList.mCtx,"Transformer Exception: " + e.toString(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}

	/**
	 * Returns the subject of every category element in the document, sorted by String natural
	 * order, which puts capitals first: "b", "A", "a" come back as "A", "a", "b". An empty list is
	 * returned when no document is loaded.
	 */
	public static ArrayList<String> readCategories(){
		ArrayList<String>categoryList = new ArrayList<String>();
		// make sure Document isn't null
		if(dom!=null){
			// get the root element
			Element docElement = dom.getDocumentElement();
			// merge adjacent text nodes
			docElement.normalize();

			// Get a list of all categories 
			NodeList catElements = null;
			try {
				catElements = dom.getElementsByTagName("category");
			} catch (Exception e) {
				Toast.makeText(hgTaskList.mCtx, "Error getting Task Coach root. " + e.toString(), Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
			if(catElements!=null) {					

				NamedNodeMap attributes = null;				

				for(int i=0; i<catElements.getLength();i++){

					try {
						Node currentCat = catElements.item(i);
						attributes = currentCat.getAttributes();
					} catch (Exception e) {
						Toast.makeText(hgTaskList.mCtx, "Error getting task items. " + e.toString(), Toast.LENGTH_LONG).show();
						e.printStackTrace();
						// Cleared so a failure on one category does not reuse the previous
						// category's attributes.
						attributes = null;
					}
					//get category attribute title, then add. 
					if(attributes != null){
						try{
							categoryList.add(attributes.getNamedItem("subject").getNodeValue()); 
						}catch(DOMException e){
							Toast.makeText(hgTaskList.mCtx, "Error getting category. " + e.toString(), Toast.LENGTH_LONG).show();
							e.printStackTrace();
						}
					}
				}
			}
		}
		// sort
		Collections.sort(categoryList);
		// return ArrayList
		return categoryList;
	}

	/**
	 * Adds a category with the given subject, a random id and the current time as
	 * creationDateTime. It is placed before the first syncmlconfig element; when there is none the
	 * reference is null and DOM appends it at the end of the root. Nothing happens without a
	 * loaded document.
	 */
	public static void addCategory(String title){
		//get current date + time and add to attribute
		long dateNow = new Date().getTime();
		TimeZone tz = TimeZone.getDefault();
		sdf.setTimeZone(tz);
		String curTime = sdf.format(dateNow);

		// 	get root element
		Element docElement = null;

		if(dom!=null){
			docElement = dom.getDocumentElement();
		}
		if(dom!=null){
			//Add category subject title
			Element categoryName = dom.createElement("category");
			categoryName.setAttribute("subject", title);
			//add unique id
			String uniqueIdForTask = UUID.randomUUID().toString(); 
			categoryName.setAttribute("id", uniqueIdForTask);
			categoryName.setAttribute("creationDateTime", curTime);

			// insertBefore requires syncmlconfig to be a direct child of the root, as it is in
			// documents built by newFile.
			docElement.insertBefore(categoryName,dom.getElementsByTagName("syncmlconfig").item(0));
		}
	}


	/**
	 * Makes the category membership of one task match a list of subjects separated by ", ". Each
	 * listed category gets the id added to its space-separated categorizables; each unlisted one
	 * that contains the id loses its first occurrence. Every change also stamps
	 * modificationDateTime.
	 */
	private static void addIdToCategories(String categorys,  String taskId){
		//get current date + time and add to attribute
		long dateNow = new Date().getTime();
		TimeZone tz = TimeZone.getDefault();
		sdf.setTimeZone(tz);
		String curTime = sdf.format(dateNow);

		// make sure Document isn't null
		if(dom!=null){
			// get the root element
			Element docElement = dom.getDocumentElement();
			// merge adjacent text nodes
			docElement.normalize();

			// Get a list of all categories 
			NodeList catElements = null;
			try {
				catElements = dom.getElementsByTagName("category");
			} catch (Exception e) {
				Toast.makeText(hgTaskList.mCtx, "Error getting Task Coach root. " + e.toString(), Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}

			Element currentCat;			
			String title = "";
			String categorizables = "";

			NamedNodeMap attributes = null;				

			// catElements is read without a null check, so this relies on dom being loaded.
			for(int i=0; i<catElements.getLength();i++){
				currentCat = (Element)catElements.item(i);

				try {
					Node attrCurrentTag = catElements.item(i);
					attributes = attrCurrentTag.getAttributes();
				} catch (Exception e) {
					Toast.makeText(hgTaskList.mCtx, "Error getting task items. " + e.toString(), Toast.LENGTH_LONG).show();
					e.printStackTrace();
					attributes = null;
				}	

				if(attributes.getNamedItem("subject")!= null){
					title = attributes.getNamedItem("subject").getNodeValue();
				}

				if(attributes.getNamedItem("categorizables")!= null){
					categorizables = attributes.getNamedItem("categorizables").getNodeValue();
				}else{
					// A category without categorizables is treated as having an empty list, so
					// adding gives a leading space: "" becomes " " followed by the id.
					categorizables = "";
				}

				// The list is split on exactly comma plus space, so "Home,Work" is read as one
				// subject and matches neither category.
				if(Arrays.asList(categorys.split(", ")).contains(title)){
					if(categorizables != null){
						// Skipped when the id is already present, so repeated edits do not add it
						// twice.
						if(!categorizables.contains(taskId)){
							currentCat.setAttribute("categorizables", categorizables + " " + taskId);
							currentCat.setAttribute("modificationDateTime", curTime);
						}
					}else{
						currentCat.setAttribute("categorizables", taskId);
						currentCat.setAttribute("modificationDateTime", curTime);

					}
				}else{
					if(categorizables.contains(taskId)){
						// Cuts out only the first occurrence and leaves the spaces around it: "x1
						// t9 x2" without t9 becomes "x1  x2".
						currentCat.setAttribute("categorizables", categorizables.substring(0, categorizables.indexOf(taskId)) + categorizables.substring(categorizables.indexOf(taskId)+taskId.length()));
						currentCat.setAttribute("modificationDateTime", curTime);
					}
				}
			}
		}
	}

	/**
	 * Creates a task element with a random id and status "1", records its categories, places it in
	 * dom, then inserts a matching TreeNode through insertToList and returns the new id. position
	 * must be the parent's index in mVisibleTreeNodes when parentId is not "0". description must
	 * not be null, since its length is read.
	 */
	public static String insertNode (int position, String parentId, String title, String priority, String duedate, String startdate, int percentDone,
			String description, String categorys, boolean alarm, String actualStartDate, String iconColor){
		
		Element docElement = null;
		if(dom != null){ 
			docElement = dom.getDocumentElement();
		}
		NodeList elemList = null;
		if(docElement != null){
			elemList = dom.getElementsByTagName("task");	
		}

		Element subTask = null;

		String uniqueId = UUID.randomUUID().toString();
	
		Date dateNow = new Date();
		TimeZone tz = TimeZone.getDefault();
		sdf.setTimeZone(tz);

		if(dom != null){
			subTask = dom.createElement("task");
		}

		// Create task
		if (subTask != null){
			subTask.setAttribute("subject", title);
			subTask.setAttribute("priority", priority);
			// status is always "1" for a new task, the same default readDom uses when the
			// attribute is missing.
			subTask.setAttribute("status", "1");
			subTask.setAttribute("id", uniqueId);

			// Stored as text, so a later read with Integer.parseInt gets the same number back.
			subTask.setAttribute("percentageComplete", Integer.toString(percentDone));

			//set description
			if (description.length() > 0){
				Element taskOutlineNotes = dom.createElement("description");
				taskOutlineNotes.setTextContent(description);
				subTask.appendChild(taskOutlineNotes);
			}

			// sets creationTime
			subTask.setAttribute("creationDateTime", sdf.format(dateNow));
		}
		// Date attributes are written whenever the argument is non-null, so an empty string
		// produces an empty attribute.
		if(duedate != null && subTask != null){
			subTask.setAttribute("duedate", duedate);
		}
		if(startdate != null && subTask != null){
			subTask.setAttribute("plannedstartdate", startdate);
		}
		if(actualStartDate != null && subTask != null){
			subTask.setAttribute("actualstartdate", actualStartDate);
		}
		
		// Run before the task is placed, so category membership is recorded even if placing the
		// element fails.
		addIdToCategories(categorys, uniqueId);

		boolean hasNotes = false;
		// Parent "0" means top level: the task goes in front of the first category element,
		// otherwise in front of syncmlconfig; a null reference appends it at the end of the root.
		if(parentId.contentEquals("0")){
			if(dom.getElementsByTagName("category").item(0) != null){
				if(docElement != null){
					docElement.insertBefore(subTask,dom.getElementsByTagName("category").item(0));
				}
			}else{
				if(docElement != null){
					docElement.insertBefore(subTask,dom.getElementsByTagName("syncmlconfig").item(0));
				}
			}
		}else{
			if(elemList!=null){
				// The new task becomes the parent's first child, ahead of any description,
				// recurrence or earlier subtasks.
				for(int i=0; i<elemList.getLength();i++){
					Element currentTag = (Element)elemList.item(i);
					NamedNodeMap attribs = currentTag.getAttributes();
					if(attribs.getNamedItem("id").getNodeValue().contentEquals(parentId)){
						if(currentTag.getChildNodes().getLength()>0){
							currentTag.insertBefore(subTask, currentTag.getFirstChild());
						}else{
							currentTag.appendChild(subTask);
						}
					}
				}
			}
		}

		try{
			if(description.length()>0){
				hasNotes = true;
			}
		}catch(DOMException e){
			Toast.makeText(hgTaskList.mCtx, "Error getting notes. " + e.toString(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
		// Level is given as 0 here; insertToList replaces it with the parent's level plus one.
		insertToList(new TreeNode (uniqueId, title, false, false, parentId, 0, false, percentDone, duedate, startdate,
				priority, "", categorys, "1", hasNotes, alarm, actualStartDate, iconColor), position, parentId);
		return uniqueId;
	}

	/**
	 * Places an existing element, such as a copy from copyRecur, at top level when aTask is "0",
	 * otherwise as the first child of the task with id aTask. At top level it goes before the
	 * first category element or, when there is none, is appended to the root, unlike the public
	 * insertNode, which aims for syncmlconfig.
	 */
	private static void insertNode (Element subTask, String aTask){

		Element docElement = null;
		if(dom != null){ 
			docElement = dom.getDocumentElement();
		}
		NodeList elemList = null;
		if(docElement != null){
			elemList = dom.getElementsByTagName("task");	
		}

		Element emptyTask = null;
		if(dom != null){
			emptyTask = dom.createElement("task");
		}
		if (emptyTask == null) {
			subTask = emptyTask;
		}

		if(aTask.contentEquals("0")){
			if(dom != null){
				if(dom.getElementsByTagName("category").item(0) != null){
					if(docElement != null){
						docElement.insertBefore(subTask,dom.getElementsByTagName("category").item(0));
					}
				}else{
					if(docElement != null){
						docElement.appendChild(subTask);
					}
				}
			}
		}else{
			if(elemList!=null){
				for(int i=0; i<elemList.getLength();i++){
					Element currentTag = (Element)elemList.item(i);
					NamedNodeMap attribs = currentTag.getAttributes();
					// Every task with the id is checked; the element ends up under the last match,
					// since DOM insertion moves a node rather than copying it.
					if(attribs.getNamedItem("id").getNodeValue().contentEquals(aTask)){
						if(currentTag.getChildNodes().getLength()>0){
							currentTag.insertBefore(subTask, currentTag.getFirstChild());
						}else{
							currentTag.appendChild(subTask);
						}
					}
				}
			}
		}

	}

	/**
	 * Inserts a new tree node into the flat lists. position is the parent's index in
	 * hgTaskList.mVisibleTreeNodes, and the node goes right after the parent in both lists.
	 * Top-level nodes (parent "0") are appended to both lists with level 0.
	 */
	public static void insertToList(TreeNode node, int position, String parent) {
		List<TreeNode> tempList = new ArrayList<TreeNode>();
		boolean found = false;
		int parLev = 0;
		boolean expand = false;

		// One pass finds the parent and gathers its existing direct children, but only while the
		// parent has not been seen expanded. For a collapsed parent P with children C1 and C2,
		// tempList becomes C1 and C2; for an expanded P it stays empty, because those children are
		// already visible.
		for (TreeNode n1 : hgTaskList.mAllTreeNodes) {
			// update parent and level
			if (n1.getId().equals(parent)) {
				parLev = n1.getLevel() + 1;
				expand = n1.isExpanded();
				n1.setMhasChild(true);
				// Adding a child always leaves the parent expanded, so the new node is shown at
				// once.
				n1.setExpanded(true);
			}
			// add all other subtasks to temporary list unless the parent is expanded
			if (n1.getParent().equals(parent) && !expand) {
				tempList.add(n1);
			}
		}
		// set the level of inserted item
		node.setLevel(parLev);

		// update parent
		for (TreeNode n1 : hgTaskList.mVisibleTreeNodes) {
			if (n1.getId().equals(parent)) {
				n1.setMhasChild(true);
				n1.setExpanded(true);
			}
		}

		// found only records that the node has a parent; it does not depend on the loop above
		// having matched.
		if(!parent.contentEquals("0")){
			 node.setMhasParent(true);
			 found = true;
		}

		if (found) {
			// add back all children under parent unless already added
			hgTaskList.mAllTreeNodes.add(hgTaskList.mAllTreeNodes.indexOf(hgTaskList.mVisibleTreeNodes.get(position)) + 1, node);
			tempList.add(node);
			// sort again
			Collections.sort(tempList);
			// add all back to array and update view
			int i = 1;
			for (TreeNode n1 : tempList) {
				// Rows go in one after another below the parent: with P collapsed and two old
				// children, the three sorted nodes land at position+1 to position+3; with P
				// expanded only the new node lands, at position+1.
				hgTaskList.mVisibleTreeNodes.add(position + i, n1);
				i++;
			}
		} else {
			// Top-level nodes go to the end of both lists with level 0.
			hgTaskList.mAllTreeNodes.add(node);
			hgTaskList.mVisibleTreeNodes.add(node);
		}
	}

	/**
	 * With copyCutTask "cut" the task element itself moves to toParent; any other value copies it
	 * with new ids through copyRecur. The TreeNode lists are not touched here.
	 */
	public static void pasteTask (String copyCutTask, String aTask, String toParent){

		Element docElement = null;
		if(dom != null){ 
			docElement = dom.getDocumentElement();
		}
		NodeList elemList = null;
		if(docElement != null){
			elemList = docElement.getElementsByTagName("task");	
		}

		if (elemList!=null){
			for(int i=0; i<elemList.getLength();i++){
				Element currentTag = (Element)elemList.item(i);
				NamedNodeMap attribs = currentTag.getAttributes();
				if (attribs.getNamedItem("id").getNodeValue().contentEquals(aTask)){
					if(copyCutTask.contentEquals("cut")){
						// Top-level paste: when any category exists, the task goes in front of the
						// document's first task element, under that task's parent; otherwise it is
						// appended to the root.
						if(toParent.contentEquals("0")){
							if(dom != null){
								if(dom.getElementsByTagName("category").item(0) != null){
									elemList.item(0).getParentNode().insertBefore(currentTag, elemList.item(0));
								}else{
									docElement.appendChild(currentTag);
								}
							}
						}else{
							NodeList elemList2 = null;
							if(docElement != null){
								elemList2 = docElement.getElementsByTagName("task");	
							}
							if (elemList2!=null){
								for(int j=0; j<elemList2.getLength();j++){
									Element currentTag2 = (Element)elemList2.item(j);
									NamedNodeMap attribs2 = currentTag2.getAttributes();
									if (attribs2.getNamedItem("id").getNodeValue().contentEquals(toParent)){
										// When the target's first child is a task, the moved task
										// becomes the first child; otherwise, for instance when a
										// description comes first, it is appended as the last
										// child.
										if(currentTag2.hasChildNodes() && currentTag2.getChildNodes().item(0).getNodeName().contentEquals("task")){
											try{
												// Moving a task into itself or one of its subtasks
												// raises a DOMException, which is printed and leaves
												// the tree unchanged.
												currentTag2.insertBefore(currentTag, currentTag2.getFirstChild());
											}catch(DOMException e){e.printStackTrace();

											}
										}else{
											try{
												currentTag2.appendChild(currentTag);
											}catch(DOMException e){e.printStackTrace();}
										}
									}
								}
							}
						}
					}else{
						copyRecur(aTask, toParent);
					}
					// On a live task list a task moved or copied ahead would be matched again.
					break;
				}
			}
		}
	}

	/**
	 * Repositions the task with id aTask relative to the reference task with id refTask.
	 * Direction 0 makes it the next sibling of the reference, 1 puts it inside the reference
	 * before its last child, and 2 makes it the reference's first child. Other values do nothing.
	 */
	public static void move (String refTask, String aTask, int direction){

		Element docElement = null;
		if(dom != null){ 
			docElement = dom.getDocumentElement();
		}
		NodeList elemList = null;
		if(docElement != null){
			elemList = docElement.getElementsByTagName("task");	
		}
		Element movedTask = null;
		Element reference = null;

		// The whole list is scanned with no early exit, so if an id occurs more than once the last
		// match is used. Both ids must exist, or the switch below throws NullPointerException.
		if (elemList!=null){
			for(int i=0; i<elemList.getLength();i++){
				Element currentTag2 = (Element)elemList.item(i);
				NamedNodeMap attribs2 = currentTag2.getAttributes();
				if (attribs2.getNamedItem("id").getNodeValue().contentEquals(aTask)){
					movedTask = currentTag2;
				}
				if(attribs2.getNamedItem("id").getNodeValue().contentEquals(refTask)){
					reference = currentTag2;
				}
			}
			switch(direction){
			case 0:
				// Inserting before the next sibling of the reference puts the moved task directly
				// after it under the same parent.
				if(reference.getNextSibling()!= null){
					try{
						reference.getParentNode().insertBefore(movedTask, reference.getNextSibling());
					}catch(DOMException e){e.printStackTrace();}
				}else{
					try{
						// The reference is the last child here, so the moved task goes at the end.
						reference.getParentNode().appendChild(movedTask);
					}catch(DOMException e){e.printStackTrace();}
				}
				break;
			case 1:
				try{
					// When the reference has no children, getLastChild is null and DOM appends the
					// task instead.
					reference.insertBefore(movedTask,reference.getLastChild());
				}catch(DOMException e){e.printStackTrace();}
				break;
			case 2:
				try{
					// With no existing children the null reference again means append.
					reference.insertBefore(movedTask, reference.getFirstChild());
				}catch(DOMException e){e.printStackTrace();}
				break;
			default:break;
			}
		}
	}

	/**
	 * Rewrites the task's attributes, description and category membership, removes date attributes
	 * that come in null or empty, and then updates the matching TreeNode, including a recomputed
	 * icon colour. status is forced to "1". description must not be null: the null check inside
	 * the loop only guards the DOM update, and its length is read again after the loop.
	 */
	public static void editNode(String aTask, String title, String priority, String duedate, String startdate, int percentDone,
			String description, String categorys, boolean alarm, String actualStartDate){
		Element docElement = null;
		if(dom != null){
			docElement = dom.getDocumentElement();
		}

		Date dateNow = new Date();
		TimeZone tz = TimeZone.getDefault();
		sdf.setTimeZone(tz);

		NodeList elemList = null;
		if(docElement != null){
			elemList = docElement.getElementsByTagName("task");	
		}
		boolean hasNotes = false;
		if (elemList!=null){
			for(int i=0; i<elemList.getLength();i++){
				Element currentTag = (Element)elemList.item(i);
				NamedNodeMap attribs = currentTag.getAttributes();
				if (attribs.getNamedItem("id").getNodeValue().contentEquals(aTask)){
					currentTag.setAttribute("percentageComplete", Integer.toString(percentDone));
					currentTag.setAttribute("subject", title);
					currentTag.setAttribute("priority", priority);
					currentTag.setAttribute("status", "1");

					Node notesUpgrade = ownDescription(currentTag);
					// Existing notes take the text, even an empty one. Only non-empty text adds
					// a description.
					if(description != null){
						if(notesUpgrade != null){
							notesUpgrade.setTextContent(description);
						}else if(description.length()>0){
							Element taskOutlineNotes = dom.createElement("description");
							taskOutlineNotes.setTextContent(description);
							if(currentTag.getChildNodes().getLength()>0){
								// A new description is placed as the task's first child, ahead of
								// subtasks.
								currentTag.insertBefore(taskOutlineNotes, currentTag.getChildNodes().item(0));
							}else{
								currentTag.appendChild(taskOutlineNotes);
							}
						}
					}
					// Categories not named in categorys lose this task's id, so callers pass the
					// task's full current list.
					addIdToCategories(categorys, aTask);

					currentTag.setAttribute("modificationDateTime", sdf.format(dateNow));

					// A null or empty date removes the attribute, unlike insertNode, which writes
					// empty strings as they are.
					if(duedate!= null && !duedate.contentEquals("")){
						currentTag.setAttribute("duedate", duedate);
					}else if(currentTag.hasAttribute("duedate")){
						currentTag.removeAttribute("duedate");
					}

					if(startdate!= null && !startdate.contentEquals("")){
						currentTag.setAttribute("plannedstartdate", startdate);
					}else if(currentTag.hasAttribute("plannedstartdate")){
						currentTag.removeAttribute("plannedstartdate");
					}
					
					if(actualStartDate!= null && !actualStartDate.contentEquals("")){
						currentTag.setAttribute("actualstartdate", actualStartDate);
					}else if(currentTag.hasAttribute("actualstartdate")){
						currentTag.removeAttribute("actualstartdate");
					}
				}
			}
		}
		try{
			if(description.length()>0){
				hasNotes = true;
			}
		}catch(DOMException e){
			Toast.makeText(hgTaskList.mCtx, "Error getting notes. " + e.toString(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
		String iconColor      = "";
		
		// Same colour rule as readDom: 100 percent is green, anything else comes from the three
		// date strings.
		if (percentDone == 100 ){
			iconColor = "green";
		}else{	
			iconColor = getIconClr(startdate, actualStartDate, duedate);
		}
		// The TreeNode gets the arguments as passed, so a removed date shows as null or empty
		// there.
		for (TreeNode n1 : hgTaskList.mAllTreeNodes) {
			if (n1.getId().equals(aTask)) {
				// update title, due date, percent done and notes
				n1.setOutlineTitle(title);
				n1.setActualStartDate(actualStartDate);
				n1.setPriority(priority);
				n1.setComplDueDate(duedate);
				n1.setStartDate(startdate);
				n1.setCat(categorys);
				n1.setPercentDone(percentDone);
				n1.setStatus("1");
				n1.setMhasNotes(hasNotes);
				n1.setMhasAlarm(alarm);
				n1.setIconColor(iconColor);
			}
		}

	}


	/** The task's own description element, not one of its subtasks', or null. */
	private static Node ownDescription(Element task) {
		for (Node child = task.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeName().contentEquals("description"))
				return child;
		}
		return null;
	}

	/**
	 * Returns the text of the task's own description element. Returns null when there is none or
	 * no task has that id.
	 */
	public static String getNotes(String taskId) {
		// Needs a loaded document; every task with the id is checked, and the last match decides
		// the result.
		NodeList nodes = dom.getElementsByTagName("task");			
		String notes = null;

		if(nodes!=null){
			for(int j=0; j<nodes.getLength();j++){
				Element currentTag = (Element)nodes.item(j);
				NamedNodeMap attributes = nodes.item(j).getAttributes();
				if(attributes.getNamedItem("id").getNodeValue().contentEquals(taskId)){

					try{
						if (ownDescription(currentTag)!=null){
							notes = ownDescription(currentTag).getTextContent();
						}
					}catch(DOMException e){
						Toast.makeText(hgTaskList.mCtx, "error reading notes for id: " + taskId, Toast.LENGTH_LONG).show();
						e.printStackTrace();
					}
				}
			}
		}
		return notes;
	}

	/**
	 * Returns the settings of the task's direct recurrence child, or null when there is none or no
	 * task has the id. Attributes the element lacks come back as empty strings. When several
	 * recurrence children exist, the last one in document order is returned.
	 */
	public static Recurrence getRecurrence(String taskId) {
		NodeList nodes = dom.getElementsByTagName("task");			
		Recurrence recurrence = null;

		if(nodes!=null){
			String unit = "";
			String amount = "";
			String max = "";
			String recurBasedOnCompletion = "";
			String sameWeekday = "";
			String count = "";

			for(int j=0; j<nodes.getLength();j++){
				Element currentTag = (Element)nodes.item(j);
				NamedNodeMap attributes = nodes.item(j).getAttributes();
				if(attributes.getNamedItem("id").getNodeValue().contentEquals(taskId)){

					try{
						NodeList rec = currentTag.getChildNodes(); 
						int recLength = rec.getLength();
						for (int k = 0; k < recLength; k++) {
							Node node2 = rec.item( k );
							// Only direct children are checked, so a subtask's recurrence is never
							// taken for its parent's.
							if(node2.getNodeName().contentEquals("recurrence")){
								NamedNodeMap rattributes = rec.item(k).getAttributes();
								Element recurrenceAttrs = (Element)rec.item(k);
								if(recurrenceAttrs.hasAttribute("unit")){
									unit = rattributes.getNamedItem("unit").getNodeValue();
								}
								if(recurrenceAttrs.hasAttribute("amount")){
									amount = rattributes.getNamedItem("amount").getNodeValue();
								}
								if(recurrenceAttrs.hasAttribute("max")){
									max = rattributes.getNamedItem("max").getNodeValue();
								}
								if(recurrenceAttrs.hasAttribute("recurBasedOnCompletion")){
									recurBasedOnCompletion = rattributes.getNamedItem("recurBasedOnCompletion").getNodeValue();
								}
								if(recurrenceAttrs.hasAttribute("sameWeekday")){
									sameWeekday = rattributes.getNamedItem("sameWeekday").getNodeValue();
								}
								if(recurrenceAttrs.hasAttribute("count")){
									count = rattributes.getNamedItem("count").getNodeValue();
								}
								recurrence = new Recurrence(unit, amount, max, recurBasedOnCompletion, sameWeekday, count);
							}
						}
					}catch(DOMException e){
						Toast.makeText(hgTaskList.mCtx, "error reading description on id: " + taskId, Toast.LENGTH_LONG).show();
						e.printStackTrace();
					}
				}
			}
		}
		return recurrence;
	}

	/**
	 * Updates an existing recurrence child of the task and does nothing when there is none;
	 * saveRecur adds a new one. unit is always written. max, recurBasedOnCompletion, sameWeekday
	 * and count are written when non-empty and removed when empty, while amount is only ever
	 * written, so an empty amount keeps the old value.
	 */
	public static void editRecur(String taskId, Recurrence recurrence){
		NodeList nodes = dom.getElementsByTagName("task");		

		if(nodes!=null){

			for(int j=0; j<nodes.getLength();j++){
				Element currentTag = (Element)nodes.item(j);
				NamedNodeMap attributes = nodes.item(j).getAttributes();
				if(attributes.getNamedItem("id").getNodeValue().contentEquals(taskId)){
					try{
						NodeList rec = currentTag.getChildNodes(); 
						int recLength = rec.getLength();
						for (int k = 0; k < recLength; k++) {
							Node node2 = rec.item( k );
							if(node2.getNodeName().contentEquals("recurrence")){
								Element recurrenceAttrs = (Element)rec.item(k);
								recurrenceAttrs.setAttribute("unit", recurrence.getUnit());
								if(recurrence.getAmount().length()>0){
									recurrenceAttrs.setAttribute("amount", recurrence.getAmount());
								}
								if(recurrence.getMax().length()>0){
									recurrenceAttrs.setAttribute("max", recurrence.getMax());
								}else{
									if(recurrenceAttrs.hasAttribute("max")){
										recurrenceAttrs.removeAttribute("max");
									}
								}
								if(recurrence.getRecurBasedOnCompletion().length()>0){
									recurrenceAttrs.setAttribute("recurBasedOnCompletion", recurrence.getRecurBasedOnCompletion());
								}else{
									if(recurrenceAttrs.hasAttribute("recurBasedOnCompletion")){
										recurrenceAttrs.removeAttribute("recurBasedOnCompletion");
									}
								}
								if(recurrence.getSameWeekday().length()>0){
									recurrenceAttrs.setAttribute("sameWeekday", recurrence.getSameWeekday());
								}else{
									if(recurrenceAttrs.hasAttribute("sameWeekday")){
										recurrenceAttrs.removeAttribute("sameWeekday");
									}
								}
								if(recurrence.getCount().length()>0){
									recurrenceAttrs.setAttribute("count", recurrence.getCount());
								}else{
									if(recurrenceAttrs.hasAttribute("count")){
										recurrenceAttrs.removeAttribute("count");
									}
								}
								// Raised once for each recurrence element edited.
								hgTaskList.changes++;
							}
						}
					}catch(DOMException e){
						Toast.makeText(hgTaskList.mCtx, "error reading description on id: " + taskId, Toast.LENGTH_LONG).show();
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Removes amount attributes whose value is empty from every recurrence element in the
	 * document, raising hgTaskList.changes once for each removal. readDom runs it after every
	 * rebuild.
	 */
	private static void deleteEmptyAmount(){
		NodeList nodes = null;
		Element docElement = null;
		if(dom != null){ 
			// get the root element
			docElement = dom.getDocumentElement();
		}
		if(docElement != null){
			nodes = docElement.getElementsByTagName("recurrence");	
		}

		// nodes stays null when no document is loaded.
		for(int i=0; i<nodes.getLength();i++){
			Element currentRecurrence = (Element)nodes.item(i);
			NamedNodeMap attributes = nodes.item(i).getAttributes();

			if(attributes != null && attributes.getNamedItem("amount")!= null && attributes.getNamedItem("amount").getNodeValue() != null && attributes.getNamedItem("amount").getNodeValue().length() == 0){
				currentRecurrence.removeAttribute("amount");
				hgTaskList.changes++;
			}
		}
	}

	/**
	 * Removes the recurrence children of the task with the given id, using the same direct-child
	 * scan as getRecurrence.
	 */
	public static void deleteRecur(String taskId) {
		NodeList nodes = dom.getElementsByTagName("task");		

		if(nodes!=null){

			for(int j=0; j<nodes.getLength();j++){
				Element currentTag = (Element)nodes.item(j);
				NamedNodeMap attributes = nodes.item(j).getAttributes();
				if(attributes.getNamedItem("id").getNodeValue().contentEquals(taskId)){
					try{
						NodeList rec = currentTag.getChildNodes(); 
						int recLength = rec.getLength();
						for (int k = 0; k < recLength; k++) {
							Node node2 = rec.item( k );
							// The list shrinks as the recurrence is removed, so its last places are empty.
							if(node2 != null && node2.getNodeName().contentEquals("recurrence")){
								Element currentNode = (Element)rec.item(k);
								currentNode.getParentNode().removeChild(currentNode);
							}
						}
					}catch(DOMException e){
						Toast.makeText(hgTaskList.mCtx, "error reading description on id: " + taskId, Toast.LENGTH_LONG).show();
						e.printStackTrace();
					}
				}
			}
		}	
	}

	/**
	 * Builds a recurrence element holding only the non-empty fields and puts it first among the
	 * task's children. It does not look for an existing recurrence, so calling it twice leaves
	 * two, and getRecurrence then reads the later one.
	 */
	public static void saveRecur(String taskId, Recurrence recurrence){

		Element docElement = null;
		if(dom != null){ 
			docElement = dom.getDocumentElement();
		}
		NodeList elemList = null;
		if(docElement != null){
			elemList = dom.getElementsByTagName("tasks");	
		}
		Element rec = null;

		if(dom != null){
			rec = dom.createElement("recurrence");
		}
		if (rec!=null){
			if(recurrence.getUnit().length()>0){
				rec.setAttribute("unit", recurrence.getUnit());
			}
			if(recurrence.getAmount().length()>0){
				rec.setAttribute("amount", recurrence.getAmount());
			}
			if(recurrence.getMax().length()>0){
				rec.setAttribute("max",recurrence.getMax());
			}
			if(recurrence.getRecurBasedOnCompletion().length()>0){
				rec.setAttribute("recurBasedOnCompletion", recurrence.getRecurBasedOnCompletion());
			}
			if(recurrence.getSameWeekday().length()>0){
				rec.setAttribute("sameWeekday", recurrence.getSameWeekday());
			}
			if(recurrence.getCount().length()>0){
				rec.setAttribute("count", recurrence.getCount());
			}
		}

		if(docElement != null){
			elemList = docElement.getElementsByTagName("task");	
		}

		if (elemList!=null){

			for(int i=0; i<elemList.getLength();i++){
				Element currentTag = (Element)elemList.item(i);
				NamedNodeMap attribs = currentTag.getAttributes();
				if (attribs.getNamedItem("id").getNodeValue().contentEquals(taskId)){
					if(currentTag.getChildNodes().getLength()>0){
						// Placed as the first child, ahead of any description or subtasks.
						currentTag.insertBefore(rec, currentTag.getChildNodes().item(0));
					}else{
						currentTag.appendChild(rec);
					}
				}
			}
		}
	}

	/**
	 * Loads the document from the last path used when none is in memory. Returns the due date
	 * string, or null when the task has no due date or the id is not found; getAttribute gives ""
	 * for a missing attribute, which the length check turns into null.
	 */
	public static String getDueDate(String taskId){
		String complDueDate = null;
		if(dom==null){
			createDomDoc(DATABASE_DIR, DATABASE_NAME);
		}
		NodeList nodes = dom.getElementsByTagName("task");		

		if(nodes!=null){

			for(int j=0; j<nodes.getLength();j++){
				Element currentTag = (Element)nodes.item(j);
				NamedNodeMap attributes = nodes.item(j).getAttributes();
				if(attributes.getNamedItem("id").getNodeValue().contentEquals(taskId)){		
					try{
						if(currentTag.getAttribute("duedate").length()>0){
							complDueDate = currentTag.getAttribute("duedate");		
						}
					}catch(DOMException e){
						Toast.makeText(hgTaskList.mCtx, "error reading dueDate on id: " + taskId, Toast.LENGTH_LONG).show();
						e.printStackTrace();
					}
				}
			}
		}
		return complDueDate; 
	}

	/**
	 * Same lookup as getDueDate, for the plannedstartdate attribute.
	 */
	public static String getStartDate(String taskId){
		String startDate = null;
		if(dom==null){
			createDomDoc(DATABASE_DIR, DATABASE_NAME);
		}
		NodeList nodes = dom.getElementsByTagName("task");		

		if(nodes!=null){

			for(int j=0; j<nodes.getLength();j++){
				Element currentTag = (Element)nodes.item(j);
				NamedNodeMap attributes = nodes.item(j).getAttributes();
				if(attributes.getNamedItem("id").getNodeValue().contentEquals(taskId)){		
					try{
						if(currentTag.getAttribute("plannedstartdate").length()>0){
							startDate = currentTag.getAttribute("plannedstartdate");		
						}
					}catch(DOMException e){
						Toast.makeText(hgTaskList.mCtx, "error reading startDate on id: " + taskId, Toast.LENGTH_LONG).show();
						e.printStackTrace();
					}
				}
			}
		}
		return startDate; 
	}

	// Set percent complete and completion date of a task.

	public static void chkAttr(String taskId, int pComplete){
		TimeZone tz = TimeZone.getDefault();
		sdf.setTimeZone(tz);

		Element docElement = null;
		if(dom != null){ 
			docElement = dom.getDocumentElement();
		}
		NodeList elemList = null;
		if(docElement != null){
			elemList = docElement.getElementsByTagName("task");	
		}

		if (elemList!=null){

			for(int i=0; i<elemList.getLength();i++){
				Element currentTag = (Element)elemList.item(i);
				NamedNodeMap attribs = currentTag.getAttributes();
				String id = attribs.getNamedItem("id").getNodeValue();
				Date dateNow = new Date();
				if (id.contentEquals(taskId)){
					currentTag.setAttribute("percentageComplete", Integer.toString(pComplete));
					if (pComplete<100){
						if (currentTag.hasAttribute("completiondate")){
							currentTag.removeAttribute("completiondate");
						}
					}else{
						currentTag.setAttribute("completiondate", sdf.format(dateNow));
					}
					currentTag.setAttribute("modificationDateTime", sdf.format(dateNow));
				}
			}
		}
		for (TreeNode n1 : hgTaskList.mAllTreeNodes) {
			if (n1.getId().equals(taskId)) {
				// percent done
				n1.setPercentDone(pComplete);
			}
		}
	}

	/**
	 * Handles completion of a recurring task. The count attribute is raised by one; when it
	 * reaches a non-zero max the task is simply marked complete. Otherwise the next date is found
	 * from now, the due date or the start date, pushed forward by amount units, and written back,
	 * keeping the gap between start and due. The alarm is then moved to the new date.
	 */
	public static void complRecurReuse(String taskId, Recurrence recurrence) throws ParseException{
		Date dateNow = new Date();
		DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(hgTaskList.mCtx);
		TimeZone tz = TimeZone.getDefault();
		dateFormat.setTimeZone(tz);
		sdf.setTimeZone(tz);
		Date nextOccurence = new Date();
		GregorianCalendar gCalDate = new GregorianCalendar();

		Element docElement = null;
		if(dom != null){ 
			docElement = dom.getDocumentElement();
		}
		NodeList elemList = null;
		if(docElement != null){
			elemList = docElement.getElementsByTagName("task");	
		}

		if (elemList!=null){
			// Set only when both dates exist: due minus start, in milliseconds, used to keep the
			// gap between them.
			Long timeSpan = null;

			for(int i=0; i<elemList.getLength();i++){
				Element currentTag = (Element)elemList.item(i);
				NamedNodeMap attribs = currentTag.getAttributes();
				if (attribs.getNamedItem("id").getNodeValue().contentEquals(taskId)){
					int max = 0;
					if(recurrence.getMax()!=null){
						if(recurrence.getMax().length()>0){
							max = Integer.parseInt(recurrence.getMax());
						}
					}					

					int count = 0;

					// The running count comes from the task element's own count attribute. With
					// max "3" and count "2" the new count is 3, so the task completes; with max
					// empty, max is 0 and it never completes.
					if((attribs.getNamedItem("count")!= null)){
						count = Integer.parseInt(attribs.getNamedItem("count").getNodeValue());
					}
					count++;

					if(count >= max && max!=0){
						chkAttr(taskId, 100);
						// A finished task keeps its alarm where it was.
						nextOccurence = null;
					}else{
						Date stDate = null;
						Date cDueDate = null;
						// 1 = start date found, 2 = due date found, 3 = both
						int found = 0;

						if (attribs.getNamedItem("plannedstartdate")!=null){
							try {
								stDate  = sdf.parse(attribs.getNamedItem("plannedstartdate").getNodeValue());														
								found++;
							} catch (ParseException e) {
								e.printStackTrace();
							}catch (DOMException e){
								e.printStackTrace();
							}
						}
						if (attribs.getNamedItem("duedate")!=null){
							// Unlike the start date, a malformed due date is not caught here; the
							// ParseException leaves the method through its throws clause.
							cDueDate = sdf.parse(attribs.getNamedItem("duedate").getNodeValue());
							found = found+2;
						}
						if(found==3){
							timeSpan = cDueDate.getTime() - stDate.getTime();
						}

						// Only the exact string "True" counts; with it the next date is counted
						// from the moment of completion instead of from a stored date.
						if(recurrence.getRecurBasedOnCompletion().contentEquals("True")){
							nextOccurence = dateNow;
						}else{
							// found 2 means due date only; found 1 or 3 uses the start date, and
							// found 0 gives null, so no date is written and the alarm is left
							// alone.
							if(found==2){
								//got due date but no start date.
								nextOccurence = cDueDate;
							}else{
								nextOccurence = stDate;
							}
						}

						String unit = recurrence.getUnit();
						int amount = 1;

						// amount defaults to 1, and a non-numeric value falls back to 1 after a
						// toast.
						if(recurrence.getAmount().length()>0){	
							try{
								amount = Integer.parseInt(recurrence.getAmount());
							}catch(Exception e){
								Toast.makeText(hgTaskList.mCtx, "Error getting recurrence  ", Toast.LENGTH_LONG).show();
								amount = 1;
							}
						}

						// When the unit matches none of these, gCalDate still holds the time it
						// was created, so the next occurrence becomes the current moment.
						if (unit.contentEquals("daily")){

							if(nextOccurence!= null){
								gCalDate.setTime(nextOccurence);
								gCalDate.add(Calendar.DAY_OF_MONTH, amount);
							}
						}else if (unit.contentEquals("weekly")&& nextOccurence!= null){

							if(nextOccurence!= null){
								gCalDate.setTime(nextOccurence);
								gCalDate.add(Calendar.DAY_OF_MONTH, amount * 7);
							}
						}else if (unit.contentEquals("monthly")&& nextOccurence!= null){

							if(nextOccurence!= null){
								String sameWeekday = recurrence.getSameWeekday();
								gCalDate.setTime(nextOccurence);
								if(!sameWeekday.contentEquals("True")){
									gCalDate.add(Calendar.MONTH, amount);
								}
								else if(sameWeekday.contentEquals("True")){
									// With sameWeekday, the weekday of the base date is kept:
									// months are added, then the weekday is set back, which moves
									// to that weekday within the same week as the shifted date.
									int dow = gCalDate.get(Calendar.DAY_OF_WEEK);
									gCalDate.add(Calendar.MONTH, amount);
									gCalDate.set(Calendar.DAY_OF_WEEK, dow);
								}
							}
						}else if (unit.contentEquals("yearly")&& nextOccurence!= null){

							if(nextOccurence!= null){
								String sameWeekday = recurrence.getSameWeekday();
								gCalDate.setTime(nextOccurence);
								if(!sameWeekday.contentEquals("True")){
									gCalDate.add(Calendar.YEAR, amount);
								}
								else if(sameWeekday.contentEquals("True")){
									int dow = gCalDate.get(Calendar.DAY_OF_WEEK);
									gCalDate.add(Calendar.YEAR, amount);
									gCalDate.set(Calendar.DAY_OF_WEEK, dow);
								}
							}
						}
						currentTag.setAttribute("modificationDateTime", sdf.format(dateNow));

						if(nextOccurence!=null){
							// Changes nextOccurence in place; when it came from dateNow, stDate or
							// cDueDate, that object changes too.
							nextOccurence.setTime(gCalDate.getTimeInMillis());
						}
						// Dates and the count are written only when a TreeNode with this id is in
						// mAllTreeNodes; without one the document keeps its old dates and count.
						for (TreeNode n1 : hgTaskList.mAllTreeNodes) {
							if (n1.getId().equals(taskId)) {
								// percent done
								n1.setPercentDone(0);
								currentTag.setAttribute("count", Integer.toString(count));
								recurrence.setCount(Integer.toString(count));

								// Counted from completion, or with only a due date: the due date
								// gets the new value and a start date, if any, is placed timeSpan
								// earlier. With a start date at 09:00 and a due date at 17:00,
								// weekly, completed at time T, the new due date is T plus 7 days
								// and the new start 8 hours before it.
								if(recurrence.getRecurBasedOnCompletion().contentEquals("True") || found == 2){
									if(found==1){
										if(nextOccurence!=null){
											currentTag.setAttribute("plannedstartdate", sdf.format(nextOccurence));
											n1.setStartDate(sdf.format(nextOccurence));
											Toast.makeText(hgTaskList.mCtx,"Next occurence \nStart date: " + dateFormat.format(nextOccurence), Toast.LENGTH_LONG).show();
										}
									}else{
										if(nextOccurence!=null){
											n1.setComplDueDate(sdf.format(nextOccurence));
											currentTag.setAttribute("duedate", sdf.format(nextOccurence));
											Toast.makeText(hgTaskList.mCtx,"Next occurence \nDue date: " + dateFormat.format(nextOccurence), Toast.LENGTH_LONG).show();
										}
									}
									if(found==3 && nextOccurence!=null){
										// Start = new due − gap.
										nextOccurence.setTime(nextOccurence.getTime()-timeSpan);
										currentTag.setAttribute("plannedstartdate", sdf.format(nextOccurence));
										n1.setStartDate(sdf.format(nextOccurence));
										Toast.makeText(hgTaskList.mCtx,"Next occurence \nStart date: " + dateFormat.format(nextOccurence), Toast.LENGTH_LONG).show();
									}

								}else{
									// Counted from the stored start: start moves first and the due
									// date follows timeSpan later. The same 09:00 to 17:00 task,
									// weekly, becomes start at 09:00 and due at 17:00 seven days
									// on.
									if(found==2){
										if(nextOccurence!=null){
											currentTag.setAttribute("duedate", sdf.format(nextOccurence));
											n1.setComplDueDate(sdf.format(nextOccurence));
											Toast.makeText(hgTaskList.mCtx,"Next occurence \nDue date: " + dateFormat.format(nextOccurence), Toast.LENGTH_LONG).show();
										}
									}else{
										if(nextOccurence!=null){
											currentTag.setAttribute("plannedstartdate", sdf.format(nextOccurence));
											n1.setStartDate(sdf.format(nextOccurence));
											Toast.makeText(hgTaskList.mCtx,"Next occurence \nStart date: " + dateFormat.format(nextOccurence), Toast.LENGTH_LONG).show();
										}
									}
									if(found==3 && nextOccurence!=null) {
										nextOccurence.setTime(nextOccurence.getTime()+timeSpan);
										currentTag.setAttribute("duedate", sdf.format(nextOccurence));
										n1.setComplDueDate(sdf.format(nextOccurence));
										Toast.makeText(hgTaskList.mCtx,"Next occurence \nDue date: " + dateFormat.format(nextOccurence), Toast.LENGTH_LONG).show();
									}
								}
							}
						}	
					}
				}
			}
		}
		//change alarm to next occurrence date. 
		if(nextOccurence != null){
			// nextOccurence starts as the current time, so when no task has the id the alarm
			// moves to today at its usual time of day. A task at its max count keeps its alarm.
			changeAlarmDate(nextOccurence, taskId);
		}
	}

	/**
	 * Moves the task's alarm to the given day but keeps its stored hour and minute, updates the
	 * alarm row, and schedules a wake-up broadcast for the new time. Only the first matching row
	 * is used; with no row nothing is scheduled. Seconds and milliseconds come from the given
	 * date: a stored 08:30 alarm moved using a date at 17:00:45 fires at 08:30:45 on that day.
	 */
	private static void changeAlarmDate(Date date, String Id){
		mDbHelper = new Data(hgTaskList.mCtx);
		mDbHelper.open();
		// The key comes from the hgTaskList path fields, not from xmlFile, so both must name the
		// same file for this lookup to find rows created by readDom's scheme.
		File f = new File(hgTaskList.DATABASE_DIR, hgTaskList.DATABASE_NAME);
		Cursor alarm = mDbHelper.fetchAlarm(f.getAbsolutePath(),Id);
		long newMilliseconds = 0;
		long rowId=0;
		String title = "";

		if (alarm.getCount() > 0){
			alarm.moveToFirst();
			rowId = alarm.getLong(alarm.getColumnIndexOrThrow("_id"));
			title = alarm.getString(alarm.getColumnIndexOrThrow("title"));
			newMilliseconds = alarm.getLong(alarm.getColumnIndexOrThrow("nextTime"));
		}
 
		// Row ids come from the table's _id column; 0 means no row was found.
		if(rowId > 0){

			// keep the alarm's time of day, move it to the new date
			Date nextDate = new Date(newMilliseconds);
			Calendar cal2 = GregorianCalendar.getInstance();
			cal2.setTime(nextDate);
			int hour = cal2.get(Calendar.HOUR_OF_DAY);
			int minute = cal2.get(Calendar.MINUTE);

			Calendar cal1 = GregorianCalendar.getInstance();
			cal1.setTime(date);
			cal1.set(Calendar.HOUR_OF_DAY, hour);
			cal1.set(Calendar.MINUTE, minute);
			newMilliseconds = cal1.getTimeInMillis() + (0 * 1000);
			mDbHelper.updateAlarmDate(rowId, Long.toString(newMilliseconds));

			Intent intent = new Intent(hgTaskList.mCtx, OnAlarmReceiver.class);
			intent.putExtra("msg", title);
			intent.putExtra("dbList", new File(hgTaskList.DATABASE_DIR + "/" + hgTaskList.DATABASE_NAME).getAbsolutePath());
			intent.putExtra("alarmId", Id);
			intent.putExtra("cancel", "false");
			// The row id is the request code, so each alarm row has its own pending intent, and
			// rescheduling a row replaces its earlier one.
			PendingIntent sender = PendingIntent.getBroadcast(hgTaskList.mCtx, (int) rowId, intent, 0);
			AlarmManager am = (AlarmManager) hgTaskList.mCtx.getSystemService(Context.ALARM_SERVICE);
			// RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
			am.set(AlarmManager.RTC_WAKEUP, newMilliseconds, sender);

		}
		alarm.close();
		mDbHelper.close();
	}


	/**
	 * Copies the first task with id copyId under toParent ("0" for top level) through the private
	 * insertNode, and returns the copy's new id, or null when no task has that id.
	 */
	public static String copyRecur(String copyId, String toParent) {
		Element docElement = null;
		if(dom != null){ 
			docElement = dom.getDocumentElement();
		}
		NodeList elemList = null;
		if(docElement != null){
			elemList = dom.getElementsByTagName("tasks");	
		}
		if(docElement != null){
			elemList = docElement.getElementsByTagName("task");	
		}
		UUID newId = null;
		if (elemList!=null){
			for(int i=0; i<elemList.getLength();i++){
				Element currentTag = (Element)elemList.item(i);
				NamedNodeMap attribs = currentTag.getAttributes();
				if (attribs.getNamedItem("id").getNodeValue().contentEquals(copyId)){
					newId = UUID.randomUUID();
					// Deep copy, so subtasks, description and recurrence come along. The copied
					// task and each nested subtask get new ids. The copy is not added to any
					// category list.
					Element originalTaskCopy = (Element) currentTag.cloneNode(true);
					originalTaskCopy.setAttribute("id", newId.toString());
					NodeList subtasks = originalTaskCopy.getElementsByTagName("task");
					for (int j = 0; j < subtasks.getLength(); j++)
						((Element) subtasks.item(j)).setAttribute("id", UUID.randomUUID().toString());
					// The copy is placed by the private insertNode: at top level before the first
					// category or at the end of the root, otherwise as the first child of
					// toParent.
					insertNode(originalTaskCopy, toParent);
					break;
				}
			}
		}
		if(newId!=null){
			return newId.toString();
		}
		return null;
	}

	/**
	 * Removes each task element with the given id together with its subtasks, description and
	 * recurrence, which are its children. Category categorizables lists and the TreeNode lists are
	 * not changed here.
	 */
	public static void deleteNode(String taskId) {
		NodeList elemList = null;
		Element docElement = null;
		if(dom != null){ 
			// get the root element
			docElement = dom.getDocumentElement();
		}
		if(docElement != null){
			elemList = docElement.getElementsByTagName("task");		
		}

		if(elemList!=null){

			for(int j=0; j<elemList.getLength();j++){
				Element currentTag = (Element)elemList.item(j);
				NamedNodeMap attributes = elemList.item(j).getAttributes();
				if(attributes.getNamedItem("id").getNodeValue().contentEquals(taskId)){
					currentTag.getParentNode().removeChild(currentTag);
				}
			}
		}		
	}
	/**
	 * Copies the whole file with one channel transfer from position 0 for the source's size; the
	 * destination is created or truncated on opening. Both channels are closed in finally, so a
	 * failure opening the destination still closes the source.
	 */
	private static void copyFile(File sourceFile, File destFile) throws IOException {
		FileChannel source = new FileInputStream(sourceFile).getChannel();
		FileChannel destination = null;

		try {
			destination = new FileOutputStream(destFile).getChannel();
			source.transferTo(0, source.size(), destination);
		}
		finally {
			if (source != null) {
				source.close();
			}
			if (destination != null) {
				destination.close();
			}

		}
	}


	// delete old backup files, only keep the newest five
		private static void deleteOldBackups(String filePath, String fileName){
			DATABASE_NAME = fileName;
			DATABASE_DIR = filePath;
			// Backups are this name without its last four characters, then ".", the timestamp
			// and ".tsk.bak", so another list whose name contains this one is not counted.
			String tempFileName = fileName.substring(0, fileName.length()-4);

			// listFiles returns null for a missing or unreadable directory, which is checked
			// below.
			File fileDir = new File(DATABASE_DIR);
			File[] dir_contents = fileDir.listFiles();
			ArrayList<String> bakFileList = new ArrayList<String>();

			if (dir_contents != null) {
				for (int i = 0; i < dir_contents.length; i++) {
					// Matches only the exact backup form: the quoted base name, a dot, eight
					// digits, a dash, six digits and ".tsk.bak". Quoting keeps dots or other regex
					// characters in the list name literal.
					if (dir_contents[i].getName().matches(Pattern.quote(tempFileName) + "\\.\\d{8}-\\d{6}\\.tsk\\.bak")) {
						if(dir_contents[i].getName().contentEquals(fileName)|| dir_contents[i].getName().contains("lock")){
							// skip adding actual file
						}else{
							bakFileList.add(dir_contents[i].getName());
						}
					}
				}
			}

			// check size and delete oldest if more than five is found
			if(bakFileList.size()>5){
				int size = bakFileList.size() - 5;
				// Timestamps are fixed width and zero-padded, so a plain string sort is oldest
				// first. With eight backups, size is 3, and the first three names, the oldest, are
				// deleted.
				Collections.sort(bakFileList);
				for(int i=0; i<size;i++){
					// Built from the same directory the backups were listed from.
					File bakFile = new File(DATABASE_DIR +"/" + bakFileList.get(i));
					if (bakFile.exists()){
						bakFile.delete();
					}
				}
			}
		}

		
}
