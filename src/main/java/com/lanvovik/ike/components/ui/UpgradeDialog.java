/*
 * Shows an upsell prompt tied to a feature. The static showForReason builds a plain AlertDialog on
 * the given activity. Its message is chosen by UpgradeReason, and its positive button opens
 * UpgradeActivity.
 */
package com.lanvovik.ike.components.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.lanvovik.ike.R;
import com.lanvovik.ike.upgrade.UpgradeActivity;

public class UpgradeDialog extends DialogFragment {

    public enum UpgradeReason {
        THEMES,
        SYNC,
        REMINDERS,
        REMINDERS_DEFAULT
    }

    public static void showForReason(final Activity activity, UpgradeReason reason,
                                     DialogInterface.OnDismissListener dismissListener) {

        // Built and shown directly, so no instance of this DialogFragment is created.
        final AlertDialog dialog = (new AlertDialog.Builder(activity)).create();

        dialog.setIcon(R.drawable.pro_icon_24dp);
        dialog.setTitle(activity.getResources().getText(R.string.upgrade_entice_title));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getResources().getText(R.string.upgrade_entice_link),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The dialog is closed before UpgradeActivity is launched from the
                        // captured activity.
                        dialogInterface.dismiss();
                        Intent intent = new Intent(activity, UpgradeActivity.class);
                        activity.startActivity(intent);
                    }
                });

        // Only THEMES, REMINDERS and REMINDERS_DEFAULT set text. SYNC falls to the default branch
        // and gets an empty message. Both reminder strings are formatted with 5.
        switch (reason) {
            case THEMES:
                dialog.setMessage(activity.getResources().getString(R.string.upgrade_entice_themes));
                break;
            case REMINDERS:
                dialog.setMessage(String.format(activity.getResources().getString(R.string.upgrade_multiple_reminders),
                        5));
                break;
            case REMINDERS_DEFAULT:
                dialog.setMessage(String.format(activity.getResources().getString(R.string.upgrade_multiple_reminders_default),
                        5));
                break;
            default:
                dialog.setMessage("");
                break;
        }

        // Attached only when given, so callers may pass null.
        if (dismissListener != null)
            dialog.setOnDismissListener(dismissListener);

        dialog.show();
    }
}
