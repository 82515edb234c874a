/*
 * Shows one task file as an indented tree or a flat list, and lets the user edit, complete, move,
 * copy, filter, search and sort its tasks. The full task set sits in the static mAllTreeNodes.
 * onActivityResult clears it before calling XmlFile.readDom and then treats zero tasks as a failed
 * read. The rows on screen are the static mVisibleTreeNodes, which populateList, the filters, the
 * search and the expand handlers fill from mAllTreeNodes, or from mAllFilteredNodes once a filter
 * is active. TreeViewAdapter draws that same list object, so each edit to it is followed by
 * notifyDataSetChanged. Edits go through XmlFile and raise the static changes counter, and onPause
 * writes the file whenever that counter is above zero. Adding and editing run ItemEdit for a
 * result; the settings screen returns under request code 6, which triggers a full reread.
 */
package com.talvoBex;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources.Theme;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.InputType;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.w3c.dom.Document;

/**
 * Being a ListActivity, getListView and setListAdapter refer to the single list in
 * R.layout.treeview. Most state below is static, so it outlives one instance of the screen, and
 * the public fields are reachable from other classes.
 */
public class hgTaskList extends ListActivity {

	/**
	 * Request codes for startActivityForResult. onActivityResult singles out only request code 6
	 * (settings), so these two codes are handled the same way: the rows are rebuilt and the scroll
	 * position is restored.
	 */
	private static final int ACTIVITY_CREATE = 0;
	private static final int ACTIVITY_EDIT = 1;

	/**
	 * Menu item ids, offset from Menu.FIRST. The context menu, the options menu and the popup from
	 * buildMenu share them, and both item handlers switch on them. They have to stay distinct from
	 * each other and from the filter and extra ids declared further down (FIRST+19 to FIRST+26,
	 * and FIRST+32).
	 */
	private static final int ADD_ID = Menu.FIRST;

	private static final int ADDCHILD_ID = Menu.FIRST + 1;
	private static final int DELETE_ID = Menu.FIRST + 2;
	private static final int EDIT_ID = Menu.FIRST + 3;
	private static final int INFO_ID = Menu.FIRST + 4;
	private static final int SETTINGS_ID = Menu.FIRST + 5;
	private static final int CUT_ID = Menu.FIRST + 6;
	private static final int PASTE_ID = Menu.FIRST + 7;
	private static final int SEARCH_ID = Menu.FIRST + 8;
	private static final int BACKUP_ID = Menu.FIRST + 9;
	private static final int WIDGET_ID = Menu.FIRST + 10;
	private static final int WIDGETMINTXT_ID = Menu.FIRST + 11;
	private static final int PASTEROOT_ID = Menu.FIRST + 12;
	private static final int HIDE_ID = Menu.FIRST + 13;
	private static final int EXPAND_ID = Menu.FIRST + 14;
	private static final int COPY_ID = Menu.FIRST + 15;
	/**
	 * Base context taken in onCreate. Listeners, sortList and the menu handlers use it for toasts
	 * and intents. Because it is static, it holds the context of the most recently created
	 * instance.
	 */
	public static Context mCtx;
	/**
	 * Id of the task picked by Cut, Copy or a drag touch-down; null means there is nothing to
	 * paste. Paste, paste-to-root and a drop each set it back to null, so each pick can be pasted
	 * once.
	 */
	private String sCutId;
	/**
	 * Theme preference read by getPrefs. "0" selects the light theme with black row text; any
	 * other value selects the dark theme with white row text.
	 */
	private static String sTheme;

	/**
	 * Rows currently shown, in display order. TreeViewAdapter is built on this very list object,
	 * so it is edited in place (clear, add, removeAll) and never replaced. An expanded node's
	 * children sit directly after it, with a higher level.
	 */
	public static final ArrayList<TreeNode> mVisibleTreeNodes = new ArrayList<TreeNode>();
	/**
	 * Every task of the open file, visible or not. Lookups by id (getNode, getParent) and searches
	 * for children scan this list from start to end.
	 */
	public static final ArrayList<TreeNode> mAllTreeNodes = new ArrayList<TreeNode>();
	/**
	 * Result of the latest filter, plus the ancestors that addFilteredNode pulls in. It is read
	 * instead of mAllTreeNodes whenever filtered is anything other than "no".
	 */
	private static final ArrayList<TreeNode> mAllFilteredNodes = new ArrayList<TreeNode>();
	/**
	 * Read from preferences. BACKUP_ID forces it to true around a single saveDoc call and then
	 * restores the earlier value, so only that one save is affected.
	 */
	public static boolean bKeepBackup = true;
	/**
	 * Directory of the open file. getPrefs overwrites this initial value at the start of onCreate,
	 * either with the stored directory or with the storage root without a trailing separator.
	 */
	public static String DATABASE_DIR = Environment.getExternalStorageDirectory().getPath() + "/";
	/**
	 * Bare file name of the open list. onCreate sets it from the intent data or from the "list"
	 * extra, and it is shown as the header text.
	 */
	public static String DATABASE_NAME = "";
	/**
	 * Static so that listeners and helper methods can call notifyDataSetChanged on it. onCreate
	 * creates it, and a drop replaces it.
	 */
	private static TreeViewAdapter treeViewAdapter = null;
	/**
	 * First visible row. It is saved before a change and restored with setSelection afterwards, so
	 * the list keeps its place. scrollDrag also moves it by one row per step.
	 */
	private static int iListPosition = 0;
	/**
	 * The initial sort in onCreate runs only while this is 0; onCreate increments it afterwards.
	 */
	private int iFirstRun = 0;
	/**
	 * Background colour chosen by getPrefs: WHITE for the light theme, BLACK otherwise.
	 * TreeViewAdapter picks its arrow icons by comparing this value with WHITE.
	 */
	private int iThemeClr = 0;
	/**
	 * Single parser for every stored date string: year-month-day, a space, then the time in
	 * 24-hour form. onCreate sets it to the device time zone.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");
	/**
	 * Preference text that names which extra fields to show. getView tests it with contains()
	 * against the localized names for priority, category, status and percent done, so any text
	 * that includes a name switches that field on.
	 */
	private String sFields = "None";
	/**
	 * Current search text. When non-empty, getView paints rows whose titles contain it (ignoring
	 * case) yellow, and the menus offer Clear Search instead of Search.
	 */
	private String sSearch = "";
	/**
	 * When "ASC", sortList uses the chosen comparator as is; any other value uses its reverse.
	 */
	private static String sSortOrder = "ASC";
	/**
	 * Count of unsaved edits. Any value above zero makes onPause, and both Add to Calendar paths,
	 * save the file first.
	 */
	public static int changes = 0;
	/**
	 * True shows every task at once with no hierarchy and hides the arrows. False shows a tree.
	 */
	private static boolean flatList = false;
	/**
	 * Lower-cased title filter. Besides filterTitle, every expand path in tree mode adds only
	 * those children whose titles contain it.
	 */
	private String sFilter = "";
	/**
	 * Names the active filter: "no", "cat", "prio", "title" or "today". The code only ever tests
	 * for "no", which selects mAllTreeNodes; every other value selects mAllFilteredNodes.
	 */
	private static String filtered = "no";
	/**
	 * Row highlight colour set by getPrefs; toggle_notes uses it for the tapped row and for the
	 * sliding notes panel.
	 */
	private int selColor;

	/**
	 * Sort key. sortList compares it with fixed names such as "Title" and "Due Date", while
	 * sortChoice stores the tapped label from the string resources. A sort therefore takes effect
	 * only when that label equals one of those names.
	 */
	public static String sSort = "Unsorted";
	/**
	 * When true, tasks at 100 percent are left out of the rows. getPrefs reads it (default false),
	 * and onDestroy resets it to true.
	 */
	private static boolean bHideCompl = true;
	/**
	 * Expand-all mode of the tree. populateList then shows the whole source list with every parent
	 * marked expanded. Each filter switches it on, so matches appear together with their
	 * ancestors.
	 */
	private static boolean expanded = false;

	/**
	 * The notes panel that is currently open, if any. Scrolling, a focus change, menu use and each
	 * getView call hide it, so at most one panel stays open.
	 */
	private View PreviousToolbar = null;
	/**
	 * Adapter position of the first search hit. -1 means no hit yet, and searchDialog sets it back
	 * to -1 after jumping to the hit.
	 */
	private int findPosition = -1;
	/**
	 * Handle to the Expand/Collapse item, so the sort button and the flat-list toggle can retitle
	 * or hide it. It is null until a menu has been built.
	 */
	private static MenuItem expandMenu;

	/**
	 * Ids for the filter submenu and for items that only the options and popup menus hold. They
	 * are not consecutive, but each one differs from every id above.
	 */
	private static final int FILTER_CATEGORY_ID = Menu.FIRST + 26;
	private static final int FILTER_TITLE_ID = Menu.FIRST + 20;
	private static final int FILTER_CLEAR_ID = Menu.FIRST + 19;
	private static final int FILTER_TODAY_ID = Menu.FIRST + 22;
	private static final int FILTER_PRIORITY_ID = Menu.FIRST + 23;
	private static final int FLATLIST_ID = Menu.FIRST + 24;
	private static final int SHARE_ID = Menu.FIRST + 21;
	private static final int ADDTOCAL = Menu.FIRST + 25;
	private static final int WIDGETZOOPER_ID = Menu.FIRST + 32;

	/**
	 * Either "cut" or "copy". It is passed to XmlFile.pasteTask together with sCutId on paste.
	 */
	private static String sCopycut = "cut";

