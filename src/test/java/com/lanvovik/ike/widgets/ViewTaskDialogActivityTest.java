/*
 * Checks under Robolectric that the task dialog's media player reaches END once the activity is
 * torn down after playback starts, and that tapping the audio section for an audio name with no
 * file leaves the play image visible. Each case inserts a real task row through open.
 */
package com.lanvovik.ike.widgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;

import com.lanvovik.ike.R;
import com.lanvovik.ike.cache.ListInfo;
import com.lanvovik.ike.cache.ListRepository;
import com.lanvovik.ike.data.stats.Task;
import com.lanvovik.ike.data.stats.TaskDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;

/** The task dialog the quad list widget opens, playing the task's audio note. */
@RunWith(RobolectricTestRunner.class)
public class ViewTaskDialogActivityTest {

    /**
     * Inserts a Memo task in the given list with the audio path, then starts the activity with the
     * list and task ids as extras; setup() takes it through create, start and resume.
     */
    private ActivityController<ViewTaskDialogActivity> open(Context app, long list, String audio) {
        Task task = new TaskDatabase(app).insertTaskRow(
                new Task.TaskBuilder("Memo", 0, list, 0, 1000L, false).withAudioPath(audio).build());
        return Robolectric.buildActivity(ViewTaskDialogActivity.class, new Intent()
                .putExtra("com.lanvovik.ike.broadcast.extra.LIST_ID", list)
                .putExtra("com.lanvovik.ike.broadcast.extra.TASK_ID", task.getId())).setup();
    }

    @Test
    public void closingReleasesThePlayerAndAMissingAudioFileShowsPlayAgain() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        long list = new ListRepository(app).insert(new ListInfo.Builder("Home", 0).build()).getId();
        // Only memo.3gp is created, empty, under the files dir's audio folder; gone.3gp never
        // exists.
        File audio = new File(app.getFilesDir(), "audio");
        audio.mkdirs();
        new FileOutputStream(new File(audio, "memo.3gp")).close();
        // Every data source reports 3000 ms with no preparation delay, so the shadow player can
        // prepare it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));

        ActivityController<ViewTaskDialogActivity> playing = open(app, list, "memo.3gp");
        playing.get().findViewById(R.id.section_audio).performClick();
        // Kept before teardown because the activity is gone by the assert.
        MediaPlayer player = playing.get().mediaPlayer;
        playing.get().findViewById(R.id.layout_padding).performClick();
        // END is the shadow state after release().
        playing.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

        ViewTaskDialogActivity missing = open(app, list, "gone.3gp").get();
        missing.findViewById(R.id.section_audio).performClick();
        assertEquals(View.VISIBLE, missing.findViewById(R.id.audio_image_play).getVisibility());
    }
}
