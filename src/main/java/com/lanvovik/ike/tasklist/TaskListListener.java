package com.lanvovik.ike.tasklist;

/**
 * Receives the header figures that TaskListAdapter counts after each list edit: the completion
 * percent (showCompletionPercent) and the open, due-today, overdue and completed counts
 * (showOpenCount, showDueTodayCount, showOverdueCount, showCompletedCount).
 */
interface TaskListListener {

    void showOpenCount(int headerCount);

    void showCompletedCount(int headerCount);

    void showDueTodayCount(int headerCount);

    void showCompletionPercent(int percent, boolean animate);

    void showOverdueCount(int headerCount);
}