	/**
	 * Reads settings, decides from the intent which file to open, loads it and wires the header
	 * buttons and the list. getPrefs runs before super.onCreate and setContentView because it
	 * calls setTheme, which has to happen before any views are inflated.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Makes the shared parser read stored times as local time.
		TimeZone tz = TimeZone.getDefault();
		sdf.setTimeZone(tz);

		try {
			getPrefs();
		} catch (Exception e) {
			Toast.makeText(this, "Error reading Settings " + e.toString(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}

		super.onCreate(savedInstanceState);

		setContentView(R.layout.treeview);
		try {
			mCtx = this.getBaseContext();
		} catch (Exception e2) {
			Toast.makeText(this, "Error getting context " + e2.toString(), Toast.LENGTH_LONG).show();
			e2.printStackTrace();
		}

		// These lists are static and may still hold tasks from an earlier instance, so they are
		// emptied before the new file is read.
		mVisibleTreeNodes.clear();
		mAllTreeNodes.clear();
		mAllFilteredNodes.clear();

		Intent myIntent = getIntent();
		Uri myuri = null;
		try {
			Bundle extras = getIntent().getExtras();
			if (myIntent != null)
				myuri = myIntent.getData();
			if (myuri != null) {// opening file from an external app.

				// The last path segment is the file name, and the directory is the path minus that
				// name and the separator before it. For the path /a/b/list.tsk, the name is
				// list.tsk and the directory is /a/b.
				DATABASE_NAME = myuri.getLastPathSegment();
				String sPath = myuri.getPath();
				if (sPath != null)
					DATABASE_DIR = sPath.substring(0, sPath.length() - DATABASE_NAME.length() - 1);
				String sUri = myuri.toString();
				// A URI whose text contains the checked word also shows a help alert; the file is
				// read either way.
				if (sUri.contains("google"))
					Utilities.buildAlert(this, Html.fromHtml(getString(R.string.google_drive)));

				readList();
			} else if (extras != null) {

				// pos stays 0 when the extra is missing, and a search result of -1 or 0 also fails
				// the pos > 0 test. In those cases the whole extra becomes the name, and
				// DATABASE_DIR keeps the value getPrefs set.
				int pos = 0;
				String uri = extras.getString("list");
				if (uri != null)
					pos = uri.lastIndexOf(47);
				if (pos > 0) {
					DATABASE_NAME = uri.substring(pos + 1);
					DATABASE_DIR = uri.substring(0, pos);
				} else
					DATABASE_NAME = extras.getString("list");

				// Records this name as the last file opened, in the same "Preference" store that
				// getPrefs reads.
				SharedPreferences.Editor prefsPrivateEditor = getSharedPreferences("Preference", MODE_PRIVATE).edit();
				prefsPrivateEditor.putString("lastFile", DATABASE_NAME);
				prefsPrivateEditor.commit();
				String sAction = extras.getString("edit");
				String sType = extras.getString("type");

				// The "edit" extra picks the mode. "edit" opens the file, and if "type" and
				// "title" are also present, it opens the editor in "share" mode with that title.
				// Any other value creates and saves a new file, or opens the file if one of that
				// name exists. Null does neither.
				if (sAction != null) {
					if (sAction.contentEquals("edit") || new File(DATABASE_DIR, DATABASE_NAME).exists()) {
						readList();
						if (sType != null) {
							String title = extras.getString("title");
							if (title != null) {
								Intent i = new Intent(this, ItemEdit.class);
								i.putExtra("type", "share");
								i.putExtra("title", title);
								// The editor's result comes back through onActivityResult, which
								// rebuilds the rows so the shared task appears.
								startActivityForResult(i, ACTIVITY_EDIT);
							}
						}
					} else {
						try {
							// Writes an empty document and saves it at once, so the file exists on
							// disk. No readList follows, so the lists stay empty, as they were
							// cleared above.
							XmlFile.newFile(DATABASE_DIR, DATABASE_NAME);
							XmlFile.saveDoc(DATABASE_DIR, DATABASE_NAME);
						} catch (Exception e1) {
							Toast.makeText(this, "Error creating new file " + e1.toString(), Toast.LENGTH_LONG).show();
							e1.printStackTrace();
						}
					}
				}
			}
		} catch (Exception e1) {
			Toast.makeText(this, "Error reading bundle info " + e1.toString(), Toast.LENGTH_LONG).show();
			e1.printStackTrace();
		}

		// Long names get a smaller header font: a name of 16 or more characters is drawn at 13 dp.
		TextView title = (TextView) findViewById(R.id.tvHeader);
		try {
			if (DATABASE_NAME.length() > 15)
				title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
			title.setText(DATABASE_NAME);
		} catch (Exception e1) {
			Toast.makeText(this, "Error reading title " + e1.toString(), Toast.LENGTH_LONG).show();
			e1.printStackTrace();
		}

		try {
			// This sort runs before populateList, further down, builds the rows; populateList
			// sorts again when it builds a collapsed tree.
			if (iFirstRun == 0)
				sortList(mVisibleTreeNodes);
			iFirstRun++;
		} catch (Exception e) {
			Toast.makeText(this, "Error sorting tasks " + e.toString(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}

		try {
			// The adapter is built over mVisibleTreeNodes itself, and it has to exist before
			// populateList calls notifyDataSetChanged on it.
			treeViewAdapter = new TreeViewAdapter(this);
			setListAdapter(treeViewAdapter);
			registerForContextMenu(getListView());
		} catch (Exception e) {
			Toast.makeText(this, "Error setting list adapter " + e.toString(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}

		ImageButton fab = (ImageButton) findViewById(R.id.fab);
		// The floating button adds a top-level task; the result returns to onActivityResult, which
		// rebuilds the rows.
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(mCtx, ItemEdit.class);
				i.putExtra("type", "newParent");
				startActivityForResult(i, ACTIVITY_CREATE);
			}

		});

		ImageView sort = (ImageView) findViewById(R.id.btnSort);
		sort.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Labels offered for sorting, in the order sortChoice lists them. sortChoice
				// stores the tapped label in sSort.
				final List<String> sortList = new ArrayList<String>();

				sortList.add(getString(R.string.unsorted));
				sortList.add(getString(R.string.category));
				sortList.add(getString(R.string.done));
				sortList.add(getString(R.string.dateDue));
				sortList.add(getString(R.string.priority));
				sortList.add(getString(R.string.dateStart));
				sortList.add(getString(R.string.title));
				// Expand-all mode is left before the sort is chosen: the rows are rebuilt
				// collapsed and the menu item is retitled. This needs expandMenu to have been set
				// by an earlier menu build.
				if (expanded && !flatList) {
					expanded = false;
					populateList();
					expandMenu.setTitle(getString(R.string.expand));
				}
				sortChoice(sortList);
			};
		});

		// The back arrow and the app icon both close this screen; onPause then saves any pending
		// changes.
		ImageView prev = (ImageView) findViewById(R.id.btnPrev);
		prev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		ImageView icon = (ImageView) findViewById(R.id.btnIcon);
		icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		ImageView overflow = (ImageView) findViewById(R.id.btnOverflow);
		overflow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Below API 11 there is no PopupMenu, so the classic options menu opens instead.
				// Newer versions get the popup from buildMenu, anchored to this button.
				if (android.os.Build.VERSION.SDK_INT < 11)
					openOptionsMenu();
				else
					buildMenu(v);
			};
		});

		// Builds the first rows from the loaded tasks in the current view mode.
		populateList();

		final ListView listView = getListView();
		// Any scroll or focus change closes the open notes panel and clears its row tint, because
		// the list may recycle that row view for another task.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (PreviousToolbar != null) {
					PreviousToolbar.setVisibility(View.GONE);
					((View) PreviousToolbar.getParent()).setBackgroundColor(Color.TRANSPARENT);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});
		listView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (PreviousToolbar != null) {
					PreviousToolbar.setVisibility(View.GONE);
					((View) PreviousToolbar.getParent()).setBackgroundColor(Color.TRANSPARENT);
				}
			}
		});

	}

	/**
	 * Accepts a drag only when its clip carries plain text, which is what the handle in getView
	 * starts. Returning false opts this row out of the rest of that drag.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private boolean dragStarted(View v, DragEvent event) {
		ClipDescription clipDesc = event.getClipDescription();
		if (clipDesc != null) {
			if (clipDesc.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN))
				return true;
		}
		return false;
	}

	/**
	 * Moves the task held in sCutId relative to the row it was dropped on, then rereads the tasks
	 * and sets a new adapter. The clip text is only checked for presence; the id that moves is
	 * sCutId, set on touch-down. dropType is 1 for a drop on the right 30 percent of the row, 2 on
	 * the left part of an expanded row, and 0 otherwise; it goes to XmlFile.move unchanged.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private boolean dropReceived(final View v, final DragEvent event, final Integer position, final Integer dropType, String id) {
		String tag;

		ClipData clipData = event.getClipData();
		if (clipData != null) {

			// An empty clip, or a first item without text, ends the drop as not handled.
			if (clipData.getItemCount() > 0) {
				ClipData.Item item = clipData.getItemAt(0);
				tag = (String) item.getText();

				if (tag == null)
					return false;
			} else
				return false;

			if (sCutId != null) {
				XmlFile.move(id, sCutId, dropType);

				sCutId = null;
				try {
					// After the move the tasks are rebuilt through XmlFile.readDom, and a fresh
					// adapter is set over the same mVisibleTreeNodes list.
					XmlFile.readDom(DATABASE_DIR, DATABASE_NAME);
				} catch (ParseException e) {
					e.printStackTrace();
				}

				treeViewAdapter = new TreeViewAdapter(this);
				setListAdapter(treeViewAdapter);
				treeViewAdapter.notifyDataSetChanged();

				// For drop types 1 and 2 the target row is toggled through expand, which first
				// toggles each of its ancestors; populateList then rebuilds the rows.
				if (dropType > 0) {
					TreeNode tNode = getNode(id);
					expand(tNode);
				}
				changes++;
				sCutId = null;
				populateList();
			} else {
				Toast.makeText(mCtx, getString(R.string.no_paste), Toast.LENGTH_LONG).show();
			}
			return true;
		} else
			return false;

	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public class MyDragShadowBuilder extends View.DragShadowBuilder {

		// The drag shadow image, defined as a drawable thing
		private Drawable mShadow = new ColorDrawable(Color.LTGRAY);

		// Defines the constructor for myDragShadowBuilder
		public MyDragShadowBuilder(View v) {

			// Stores the View parameter passed to myDragShadowBuilder.
			super(v);
			// Lets the shadow drawable use the view as its callback.
			mShadow.setCallback(v);

		}

		// Defines a callback that sends the drag shadow dimensions and touch point back to the
		// system.
		@Override
		public void onProvideShadowMetrics(Point size, Point touch) {

			// Defines local variables
			int width, height;

			// Sets the width of the shadow to the width of the original View
			width = getView().getWidth();

			// Sets the height of the shadow to the height of the original View
			height = getView().getHeight();

			// The drag shadow is a ColorDrawable. This sets its dimensions to be the same as the
			// Canvas that the system will provide. As a result, the drag shadow will fill the
			// Canvas.
			mShadow.setBounds(0, 0, width, height);

			// Sets the size parameter's width and height values. These get back to the system
			// through the size parameter.
			size.set(width, height);

			// Puts the touch point at 70% of the width and half the height of the drag shadow
			touch.set((width * 7) / 10, height / 2);

		}

		// Defines a callback that draws the drag shadow in a Canvas that the system constructs
		// from the dimensions passed in onProvideShadowMetrics().
		@Override
		public void onDrawShadow(Canvas canvas) {

			// Draws the ColorDrawable and then the view in the Canvas passed in from the system.
			super.onDrawShadow(canvas);
			mShadow.draw(canvas);

			this.getView().draw(canvas);

		}

	}

	/**
	 * Scrolls by one row while a drag hovers at an edge. Entering the last visible row scrolls
	 * down; entering the first visible row scrolls up, unless it is row 0. With rows 10 to 19 on
	 * screen, entering row 19 scrolls to row 20, and entering row 10 scrolls to row 9. The scroll
	 * is posted so that it runs after the current drag event.
	 */
	public void scrollDrag(final int position) {
		iListPosition = getListView().getFirstVisiblePosition();
		if (position == getListView().getLastVisiblePosition() && position < getListView().getCount()) {
			treeViewAdapter.notifyDataSetChanged();
			iListPosition++;
			getListView().post(new Runnable() {
				public void run() {
					getListView().smoothScrollToPosition(getListView().getLastVisiblePosition() + 1);
					iListPosition++;
				}
			});
		} else if (position == iListPosition && position != 0) {
			treeViewAdapter.notifyDataSetChanged();
			getListView().post(new Runnable() {
				public void run() {
					getListView().smoothScrollToPosition(iListPosition - 1);
					iListPosition--;
				}
			});
		}
	}

	/**
	 * Linear search of mAllTreeNodes by id. It returns null when no task has that id, and each
	 * call costs one pass over all tasks.
	 */
	private TreeNode getNode(String id) {
		TreeNode tNode;

		tNode = null;
		String idStored;

		Iterator<TreeNode> iterator = mAllTreeNodes.iterator();
		while (iterator.hasNext()) {
			tNode = iterator.next();
			idStored = tNode.getId();
			if (idStored.contentEquals(id))
				return tNode;
		}
		return null;
	}

	/**
	 * Toggles a node after first toggling each of its ancestors, recursing through the parent ids
	 * until level 0. Collapsing drops the following rows that have a deeper level. Expanding
	 * inserts the node's direct children right after it, at the parent's level plus one, filtered
	 * by sFilter and bHideCompl and then sorted. The node and each ancestor must be in
	 * mVisibleTreeNodes, because indexOf would return -1 and get would throw.
	 */
	private void testExpand(TreeNode testNd) {
		iListPosition = getListView().getFirstVisiblePosition();
		if (testNd.getLevel() > 0) {
			TreeNode pNode = getNode(testNd.getParent());
			testExpand(pNode);
		}
		int position = mVisibleTreeNodes.indexOf(testNd);

		if (mVisibleTreeNodes.get(position).isExpanded()) {
			mVisibleTreeNodes.get(position).setExpanded(false);

			TreeNode node = mVisibleTreeNodes.get(position);

			List<TreeNode> tobeRemoved = new ArrayList<TreeNode>();

			// Rows after the node with a higher level are its visible descendants, and the first
			// row at the same or a lower level ends the run. After a level-1 node, rows with
			// levels 2, 3, 2, 1 lose the first three.
			for (int i = position + 1, n = mVisibleTreeNodes.size(); i < n; ++i) {
				if (node.getLevel() < mVisibleTreeNodes.get(i).getLevel()) {
					tobeRemoved.add(mVisibleTreeNodes.get(i));

				} else {
					break;
				}
			}

			mVisibleTreeNodes.removeAll(tobeRemoved);

		} else {

			mVisibleTreeNodes.get(position).setExpanded(true);

			int iLevel = mVisibleTreeNodes.get(position).getLevel() + 1;

			List<TreeNode> nodes = new ArrayList<TreeNode>();
			TreeNode tNode;

			Iterator<TreeNode> iterator = mAllTreeNodes.iterator();
			while (iterator.hasNext()) {
				tNode = iterator.next();
				// Children are matched by parent id in the full list, so only direct children are
				// added. Each starts collapsed, and grandchildren appear only when their own
				// parent is opened.
				if (tNode.getParent().equals(mVisibleTreeNodes.get(position).getId())) {
					if (sFilter.length() > 0) {
						if (tNode.getOutlineTitle().toLowerCase().contains(sFilter)) {
							tNode.setLevel(iLevel);
							tNode.setExpanded(false);
							if (!bHideCompl)
								nodes.add(tNode);
							else {
								if (tNode.getPercentDone() < 100)
									nodes.add(tNode);
							}
						}
					} else {
						tNode.setLevel(iLevel);
						tNode.setExpanded(false);
						if (!bHideCompl)
							nodes.add(tNode);
						else {
							if (tNode.getPercentDone() < 100)
								nodes.add(tNode);
						}
					}
				}
			}

			sortList(nodes);

			// Inserting at position+1, position+2 and so on keeps the sorted children in order
			// directly below the parent.
			int offset = 1;
			Iterator<TreeNode> childIterator = nodes.iterator();
			while (childIterator.hasNext()) {
				tNode = childIterator.next();
				mVisibleTreeNodes.add(position + offset, tNode);
				++offset;
			}
		}

		treeViewAdapter.notifyDataSetChanged();
		getListView().setSelection(iListPosition);
	}

	/**
	 * Same toggling as testExpand. It is called after a drop to toggle the target row, and
	 * ancestors go through testExpand.
	 */
	private void expand(TreeNode testNd) {
		iListPosition = getListView().getFirstVisiblePosition();

		if (testNd.getLevel() > 0) {
			TreeNode pNode = getNode(testNd.getParent());
			testExpand(pNode);
		}
		int position = mVisibleTreeNodes.indexOf(testNd);

		if (mVisibleTreeNodes.get(position).isExpanded()) {
			mVisibleTreeNodes.get(position).setExpanded(false);

			TreeNode node = mVisibleTreeNodes.get(position);

			List<TreeNode> tobeRemoved = new ArrayList<TreeNode>();

			for (int i = position + 1, n = mVisibleTreeNodes.size(); i < n; ++i) {
				if (node.getLevel() < mVisibleTreeNodes.get(i).getLevel()) {
					tobeRemoved.add(mVisibleTreeNodes.get(i));
				} else {
					break;
				}
			}

			mVisibleTreeNodes.removeAll(tobeRemoved);

		} else {

			mVisibleTreeNodes.get(position).setExpanded(true);

			int iLevel = mVisibleTreeNodes.get(position).getLevel() + 1;

			List<TreeNode> nodes = new ArrayList<TreeNode>();
			TreeNode tNode;

			Iterator<TreeNode> iterator = mAllTreeNodes.iterator();
			while (iterator.hasNext()) {
				tNode = iterator.next();
				if (tNode.getParent().equals(mVisibleTreeNodes.get(position).getId())) {
					if (sFilter.length() > 0) {
						if (tNode.getOutlineTitle().toLowerCase().contains(sFilter)) {
							tNode.setLevel(iLevel);
							tNode.setExpanded(false);
							if (!bHideCompl)
								nodes.add(tNode);
							else {
								if (tNode.getPercentDone() < 100)
									nodes.add(tNode);
							}
						}

					} else {
						tNode.setLevel(iLevel);
						tNode.setExpanded(false);
						if (!bHideCompl)
							nodes.add(tNode);
						else {
							if (tNode.getPercentDone() < 100)
								nodes.add(tNode);
						}
					}

				}
			}

			sortList(nodes);

			int offset = 1;
			Iterator<TreeNode> childIterator = nodes.iterator();
			while (childIterator.hasNext()) {
				tNode = childIterator.next();
				mVisibleTreeNodes.add(position + offset, tNode);
				++offset;
			}
		}

		treeViewAdapter.notifyDataSetChanged();
		getListView().setSelection(iListPosition);

	}

	/**
	 * Row renderer whose nodeList is the same object as mVisibleTreeNodes, so its count and
	 * positions follow that list. Each bind attaches fresh listeners tied to the row's position,
	 * which stay correct only until the list changes; that is why each change calls
	 * notifyDataSetChanged.
	 */
	private class TreeViewAdapter extends ArrayAdapter<TreeNode> {

