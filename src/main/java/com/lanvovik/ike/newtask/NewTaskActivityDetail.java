package com.lanvovik.ike.newtask;

import com.lanvovik.ike.widgets.ViewTaskImageActivity;

/**
 * The task panel's full-screen view of a task's header image. It takes the same extras as the
 * widget's image viewer ("place_id" for a stored image, or "mipmap_id" and "task_color" for the
 * quadrant art), so it is that viewer.
 */
public class NewTaskActivityDetail extends ViewTaskImageActivity {
}
