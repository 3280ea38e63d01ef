/*
 * Shows a full-window bottom-sheet dialog that creates a task or edits an existing one, with the
 * form itself run by NewTaskEditor and this activity acting as its listener. onCreate reads the
 * launch extras, picks a list (the requested id, else the first stored list), derives colours from
 * that list's theme and the quadrant, and then builds the editor with them. The listener methods
 * keep the add button and the sheet in step with the title, quadrant and focus. Saving validates
 * through the editor, shows a toast saying where the task went, broadcasts list updates and
 * finishes with RESULT_OK, while every cancel path goes through close. Shared plain text fills the
 * title and note both at creation and in onNewIntent, and the geofence manager is disconnected in
 * onStop and reset in onDestroy.
 */
package com.lanvovik.ike.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvovik.ike.R;
import com.lanvovik.ike.billing.PreferenceStore;
import com.lanvovik.ike.components.geofence.GeofenceManager;
import com.lanvovik.ike.components.sync.TaskReminders;
import com.lanvovik.ike.cache.ListInfo;
import com.lanvovik.ike.cache.ListRepository;
import com.lanvovik.ike.data.stats.Task;
import com.lanvovik.ike.newtask.NewTaskEditor;
import com.lanvovik.ike.theme.QuadrantColors;
import com.lanvovik.ike.theme.ThemeManager;

import java.util.List;