		private final LayoutInflater mInflater;
		private final List<TreeNode> nodeList;
		private final Bitmap mIconCollapse;
		private final Bitmap mIconExpand;
		private final Bitmap mGreen;

		public TreeViewAdapter(Context context) {
			super(context, R.layout.outline, mVisibleTreeNodes);
			mInflater = LayoutInflater.from(context);
			nodeList = mVisibleTreeNodes;
			// Dark arrow icons on the white theme, light ones otherwise.
			if (iThemeClr == Color.WHITE) {
				mIconCollapse = BitmapFactory.decodeResource(context.getResources(), R.drawable.navigation_next_item);
				mIconExpand = BitmapFactory.decodeResource(context.getResources(), R.drawable.navigation_expand);
			} else {
				mIconCollapse = BitmapFactory.decodeResource(context.getResources(), R.drawable.navigation_next_light);
				mIconExpand = BitmapFactory.decodeResource(context.getResources(), R.drawable.navigation_expand_light);
			}

			Bitmap image = BitmapFactory.decodeResource(context.getResources(), R.drawable.apply);
			// The done tick is scaled to 60 percent: a 40 by 40 image becomes 24 by 24.
			mGreen = Bitmap.createScaledBitmap(image, (int) (image.getWidth() * 0.6), (int) (image.getHeight() * 0.6), true);
		}

		@Override
		public int getCount() {
			return nodeList.size();
		}

		@Override
		public long getItemId(int position) {
			// The row id is just the position, so ids shift whenever rows are inserted or removed.
			return position;
		}

		/**
		 * Caches a row's child views on the row's tag, so recycled rows skip findViewById.
		 */
		public class ViewHolder {
			TextView text;
			TextView date;
			TextView info;
			ImageView icon;
			ImageView check;
			ImageView drag;
			TextView stdate;
			View toolbar;
		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Keeps child views from taking focus. Each bind also hides the last opened notes
			// panel, since the recycled row may be the one that held it.
			parent.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			if (PreviousToolbar != null)
				PreviousToolbar.setVisibility(View.GONE);

			ViewHolder holder;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.outline, parent, false);

				holder = new ViewHolder();

				if (convertView != null) {
					holder.text = (TextView) convertView.findViewById(R.id.text);
					holder.icon = (ImageView) convertView.findViewById(R.id.icon);
					holder.check = (ImageView) convertView.findViewById(R.id.check);
					holder.date = (TextView) convertView.findViewById(R.id.date);
					holder.stdate = (TextView) convertView.findViewById(R.id.stdate);
					holder.info = (TextView) convertView.findViewById(R.id.info);
					holder.toolbar = (RelativeLayout) convertView.findViewById(R.id.toolbar);
					holder.drag = (ImageView) convertView.findViewById(R.id.drag);

					convertView.setTag(holder);
				}
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final int nodelayer = nodeList.get(position).getLevel();

			// The base text colour and the removal of strike-through come first, because a
			// recycled row may still carry the done look of another task. The checks below then
			// override them.
			if (sTheme.contentEquals("0"))
				holder.text.setTextColor(Color.BLACK);
			else
				holder.text.setTextColor(Color.WHITE);
			holder.text.setPaintFlags(holder.text.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
			holder.text.setText(nodeList.get(position).getOutlineTitle());
			// search highlight
			if (!sSearch.contentEquals("") && nodeList.get(position).getOutlineTitle().toLowerCase().contains(sSearch.toLowerCase())) {
				if (convertView != null)
					convertView.setBackgroundColor(getResources().getColor(R.color.yellow));
				holder.text.setTextColor(Color.BLACK);
			} else {
				if (convertView != null)
					convertView.setBackgroundColor(Color.TRANSPARENT);
			}

			String prio = nodeList.get(position).getPriority();// priority
			if (prio != null && prio.length() > 0) {
				// A stored priority has to be a whole number. Above 7 the title turns orange,
				// below 3 grey, and 3 to 7 keep the base colour.
				if (Integer.parseInt(prio) > 7)
					holder.text.setTextColor(Color.parseColor("#FC7822"));
				else if (Integer.parseInt(prio) < 3)
					holder.text.setTextColor(Color.GRAY);
			}

			final String iconClrStored = nodeList.get(position).getIconColor();

			// Indent grows by 20 pixels per level: level 0 gets 0 and level 2 gets 40.
			holder.icon.setPadding((nodelayer + 1) * 20 - 20, holder.icon.getPaddingTop(), 0, holder.icon.getPaddingBottom());
			holder.icon.setVisibility(View.VISIBLE);

			// Parents show the collapse or the expand arrow by state. Leaves keep an invisible
			// arrow, so their text lines up with parents at the same level. Flat mode removes the
			// arrow together with its space.
			if (nodeList.get(position).isMhasChild() && !nodeList.get(position).isExpanded())
				holder.icon.setImageBitmap(mIconCollapse);
			else if (nodeList.get(position).isMhasChild() && nodeList.get(position).isExpanded())
				holder.icon.setImageBitmap(mIconExpand);
			else if (!nodeList.get(position).isMhasChild()) {
				holder.icon.setImageBitmap(mIconCollapse);
				holder.icon.setVisibility(View.INVISIBLE);
			}
			if (flatList)
				holder.icon.setVisibility(View.GONE);

			int valueColor = 0;
			// "green" marks a finished task: tick image and green struck-through title. Each other
			// known colour name sets the fill of the round check button and the title colour; an
			// unknown name leaves valueColor at 0.
			if (iconClrStored.contentEquals("green")) {
				valueColor = Color.parseColor("#388E3C");
				holder.check.setBackgroundResource(0);
				holder.text.setPaintFlags(holder.text.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				holder.text.setTextColor(valueColor);
				holder.check.setImageBitmap(mGreen);
			} else {
				if (iconClrStored.contentEquals("grey"))
					valueColor = Color.DKGRAY;
				else if (iconClrStored.contentEquals("purple"))
					valueColor = Color.MAGENTA;
				else if (iconClrStored.contentEquals("blue")) {
					valueColor = getResources().getColor(R.color.bluelight);
					holder.text.setTextColor(Color.BLACK);
				} else if (iconClrStored.contentEquals("orange"))
					valueColor = Color.argb(255, 247, 127, 0);
				else if (iconClrStored.contentEquals("red"))
					valueColor = Color.RED;

				if (iconClrStored.contentEquals("grey"))
					holder.text.setTextColor(Color.DKGRAY);
				else if (iconClrStored.contentEquals("purple"))
					holder.text.setTextColor(Color.MAGENTA);
				else if (iconClrStored.contentEquals("blue"))
					holder.text.setTextColor(Color.BLACK);
				else if (iconClrStored.contentEquals("orange"))
					holder.text.setTextColor(valueColor);
				else if (iconClrStored.contentEquals("red"))
					holder.text.setTextColor(Color.RED);
			}

			// For unfinished tasks the check button is an oval that blends from the status colour
			// at the bottom to white, with a grey rim. When valueColor is 0 the bottom end is
			// transparent.
			GradientDrawable gradStartDate = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] { valueColor, Color.WHITE });

			if (!iconClrStored.contentEquals("green")) {
				gradStartDate.setShape(GradientDrawable.OVAL);
				gradStartDate.setStroke(3, getResources().getColor(R.color.grey6));
				gradStartDate.setGradientCenter(0f, 0.1f);
				gradStartDate.setGradientRadius(180f);
				holder.check.setImageResource(0);
				holder.check.setImageDrawable(gradStartDate);
			}

			// Captured when the row is bound; the check button toggles from this value, not from
			// the node's value at the time of the click.
			int percentage = nodeList.get(position).getPercentDone();// percentage

			// Builds the info line from the fields named in sFields. Priority 5, category Home,
			// status open and 40 percent give "*5 [Home](open) 40%".
			StringBuilder buffer = new StringBuilder();
			if (sFields.contains(getString(R.string.priority)) && nodeList.get(position).getPriority() != null && !nodeList.get(position).getPriority().contentEquals("")) {
				buffer.append("*");
				buffer.append(nodeList.get(position).getPriority());
				buffer.append(" ");
			}
			if (sFields.contains(getString(R.string.category)) && nodeList.get(position).getCat() != null && !nodeList.get(position).getCat().contentEquals("")) {
				buffer.append("[");
				buffer.append(nodeList.get(position).getCat());
				buffer.append("]");
			}

			if (sFields.contains(getString(R.string.status)) && nodeList.get(position).getStatus() != null && !nodeList.get(position).getStatus().contentEquals("")) {
				buffer.append("(");
				buffer.append(nodeList.get(position).getStatus());
				buffer.append(")");
			}
			if (sFields.contains(getString(R.string.percDone))) {
				buffer.append(" ");
				buffer.append(nodeList.get(position).getPercentDone());
				buffer.append("%");
			}

			holder.info.setText(buffer.toString());
			holder.date.setText("");

			// Dates are stored in sdf's fixed pattern and shown in the device's date format.
			DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(hgTaskList.this);
			TimeZone tz = TimeZone.getDefault();
			dateFormat.setTimeZone(tz);

			Date fDueDate = null;
			try {
				if (nodeList.get(position).getComplDueDate() != null) {
					// An empty due date, or one equal to the R.string.date placeholder, shows
					// nothing. A string that fails to parse is logged, and the field stays blank
					// from the reset above.
					if (nodeList.get(position).getComplDueDate().length() > 0 && !nodeList.get(position).getComplDueDate().contentEquals(getString(R.string.date))) {
						fDueDate = sdf.parse(nodeList.get(position).getComplDueDate());
						holder.date.setText(dateFormat.format(fDueDate.getTime()));
					} else
						holder.date.setText("");
				} else
					holder.date.setText("");
			} catch (ParseException e) {
				e.printStackTrace();
			}
			holder.stdate.setText("");
			try {
				if (nodeList.get(position).getStartDate() != null) {
					// A start date is parsed only when it is longer than five characters; shorter
					// text, null or the placeholder leave the field blank.
					if (nodeList.get(position).getStartDate().length() > 5 && !nodeList.get(position).getStartDate().contentEquals(getString(R.string.date))) {
						fDueDate = sdf.parse(nodeList.get(position).getStartDate());
						holder.stdate.setText(dateFormat.format(fDueDate.getTime()));
					} else
						holder.stdate.setText("");
				} else
					holder.stdate.setText("");
			} catch (ParseException e) {
				e.printStackTrace();
			}

			// Drag and drop needs API 11, so older devices hide the handle.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
				holder.drag.setVisibility(View.INVISIBLE);
			else {
				holder.drag.setOnTouchListener(new View.OnTouchListener() {
					@TargetApi(Build.VERSION_CODES.HONEYCOMB)
					@Override
					public boolean onTouch(View v, MotionEvent event) {

						// Touch-down on the handle records the task as the one to move and starts
						// a system drag with its id as plain text, which dragStarted requires.
						// getChildAt counts only on-screen children, so the first visible position
						// is subtracted: row 25 with row 20 at the top is child 5.
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							sCutId = nodeList.get(position).getId();
							ClipData dragData = ClipData.newPlainText("id", sCutId);

							iListPosition = getListView().getFirstVisiblePosition();
							View pressedView = getListView().getChildAt(position - iListPosition);
							View.DragShadowBuilder myShadow = new MyDragShadowBuilder(pressedView);
							pressedView.setBackgroundColor(getResources().getColor(R.color.selectColor));

							pressedView.startDrag(dragData, myShadow, pressedView, 0);
						}
						return true;
					}
				});
			}

