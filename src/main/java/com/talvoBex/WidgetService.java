package com.talvoBex;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.IBinder;
import android.widget.RemoteViews;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Started, unbound service; each start command redraws all instances of the Widget provider.
 */
public class WidgetService extends Service {
	private BackgroundThread background;
	/**
	 * File path of the widget being handled; written by populateTodos and read by run right after
	 * for the title and the click data URI.
	 */
	private static String db;
	/**
	 * Newline-separated open-task text for the current widget, rebuilt by populateTodos before
	 * each widget is drawn.
	 */
	private static String todo = "";
	/**
	 * Newline-separated subjects of tasks completed today, shown struck through.
	 */
	private static String todoDone = "";
	/**
	 * Parses every date attribute of the task file as a date and a time separated by a space; its
	 * time zone is reset to the device default before each file scan.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");

	public WidgetService() {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// background is only assigned in doThreadStart, so this relies on a start command having
		// run first.
		background.interrupt();
	}

	@Override
    public IBinder onBind(Intent intent) {
        return null;
    }

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        super.onStartCommand(intent, flags, startId);
        // The bare layout goes out first, without texts or click handlers, and the worker thread
        // fills it in afterwards.
        buildUpdate();
        doThreadStart();
        // The system may recreate the service after killing it, possibly with a null intent, which
        // is harmless here because the intent is not read.
        return START_STICKY;
    }
	
	private void buildUpdate() {

        // Build the widget update for today
        RemoteViews updateViews = null;

        updateViews = new RemoteViews(this.getPackageName(), R.layout.widget_layout);

        // Addressing the provider component rather than an id updates every instance of the widget
        // at once.
        ComponentName thisWidget = new ComponentName(this, Widget.class);
        
        if (getApplicationContext() != null) {

            AppWidgetManager manager = AppWidgetManager
                    .getInstance(getApplicationContext());
            if (manager != null) {
                manager.updateAppWidget(thisWidget, updateViews);
            }
        }
	}

	private void doThreadStart() {
		// Each start command creates a new thread and overwrites the field, so onDestroy only
		// reaches the most recent one.
		background = new BackgroundThread();
		background.start();
	}
	
	/**
     * Background thread that fills the widgets with the task data.
     */
    private class BackgroundThread extends Thread {
        BackgroundThread() {
        }