public class AddTaskDialogActivity extends android.support.v7.app.AppCompatActivity
	implements NewTaskEditor.TaskEditListener {

	/**
	 * Quadrant index 0–3 from the intent, default 0; it picks the colours and is sent as the old
	 * quadrant in the TASK_MOVED broadcast.
	 */
	private int quadrantType;
	/**
	 * -1 when the intent names no list; onCreate then swaps in the first list's id, so later
	 * checks against the editor's category can tell whether the task changed list.
	 */
	private long listId;

	private long taskId;
	/**
	 * In edit mode the button reads Save and stays enabled even while the title is empty.
	 */
	private boolean editMode = false;
	private boolean showListToast = false;
	private boolean showQuadrantToast = false;

	private int textColor;
	private int accentColor;
	private ListInfo selectedList;
	/**
	 * True while the title is non-empty; onTitleTextChanged sets it, and the initial button state
	 * and onQuadrantChanged read it.
	 */
	private boolean hasText = false;

	private NewTaskEditor taskEditor;
	private GeofenceManager geofenceManager;

	private ListRepository listRepository;
	private List<ListInfo> taskLists;
	private PreferenceStore settings;

	private View paddingView;
	private TextView cancelButton;
	private TextView addButton;
	private BottomSheetBehavior bottomSheet;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView.
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.widget_dialog_add_task);

		// Built before the editor, which receives it, and released again in onStop and onDestroy.
		geofenceManager = new GeofenceManager();
		geofenceManager.initialize(this, null);

		settings = new PreferenceStore(this);

		Intent i = getIntent();
		editMode = i.getBooleanExtra("com.lanvovik.ike.broadcast.extra.EDIT_MODE", false);
		listId = i.getLongExtra("com.lanvovik.ike.broadcast.extra.LIST_ID", -1);
		taskId = i.getLongExtra("com.lanvovik.ike.broadcast.extra.TASK_ID", -1);
		quadrantType = i.getIntExtra("com.lanvovik.ike.broadcast.extra.QUADRANT_TYPE", 0);
		showListToast = i.getBooleanExtra("com.lanvovik.ike.broadcast.extra.SHOW_TOAST_LIST", false);
		showQuadrantToast = i.getBooleanExtra("com.lanvovik.ike.broadcast.extra.SHOW_TOAST_QUADRANT", false);

		cancelButton = (TextView)AddTaskDialogActivity.this.findViewById(R.id.btn_cancel);
		addButton = (TextView)AddTaskDialogActivity.this.findViewById(R.id.btn_add);

		bottomSheet = BottomSheetBehavior.from(findViewById(R.id.bottom_sheet));
		// The sheet opens fully expanded; the callback below treats any collapse as a cancel.
		bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        bottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // Collapsing cancels the dialog exactly as the cancel button does.
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) close(null);
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) { }
        });

		// Filling the whole window lets the padding view around the sheet catch taps outside it.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

		getWindow().setBackgroundDrawable(null);

		paddingView = AddTaskDialogActivity.this.findViewById(R.id.layout_padding);
		// The padding view is optional in the layout, so it is only wired when found.
		if (paddingView != null)
			paddingView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) { close(v); }
			});

		listRepository = new ListRepository(this);
		taskLists = listRepository.loadAll();
		// Example: no list id and stored lists [A, B] selects A and sets listId to A's id; with an
		// id, that list is looked up instead.
		if (listId != -1) {
			selectedList = listRepository.findById(listId);
		}
		else if (taskLists.size() > 0) {
			selectedList = taskLists.get(0);
			listId = selectedList.getId();
		}

		// Colours must be known before the editor is built, since they are passed into its
		// constructor.
		loadColors(selectedList, quadrantType);

		taskEditor = new NewTaskEditor(this, true, null, null,  this,
			editMode, true, listId, taskId, quadrantType, textColor, accentColor, geofenceManager, settings);

		taskEditor.refreshViews();

		// Button starts enabled only in edit mode or with a title; disabled uses the toolbar's
		// disabled colour.
		addButton.setEnabled(hasText || editMode);
		addButton.setText(editMode
			? getResources().getString(R.string.str_save)
			: getResources().getString(R.string.str_add));

		if (!hasText && !editMode)
			addButton.setTextColor(getResources().getColor(R.color.toolbarButtonDisabledColor));
		else
			addButton.setTextColor(textColor);

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { close(v); }
		});

		final Activity activity = this;
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The returned task supplies the id carried by every broadcast below.
				Task task = taskEditor.validateAndSave();

				// if the task went to a different list or quadrant,
				// show a toast saying where it went
				if (editMode) {
					if (taskEditor.getCategoryId() != listId) {
						Toast toast = Toast.makeText(getApplicationContext(),
							String.format(getResources().getString(R.string.tasklist_task_moved),
								taskEditor.getCategory().getTitle()), Toast.LENGTH_SHORT);
						toast.show();
					}
					else if (taskEditor.getQuadrant() != taskEditor.getOriginalQuadrant()) {
						Toast toast = Toast.makeText(getApplicationContext(),
							String.format(getResources().getString(R.string.tasklist_task_moved),
								getQuadrantTitle(taskEditor.getCategory(), taskEditor.getQuadrant())),
								Toast.LENGTH_SHORT);
						toast.show();
					}
				}
				else if (showListToast && taskEditor.getCategoryId() != listId) {
					Toast toast = Toast.makeText(getApplicationContext(),
						String.format(getResources().getString(R.string.tasklist_task_added),
							taskEditor.getCategory().getTitle()), Toast.LENGTH_SHORT);
					toast.show();
				}
				else if (showQuadrantToast && taskEditor.getQuadrant() != taskEditor.getOriginalQuadrant()) {
					Toast toast = Toast.makeText(getApplicationContext(),
						String.format(getResources().getString(R.string.tasklist_task_added),
							getQuadrantTitle(taskEditor.getCategory(), taskEditor.getQuadrant())),
							Toast.LENGTH_SHORT);
					toast.show();
				}
				else if (!showListToast && !showQuadrantToast) {
					Toast toast = Toast.makeText(getApplicationContext(),
						String.format(getResources().getString(R.string.tasklist_task_added),
							taskEditor.getCategory().getTitle()), Toast.LENGTH_SHORT);
					toast.show();
				}

				// A task needing placement gets two broadcasts, TASK_MOVED with the original list
				// and quadrant, then TASK_ADDED with the new ones; otherwise one TASKLIST_UPDATE
				// for where it now is.
				if (taskEditor.needsPlacement()) {
					// broadcast so list views update themselves
					TaskReminders.sendTaskListUpdate(activity, AddTaskDialogActivity.class.getName(),
						task.getId(), listId, quadrantType, "com.lanvovik.ike.broadcast.TASK_MOVED");

					TaskReminders.sendTaskListUpdate(activity, AddTaskDialogActivity.class.getName(), task.getId(),
						taskEditor.getCategoryId(), taskEditor.getQuadrant(),
						"com.lanvovik.ike.broadcast.TASK_ADDED");
				}
				else {
					TaskReminders.sendTaskListUpdate(activity, AddTaskDialogActivity.class.getName(),
						task.getId(), taskEditor.getCategoryId(), taskEditor.getQuadrant(),
						"com.lanvovik.ike.broadcast.TASKLIST_UPDATE");
				}

				setResult(Activity.RESULT_OK);
				finish();
			}

		});

		// Runs last so the editor exists to receive the shared title and note.
		handleSharedText(i);
	}

	/**
	 * Shared exit for the cancel button, taps on the padding view and the sheet collapsing.
	 * It releases the editor's audio and hides the keyboard, then finishes as cancelled.
	 */
	private void close(View v) {
		taskEditor.discardUnsavedMedia();
		((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE))
			.hideSoftInputFromWindow(addButton.getWindowToken(), 0);

		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Maps quadrant 0–3 to the theme's Ul, Ur, Ll and Lr colours; for example, 2 gives
	 * getLowerLeftColor and getLowerLeftAccent. Any other value leaves both colours unchanged,
	 * which is 0 on first use.
	 */
	private void loadColors(ListInfo selectedList, int quadrant) {
		QuadrantColors quadrantColors = ThemeManager.loadTheme(this, selectedList.getTheme());

		switch (quadrant) {
			case 0: {
				textColor = quadrantColors.getUpperLeftColor();
				accentColor = quadrantColors.getUpperLeftAccent();
				break;
			}
			case 1: {
				textColor = quadrantColors.getUpperRightColor();
				accentColor = quadrantColors.getUpperRightAccent();
				break;
			}
			case 2: {
				textColor = quadrantColors.getLowerLeftColor();
				accentColor = quadrantColors.getLowerLeftAccent();
				break;
			}
			case 3: {
				textColor = quadrantColors.getLowerRightColor();
				accentColor = quadrantColors.getLowerRightAccent();
				break;
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Handles a share arriving while this activity already exists; getIntent is not replaced
		// here.
		handleSharedText(intent);
		super.onNewIntent(intent);
	}

	/**
	 * Accepts only ACTION_SEND with type text/plain and non-empty EXTRA_TEXT. Text starting with
	 * "http" becomes the whole title; text of 180 characters or fewer is the title with no note;
	 * longer text goes into the note (at most 1024 chars) with a shortened title.
	 */
	public void handleSharedText(Intent intent) {
		String action = intent.getAction();
		String type = intent.getType();

		if (Intent.ACTION_SEND.equals(action) && type != null)
		    if ("text/plain".equals(type)) {
		        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
		        if (sharedText != null && sharedText.length() > 0) {
		        	String title = sharedText;
		        	String note = "";

			        if (sharedText.length() > 0 && sharedText.startsWith("http")) {
			        	title = sharedText;
			        	note = "";
			        }
			        else if (sharedText.length() > 180) {
			        	note = sharedText;
			        	// cut the title at the first newline, else the last space, within the first 180 chars
			        	String trunc = title.substring(0, 180);
			        	int nlIdx = trunc.indexOf('\n');
			        	int spaceIdx = trunc.lastIndexOf(' ');
			        	// Example: 300 chars with a newline at index 40 gives a 40-char title; no
			        	// newline but a last space at 170 gives 170; neither gives the first 180.
			        	// A newline at index 0 is ignored so the title is never empty.
			        	if (nlIdx != -1 && nlIdx > 0)
			        		title = sharedText.substring(0, nlIdx);
			        	else if (spaceIdx != -1)
				        	title = sharedText.substring(0, spaceIdx);
			        	else {
			        		title = sharedText.substring(0, 180);
			        		note = sharedText.substring(0, Math.min(sharedText.length(), 1024));
			        	}

			        	if (note.length() > 1024) note = note.substring(0, 1024);
			        }


		        	if (taskEditor != null) {
			            // Empty parts are skipped so the editor's existing title or note is not
			            // cleared.
			            if (title.length() > 0) taskEditor.setTitleText(title);
			            if (note.length() > 0) taskEditor.setTaskNote(note);
		        	}
		        }
		    }
	}


	@Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // On touch down outside the focused EditText's visible rectangle, focus is cleared and the
        // keyboard hidden; super still dispatches the event, so the tap also reaches its target.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int)event.getRawX(), (int)event.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent( event );
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent dat) {
		// Every activity result goes to the editor before the default handling.
		taskEditor.handleActivityResult(requestCode, resultCode, dat);
		super.onActivityResult(requestCode, resultCode, dat);
	}

	@Override
	public void onTitleTextChanged(EditText title) {
		if (title.length() > 0) {
			hasText = true;
			addButton.setEnabled(true);
			// The editor's current colour is used so the button follows the chosen quadrant.
			addButton.setTextColor(taskEditor.getColor());
		}
		else {
			hasText = false;
			addButton.setEnabled(false);
			addButton.setTextColor(getResources().getColor(R.color.toolbarButtonDisabledColor));
		}
	}

	@Override
	public void onQuadrantChanged(ListInfo category, int quadrant) {
		// Only recoloured while enabled, so a disabled button keeps its grey.
		if (hasText)
			addButton.setTextColor(taskEditor.getColor());
	}

     @Override
     public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	     // Permission results are handed straight to the editor.
	     taskEditor.onPermissionResult(requestCode, permissions, grantResults);
     }


    @Override
	protected void onStop() {
		super.onStop();

		geofenceManager.disconnect();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		geofenceManager.reset();
	}

	@Override
	public void onTitleFocusChanged(boolean focused) {
		// While the title has focus the sheet cannot be hidden by dragging.
		if (bottomSheet != null)
			bottomSheet.setHideable(!focused);
	}

	/**
	 * Returns the list's custom name for quadrant 0–3, or the default string when it is null or
	 * empty; for example quadrant 1 with no custom name gives R.string.quadrant_goals. Any other
	 * quadrant gives "".
	 */
	private String getQuadrantTitle(ListInfo list, int quadrant) {
		String quadrantTitle = "";
		switch (quadrant) {
			case 0: {
				quadrantTitle =  list.getQuadrantUlTitle() == null
					|| list.getQuadrantUlTitle().length() <= 0
				 ? getResources().getString(R.string.quadrant_focus)
				 : list.getQuadrantUlTitle();
				break;
			}
			case 1: {
				quadrantTitle = list.getQuadrantUrTitle() == null
					|| list.getQuadrantUrTitle().length() <= 0
					? getResources().getString(R.string.quadrant_goals)
					: list.getQuadrantUrTitle();
				break;
			}
			case 2: {
				quadrantTitle = list.getQuadrantLlTitle() == null
					|| list.getQuadrantLlTitle().length() <= 0
					? getResources().getString(R.string.quadrant_busywork)
					: list.getQuadrantLlTitle();
				break;
			}
			case 3: {
				quadrantTitle = list.getQuadrantLrTitle() == null || list.getQuadrantLrTitle().length() <= 0
					? getResources().getString(R.string.quadrant_backburner)
					: list.getQuadrantLrTitle();
				break;
			}
		}

		return quadrantTitle;
	}
}