			// Tapping the title or the info line opens the editor for that task; the row stays
			// tinted until the list redraws.
			holder.text.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					iListPosition = getListView().getFirstVisiblePosition();
					View pressedView = getListView().getChildAt(position - iListPosition);
					pressedView.setBackgroundColor(getResources().getColor(R.color.selectColor));
					String id = mVisibleTreeNodes.get(position).getId();
					Intent i = new Intent(hgTaskList.this, ItemEdit.class);
					i.putExtra("type", "edit");
					i.putExtra("id", id);
					i.putExtra("position", position);
					startActivityForResult(i, ACTIVITY_EDIT);
				}
			});
			holder.info.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					iListPosition = getListView().getFirstVisiblePosition();
					View pressedView = getListView().getChildAt(position - iListPosition);
					pressedView.setBackgroundColor(getResources().getColor(R.color.selectColor));
					String id = mVisibleTreeNodes.get(position).getId();
					Intent i = new Intent(hgTaskList.this, ItemEdit.class);
					i.putExtra("type", "edit");
					i.putExtra("id", id);
					i.putExtra("position", position);
					startActivityForResult(i, ACTIVITY_EDIT);
				}
			});

			// The check button flips completion: a task at 0 percent goes to 100, and any other
			// value, for example 40, goes to 0.
			holder.check.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					changes++;
					iListPosition = getListView().getFirstVisiblePosition();

					int percToStore;
					if (percentage == 0) {
						percToStore = 100;
					} else
						percToStore = 0;

					nodeList.get(position).setPercentDone(percToStore);

					String id = nodeList.get(position).getId();
					if (id != null) {
						Recurrence recur = XmlFile.getRecurrence(id);

						// Completing a recurring task hands it to XmlFile.complRecurReuse and
						// gives it a colour from its dates instead of green. An empty recurrence
						// unit counts as no recurrence.
						if (recur != null && percToStore == 100 && recur.getUnit().length() > 0) {

							try {
								XmlFile.complRecurReuse(id, recur);
							} catch (Exception e) {
								e.printStackTrace();
								Toast.makeText(mCtx, "Please email me with information about this error: complRecurReuse " + e.toString(), Toast.LENGTH_LONG).show();
							}

							String iconColor = XmlFile.getIconClr(nodeList.get(position).getStartDate(), nodeList.get(position).getActualStartDate(),
									nodeList.get(position).getComplDueDate());
							nodeList.get(position).setIconColor(iconColor);

						} else {

							// Without recurrence the new percentage goes into the document.
							// Finishing a task also looks up a stored alarm for this file and task
							// and cancels it.
							XmlFile.chkAttr(nodeList.get(position).getId(), percToStore);
							if (percToStore == 100) {
								nodeList.get(position).setIconColor("green");
								Data myDB = new Data(mCtx);
								myDB.open();

								// Alarms are keyed by the file's absolute path and the task id.
								// Only the first match is removed, both from the database and from
								// AlarmManager.
								Cursor getData = myDB.fetchAlarm(new File(DATABASE_DIR, DATABASE_NAME).getAbsolutePath(), nodeList.get(position).getId());
								if (getData.getCount() > 0) {
									getData.moveToFirst();
									Long alarmid = getData.getLong(getData.getColumnIndexOrThrow("_id"));
									myDB.deleteAlarm(alarmid);

									// AlarmManager.cancel finds alarms whose PendingIntent matches
									// by component and request code, here the alarm id cast to
									// int.
									Intent intent = new Intent(hgTaskList.this, OnAlarmReceiver.class);
									intent.putExtra("alarmId", alarmid);
									intent.putExtra("cancel", "true");
									int iAlarmId = alarmid.intValue();
									PendingIntent sender = PendingIntent.getBroadcast(hgTaskList.this, iAlarmId, intent, 0);

									AlarmManager am = (AlarmManager) hgTaskList.this.getSystemService(ALARM_SERVICE);
									am.cancel(sender);
								}
								getData.close();
								myDB.close();
							} else {
								String iconColor = XmlFile.getIconClr(nodeList.get(position).getStartDate(), nodeList.get(position).getActualStartDate(),
										nodeList.get(position).getComplDueDate());
								nodeList.get(position).setIconColor(iconColor);
							}

						}
					}

					// A child is resorted among its siblings under its parent in place. A
					// top-level change rebuilds the collapsed top level, so open branches close.
					if (nodeList.get(position).getLevel() > 0)
						sortlist(nodeList.get(position).getParent());
					else
						collapseNodes();

					treeViewAdapter.notifyDataSetChanged();
					getListView().setSelection(iListPosition);

				}
			});

			// An arrow tap toggles this row only, with the same collapse and insert rules as
			// testExpand, and leaves the ancestors untouched.
			holder.icon.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					iListPosition = getListView().getFirstVisiblePosition();
					if (mVisibleTreeNodes.get(position).isExpanded()) {
						mVisibleTreeNodes.get(position).setExpanded(false);

						TreeNode node = mVisibleTreeNodes.get(position);

						List<TreeNode> tobeRemoved = new ArrayList<TreeNode>();

						for (int i = position + 1, n = mVisibleTreeNodes.size(); i < n; ++i) {
							if (node.getLevel() < mVisibleTreeNodes.get(i).getLevel()) {
								tobeRemoved.add(mVisibleTreeNodes.get(i));
							} else {
								break;
							}
						}

						mVisibleTreeNodes.removeAll(tobeRemoved);

					} else {
						mVisibleTreeNodes.get(position).setExpanded(true);

						int level = mVisibleTreeNodes.get(position).getLevel() + 1;

						List<TreeNode> nodes = new ArrayList<TreeNode>();
						TreeNode tNode;

						Iterator<TreeNode> iterator = mAllTreeNodes.iterator();
						while (iterator.hasNext()) {
							tNode = iterator.next();
							if (tNode.getParent().equals(mVisibleTreeNodes.get(position).getId())) {
								if (sFilter.length() > 0) {
									if (tNode.getOutlineTitle().toLowerCase().contains(sFilter)) {
										tNode.setLevel(level);
										tNode.setExpanded(false);
										if (!bHideCompl)
											nodes.add(tNode);
										else {
											if (tNode.getPercentDone() < 100)
												nodes.add(tNode);
										}
									}

								} else {

									tNode.setLevel(level);
									tNode.setExpanded(false);
									if (!bHideCompl)
										nodes.add(tNode);
									else {
										if (tNode.getPercentDone() < 100)
											nodes.add(tNode);
									}

								}
							}
						}
						sortList(nodes);
						int offset = 1;
						Iterator<TreeNode> childIterator = nodes.iterator();
						while (childIterator.hasNext()) {
							tNode = childIterator.next();
							mVisibleTreeNodes.add(position + offset, tNode);
							++offset;
						}
					}
					treeViewAdapter.notifyDataSetChanged();
					getListView().setSelection(iListPosition);
				}
			});

			// Each bind starts with the notes panel hidden; toggle_notes opens it, and tapping the
			// open panel closes it again.
			holder.toolbar.setVisibility(View.GONE);
			holder.toolbar.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					holder.toolbar.setVisibility(View.GONE);
					treeViewAdapter.notifyDataSetChanged();
				}
			});
			// A one-element array so the drag listener can write the drop type on ENTERED and
			// LOCATION and read it on DROP.
			final int[] iDropType = new int[] { 0 };

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
				holder.drag.setVisibility(View.INVISIBLE);
			else {
				// Each row is a drop target. Over the right 30 percent of a row the row turns blue
				// and the drop type is 1. Elsewhere the row gets a border and type 0, or 2 if the
				// row is expanded. For a 400-pixel row, x above 280 means type 1.
				if (convertView != null) {
					convertView.setOnDragListener(new View.OnDragListener() {

						@TargetApi(Build.VERSION_CODES.HONEYCOMB)
						@Override
						public boolean onDrag(View v, DragEvent event) {
							String idDrop;
							switch (event.getAction()) {
							case DragEvent.ACTION_DRAG_STARTED:
								return dragStarted(v, event);

							case DragEvent.ACTION_DRAG_ENTERED:
								// Entering a row may scroll the list at its edges; the case then
								// runs on into LOCATION to pick the drop type.
								scrollDrag(position);
								// ENTERED gives x as 0; LOCATION gives the pointer's x as it moves.
							case DragEvent.ACTION_DRAG_LOCATION:
								if (event.getX() > v.getWidth() * 0.7) {
									v.setBackgroundColor(getResources().getColor(R.color.bluelight));
									iDropType[0] = 1;
								} else {
									iDropType[0] = 0;
									v.setBackgroundDrawable(getResources().getDrawable(R.drawable.border));

									if (nodeList.get(position).isExpanded())
										iDropType[0] = 2;
								}
								break;

							case DragEvent.ACTION_DRAG_EXITED:
								v.setBackgroundColor(Color.TRANSPARENT);
								break;

							case DragEvent.ACTION_DROP:
								idDrop = nodeList.get(position).getId();
								return dropReceived(getListView(), event, position, iDropType[0], idDrop);

							case DragEvent.ACTION_DRAG_ENDED:
								return dragEnded(v, event);
							default:
								break;
							}
							return false;
						}
					});
				} else
					holder.drag.setVisibility(View.INVISIBLE);
			}

			return convertView;
		}

	}

	/**
	 * Accepts the end of every drag.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private boolean dragEnded(View v, DragEvent event) {

		return true;
	}

	/**
	 * Build the context menu for a long tap.
	 * 
	 * @see android.app.Activity#onCreateContextMenu(android.view.ContextMenu, android.view.View, android.view.ContextMenu.ContextMenuInfo)
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Long-press items for the pressed row. onMenuItemSelected reads the row from the
		// AdapterContextMenuInfo attached to the chosen item.
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.add(0, EDIT_ID, 0, R.string.edit);
		menu.add(0, ADD_ID, 0, R.string.addNode);
		menu.add(0, ADDCHILD_ID, 0, R.string.addChild);
		menu.add(0, DELETE_ID, 0, R.string.deleteNode);
		menu.add(0, COPY_ID, 0, "Copy Task");
		menu.add(0, CUT_ID, 0, R.string.cut);
		menu.add(0, PASTE_ID, 0, R.string.paste);
		menu.add(0, PASTEROOT_ID, 0, R.string.pasteroot);
		menu.add(0, ADDTOCAL, 0, "Add to Calendar");
	}

	/**
	 * Popup used instead of the options menu on API 11 and up, with the same state-dependent
	 * labels. Its item handler largely mirrors onMenuItemSelected.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void buildMenu(View v) {
		PopupMenu popup = new PopupMenu(hgTaskList.this, v);

		final String title;
		if (bHideCompl)
			title = getString(R.string.show_done);
		else
			title = getString(R.string.hide_done);

		// A one-element array, so the anonymous listener below can assign to it.
		final String[] subTitle = new String[1];
		if (sSearch.length() > 0)
			subTitle[0] = getString(R.string.clearSearch);
		else
			subTitle[0] = getString(R.string.search);

		SubMenu filter = popup.getMenu().addSubMenu(R.string.filter);
		filter.add(0, FILTER_TITLE_ID, 0, getString(R.string.title));
		filter.add(0, FILTER_PRIORITY_ID, 0, getString(R.string.priority));
		filter.add(0, FILTER_CATEGORY_ID, 0, getString(R.string.category));
		filter.add(0, FILTER_TODAY_ID, 0, getString(R.string.dueToday));
		filter.add(0, FILTER_CLEAR_ID, 0, getString(R.string.clear));

		popup.getMenu().add(0, SEARCH_ID, 0, subTitle[0]);
		popup.getMenu().add(0, HIDE_ID, 0, title);
		popup.getMenu().add(0, FLATLIST_ID, 0, "Flat List / Treeview");
		// Kept, so the flat-list toggle can hide the item.
		expandMenu = popup.getMenu().add(0, EXPAND_ID, 0, "Expand/Collapse All");
		popup.getMenu().add(0, SHARE_ID, 0, R.string.share);
		popup.getMenu().add(0, WIDGETMINTXT_ID, 0, R.string.minText);
		popup.getMenu().add(0, WIDGETZOOPER_ID, 0, "Zooper Widget");
		popup.getMenu().add(0, BACKUP_ID, 0, R.string.backupDB);
		popup.getMenu().add(0, SETTINGS_ID, 0, R.string.settings);
		popup.getMenu().add(0, INFO_ID, 0, R.string.help);
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				AdapterView.AdapterContextMenuInfo info;
				Intent i;
				String id;
				switch (item.getItemId()) {
				case EDIT_ID:
					info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
					i = new Intent(mCtx, ItemEdit.class);
					i.putExtra("type", "edit");
					if (info != null) {
						i.putExtra("id", mVisibleTreeNodes.get(info.position).getId());
						i.putExtra("position", info.position);
						startActivityForResult(i, ACTIVITY_EDIT);
					}
					return true;
				case COPY_ID:
					info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
					if (info != null) {
						// Copy and cut refuse tasks that have subtasks. Otherwise they only record
						// the id and the mode for a later paste.
						if (mVisibleTreeNodes.get(info.position).isMhasChild()) {
							AlertDialog.Builder alert = new AlertDialog.Builder(hgTaskList.this);
							alert.setTitle(getString(R.string.info));
							alert.setMessage("Task has subtasks and cannot be copied.");
							alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {}
							});
							alert.show();
						} else {
							sCutId = mVisibleTreeNodes.get(info.position).getId();
							sCopycut = "copy";
						}
					}
					return true;
				case ADD_ID:
					i = new Intent(mCtx, ItemEdit.class);
					i.putExtra("type", "newParent");
					startActivityForResult(i, ACTIVITY_CREATE);
					return true;
				case ADDCHILD_ID:
					info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
					i = new Intent(mCtx, ItemEdit.class);
					if (info != null) {
						id = mVisibleTreeNodes.get(info.position).getId();
						i.putExtra("parent", id);
						i.putExtra("type", "newChild");
						i.putExtra("position", info.position);
						startActivityForResult(i, ACTIVITY_CREATE);
					}
					return true;
				case DELETE_ID:
					info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
					if (info != null) {
						id = mVisibleTreeNodes.get(info.position).getId();
						if (mVisibleTreeNodes.get(info.position).isMhasChild()) {
							AlertDialog.Builder alert = new AlertDialog.Builder(hgTaskList.this);
							alert.setTitle(getString(R.string.info));
							alert.setMessage(getString(R.string.has_childnodes));
							alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {}
							});
							alert.show();
						} else {
							// Delete is refused for tasks with subtasks. Otherwise the node is
							// removed from the document, the tasks are reread and the visible rows
							// resorted.
							XmlFile.deleteNode(id);

							try {
								XmlFile.readDom(DATABASE_DIR, DATABASE_NAME);
							} catch (ParseException e) {
								e.printStackTrace();
							}
							sortList(mVisibleTreeNodes);
							treeViewAdapter.notifyDataSetChanged();
							changes++;
						}
					}
					return true;
				case ADDTOCAL:
					final int version = Build.VERSION.SDK_INT;
					info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

					long start = 0;
					long complDueDate = 0;
					String description = "";

					// Pending edits are saved first. A missing date becomes the current time; a
					// date that fails to parse stays 0, and the intent below uses the other time
					// in its place.
					if (info != null) {
						if (changes > 0) {
							if (DATABASE_NAME != null && DATABASE_DIR != null)
								XmlFile.saveDoc(DATABASE_DIR, DATABASE_NAME);
							else
								Toast.makeText(mCtx, "File couldn't be saved.", Toast.LENGTH_LONG).show();
						}

						try {
							if (mVisibleTreeNodes.get(info.position).getStartDate() != null && mVisibleTreeNodes.get(info.position).getStartDate().length() > 0)
								start = sdf.parse(mVisibleTreeNodes.get(info.position).getStartDate()).getTime();
							else
								start = new Date().getTime();

						} catch (ParseException e) {
							e.printStackTrace();
						}

						try {
							if (mVisibleTreeNodes.get(info.position).getComplDueDate() != null && mVisibleTreeNodes.get(info.position).getComplDueDate().length() > 0)
								complDueDate = sdf.parse(mVisibleTreeNodes.get(info.position).getComplDueDate()).getTime();
							else
								complDueDate = new Date().getTime();

						} catch (ParseException e) {
							e.printStackTrace();
						}

					}
					// CalendarContract arrived in API 14, so older devices get the plain
					// event-edit intent. Its extras match the newer path except for access level
					// and time zone.
					if (version < 14) {

						Intent intentJB = new Intent(Intent.ACTION_EDIT);
						intentJB.setType("vnd.android.cursor.item/event");
						if (info != null)
							intentJB.putExtra("title", mVisibleTreeNodes.get(info.position).getOutlineTitle());

						if (complDueDate > 0)
							intentJB.putExtra("endTime", complDueDate);
						else
							intentJB.putExtra("endTime", start);

						if (start > 0)
							intentJB.putExtra("beginTime", start);
						else
							intentJB.putExtra("beginTime", complDueDate);

						try {
							if (info != null) {
								description = XmlFile.getNotes(mVisibleTreeNodes.get(info.position).getId());
								intentJB.putExtra("description", description);
							}
						} catch (Exception e) {e.printStackTrace();}

						// If no app takes the intent, the exception is caught. This path then
						// returns false, while the newer one returns true.
						try {
							startActivity(intentJB);
						} catch (Exception e) {
							return false;
						}
						return true;
					} else {

						Intent intent = new Intent(Intent.ACTION_EDIT);
						intent.setType("vnd.android.cursor.item/event");
						if (info != null) {
							intent.putExtra("title", mVisibleTreeNodes.get(info.position).getOutlineTitle());
							intent.putExtra("accessLevel", 2);
							String timeZone = TimeZone.getDefault().getID();
							intent.putExtra("eventTimezone", timeZone);

							if (start > 0)
								intent.putExtra("beginTime", start);
							else
								intent.putExtra("beginTime", complDueDate);

							if (complDueDate > 0)
								intent.putExtra("endTime", complDueDate);
							else
								intent.putExtra("endTime", start);

							try {
								description = XmlFile.getNotes(mVisibleTreeNodes.get(info.position).getId());
								intent.putExtra("description", description);
							} catch (Exception e) {e.printStackTrace();}
						}

						try {
							startActivity(intent);
						} catch (Exception e) {}
						return true;
					}

				case CUT_ID:
					info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
					if (info != null) {
						if (mVisibleTreeNodes.get(info.position).isMhasChild()) {
							AlertDialog.Builder alert = new AlertDialog.Builder(hgTaskList.this);
							alert.setTitle(getString(R.string.info));
							alert.setMessage(getString(R.string.has_childnodes_delete));
							alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {}
							});
							alert.show();
						} else {
							sCutId = mVisibleTreeNodes.get(info.position).getId();
							sCopycut = "cut";
						}
					}
					return true;
				case PASTE_ID:
					// Paste passes the mode, the picked id and the target row's id to
					// XmlFile.pasteTask, then clears the pick, so a second paste shows the
					// no-paste toast.
					if (sCutId != null) {
						info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
						if (info != null) {
							String target = mVisibleTreeNodes.get(info.position).getId();
							XmlFile.pasteTask(sCopycut, sCutId, target);
							sCutId = null;
							try {
								XmlFile.readDom(DATABASE_DIR, DATABASE_NAME);
							} catch (ParseException e) {
								e.printStackTrace();
							}
							sortList(mVisibleTreeNodes);
							treeViewAdapter.notifyDataSetChanged();
							changes++;
						}
					} else {
						Toast.makeText(mCtx, getString(R.string.no_paste), Toast.LENGTH_LONG).show();
					}
					return true;
				case PASTEROOT_ID:
					if (sCutId != null) {
						info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
						if (info != null) {
							// "0" is the parent id used for the top level; the widget exporters
							// below also compare parent ids with "0" to find top-level tasks.
							XmlFile.pasteTask(sCopycut, sCutId, "0");
							sCutId = null;
							try {
								XmlFile.readDom(DATABASE_DIR, DATABASE_NAME);
							} catch (ParseException e) {
								e.printStackTrace();
							}
							sortList(mVisibleTreeNodes);
							treeViewAdapter.notifyDataSetChanged();
							changes++;
						}
					} else {
						Toast.makeText(mCtx, getString(R.string.no_paste), Toast.LENGTH_LONG).show();
					}
					return true;
				case INFO_ID:
					Utilities.buildAlert(hgTaskList.this, Html.fromHtml(getString(R.string.helplist)));
					return true;
				case SETTINGS_ID:
					Intent intent = new Intent(getBaseContext(), Preferences.class);
					startActivityForResult(intent, 6);
					return true;
				case SEARCH_ID:
					try {
						// The item title decides the action: when it reads Clear Search the
						// highlight is removed, otherwise the search dialog opens and the label
						// flips.
						if (item.getTitle().toString().contentEquals(getString(R.string.clearSearch))) {
							item.setTitle(getString(R.string.search));
							sSearch = "";
							treeViewAdapter.notifyDataSetChanged();
						} else {
							item.setTitle(getString(R.string.clearSearch));
							searchDialog();
							treeViewAdapter.notifyDataSetChanged();
						}
					} catch (Exception e) {
						Toast.makeText(mCtx, "Error doing search " + e.toString(), Toast.LENGTH_LONG).show();
					}

					return true;
				case BACKUP_ID:
					// Forces a backup for this one save, then restores the user's setting.
					boolean bTemp = bKeepBackup;
					bKeepBackup = true;
					XmlFile.saveDoc(DATABASE_DIR, DATABASE_NAME);
					bKeepBackup = bTemp;
					return true;
				case FILTER_CATEGORY_ID:
					filtered = "cat";
					filterDialog("category");
					return true;
				case FILTER_PRIORITY_ID:
					filtered = "prio";
					sSearch = "";
					subTitle[0] = getString(R.string.search);
					filterDialog("priority");
					return true;
				case FILTER_TITLE_ID:
					filtered = "title";
					sSearch = "";
					subTitle[0] = getString(R.string.search);
					filterDialog("title");
					return true;
				// Clearing drops the filter text and rebuilds the rows from mAllTreeNodes.
				case FILTER_CLEAR_ID:
					filtered = "no";
					sFilter = "";
					populateList();
					return true;
				case WIDGET_ID:
					info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
					if (info != null) {
						id = mVisibleTreeNodes.get(info.position).getId();
						minimalisticText(info.position, id);
					}
					return true;
				case WIDGETZOOPER_ID:
					zooperWidget(0, null);
					return true;
				case WIDGETMINTXT_ID:
					minimalisticText(0, null);
					return true;
				case SHARE_ID:
					// Shares the open file itself as a stream through the system chooser.
					Intent share = new Intent(Intent.ACTION_SEND);
					File file = new File(DATABASE_DIR, DATABASE_NAME);
					share.setType("text/tsk");
					Uri fileuri = Uri.fromFile(file);
					share.putExtra(Intent.EXTRA_STREAM, fileuri);
					startActivity(Intent.createChooser(share, getText(R.string.share)));
					return true;
				case HIDE_ID:
					// The label shows the state. When it offers to hide done tasks, choosing it
					// hides them and the label switches to show, and the reverse.
					if (item.getTitle().toString().contentEquals(getString(R.string.hide_done))) {
						item.setTitle(getString(R.string.show_done));
						bHideCompl = true;
					} else {
						item.setTitle(getString(R.string.hide_done));
						bHideCompl = false;
					}
					populateList();

					return true;
				// Flat mode hides the Expand/Collapse item, and tree mode shows it again.
				case FLATLIST_ID:
					if (!flatList) {
						flatList = true;
						expandMenu.setVisible(false);
					} else {
						flatList = false;
						expandMenu.setVisible(true);
					}
					// As in the options-menu path, the rows are rebuilt in the new mode.
					invalidateOptionsMenu();
					populateList();
					return true;

				case FILTER_TODAY_ID:
					filtered = "today";
					filterListToday();
					return true;

				case EXPAND_ID:
					// Toggles expand-all without retitling the item.
					expanded = !expanded;

					populateList();

					return true;

				}
				return true;
			}
		});

		popup.show();

	}

	/**
	 * Parses the file into a DOM and then loads the tasks through readDom. A failure at either
	 * step shows a toast and calls finish, which only schedules the close, so the method still
	 * returns normally. If no document was produced and no tasks are loaded, a hint about the
	 * file's save format is shown.
	 */
	private void readList() {
		Document doc = null;
		try {
			doc = XmlFile.createDomDoc(DATABASE_DIR, DATABASE_NAME);
		} catch (Exception e1) {
			Toast.makeText(mCtx, "Error parsing file to dom " + e1.toString(), Toast.LENGTH_LONG).show();
			e1.printStackTrace();

			finish();
		}
		if (doc != null) {
			try {
				XmlFile.readDom(DATABASE_DIR, DATABASE_NAME);
			} catch (Exception e1) {
				Toast.makeText(this, "This might not be a proper Task Coach file.\n Error reading dom " + e1.toString(), Toast.LENGTH_LONG).show();
				e1.printStackTrace();
				finish();
			}
		}
		// if not reading correctly
		else if (mAllTreeNodes.size() == 0) {

			new AlertDialog.Builder(this).setMessage("If file is not read correctly, make sure the desktop file has been saved as TaskList and not as Unicode TaskList, or that both have been saved in"
					+ "the same format." + "(1)").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			}).show();

		}
	}

	/**
	 * Classic options menu, used on devices below API 11. Its labels reflect the state at the
	 * moment the menu is created.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		String title;
		if (bHideCompl)
			title = getString(R.string.show_done);
		else
			title = getString(R.string.hide_done);

		String subTitle = "";
		if (sSearch.length() > 0)
			subTitle = getString(R.string.clearSearch);
		else
			subTitle = getString(R.string.search);

		SubMenu filter = menu.addSubMenu(R.string.filter);

		filter.add(0, FILTER_TITLE_ID, 0, getString(R.string.title));
		filter.add(0, FILTER_PRIORITY_ID, 0, getString(R.string.priority));
		filter.add(0, FILTER_CATEGORY_ID, 0, getString(R.string.category));
		filter.add(0, FILTER_TODAY_ID, 0, getString(R.string.dueToday));
		filter.add(0, FILTER_CLEAR_ID, 0, getString(R.string.clear));

		menu.add(0, SEARCH_ID, 0, subTitle);
		menu.add(0, HIDE_ID, 0, title);
		menu.add(0, FLATLIST_ID, 0, getString(R.string.flatList));
		expandMenu = menu.add(0, EXPAND_ID, 0, getString(R.string.expand));
		menu.add(0, SHARE_ID, 0, R.string.share);
		menu.add(0, WIDGETMINTXT_ID, 0, R.string.minText);
		menu.add(0, WIDGETZOOPER_ID, 0, "Zooper Widget");
		menu.add(0, BACKUP_ID, 0, R.string.backupDB);
		menu.add(0, SETTINGS_ID, 0, R.string.settings);
		menu.add(0, INFO_ID, 0, getString(R.string.help));
		return true;
	}

	/**
	 * Handles items from both the context menu and the options menu. It first records the scroll
	 * position and closes any notes panel, so each action keeps the list's place.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		AdapterView.AdapterContextMenuInfo info;
		iListPosition = getListView().getFirstVisiblePosition();
		if (PreviousToolbar != null) {
			PreviousToolbar.setVisibility(View.GONE);
			((View) PreviousToolbar.getParent()).setBackgroundColor(Color.TRANSPARENT);
		}
		Intent i;
		String id;
		switch (item.getItemId()) {
		case ADD_ID:
			i = new Intent(this, ItemEdit.class);
			i.putExtra("type", "newParent");
			startActivityForResult(i, ACTIVITY_CREATE);
			return true;
		case ADDCHILD_ID:
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			i = new Intent(mCtx, ItemEdit.class);
			if (info != null) {
				id = mVisibleTreeNodes.get(info.position).getId();
				i.putExtra("parent", id);
				i.putExtra("type", "newChild");
				i.putExtra("position", info.position);
				startActivityForResult(i, ACTIVITY_CREATE);
			}
			return true;
		case EDIT_ID:
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			i = new Intent(this, ItemEdit.class);
			i.putExtra("type", "edit");
			if (info != null) {
				i.putExtra("id", mVisibleTreeNodes.get(info.position).getId());
				i.putExtra("position", info.position);
				startActivityForResult(i, ACTIVITY_EDIT);
			}
			return true;
		case DELETE_ID:
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			if (info != null) {
				id = mVisibleTreeNodes.get(info.position).getId();
				if (mVisibleTreeNodes.get(info.position).isMhasChild()) {
					AlertDialog.Builder alert = new AlertDialog.Builder(this);
					alert.setTitle(getString(R.string.info));
					alert.setMessage(getString(R.string.has_childnodes));
					alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {}
					});
					alert.show();
				} else {
					XmlFile.deleteNode(id);

					try {
						XmlFile.readDom(DATABASE_DIR, DATABASE_NAME);
					} catch (ParseException e) {
						e.printStackTrace();
					}
					sortList(mVisibleTreeNodes);
					treeViewAdapter.notifyDataSetChanged();
					changes++;
				}
			}
			return true;
		case CUT_ID:
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			if (info != null) {
				if (mVisibleTreeNodes.get(info.position).isMhasChild()) {
					AlertDialog.Builder alert = new AlertDialog.Builder(this);
					alert.setTitle(getString(R.string.info));
					alert.setMessage(getString(R.string.has_childnodes_delete));
					alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {}
					});
					alert.show();
				} else {
					sCutId = mVisibleTreeNodes.get(info.position).getId();
					sCopycut = "cut";
				}
			}
			return true;
		case COPY_ID:
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			if (info != null) {
				if (mVisibleTreeNodes.get(info.position).isMhasChild()) {
					AlertDialog.Builder alert = new AlertDialog.Builder(this);
					alert.setTitle(getString(R.string.info));
					alert.setMessage("Task has subtasks and cannot be copied.");
					alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {}
					});
					alert.show();
				} else {
					sCutId = mVisibleTreeNodes.get(info.position).getId();
					sCopycut = "copy";
				}
			}
			return true;
		case PASTE_ID:
			if (sCutId != null) {
				info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
				if (info != null) {
					String target = mVisibleTreeNodes.get(info.position).getId();

					XmlFile.pasteTask(sCopycut, sCutId, target);
					sCutId = null;
					try {
						XmlFile.readDom(DATABASE_DIR, DATABASE_NAME);
					} catch (ParseException e) {
						e.printStackTrace();
					}
					sortList(mVisibleTreeNodes);
					treeViewAdapter.notifyDataSetChanged();
					changes++;
				}
			} else {
				Toast.makeText(this, getString(R.string.no_paste), Toast.LENGTH_LONG).show();
			}
			return true;
		case PASTEROOT_ID:
			if (sCutId != null) {
				info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
				if (info != null) {

					XmlFile.pasteTask(sCopycut, sCutId, "0");
					sCutId = null;
					try {
						XmlFile.readDom(DATABASE_DIR, DATABASE_NAME);
					} catch (ParseException e) {
						e.printStackTrace();
					}
					sortList(mVisibleTreeNodes);
					treeViewAdapter.notifyDataSetChanged();
					changes++;
				}
			} else {
				Toast.makeText(this, getString(R.string.no_paste), Toast.LENGTH_LONG).show();
			}
			return true;
		case INFO_ID:
			Utilities.buildAlert(this, Html.fromHtml(getString(R.string.helplist)));

			return true;
		case SETTINGS_ID:
			startActivityForResult(new Intent(this.getBaseContext(), Preferences.class), 6);
			return true;
		case SEARCH_ID:
			try {
				if (item.getTitle().toString().contentEquals(getString(R.string.clearSearch))) {
					// clear
					item.setTitle(getString(R.string.search));
					sSearch = "";
					treeViewAdapter.notifyDataSetChanged();
				} else {
					item.setTitle(getString(R.string.clearSearch));
					searchDialog();
					treeViewAdapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				Toast.makeText(this, "Error doing search " + e.toString(), Toast.LENGTH_LONG).show();
			}

			return true;
		case BACKUP_ID:
			boolean bTemp = bKeepBackup;
			bKeepBackup = true;
			XmlFile.saveDoc(DATABASE_DIR, DATABASE_NAME);
			bKeepBackup = bTemp;
			return true;
		case WIDGET_ID:
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			if (info != null) {
				id = mVisibleTreeNodes.get(info.position).getId();
				minimalisticText(info.position, id);
			}
			return true;
		case WIDGETMINTXT_ID:
			minimalisticText(0, null);
			return true;
		case WIDGETZOOPER_ID:
			zooperWidget(0, null);
			return true;
		case SHARE_ID:
			Intent share = new Intent(Intent.ACTION_SEND);
			File file = new File(DATABASE_DIR, DATABASE_NAME);
			share.setType("text/tsk");
			Uri fileuri = Uri.fromFile(file);
			share.putExtra(Intent.EXTRA_STREAM, fileuri);
			startActivity(Intent.createChooser(share, getText(R.string.share)));
			return true;
		case ADDTOCAL:
			final int version = Build.VERSION.SDK_INT;

			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

			long start = 0;
			long complDueDate = 0;
			String description = "";
			if (info != null) {
				if (changes > 0) {
					if (DATABASE_NAME != null && DATABASE_DIR != null)

						XmlFile.saveDoc(DATABASE_DIR, DATABASE_NAME);
					else
						Toast.makeText(this, "File couldn't be saved.", Toast.LENGTH_LONG).show();
				}

				// On this path a missing or unparsable date becomes 0, which the intents below
				// treat as absent.
				try {
					if (mVisibleTreeNodes.get(info.position).getStartDate() != null && mVisibleTreeNodes.get(info.position).getStartDate().length() > 0)
						start = sdf.parse(mVisibleTreeNodes.get(info.position).getStartDate()).getTime();
					else
						start = 0;

				} catch (ParseException e) {
					start = 0;
					e.printStackTrace();
				}

				try {
					if (mVisibleTreeNodes.get(info.position).getComplDueDate() != null && mVisibleTreeNodes.get(info.position).getComplDueDate().length() > 0)
						complDueDate = sdf.parse(mVisibleTreeNodes.get(info.position).getComplDueDate()).getTime();
					else
						complDueDate = 0;

				} catch (ParseException e) {
					complDueDate = 0;
					e.printStackTrace();
				}

			}
			// On the old path a time of 0 is simply not sent.
			if (version < 14) {

				Intent intentJB = new Intent(Intent.ACTION_EDIT);
				intentJB.setType("vnd.android.cursor.item/event");
				if (info != null)
					intentJB.putExtra("title", mVisibleTreeNodes.get(info.position).getOutlineTitle());

				if (complDueDate > 0)
					intentJB.putExtra("endTime", complDueDate);

				if (start > 0)
					intentJB.putExtra("beginTime", start);

				try {
					if (info != null) {
						description = XmlFile.getNotes(mVisibleTreeNodes.get(info.position).getId());
						intentJB.putExtra("description", description);
					}
				} catch (Exception e) {e.printStackTrace();}

				try {
					startActivity(intentJB);
				} catch (Exception e) {
					return false;
				}
				return true;
			} else {

				Intent intent = new Intent(Intent.ACTION_EDIT);
				intent.setType("vnd.android.cursor.item/event");
				if (info != null) {
					intent.putExtra("title", mVisibleTreeNodes.get(info.position).getOutlineTitle());
					intent.putExtra("accessLevel", 2);
					String timeZone = TimeZone.getDefault().getID();
					intent.putExtra("eventTimezone", timeZone);

					// On the newer path a missing time is replaced by the other one, so a task
					// with only a due date gives an event that starts and ends at that time. With
					// neither date, both times are 0.
					if (start > 0)
						intent.putExtra("beginTime", start);
					else
						intent.putExtra("beginTime", complDueDate);

					if (complDueDate > 0)
						intent.putExtra("endTime", complDueDate);
					else
						intent.putExtra("endTime", start);

					try {
						description = XmlFile.getNotes(mVisibleTreeNodes.get(info.position).getId());
						intent.putExtra("description", description);
					} catch (Exception e) {e.printStackTrace();}
				}

				try {
					startActivity(intent);
				} catch (Exception e) {}
				return true;
			}

		case HIDE_ID:
			if (item.getTitle().toString().contentEquals(getString(R.string.hide_done))) {
				item.setTitle(getString(R.string.show_done));
				bHideCompl = true;
			} else {
				item.setTitle(getString(R.string.hide_done));
				bHideCompl = false;
			}
			populateList();

			return true;
		// The title switches between Tree View and Flat List, naming the mode the next tap
		// selects.
		case FLATLIST_ID:
			if (!flatList) {
				item.setTitle(getString(R.string.treeView));
				flatList = true;
				expandMenu.setVisible(false);
			} else {
				item.setTitle(getString(R.string.flatList));
				flatList = false;
				expandMenu.setVisible(true);
			}

			populateList();

			return true;
		case EXPAND_ID:
			// The label decides the direction: Expand turns expand-all on, and any other label
			// turns it off.
			if (item.getTitle().toString().contentEquals(getString(R.string.expand))) {
				item.setTitle(getString(R.string.collapse));
				expanded = true;
			} else {
				item.setTitle(getString(R.string.expand));
				expanded = false;
			}

			populateList();

			return true;
		case FILTER_CATEGORY_ID:
			filtered = "cat";
			sSearch = "";
			filterDialog("category");
			return true;
		case FILTER_PRIORITY_ID:
			filtered = "prio";
			sSearch = "";
			filterDialog("priority");
			return true;
		case FILTER_TITLE_ID:
			filtered = "title";
			sSearch = "";
			filterDialog("title");
			return true;
		case FILTER_CLEAR_ID:
			filtered = "no";
			sFilter = "";
			populateList();
			return true;
		case FILTER_TODAY_ID:
			sSearch = "";
			filtered = "today";
			filterListToday();
			return true;

		}

		return true;

	}

	/**
	 * Rebuilds the rows for the current mode. In expand-all tree mode it copies the whole source
	 * list and marks every parent expanded. In collapsed tree mode it keeps the level-0 tasks and
	 * sorts them. Flat mode takes every task from the source and sorts them together. The source
	 * is mAllTreeNodes unless a filter is active.
	 */
	private void populateList() {
		List<TreeNode> nodes = new ArrayList<TreeNode>();
		mVisibleTreeNodes.clear();

		if (!flatList) {

			if (expanded) {
				if (filtered.contentEquals("no")) {
					// No sort runs in expand-all mode, so rows appear in source order.
					mVisibleTreeNodes.addAll(mAllTreeNodes);
					for (TreeNode eNode : mVisibleTreeNodes) {
						if (eNode.isMhasChild()) {
							eNode.setExpanded(true);
						}
					}
				} else {
					mVisibleTreeNodes.addAll(mAllFilteredNodes);
					for (TreeNode eNode : mVisibleTreeNodes) {
						if (eNode.isMhasChild()) {
							eNode.setExpanded(true);
						}
					}
				}

				// When done tasks are hidden, a finished parent stays while any descendant is
				// unfinished, so its open children still appear under it. A finished task without
				// children is removed.
				List<TreeNode> tobeRemoved = new ArrayList<TreeNode>();
				if (bHideCompl) {
					for (TreeNode eNode : mVisibleTreeNodes) {

						if (eNode.getPercentDone() == 100) {
							if (eNode.isMhasChild()) {
								if (!checkUncomplChildren(eNode.getId())) {
									tobeRemoved.add(eNode);
								}
							} else
								tobeRemoved.add(eNode);
						}
					}
					mVisibleTreeNodes.removeAll(tobeRemoved);
				}

			} else {

				if (filtered.contentEquals("no")) {
					Iterator<TreeNode> iterator = mAllTreeNodes.iterator();
					TreeNode tNode;
					while (iterator.hasNext()) {
						tNode = iterator.next();
						if (tNode.getLevel() == 0) {
							tNode.setExpanded(false);
							if (!bHideCompl)
								mVisibleTreeNodes.add(tNode);
							else {
								if (tNode.getPercentDone() < 100)
									mVisibleTreeNodes.add(tNode);
							}

						}
					}
				} else {
					Iterator<TreeNode> iterator = mAllFilteredNodes.iterator();
					TreeNode tNode;
					while (iterator.hasNext()) {
						tNode = iterator.next();
						if (tNode.getLevel() == 0) {
							tNode.setExpanded(false);
							if (!bHideCompl)
								mVisibleTreeNodes.add(tNode);
							else {
								if (tNode.getPercentDone() < 100)
									mVisibleTreeNodes.add(tNode);
							}

						}
					}
				}

				sortList(mVisibleTreeNodes);
			}
		} else {
			if (filtered.contentEquals("no")) {
				Iterator<TreeNode> iterator = mAllTreeNodes.iterator();
				TreeNode tNode;
				while (iterator.hasNext()) {
					tNode = iterator.next();
					if (!bHideCompl)
						nodes.add(tNode);
					else {
						if (tNode.getPercentDone() < 100)
							nodes.add(tNode);
					}
				}
				sortList(nodes);
				mVisibleTreeNodes.addAll(nodes);
			} else {
				Iterator<TreeNode> iterator = mAllFilteredNodes.iterator();
				TreeNode tNode;
				while (iterator.hasNext()) {
					tNode = iterator.next();
					if (!bHideCompl)
						nodes.add(tNode);
					else {
						if (tNode.getPercentDone() < 100)
							nodes.add(tNode);
					}
				}
				sortList(nodes);
				mVisibleTreeNodes.addAll(nodes);
			}
		}

		treeViewAdapter.notifyDataSetChanged();
	}

	/**
	 * Asks for a search text. A non-empty text shows every task (finished ones only when not
	 * hidden), marks all of them expanded, and jumps to the first task whose title contains the
	 * text, ignoring case. An empty text returns to the collapsed top level.
	 */
	private void searchDialog() {
		// A search replaces any active filter.
		filtered = "no";

		FrameLayout fl = new FrameLayout(this);
		final EditText input = new EditText(this);
		fl.addView(input, new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));

		new AlertDialog.Builder(this).setMessage("Search:").setView(fl).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();

				if (input.getText() != null) {
					sSearch = input.getText().toString();
					if (sSearch.length() > 0) {
						mVisibleTreeNodes.clear();

						Iterator<TreeNode> iterator = mAllTreeNodes.iterator();
						TreeNode tNode;
						while (iterator.hasNext()) {
							tNode = iterator.next();
							tNode.setExpanded(true);

							if (!bHideCompl)
								mVisibleTreeNodes.add(tNode);
							else {
								if (tNode.getPercentDone() < 100)
									mVisibleTreeNodes.add(tNode);
							}

							// getPosition looks up the task in the rows being built. A matching
							// task that was skipped because it is finished gives -1, so the search
							// moves on to later tasks.
							if (!sSearch.contentEquals("") && findPosition == -1) {
								if (tNode.getOutlineTitle().toLowerCase().contains(sSearch.toLowerCase())) {
									findPosition = treeViewAdapter.getPosition(tNode);
								}
							}
						}
						treeViewAdapter.notifyDataSetChanged();
						getListView().setSelection(findPosition);
						// Reset, so the next search starts without a hit.
						findPosition = -1;

					} else
						// empty search, so set all to collapsed
						collapseNodes();
				}
			}

		}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Nothing
			}
		}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int errorID) {
				dialog.dismiss();
			}
		}).create().show();

	}

	/**
	 * Shows the input for one filter type and runs the matching filter on OK. Title takes free
	 * text. Priority takes a comparison from a spinner (index 0 less than, 1 equal to, 2 greater
	 * than; equal is preselected) plus a number. Category offers a spinner of the file's
	 * categories.
	 */
	private void filterDialog(String filterType) {

		FrameLayout fl = new FrameLayout(this);
		final EditText input = new EditText(this);
		final Spinner prioFilter = new Spinner(this);

		if (filterType.contentEquals("title")) {
			fl.addView(input, new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));

			try {
				new AlertDialog.Builder(this).setMessage(getString(R.string.filterTitle)).setView(fl).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();

						if (input.getText() != null) {
							// The filter is stored lower-cased even when empty; only non-empty
							// text runs filterTitle.
							sFilter = input.getText().toString().toLowerCase();
							if (input.getText().toString().length() > 0) {
								filterTitle();
							}
						}
					}

				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Nothing
					}
				}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int errorID) {
						dialog.dismiss();
					}
				}).create().show();
			} catch (Exception e) {
				Toast.makeText(this, "filterDialog " + e.toString(), Toast.LENGTH_LONG).show();
			}
		}
		else if (filterType.contentEquals("priority")) {

			String[] options = { "Less than ", "Equal to ", "Greater than " };
			ArrayAdapter<String> prioOptions = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, options);
			prioOptions.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			prioFilter.setAdapter(prioOptions);
			prioFilter.setSelection(1);

			input.setInputType(InputType.TYPE_CLASS_NUMBER);
			float scale = this.getResources().getDisplayMetrics().density;
			// Converts 100 dp to pixels with rounding; at density 2.0 this is 200 pixels.
			int pixels = (int) (100 * scale + 0.5f);
			input.setMinimumWidth(pixels);

			fl.addView(prioFilter, new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT));
			fl.addView(input, new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT));

			try {
				new AlertDialog.Builder(this).setMessage("Filter: Priority ").setView(fl).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();

						if (input.getText() != null && input.getText().toString().length() > 0) {
							int prio = Integer.parseInt(input.getText().toString());
							int option = prioFilter.getSelectedItemPosition();

							filterPriority(prio, option);
						}
					}

				}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int errorID) {
						dialog.dismiss();
					}
				}).create().show();
			} catch (Exception e) {
				Toast.makeText(this, "filterDialog " + e.toString(), Toast.LENGTH_LONG).show();
			}

		} else if (filterType.contentEquals("category")) {

			ArrayList<String> totalCat = null;
			try {
				totalCat = XmlFile.readCategories();
			} catch (Exception e1) {
				Toast.makeText(this, "There was an error reading the category list", Toast.LENGTH_LONG).show();
				e1.printStackTrace();
			}
			ArrayAdapter<String> catAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, totalCat);
			catAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			prioFilter.setAdapter(catAdapter);
			prioFilter.setSelection(0);

			fl.addView(prioFilter, new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT));

			try {
				new AlertDialog.Builder(this).setMessage("Filter: Category ").setView(fl).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();

						if (prioFilter.getSelectedItem() != null) {
							filterCategory(prioFilter.getSelectedItem().toString());
						}
					}

				}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int errorID) {
						dialog.dismiss();
					}
				}).create().show();
			} catch (Exception e) {
				Toast.makeText(this, "filterDialog " + e.toString(), Toast.LENGTH_LONG).show();
			}
		}

	}

	/**
	 * Keeps tasks due before the coming midnight, which includes overdue tasks, together with
	 * their ancestors, and shows them in expand-all mode. At 15:00, for example, the cut-off is
	 * the next 00:00, so a task due at 23:59 today counts. A due date that fails to parse is
	 * logged and the task skipped.
	 */
	private void filterListToday() {
		mAllFilteredNodes.clear();

		Calendar calendar = new GregorianCalendar();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		Date tomorrow = calendar.getTime();

		Iterator<TreeNode> iterator = mAllTreeNodes.iterator();
		TreeNode tNode;
		while (iterator.hasNext()) {
			tNode = iterator.next();
			Date dueDate;
			try {
				dueDate = sdf.parse(tNode.getComplDueDate());

				if (dueDate.getTime() < tomorrow.getTime()) {
					addFilteredNode(tNode);
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		expanded = true;

		populateList();
	}

	/**
	 * Adds a matching task to mAllFilteredNodes and, in tree mode, every ancestor as well, root
	 * first and each marked expanded. In tree mode nothing already present is added twice. A
	 * level-2 task adds its grandparent, then its parent, then itself. Flat mode adds the task
	 * alone.
	 */
	private void addFilteredNode(final TreeNode tNodes) {
		TreeNode tNode;
		ArrayList<TreeNode> tempNodes = new ArrayList<TreeNode>();
		if (tNodes.isMhasParent() && !flatList) {
			tempNodes.clear();
			tNode = tNodes;
			tempNodes.add(tNodes);
			int levelNode = tNode.getLevel();
			// One parent step per level, so the stored level has to match the real depth;
			// getParent returns null for an unknown id.
			for (int i = 0; i < levelNode; i++) {
				tNode = getParent(tNode.getParent());
				tempNodes.add(tNode);

			}
			Collections.reverse(tempNodes);
			Iterator<TreeNode> iterator = tempNodes.iterator();
			while (iterator.hasNext()) {
				tNode = iterator.next();
				tNode.setExpanded(true);

				if (!mAllFilteredNodes.contains(tNode)) {
					mAllFilteredNodes.add(tNode);
				}
			}
		} else
			mAllFilteredNodes.add(tNodes);
	}

	/**
	 * Keeps tasks whose numeric priority is less than, equal to or greater than prio, for option
	 * 0, 1 or 2. An empty priority counts as 0, so "less than 3" includes tasks that have none.
	 */
	private void filterPriority(int prio, int option) {
		mVisibleTreeNodes.clear();
		mAllFilteredNodes.clear();

		Iterator<TreeNode> iterator = mAllTreeNodes.iterator();
		TreeNode tNode;
		String priority = "";

		while (iterator.hasNext()) {
			int priorityInt = 0;
			tNode = iterator.next();
			if (tNode.getPriority() != null && tNode.getPriority().length() > 0) {
				priority = tNode.getPriority();
				priorityInt = Integer.parseInt(priority);
			}

			switch (option) {
			case 0:
				if (priorityInt < prio)
					addFilteredNode(tNode);
				break;
			case 1:
				if (priorityInt == prio)
					addFilteredNode(tNode);
				break;
			case 2:
				if (priorityInt > prio)
					addFilteredNode(tNode);
				break;
			}

		}

		mVisibleTreeNodes.addAll(mAllFilteredNodes);
		expanded = true;

		populateList();
	}

	/**
	 * Keeps tasks whose lower-cased title contains sFilter, together with their ancestors.
	 */
	private void filterTitle() {
		mVisibleTreeNodes.clear();
		mAllFilteredNodes.clear();

		Iterator<TreeNode> iterator = mAllTreeNodes.iterator();
		TreeNode tNode;
		while (iterator.hasNext()) {
			tNode = iterator.next();

			if (tNode.getOutlineTitle().toLowerCase().contains(sFilter)) {
				addFilteredNode(tNode);

			}
		}

		mVisibleTreeNodes.addAll(mAllFilteredNodes);
		expanded = true;

		populateList();
	}

	/**
	 * Categories are stored as one string separated by a comma and a space. A task matches when
	 * one of the parts equals the chosen category, ignoring case: "Home, Work" matches "work", but
	 * "Homework" does not match "home". A task whose category cannot be read is logged and
	 * skipped.
	 */
	private void filterCategory(String category) {
		mVisibleTreeNodes.clear();
		mAllFilteredNodes.clear();

		Iterator<TreeNode> iterator = mAllTreeNodes.iterator();
		TreeNode tNode;
		String tmpCat = "";
		category = category.toLowerCase();

		while (iterator.hasNext()) {
			tNode = iterator.next();

			try {
				String tempCat = tNode.getCat().toLowerCase();
				String[] separated = tempCat.split(", ");
				int iLength = separated.length;
				for (int i = 0; i < iLength; i++) {
					tmpCat = separated[i];
					if (tmpCat.contentEquals(category)) {
						addFilteredNode(tNode);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		mVisibleTreeNodes.addAll(mAllFilteredNodes);
		expanded = true;

		populateList();
	}

	/**
	 * Returns to the collapsed tree: level-0 tasks from the active source, leaving out finished
	 * ones when they are hidden, then sorted and redrawn.
	 */
	private void collapseNodes() {
		mVisibleTreeNodes.clear();

		if (filtered.contentEquals("no")) {
			Iterator<TreeNode> iterator = mAllTreeNodes.iterator();
			TreeNode tNode;
			while (iterator.hasNext()) {
				tNode = iterator.next();
				if (tNode.getLevel() == 0) {
					tNode.setExpanded(false);
					if (!bHideCompl)
						mVisibleTreeNodes.add(tNode);
					else {
						if (tNode.getPercentDone() < 100)
							mVisibleTreeNodes.add(tNode);
					}
				}
			}
		} else {
			Iterator<TreeNode> iterator = mAllFilteredNodes.iterator();
			TreeNode tNode;
			while (iterator.hasNext()) {
				tNode = iterator.next();
				if (tNode.getLevel() == 0) {
					tNode.setExpanded(false);
					if (!bHideCompl)
						mVisibleTreeNodes.add(tNode);
					else {
						if (tNode.getPercentDone() < 100)
							mVisibleTreeNodes.add(tNode);
					}
				}
			}
		}

		sortList(mVisibleTreeNodes);
		treeViewAdapter.notifyDataSetChanged();
	}

	/**
	 * Same id lookup as getNode, used to climb from a task to its ancestors.
	 */
	private TreeNode getParent(final String pId) {
		TreeNode tNode;

		Iterator<TreeNode> iterator = mAllTreeNodes.iterator();
		while (iterator.hasNext()) {
			tNode = iterator.next();
			if (tNode.getId().contentEquals(pId))
				return tNode;
		}

		return null;

	}

	/**
	 * Returns true as soon as a direct child is below 100%, or any descent into a child that has
	 * children of its own finds one.
	 */
	private boolean checkUncomplChildren(String parentId) {
		boolean bRemove = false;

		TreeNode tNode;

		Iterator<TreeNode> iterator = mAllTreeNodes.iterator();
		while (iterator.hasNext()) {
			tNode = iterator.next();
			if (tNode.getParent().contentEquals(parentId)) {
				if (tNode.getPercentDone() < 100)
					return true;
				if (tNode.isMhasChild()) {
					// The recursive result is ORed in, so once a deeper branch reports an
					// unfinished task the answer stays true.
					bRemove = checkUncomplChildren(tNode.getId()) || bRemove;
				}

			}
		}
		return bRemove;
	}

	/**
	 * Runs after the editor or the settings screen closes. For settings (request code 6) it
	 * reapplies preferences and colours, empties and rereads all tasks, and stops with a hint if
	 * none were read. Otherwise it just rebuilds the rows and restores the scroll position.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		getListView().invalidate();

		if (PreviousToolbar != null)
			PreviousToolbar.setVisibility(View.GONE);
		// update page with preferences
		if (requestCode == 6) {
			getPrefs();

			LinearLayout treeLayout = (LinearLayout) findViewById(R.id.treelist);
			treeLayout.setBackgroundColor(iThemeClr);
			getListView().setBackgroundColor(iThemeClr);

			// The list divider is a one-pixel gradient from black to white.
			GradientDrawable gradDiv = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[] {

			Color.BLACK, Color.WHITE });
			getListView().setDivider(gradDiv);
			getListView().setDividerHeight(1);

			mAllTreeNodes.clear();

			try {
				XmlFile.readDom(DATABASE_DIR, DATABASE_NAME);
			} catch (ParseException e) {
				e.printStackTrace();
			}

			// Zero tasks after a reread is treated as a format problem, and the rows are left as
			// they were.
			if (mAllTreeNodes.size() == 0) {
				new AlertDialog.Builder(this).setMessage("If file is not read correctly, make sure the desktop file has been saved as TaskList and not as Unicode TaskList. (2)").setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
				return;
			}

		}

		populateList();

		try {
			treeViewAdapter.notifyDataSetChanged();
			// Restores the first visible row that was saved before the other screen opened.
			setSelection(iListPosition);
		} catch (Exception e) {
			Toast.makeText(this, "Error setting list adapter " + e.toString(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}

	/**
	 * Reads settings from the private "Preference" store into the static fields. Below API 13 the
	 * highlight is the orange resource. From API 13 on it is the theme's pressed-highlight colour,
	 * resolved before setTheme, so it comes from the theme active at that moment.
	 */
	private void getPrefs() {
		SharedPreferences prefs = getSharedPreferences("Preference", MODE_PRIVATE);

		bKeepBackup = prefs.getBoolean("checkTakeBackup_key", true);

		// An empty directory setting means the external storage root.
		String sTempDir = prefs.getString("dir_key", "");
		if (sTempDir.length() > 0)
			DATABASE_DIR = sTempDir;
		else
			DATABASE_DIR = Environment.getExternalStorageDirectory().getPath();

		sTheme = prefs.getString("theme", "0");
		if (Build.VERSION.SDK_INT < 13) {
			selColor = getResources().getColor(R.color.orange);
			if (sTheme.contentEquals("0")) {
				setTheme(android.R.style.Theme_Light_NoTitleBar);
				iThemeClr = Color.WHITE;
			} else {
				setTheme(android.R.style.Theme_Black_NoTitleBar);
				iThemeClr = Color.BLACK;
			}
		}

		else {

			TypedValue typedValue = new TypedValue();
			Theme currentTheme = getTheme();
			currentTheme.resolveAttribute(android.R.attr.colorPressedHighlight, typedValue, true);

			selColor = typedValue.data;

			if (sTheme.contentEquals("0")) {
				setTheme(android.R.style.Theme_Holo_Light_NoActionBar);
				iThemeClr = Color.WHITE;
			} else {
				setTheme(android.R.style.Theme_Holo_NoActionBar);
				iThemeClr = Color.BLACK;
			}
		}

		sFields = prefs.getString("fields_key", getString(R.string.none));

		sSort = prefs.getString("sort_key", getString(R.string.unsorted));
		// Also sets ItemEdit's date picker switch, which is a static field of that class.
		ItemEdit.datePicker = prefs.getBoolean("datepicker_key", false);
		bHideCompl = prefs.getBoolean("hidecompl_key", false);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		boolean hardKeysHidden = newConfig.hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_NO;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Any pending change is saved whenever the screen leaves the foreground; a null name or
		// directory gets a toast instead.
		if (changes > 0) {
			if (DATABASE_NAME != null && DATABASE_DIR != null)
				XmlFile.saveDoc(DATABASE_DIR, DATABASE_NAME);
			else
				Toast.makeText(this, "File couldn't be saved.", Toast.LENGTH_LONG).show();
		}

		try {
			updateAllWidgets();
		} catch (Exception e) {
			Toast.makeText(this, "Widgets couldn't be updated. " + e.toString(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}

	/**
	 * Calls the Widget provider's onUpdate directly with the ids of every placed widget; with none
	 * placed it does nothing.
	 */
	private void updateAllWidgets() {

		AppWidgetManager appWidgetManager = null;
		if (this.getApplicationContext() != null)
			appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());

		int[] appWidgetIds = new int[0];
		ComponentName widgetProvider = null;
		if (appWidgetManager != null) {
			widgetProvider = new ComponentName(this, Widget.class);
			appWidgetIds = appWidgetManager.getAppWidgetIds(widgetProvider);
		}

		if (appWidgetIds.length > 0) {
			Widget widget = new Widget();

			widget.onUpdate(this, appWidgetManager, appWidgetIds);
		}

	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Resets the static view state, so the next list opened starts unfiltered, in tree mode,
	 * unsorted, collapsed and hiding finished tasks.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		filtered = "no";
		sFilter = "";
		flatList = false;
		sSort = "Unsorted";
		bHideCompl = true;
		expanded = false;

		finish();
	}

	/**
	 * Sorts the given list in place with the comparator that sSort names, reversed when sSortOrder
	 * is not "ASC". A failure while building a comparator shows a toast and leaves it null. When
	 * sSort names none of these keys the comparator also stays null, and Collections.sort falls
	 * back to TreeNode's natural ordering.
	 */
	private void sortList(List<TreeNode> nodeList) {
		Comparator<TreeNode> comparator = null;
		if (sSort.contentEquals("Title")) {
			try {
				comparator = new TitleComparator();
			} catch (Exception e) {
				Toast.makeText(mCtx, e.toString() + "\nList could not be sorted by title", Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		} else if (sSort.contentEquals("Category")) {
			try {
				comparator = new CategoryComparator();
			} catch (Exception e) {
				Toast.makeText(mCtx, e.toString() + "\nList could not be sorted by category", Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		} else if (sSort.contentEquals("Due Date")) {
			try {
				comparator = new DueDateComparator();
			} catch (Exception e) {
				Toast.makeText(mCtx, e.toString() + "\nList could not be sorted by due date", Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		} else if (sSort.contentEquals("Completed")) {
			try {
				comparator = new DoneComparator();
			} catch (Exception e) {
				Toast.makeText(mCtx, e.toString() + "\nList could not be sorted by completion", Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		} else if (sSort.contentEquals("Priority")) {
			try {
				comparator = new PrioComparator();
			} catch (Exception e) {
				Toast.makeText(mCtx, e.toString() + "\nList could not be sorted by priority", Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		} else if (sSort.contentEquals("Planned Start Date")) {
			try {
				comparator = new StartDateComparator();
			} catch (Exception e) {
				Toast.makeText(mCtx, e.toString() + "\nList could not be sorted by start date", Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		} else if (sSort.contentEquals("Status")) {
			try {
				comparator = new StatusComparator();
			} catch (Exception e) {
				Toast.makeText(mCtx, e.toString() + "\nList could not be sorted by status", Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		}

		if (sSortOrder.contentEquals("ASC"))
			Collections.sort(nodeList, comparator);
		else
			Collections.sort(nodeList, Collections.reverseOrder(comparator));

	}

	/**
	 * Ask for a Zooper Widget variable name and send the task titles to it.
	 */
	private void zooperWidget(final int iPosition, final String idItem) {
		/**
		 * Construct the dialog and set up the button click handlers
		 */

		FrameLayout fl = new FrameLayout(this);
		// Asks for a variable name, then broadcasts the file name followed by titles, one per
		// line. These are the titles of the visible top-level rows, or of the given row and its
		// visible children. With file tasks.tsk and top-level rows A and B, the text is
		// "tasks.tsk:\nA\nB\n".
		EditText input = new EditText(hgTaskList.this);
		input.setGravity(Gravity.CENTER);
		fl.addView(input, new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
		input.setText("");

		final EditText Savetext = input;

		final DialogInterface.OnClickListener go = (new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				StringBuilder buffer = new StringBuilder();
				String parentId;
				buffer.append(hgTaskList.DATABASE_NAME);
				buffer.append(":\n");
				if (idItem != null) {
					parentId = idItem;
					buffer.append(hgTaskList.mVisibleTreeNodes.get(iPosition).getOutlineTitle());
					buffer.append("\n");
				} else
					parentId = "0";

				for (TreeNode eNode : hgTaskList.mVisibleTreeNodes) {
					if (eNode.getParent().equals(parentId)) {
						buffer.append(eNode.getOutlineTitle());
						buffer.append("\n");
					}
				}
				String value = buffer.toString();
				if (Savetext.getText() != null) {
					// The typed name is echoed in a toast and sent as it is, even when empty.
					Toast.makeText(hgTaskList.this, getString(R.string.varName) + Savetext.getText().toString(), Toast.LENGTH_LONG).show();
				}
				if (value.length() > 0)
					storeVariableZooper(Savetext.getText().toString(), value);
			}

		});

		/**
		 * Build the dialog
		 */

		new AlertDialog.Builder(hgTaskList.this).setView(fl).setTitle("Zooper Widget variable name").setPositiveButton(getString(R.string.ok), go).setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int errorID) {
						dialog.dismiss();
					}
				}).create().show();
	}

	/**
	 * Instructs zooper or tasker to save the variable
	 * 
	 * @param varName
	 *            the variable name
	 * @param value
	 *            the variable value
	 */
	private void storeVariableZooper(String varName, String value) {
		// Sends the name and the text in a nested bundle, with version code 1, under the action
		// string shown; any app registered for that action receives it.
		Intent storeVariableIntent = new Intent("org.zooper.zw.action.TASKERVAR");
		Bundle extraBundle = new Bundle();
		extraBundle.putInt("org.zooper.zw.tasker.var.extra.INT_VERSION_CODE", 1);
		extraBundle.putString("org.zooper.zw.tasker.var.extra.STRING_VAR", varName);
		extraBundle.putString("org.zooper.zw.tasker.var.extra.STRING_TEXT", value);
		storeVariableIntent.putExtra("org.zooper.zw.tasker.var.extra.BUNDLE", extraBundle);

		sendBroadcast(storeVariableIntent);
	}

	/**
	 * Same dialog as above, but the text has no file-name header, and each title is followed by a
	 * colon and a newline. With a row given, that row's title comes first. For top-level rows A
	 * and B the text is "A:\nB:\n". An empty result, when no row matches, skips the broadcast.
	 */
	private void minimalisticText(final int iPosition, final String idItem) {
		/**
		 * Construct the dialog and set up the button click handlers
		 */

		FrameLayout fl = new FrameLayout(this);
		EditText input = new EditText(hgTaskList.this);
		input.setGravity(Gravity.CENTER);
		fl.addView(input, new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
		input.setText("");

		final EditText SaveText = input;

		final DialogInterface.OnClickListener go = (new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				StringBuilder buffer = new StringBuilder();
				String parentId;
				if (idItem != null) {
					buffer.append(hgTaskList.mVisibleTreeNodes.get(iPosition).getOutlineTitle());
					buffer.append(":\n");
					parentId = idItem;
				} else
					parentId = "0";

				for (TreeNode eNode : hgTaskList.mVisibleTreeNodes) {
					if (eNode.getParent().equals(parentId)) {
						buffer.append(eNode.getOutlineTitle());
						buffer.append(":\n");
					}
				}
				String value = buffer.toString();
				if (SaveText.getText() != null) {
					Toast.makeText(hgTaskList.this, getString(R.string.varName) + SaveText.getText().toString(), Toast.LENGTH_LONG).show();
					if (value.length() > 0)
						storeVariable(SaveText.getText().toString(), value);
				}
			}

		});

		/**
		 * Build the dialog
		 */

		new AlertDialog.Builder(hgTaskList.this).setView(fl).setTitle(getString(R.string.minTextvar)).setPositiveButton(getString(R.string.ok), go).setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int errorID) {
						dialog.dismiss();
					}
				}).create().show();
	}

	/**
	 * Instructs MinimalText to update the variable
	 * 
	 * @param varName
	 *            the variable name
	 * @param value
	 *            the variable value
	 */
	private void storeVariable(String varName, String value) {
		// An explicit component, so only that one receiver class in the other app gets the name
		// and the text.
		Intent storeVariableIntent = new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING");
		storeVariableIntent.setClassName("de.devmil.minimaltext", "de.devmil.minimaltext.locale.LocaleFireReceiver");
		storeVariableIntent.putExtra("de.devmil.minimaltext.locale.extras.VAR_NAME", varName);
		storeVariableIntent.putExtra("de.devmil.minimaltext.locale.extras.VAR_TEXT", value);

		sendBroadcast(storeVariableIntent);
	}

	/**
	 * Takes the visible rows whose parent id matches, sorts them and reinserts them right after
	 * the parent's row. The parent has to be visible; otherwise parentPos stays 0 and the children
	 * are inserted from index 1.
	 */
	private void sortlist(String parent) {
		int parentPos = 0;
		List<TreeNode> nodes = new ArrayList<TreeNode>();
		TreeNode tNode;

		Iterator<TreeNode> iterator = mVisibleTreeNodes.iterator();
		while (iterator.hasNext()) {
			tNode = iterator.next();

			if (tNode.getParent().contentEquals(parent))
				nodes.add(tNode);

			if (tNode.getId().contentEquals(parent))
				parentPos = mVisibleTreeNodes.indexOf(tNode);
		}

		sortList(nodes);

		mVisibleTreeNodes.removeAll(nodes);
		sortList(nodes);

		int offset = 1;

		Iterator<TreeNode> childIterator = nodes.iterator();
		while (childIterator.hasNext()) {
			tNode = childIterator.next();
			mVisibleTreeNodes.add(parentPos + offset, tNode);
			++offset;
		}
	}

	/**
	 * Single-choice dialog with the current sort ticked; pos -1 ticks nothing. Any choice other
	 * than Unsorted asks for the order next. Unsorted rebuilds the collapsed top level in source
	 * order without calling sortList.
	 */
	private void sortChoice(final List<String> sortList) {
		ArrayAdapter<String> sortAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, sortList);
		AlertDialog.Builder alertbox = new AlertDialog.Builder(hgTaskList.this);
		alertbox.setInverseBackgroundForced(true);

		int pos = -1;

		try {
			for (int i = 0, n = sortList.size(); i < n; i++) {
				if (sortList.get(i).contentEquals(sSort))
					pos = i;
			}
		} catch (Exception e) {
			Toast.makeText(this, "Error sorting " + e.toString(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
		alertbox.setTitle(R.string.sort);

		alertbox.setSingleChoiceItems(sortAdapter, pos, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				sSort = sortList.get(which);
				if (!sSort.contentEquals(getString(R.string.unsorted)))
					askSortOrder();
				else {
					mVisibleTreeNodes.clear();

					if (filtered.contentEquals("no")) {
						Iterator<TreeNode> iterator = mAllTreeNodes.iterator();
						TreeNode tNode;
						while (iterator.hasNext()) {
							tNode = iterator.next();
							if (tNode.getLevel() == 0) {
								tNode.setExpanded(false);
								if (!bHideCompl)
									mVisibleTreeNodes.add(tNode);
								else {
									if (tNode.getPercentDone() < 100)
										mVisibleTreeNodes.add(tNode);
								}
							}
						}
					} else {
						Iterator<TreeNode> iterator = mAllFilteredNodes.iterator();
						TreeNode tNode;
						while (iterator.hasNext()) {
							tNode = iterator.next();
							if (tNode.getLevel() == 0) {
								tNode.setExpanded(false);
								if (!bHideCompl)
									mVisibleTreeNodes.add(tNode);
								else {
									if (tNode.getPercentDone() < 100)
										mVisibleTreeNodes.add(tNode);
								}
							}
						}
					}
				}

				treeViewAdapter.notifyDataSetChanged();

				dialog.cancel();
			}

		});

		AlertDialog alert = alertbox.create();
		alert.show();
	}

	/**
	 * Stores "ASC" or "DESC", then re-sorts: tree mode collapses to the sorted top level, and flat
	 * mode sorts all rows.
	 */
	private void askSortOrder() {

		AlertDialog.Builder alertbox = new AlertDialog.Builder(hgTaskList.this);

		final List<String> sortList = new ArrayList<String>();
		sortList.add("ASC");
		sortList.add("DESC");

		ArrayAdapter<String> sortAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, sortList);

		alertbox.setInverseBackgroundForced(true);

		int pos = -1;
		try {
			for (int i = 0, n = sortList.size(); i < n; i++) {
				if (sortList.get(i).contentEquals(sSortOrder))
					pos = i;
			}
		} catch (Exception e) {
			Toast.makeText(mCtx, "Error in Sort Order " + e.toString(), Toast.LENGTH_LONG).show();
		}
		alertbox.setTitle(getString(R.string.sortOrder));

		alertbox.setSingleChoiceItems(sortAdapter, pos, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				sSortOrder = sortList.get(which);
				if (!flatList)
					collapseNodes();
				else
					sortList(mVisibleTreeNodes);

				treeViewAdapter.notifyDataSetChanged();
				dialog.cancel();
			}

		});

		AlertDialog alert = alertbox.create();
		alert.show();
	}

	/**
	 * Opens or closes the notes panel of the tapped row, found from the list position of the
	 * tapped view. If the task has notes, the panel slides down with them after any other open
	 * panel is closed, and a second tap slides it back up. Without notes the row is tinted and the
	 * editor opens instead.
	 */
	public void toggle_notes(View view) {
		View inflatedView = (View) view.getParent();
		final ListView listView = getListView();
		int position = listView.getPositionForView(view);
		final String id = mVisibleTreeNodes.get(position).getId();

		final View parent = inflatedView;
		final int pos = position;

		final View toolbar = parent.findViewById(R.id.toolbar);
		final TextView txt = (TextView) toolbar.findViewById(R.id.notes);
		final Button edit = (Button) toolbar.findViewById(R.id.bEdit);

		toolbar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toolbar.setVisibility(View.GONE);
				treeViewAdapter.notifyDataSetChanged();
				parent.setBackgroundColor(Color.TRANSPARENT);
			}
		});
		edit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String id = hgTaskList.mVisibleTreeNodes.get(pos).getId();
				Intent i = new Intent(hgTaskList.this, ItemEdit.class);
				i.putExtra("type", "edit");
				i.putExtra("id", id);
				i.putExtra("position", pos);
				startActivityForResult(i, ACTIVITY_EDIT);
				toolbar.setVisibility(View.GONE);
				parent.setBackgroundColor(Color.TRANSPARENT);
			}
		});

		// A null result from getNotes means the task has no notes.
		if (XmlFile.getNotes(id) != null) {
			if (!toolbar.isShown()) {
				txt.setText(XmlFile.getNotes(id).trim());

				// On the last row the selection moves past the end, so the panel that opens below
				// it can come into view.
				if (position == listView.getAdapter().getCount() - 1)
					listView.setSelection(position + 1);
				if (PreviousToolbar != null) {
					PreviousToolbar.setVisibility(View.GONE);
					((View) PreviousToolbar.getParent()).setBackgroundColor(Color.TRANSPARENT);
				}
				toolbar.setVisibility(View.VISIBLE);
				Utilities.slide_down(this, toolbar, selColor);
				PreviousToolbar = toolbar;
			} else {
				Utilities.slide_up(this, toolbar);
				toolbar.setVisibility(View.GONE);
			}
		} else {
			parent.setBackgroundColor(selColor);
			// An alpha of 75 out of 255 makes the tint about 30 percent opaque.
			parent.getBackground().setAlpha(75);
			if (PreviousToolbar != null) {
				PreviousToolbar.setVisibility(View.GONE);
				((View) PreviousToolbar.getParent()).setBackgroundColor(Color.TRANSPARENT);
			}

			Intent i = new Intent(this, ItemEdit.class);
			i.putExtra("type", "edit");
			i.putExtra("id", id);
			i.putExtra("position", pos);
			startActivityForResult(i, ACTIVITY_EDIT);
		}
	}

}
