/*
 * Settings list entry for one reminder, shown with the preference_reminder layout. Its remove
 * button reports the stored position to the registered OnRemoveListener.
 */
package com.lanvovik.ike.settings;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import com.lanvovik.ike.R;

public class ReminderPreference extends Preference {

  /**
   * Set by the owner through setPosition; the class never updates it, so the owner must reset it
   * when entries move.
   */
  private int position;
  private OnRemoveListener listener;

  public ReminderPreference(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ReminderPreference(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    applyLayout();
  }

  private void applyLayout() {
    setLayoutResource(R.layout.preference_reminder);
  }

  public int getPosition() {
    return position;
  }

  public void setPosition(int position) {
    this.position = position;
  }

  public void setListener(OnRemoveListener listener) {
    this.listener = listener;
  }

  @Override
  protected void onBindView(View view) {
    super.onBindView(view);

    // listener and position are read at click time, so values set after binding still apply; with
    // no listener a click does nothing.
    view.findViewById(R.id.btn_remove).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null) {
          listener.onRemove(position);
        }
      }
    });
  }

  /**
   * Receives the position of the entry whose remove button was clicked.
   */
  public interface OnRemoveListener {

    public void onRemove(int position);
  }
}
