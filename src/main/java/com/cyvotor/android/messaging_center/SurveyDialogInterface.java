package com.cyvotor.android.messaging_center;

/**
 * Told by WebviewDialogFragment when the member cancels a survey shown in the dialog.
 */
public interface SurveyDialogInterface {
    void dialogCancelListner();
}
