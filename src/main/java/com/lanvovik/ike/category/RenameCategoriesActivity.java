/*
 * Lets the user rename the four quadrant titles of one stored list. onCreate loads the list by the
 * id in the launch intent, tints each quadrant with its theme color, and fills each field with the
 * stored title or a default name when that title is null or empty. setupCharacterCounter gives
 * each field a counter of characters left, shown while the field is focused or edited. The save
 * item runs validateAndSave, which marks any blank field and otherwise copies changed titles into
 * the list, updates the repository, sends a broadcast and finishes with RESULT_OK. Back and Up
 * compare the fields with the stored titles and ask before dropping edits.
 */
package com.lanvovik.ike.category;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvovik.ike.R;
import com.lanvovik.ike.cache.ListInfo;
import com.lanvovik.ike.cache.ListRepository;
import com.lanvovik.ike.components.sync.DeviceUtils;
import com.lanvovik.ike.components.ui.CustomTypefaceSpan;
import com.lanvovik.ike.billing.PreferenceStore;
import com.lanvovik.ike.theme.QuadrantColors;
import com.lanvovik.ike.theme.ThemeManager;

public class RenameCategoriesActivity extends AppCompatActivity {

    /**
     * Quadrant containers, each given the background color of its quadrant from the list's theme.
     */
    private View upperLeftLayout;
    private View upperRightLayout;
    private View lowerLeftLayout;
    private View lowerRightLayout;

    /**
     * Quadrant icons, tinted with the same color as their container.
     */
    private ImageView upperLeftIcon;
    private ImageView upperRightIcon;
    private ImageView lowerLeftIcon;
    private ImageView lowerRightIcon;

    /**
     * Title fields; their text is what hasChanges, validateAndSave and saveChanges read.
     */
    private EditText upperLeftEditText;
    private EditText upperRightEditText;
    private EditText lowerLeftEditText;
    private EditText lowerRightEditText;

    /**
     * Per-field labels that show either characters left or the blank-title error; hidden until
     * their field is focused or edited.
     */
    private TextView upperLeftCounter;
    private TextView upperRightCounter;
    private TextView lowerLeftCounter;
    private TextView lowerRightCounter;

    private ThemeManager themeManager;

    /**
     * The list being renamed, loaded in onCreate; saveChanges sets its titles before writing it
     * back through listRepository.
     */
    private ListInfo list;
    private ListRepository listRepository;

    /**
     * The launching intent, handed back with every setResult call.
     */
    private Intent intent;