        /**
         * Main thread method.
         */
        @SuppressWarnings("null")
		@Override
        public void run() {
        	
            // Update widget data
            RemoteViews views = null;
            AppWidgetManager manager = null;
            if (getApplicationContext() != null) {
                manager = AppWidgetManager.
                		getInstance(getApplicationContext());
            }
            // Stays empty when no manager is available, so the loop below is skipped and nothing
            // is drawn.
            int[] appWidgetIds = new int[0];
            if (manager != null) {
                appWidgetIds = manager.getAppWidgetIds(
                        new ComponentName(getApplicationContext(),
                        		Widget.class));
            }

            if (appWidgetIds != null && appWidgetIds.length > 0) {
            	
                for (int appWidgetId : appWidgetIds) {
                	
                	//populate todo list
                	populateTodos(appWidgetId);

                    // Build the widget update for today
                    views = new RemoteViews(getPackageName(),
                            R.layout.widget_layout);
                    
                    //remove the trailing carriage return
                    if (todo.lastIndexOf("\n") > 0) {
                    	// Drops only the last newline, e.g. "-a\n-b\n" becomes "-a\n-b"; the done
                    	// list is not trimmed.
                    	todo = todo.substring(0, todo.lastIndexOf("\n"));
                    }
                    
                    //only display the name of the db file and not the path
                    int lastSlashIndex = db.lastIndexOf("/");
                    // Worked example: "/sdcard/work.tsk" gives "work.tsk", and then "work" after
                    // the extension step; an empty path gives an empty title.
                    String dbNameAndExtension = db.substring(lastSlashIndex + 1);
                    
                    //don't display filename extension
                    if (dbNameAndExtension.lastIndexOf(".") > 0) {
                    	// The index must be above 0, so a name such as ".tsk" that starts with its
                    	// only dot is kept whole.
                    	dbNameAndExtension = dbNameAndExtension.substring(0, dbNameAndExtension.lastIndexOf("."));
                    }
                    
                    //set texts
                    views.setTextViewText(R.id.TextView, dbNameAndExtension);
                    views.setTextViewText(R.id.todos, todo);
                    views.setTextViewText(R.id.doneTodos, todoDone);
                    
                    //strike completed todos
                    views.setInt(R.id.doneTodos, "setPaintFlags", Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                    
                    //set click on tasks action
                	Intent intent = new Intent(getApplicationContext(), hgTaskList.class);
                	// The same id is stored under the platform key and under "widgetId", so the
                	// receiving activity can read either.
                	intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                	intent.putExtra("widgetId", appWidgetId);
                	// PendingIntent matching ignores extras, so the widget id as request code keeps
                	// the intents of widgets showing the same file apart.
                	Uri data = Uri.withAppendedPath(Uri.parse("xxx://widget/"), db);
                	// A path-based data URI also makes intents for different files distinct under
                	// intent matching.
                	intent.setData(data);
                	// FLAG_CANCEL_CURRENT drops any earlier pending intent that matches, so the
                	// new extras take effect.
                	PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), appWidgetId, 
                	    intent, PendingIntent.FLAG_CANCEL_CURRENT);
                	views.setOnClickPendingIntent(R.id.TextView, pendingIntent);
                	views.setOnClickPendingIntent(R.id.todos, pendingIntent);
                	views.setOnClickPendingIntent(R.id.doneTodos, pendingIntent);
                	views.setOnClickPendingIntent(R.id.background, pendingIntent);
                	
                	//set click on + action
                	Intent configIntent = new Intent(getApplicationContext(), WidgetConfigTask.class);
                	configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                	// This shares the request code with the task-list intent but targets another
                	// component, so the two do not match each other.
                	PendingIntent configPendingIntent = PendingIntent.getActivity(getApplicationContext(), appWidgetId, 
                			configIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                	views.setOnClickPendingIntent(R.id.btnAdd, configPendingIntent);
                	
                	//set refresh action
                	Intent refreshIntent = new Intent(getApplicationContext(), WidgetService.class);
                	refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
                	
                	//set click on more action
                	Intent widgetMoreIntent = new Intent(getApplicationContext(), WidgetDialog.class);
            		widgetMoreIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            		data = Uri.withAppendedPath(Uri.parse("xxx://widget/"), db);
                	widgetMoreIntent.setData(data);
            		// Gets the same file URI as the task-list intent and the same widget id as its
            		// request code.
            		PendingIntent widgetMorePendingIntent = PendingIntent.getActivity(getApplicationContext(), appWidgetId,
            				widgetMoreIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            		views.setOnClickPendingIntent(R.id.btnMore, widgetMorePendingIntent);
            		
            		if (manager != null) {
                        manager.updateAppWidget(appWidgetId, views);
                    }
                	// Asks the system to stop the service, whose onDestroy then interrupts this
                	// thread.
                	stopSelf();
                }
            }
        }
        
        private void populateTodos(int widgetId) {
        	
        	WidgetConfigTask.prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        	// Keys are built per widget, e.g. widget 7 reads "list_7", "compl_7" and "start_7"; a
        	// missing list key gives "", which fails the ".tsk" check and leaves both lists empty.
        	db = WidgetConfigTask.prefs.getString("list_" + widgetId, "");
        	
        	// Both options count as on only when stored as the exact string "true".
        	String compl = WidgetConfigTask.prefs.getString("compl_" + widgetId, "");
        	String start = WidgetConfigTask.prefs.getString("start_" + widgetId, "");
        	
        	StringBuilder todoTmp = new StringBuilder();
        	StringBuilder todoDoneTmp = new StringBuilder();
        	StringBuilder todoStartTmp = new StringBuilder();
        	
        	//reset todo and todoDone vars
        	todo = "";
        	todoDone = "";
        	
        	try {
                DocumentBuilderFactory dbf;
                dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder docBuilderTmp;
    			docBuilderTmp = dbf.newDocumentBuilder();
    			// Uses contains rather than an ending check, so any path holding ".tsk" anywhere
    			// is parsed.
    			if (db.contains(".tsk")) {
	    			Document doc = docBuilderTmp.parse(new File(
	                		"" + db).toURI().toString());
	    			
	                XPath xpath = XPathFactory.newInstance().newXPath();
	                XPathExpression expr;
	                // Matches task elements at any depth, so nested subtasks are listed alongside
	                // top-level ones.
	                expr = xpath.compile("//task");
	                NodeList tasks = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
	                
	                TimeZone zone=TimeZone.getDefault();
	                sdf.setTimeZone(zone);
	                
	                if (tasks != null && tasks.getLength() > 0) {
	                	int loopTo = tasks.getLength();
	                	String completiondate;
	                	String duedate;
	                	String plannedstartdate;
	                	String subject;
	    				for (int i = 0; i < loopTo; i++) {
	    					subject = "";
	    					
	    					Element currentTask = (Element) tasks.item(i);
	    					
	    					subject = currentTask.getAttribute("subject");	                        
	                        String percentageComplete = currentTask
			    					       .getAttribute("percentageComplete");
	                        
	                        // Midnight today and midnight tomorrow in local time bound "today";
	                        // they are recomputed for every task.
	                        Calendar calendar = new GregorianCalendar();
	            			calendar.set(Calendar.HOUR_OF_DAY,0);
	            			calendar.set(Calendar.MINUTE,0);
	            			calendar.set(Calendar.SECOND,0);
	            			calendar.set(Calendar.MILLISECOND,0);
	            			Date todayMorning = calendar.getTime();
	            			calendar.add(Calendar.DAY_OF_MONTH, 1);
	            			Date tomorrowMorning = calendar.getTime();
	            			
	                        // A completion time counts only strictly between the two midnights, so
	                        // one at exactly 00:00:00 today is left out.
	                        if (currentTask.hasAttribute("completiondate") && 
	                        		compl.contentEquals("true")) {
	                        	completiondate = currentTask
                                               .getAttribute("completiondate");
	                        			// An unparsable date throws to the outer catch, which ends
	                        			// the scan but keeps the lines gathered so far.
	                        			Date completiondate_d = sdf.parse(completiondate);
	                        				if ((todayMorning.getTime() < 
	                        					completiondate_d.getTime()) && (completiondate_d.getTime() < tomorrowMorning.getTime())) {
	                        					todoDoneTmp.append(subject);
	                        					todoDoneTmp.append("\n");
	                        				}
	                        }
	                                
	                          if (currentTask.hasAttribute("duedate")) {
	                        		  duedate = currentTask.getAttribute("duedate");
	                        		  Date duedate_d = sdf.parse(duedate);
	                        		  
                        			// Anything due before tomorrow, overdue items included, goes
                        			// to the due list and is never checked for a planned start.
                        			if (duedate_d.getTime() < tomorrowMorning.getTime()) {
                    					// a missing or invalid percentage counts as 0
                    					int percentageCompleteInt;
										try {
											if (!percentageComplete.contentEquals("")) {
												percentageCompleteInt = Integer
														.parseInt(percentageComplete);
											} else {
												percentageCompleteInt = 0;
											}
										} catch (NumberFormatException e) {
											e.printStackTrace();
											percentageCompleteInt = 0;
										}
										// Worked example: "" and "abc" both give 0 and are listed,
										// while "100" is skipped.
										if (percentageCompleteInt < 100) {
                							todoTmp.append("-");
                							todoTmp.append(subject);
                							todoTmp.append("\n");
                						}
                    					
    		                        } else {
	                        			// The due date is after today, so the task can still
	                        			// appear if its planned start is today or earlier.
	                        			if (start.contentEquals("true") && currentTask.hasAttribute("plannedstartdate")) {
	                        			  plannedstartdate = currentTask.getAttribute("plannedstartdate");
	                        			  Date plannedstartdate_d = sdf
	                        					.parse(plannedstartdate);
	                        			  // Here an empty percentage counts as 0, and a
	                        			  // non-numeric one throws to the outer catch and stops
	                        			  // the scan.
	                        			  if ((plannedstartdate_d.getTime() < tomorrowMorning.getTime())
	                        					  &&
	                        					  (percentageComplete == null || percentageComplete.length() == 0
	                        					  ||
	                        					  Integer.parseInt(percentageComplete) < 100)
	                        					  ) {
			    							  todoStartTmp.append("-");
			    							  todoStartTmp.append(subject);
			    							  todoStartTmp.append("\n");
	                        			  }
	                        			}
	                        		}
	                        		  

		                    			
	                    		} else { if (start.contentEquals("true") && currentTask.hasAttribute("plannedstartdate")) {
		                    			  
	                        		  // A task with no due date is listed only through its planned
	                        		  // start, and only when the start option is on.
	                        		  plannedstartdate = currentTask.getAttribute("plannedstartdate");
	                        		  
	                        		  Date plannedstartdate_d = sdf.parse(plannedstartdate);
	                        		  if ((plannedstartdate_d.getTime() < tomorrowMorning.getTime()) &&
	                        			  	(percentageComplete == null || percentageComplete.length() == 0 || Integer.parseInt(percentageComplete) < 100)
	                        				  ) {
		                        			  todoStartTmp.append("-");
			    							  todoStartTmp.append(subject);
			    							  todoStartTmp.append("\n");
	                        		  }
	                        		  
	                        	}}
	    				}
	                }
    			}
    		} catch (Exception e) {
				e.printStackTrace();
			}
        	
        	// Started tasks come after due tasks in the open list; done subjects carry no leading
        	// dash.
        	todoTmp.append(todoStartTmp);
        	todoDone = todoDoneTmp.toString();
        	todo = todoTmp.toString();
        }
    }
}
