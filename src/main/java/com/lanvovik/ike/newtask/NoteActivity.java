/*
 * Lets the user edit the text of a task note and hands the text back to the calling screen as a
 * result. onCreate reads up to three extras (the text, a colour and an animation offset), tints
 * the screen with the colour and wires up keyboard and cursor behaviour. Leaving by Back or by the
 * save button goes through onBackPressed, which returns the text and the unchanged offset. The
 * saving flag makes Back do nothing while the save button's short delay is running.
 */
package com.lanvovik.ike.newtask;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvovik.ike.R;

public class NoteActivity extends AppCompatActivity {

  /**
   * Received from the caller and returned unchanged in the result; stays 0 when the extra is
   * absent.
   */
  private float animationTranslation;
  /**
   * Used for the status bar even when no colour extra arrives, so the default is red.
   */
  private int taskColor = Color.RED;
  private EditText noteEditText;
  private Button saveButton;
  private ImageView noteIcon;
  private TextView addText;
  private View separator;
  /**
   * True only during the 200 ms between a save click and its delayed finish; while true, Back
   * presses are ignored.
   */
  private boolean saving = false;

  @Override
  public void onBackPressed() {
    // The delayed save task clears saving before it calls this method, so that call gets past the
    // check.
    if (!saving) {
      // Back pressed but not saving
      Intent i = new Intent();
      // getText() passes the editor's content as a CharSequence extra, not as a String.
      i.putExtra("com.lanvovik.ike.newtask.noteactivity.TASK_TEXT", noteEditText.getText());
      i.putExtra("com.lanvovik.ike.newtask.noteactivity.ANIMATION_TRANSLATION", animationTranslation);
      // Leaving with back without saving also reports success.
      setResult(RESULT_OK, i);
      finish();
      // Suppresses the default window animation when closing, matching the one suppressed in
      // onCreate.
      overridePendingTransition(0, 0);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_note);

    noteEditText = (EditText) findViewById(R.id.note_edit_text);
    saveButton = (Button) findViewById(R.id.btn_save);
    noteIcon = (ImageView) findViewById(R.id.note_icon);
    addText = (TextView) findViewById(R.id.note_add_text);
    separator = findViewById(R.id.separator);

    Intent i = getIntent();
    // append adds the passed text after whatever the editor already holds.
    if (i.hasExtra("com.lanvovik.ike.newtask.noteactivity.TASK_TEXT") && noteEditText != null) {
      String extra = i.getStringExtra("com.lanvovik.ike.newtask.noteactivity.TASK_TEXT");
      if (extra != null) {
        noteEditText.append(extra);
      }
    }
    if (i.hasExtra("com.lanvovik.ike.newtask.noteactivity.TASK_COLOR")) {
      // The fallback 0 is never used here, because hasExtra was checked first.
      taskColor = i.getIntExtra("com.lanvovik.ike.newtask.noteactivity.TASK_COLOR", 0);
      noteIcon.setColorFilter(taskColor);
      addText.setTextColor(taskColor);
      separator.setBackgroundColor(taskColor);
    }
    if (i.hasExtra("com.lanvovik.ike.newtask.noteactivity.ANIMATION_TRANSLATION")) {
      animationTranslation = i.getFloatExtra("com.lanvovik.ike.newtask.noteactivity.ANIMATION_TRANSLATION", 0f);
    }
    // Window.setStatusBarColor exists only from API 21, so older devices keep their default status
    // bar.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      getWindow().setStatusBarColor(taskColor);
    }

    // Resizes the layout when the keyboard opens, so the editor and save button stay above it.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

    if (noteEditText != null) {
      noteEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean gainFocus) {
          InputMethodManager mgr =
              (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
          if (gainFocus) {
            // The keyboard opens as soon as the editor gains focus, including from the
            // requestFocus call below.
            mgr.showSoftInput(view, InputMethodManager.SHOW_FORCED);
          } else {
            mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
          }
        }
      });

      // Brings the cursor back after Done hid it; returning false lets the editor still handle the
      // touch itself.
      noteEditText.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          noteEditText.setCursorVisible(true);
          return false;
        }
      });

      noteEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
          if (actionId == EditorInfo.IME_ACTION_DONE) {
            // hide cursor
            noteEditText.setCursorVisible(false);
          }
          // Returning false leaves the action unconsumed, so the keyboard's default handling still
          // runs.
          return false;
        }
      });

      // Request focus for edit text
      noteEditText.requestFocus();
    }

    saveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        InputMethodManager imm =
            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden at once, before the delay, so it is gone when the screen closes.
        imm.hideSoftInputFromWindow(saveButton.getWindowToken(), 0);
        saving = true;
        // Disabling the editor stops further edits, so the text returned is the one present at
        // click time.
        noteEditText.setEnabled(false);
        // After 200 ms, saving is reset and the normal Back path finishes the activity with the
        // text.
        saveButton.postDelayed(new Runnable() {
          @Override
          public void run() {
            saving = false;
            onBackPressed();
          }
        }, 200);
      }
    });

    overridePendingTransition(0, 0);
  }
}