    /**
     * Sets up the toolbar, binds the views, then loads the list and fills the fields; the list
     * must be loaded before theme colors and titles can be read.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rename_categories);
        listRepository = new ListRepository(this);

        Toolbar mainToolbar = (Toolbar) findViewById(R.id.toolbar);
        SpannableString title = new SpannableString(getResources().getString(R.string.rename_categories_activity_title));
        // The span covers the whole title, from 0 to its length, so every character uses the
        // custom font.
        title.setSpan(new CustomTypefaceSpan(getBaseContext(), "FuturaStd-Medium.otf"), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mainToolbar.setTitle(title);
        setSupportActionBar(mainToolbar);

        // The status bar color is only set on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            DeviceUtils.setStatusBarColor(this, findViewById(R.id.appbar_layout), R.color.statusBarColor);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Focus goes to the base layout, so no title field is focused when the screen opens.
        findViewById(R.id.base_layout).requestFocus();

        upperLeftLayout = findViewById(R.id.ul_layout);
        upperRightLayout = findViewById(R.id.ur_layout);
        lowerLeftLayout = findViewById(R.id.ll_layout);
        lowerRightLayout = findViewById(R.id.lr_layout);

        upperLeftIcon = (ImageView)findViewById(R.id.ul_icon);
        upperRightIcon = (ImageView)findViewById(R.id.ur_icon);
        lowerLeftIcon = (ImageView)findViewById(R.id.ll_icon);
        lowerRightIcon = (ImageView)findViewById(R.id.lr_icon);

        upperLeftEditText = (EditText)findViewById(R.id.ul_edittext);
        upperRightEditText = (EditText)findViewById(R.id.ur_edittext);
        lowerLeftEditText = (EditText)findViewById(R.id.ll_edittext);
        lowerRightEditText = (EditText)findViewById(R.id.lr_edittext);

        upperLeftCounter = (TextView)findViewById(R.id.ul_characters_left);
        upperRightCounter = (TextView)findViewById(R.id.ur_characters_left);
        lowerLeftCounter = (TextView)findViewById(R.id.ll_characters_left);
        lowerRightCounter = (TextView)findViewById(R.id.lr_characters_left);

        // Counters start hidden; the focus and text listeners added below are what show them.
        upperLeftCounter.setVisibility(View.INVISIBLE);
        upperRightCounter.setVisibility(View.INVISIBLE);
        lowerLeftCounter.setVisibility(View.INVISIBLE);
        lowerRightCounter.setVisibility(View.INVISIBLE);

        intent = getIntent();
        // The id falls back to -1 when the extra is missing.
        long listId = intent.getLongExtra("com.lanvovik.ike.listid", -1);
        list = listRepository.findById(listId);
        // The same theme value drives both the manager and the colors looked up for the four
        // quadrants.
        themeManager = new ThemeManager(this, list.getTheme(), new PreferenceStore(this));
        QuadrantColors quadrantColors = themeManager.getTheme(list.getTheme());

        upperLeftLayout.setBackgroundColor(quadrantColors.getUpperLeftColor());
        upperRightLayout.setBackgroundColor(quadrantColors.getUpperRightColor());
        lowerLeftLayout.setBackgroundColor(quadrantColors.getLowerLeftColor());
        lowerRightLayout.setBackgroundColor(quadrantColors.getLowerRightColor());

        upperLeftIcon.setColorFilter(quadrantColors.getUpperLeftColor());
        upperRightIcon.setColorFilter(quadrantColors.getUpperRightColor());
        lowerLeftIcon.setColorFilter(quadrantColors.getLowerLeftColor());
        lowerRightIcon.setColorFilter(quadrantColors.getLowerRightColor());

        // A null or empty stored title shows the default name instead; for example a null upper
        // left title shows the quadrant_focus string. Each quadrant has its own default.
        String upperLeftQuadrantText = list.getQuadrantUlTitle() != null && !(list.getQuadrantUlTitle().length() == 0) ?
                list.getQuadrantUlTitle() :
                getResources().getString(R.string.quadrant_focus);

        String upperRightQuadrantText = list.getQuadrantUrTitle() != null && !(list.getQuadrantUrTitle().length() == 0) ?
                list.getQuadrantUrTitle() :
                getResources().getString(R.string.quadrant_goals);

        String lowerLeftQuadrantText = list.getQuadrantLlTitle() != null && !(list.getQuadrantLlTitle().length() == 0) ?
                list.getQuadrantLlTitle() :
                getResources().getString(R.string.quadrant_busywork);

        String lowerRightQuadrantText = list.getQuadrantLrTitle() != null && !(list.getQuadrantLrTitle().length() == 0) ?
                list.getQuadrantLrTitle() :
                getResources().getString(R.string.quadrant_backburner);

        // The text is set before setupCharacterCounter adds the TextWatcher, so filling the fields
        // here does not fire afterTextChanged and the counters stay hidden.
        upperLeftEditText.setText(upperLeftQuadrantText);
        upperRightEditText.setText(upperRightQuadrantText);
        lowerLeftEditText.setText(lowerLeftQuadrantText);
        lowerRightEditText.setText(lowerRightQuadrantText);

        setupCharacterCounter(upperLeftEditText, upperLeftCounter);
        setupCharacterCounter(upperRightEditText, upperRightCounter);
        setupCharacterCounter(lowerLeftEditText, lowerLeftCounter);
        setupCharacterCounter(lowerRightEditText, lowerRightCounter);
    }

    /**
     * Adds four listeners to one field and its counter. Touch shows the cursor, Done hides the
     * cursor and counter, every edit and each gain of focus shows the count of characters left,
     * and a loss of focus hides the counter.
     */
    private void setupCharacterCounter(final EditText editText, final TextView counter) {
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                editText.setCursorVisible(true);
                // Returning false leaves the touch to the field's own handling, so focus and
                // cursor placement still work.
                return false;
            }
        });

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    editText.setCursorVisible(false);
                    counter.setVisibility(View.INVISIBLE);
                    // Resets the field tint to white, which also clears a red tint left by
                    // showBlankError.
                    editText.getBackground().mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                }

                // Returning false lets the default handling of the action run as well.
                return false;
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit clears a blank-title error: the tint returns to white and the counter
                // goes back to its normal color.
                editText.getBackground().mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                counter.setVisibility(View.VISIBLE);
                counter.setTextColor(getResources().getColor(R.color.renameCategoryInputLabelColor));

                // Characters left is 10 minus the current length; for example "Focus" (5
                // characters) gives 5, and the number both picks the plural form and fills the
                // text.
                int characters_left = 10 - s.length();
                counter.setText(
                        getResources().getQuantityString(
                                R.plurals.rename_categories_characters_left,
                                characters_left,
                                characters_left));
            }
        });

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    editText.getBackground().mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                    counter.setVisibility(View.VISIBLE);
                    counter.setTextColor(getResources().getColor(R.color.renameCategoryInputLabelColor));

                    // Same count as in afterTextChanged, so the counter is correct as soon as the
                    // field gains focus, before any edit.
                    int characters_left = 10 - editText.length();
                    counter.setText(getResources().getQuantityString(R.plurals.rename_categories_characters_left,
                            characters_left, characters_left));

                } else {
                    counter.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Marks one field as blank: red tint and a red counter showing the error text. The mark stays
     * until the field is edited or gains focus, since both listeners reset tint, color and text.
     */
    private void showBlankError(EditText editText, TextView counter) {
        editText.getBackground().mutate().setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
        counter.setVisibility(View.VISIBLE);
        counter.setTextColor(Color.RED);
        counter.setText(getResources().getString(R.string.task_title_error));
    }

    /**
     * True when any field differs from its stored title, ignoring case, so a change in letter case
     * alone counts as no change. A null or empty stored title falls back to the default name, as
     * the fields show it.
     */
    private boolean hasChanges() {
        String upperLeftQuadrantText = list.getQuadrantUlTitle() != null && list.getQuadrantUlTitle().length() != 0 ?
                list.getQuadrantUlTitle() :
                getResources().getString(R.string.quadrant_focus);

        String upperRightQuadrantText = list.getQuadrantUrTitle() != null && list.getQuadrantUrTitle().length() != 0 ?
                list.getQuadrantUrTitle() :
                getResources().getString(R.string.quadrant_goals);

        String lowerLeftQuadrantText = list.getQuadrantLlTitle() != null && list.getQuadrantLlTitle().length() != 0 ?
                list.getQuadrantLlTitle() :
                getResources().getString(R.string.quadrant_busywork);

        String lowerRightQuadrantText = list.getQuadrantLrTitle() != null && list.getQuadrantLrTitle().length() != 0 ?
                list.getQuadrantLrTitle() :
                getResources().getString(R.string.quadrant_backburner);

        String currentUpperLeftQuadrantText = upperLeftEditText.getText().toString();
        String currentUpperRightQuadrantText = upperRightEditText.getText().toString();
        String currentLowerLeftQuadrantText = lowerLeftEditText.getText().toString();
        String currentLowerRightQuadrantText = lowerRightEditText.getText().toString();

        if (currentUpperLeftQuadrantText.equalsIgnoreCase(upperLeftQuadrantText) &&
                currentUpperRightQuadrantText.equalsIgnoreCase(upperRightQuadrantText) &&
                currentLowerLeftQuadrantText.equalsIgnoreCase(lowerLeftQuadrantText) &&
                currentLowerRightQuadrantText.equalsIgnoreCase(lowerRightQuadrantText)) {
            return false;

        } else {
            return true;
        }
    }

    /**
     * The negative button (Cancel) only closes the dialog and keeps the screen open. The positive
     * button (Discard) finishes with RESULT_CANCELED without writing anything to the list.
     */
    private void showDiscardDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(getResources().getString(R.string.rename_categories_save_changes));
        dialog.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.setPositiveButton(R.string.str_discard, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        });

        AlertDialog createdDialog = dialog.create();
        createdDialog.show();
    }

    /**
     * Only reached from validateAndSave once no field is blank. A stored title falls back to the
     * default name only when it is null, so an empty stored title is compared as the empty string.
     * For example, a field still showing the default name over an empty stored title differs and
     * is written into the list.
     */
    private void saveChanges() {
        String upperLeftQuadrantText = list.getQuadrantUlTitle() != null ?
                list.getQuadrantUlTitle() :
                getResources().getString(R.string.quadrant_focus);

        String upperRightQuadrantText = list.getQuadrantUrTitle() != null ?
                list.getQuadrantUrTitle() :
                getResources().getString(R.string.quadrant_goals);

        String lowerLeftQuadrantText = list.getQuadrantLlTitle() != null ?
                list.getQuadrantLlTitle() :
                getResources().getString(R.string.quadrant_busywork);

        String lowerRightQuadrantText = list.getQuadrantLrTitle() != null ?
                list.getQuadrantLrTitle() :
                getResources().getString(R.string.quadrant_backburner);

        String currentUpperLeftQuadrantText = upperLeftEditText.getText().toString();
        String currentUpperRightQuadrantText = upperRightEditText.getText().toString();
        String currentLowerLeftQuadrantText = lowerLeftEditText.getText().toString();
        String currentLowerRightQuadrantText = lowerRightEditText.getText().toString();

        // A setter runs only when the field differs ignoring case; for example, stored "Focus" and
        // field "FOCUS" leave "Focus" in place.
        if (!currentUpperLeftQuadrantText.equalsIgnoreCase(upperLeftQuadrantText)) {
            list.setQuadrantUlTitle(currentUpperLeftQuadrantText);
        }

        if (!currentUpperRightQuadrantText.equalsIgnoreCase(upperRightQuadrantText)) {
            list.setQuadrantUrTitle(currentUpperRightQuadrantText);
        }

        if (!currentLowerLeftQuadrantText.equalsIgnoreCase(lowerLeftQuadrantText)) {
            list.setQuadrantLlTitle(currentLowerLeftQuadrantText);
        }

        if (!currentLowerRightQuadrantText.equalsIgnoreCase(lowerRightQuadrantText)) {
            list.setQuadrantLrTitle(currentLowerRightQuadrantText);
        }

        // The list is written back and the broadcast sent before the result is set and the
        // activity finishes.
        listRepository.update(list);
        broadcastQuadrantRenamed();
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Announces the rename with the list's id under the LIST_ID extra, so receivers can tell which
     * list changed.
     */
    private void broadcastQuadrantRenamed() {
        Intent broadcastIntent = new Intent("com.lanvovik.ike.broadcast.TASKLIST_QUADRANT_RENAMED");
        broadcastIntent.setAction("com.lanvovik.ike.broadcast.TASKLIST_QUADRANT_RENAMED");
        broadcastIntent.putExtra("com.lanvovik.ike.broadcast.extra.LIST_ID", list.getId());
        sendBroadcast(broadcastIntent);
    }

    /**
     * Checks all four fields without stopping at the first blank one, so every blank field is
     * marked red in one pass. Saving happens only when none is blank; otherwise a toast is shown
     * and the screen stays open.
     */
    private void validateAndSave() {
        String currentUpperLeftQuadrantText = upperLeftEditText.getText().toString();
        String currentUpperRightQuadrantText = upperRightEditText.getText().toString();
        String currentLowerLeftQuadrantText = lowerLeftEditText.getText().toString();
        String currentLowerRightQuadrantText = lowerRightEditText.getText().toString();
        boolean canSave = true;

        if (currentUpperLeftQuadrantText == null || currentUpperLeftQuadrantText.length() == 0) {
            canSave = false;
            showBlankError(upperLeftEditText, upperLeftCounter);
        }

        if (currentUpperRightQuadrantText == null || currentUpperRightQuadrantText.length() == 0) {
            canSave = false;
            showBlankError(upperRightEditText, upperRightCounter);
        }

        if (currentLowerLeftQuadrantText == null || currentLowerLeftQuadrantText.length() == 0) {
            canSave = false;
            showBlankError(lowerLeftEditText, lowerLeftCounter);
        }

        if (currentLowerRightQuadrantText == null || currentLowerRightQuadrantText.length() == 0) {
            canSave = false;
            showBlankError(lowerRightEditText, lowerRightCounter);
        }

        if (canSave) {
            saveChanges();
        } else {
            Toast.makeText(this, R.string.rename_categories_blank_text_toast, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Back asks before dropping edits, as Up navigation does.
     */
    @Override
    public void onBackPressed() {
        if (hasChanges()) {
            showDiscardDialog();
        } else {
            setResult(RESULT_CANCELED, intent);
            finish();
        }
    }

    /**
     * Inflates the menu whose action_save item is handled in onOptionsItemSelected; returning true
     * shows it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_task_list_category, menu);
        return true;
    }

    /**
     * Up follows the same path as onBackPressed, and save goes through validation. The method
     * returns true for every item, including ids not matched here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (hasChanges()) {
                    showDiscardDialog();
                } else {
                    setResult(RESULT_CANCELED, intent);
                    finish();
                }
                break;

            case R.id.action_save:
                validateAndSave();
                break;
        }

        return true;
    }
}
