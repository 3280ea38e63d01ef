/*
 * Shows a task's image full screen from intent extras. With a mipmap_id extra it displays that
 * resource dimmed and tinted with task_color and fades in a hint text. Otherwise it loads the file
 * named by place_id from the app's images directory through Picasso, scaled to the screen. Tapping
 * the image, the back key or the toolbar's home item all close the screen through onBackPressed.
 */
package com.lanvovik.ike.widgets;

import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Target;
import com.squareup.picasso.Picasso;
import com.lanvovik.ike.R;
import com.lanvovik.ike.components.ui.TouchImageView;
import com.lanvovik.ike.components.sync.DeviceUtils;
import com.lanvovik.ike.billing.AppDefaults;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ViewTaskImageActivity extends android.support.v7.app.AppCompatActivity {

    private TouchImageView taskImageView;
    private TextView changeImageText;
    private Target picassoTarget;

    @Override
    public void onBackPressed() {

        Matrix matrix = taskImageView.getImageMatrix();
        // A Matrix has nine values and getValues fills the first nine, so the rest of the array
        // stays zero.
        float[] matrixValues = new float[16];
        matrix.getValues(matrixValues);
        taskImageView.resetZoom();
        matrix.setValues(matrixValues);
        taskImageView.setImageMatrix(matrix);
        super.onBackPressed();
    }

    /**
     * Calls the superclass directly, so this path skips the zoom reset and matrix restore in
     * onBackPressed.
     */
    public void onClickBackButton(View v) {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These flags let the layout extend under the status and navigation bars, which is why the
        // toolbar gets a top margin of the status bar height below.
        getWindow().getDecorView().setSystemUiVisibility (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.widget_dialog_view_task_image);

        taskImageView = (TouchImageView) findViewById(R.id.placeImage);
        changeImageText = (TextView) findViewById(R.id.text_change_image);

        View top_bar = findViewById(R.id.toolbar_layout);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)top_bar.getLayoutParams();
        params.setMargins(0, DeviceUtils.getStatusBarHeight(this), 0, 0);
        top_bar.setLayoutParams(params);

        // A missing task_color gives 0, which is fully transparent.
        int taskColor = getIntent().getIntExtra("task_color", 0);
        // -1 marks that no resource was passed, so the image is loaded from a file instead.
        int mipmapResId = getIntent().getIntExtra("mipmap_id", -1);
        if (mipmapResId != -1) {
            changeImageText.setVisibility(View.VISIBLE);
            // Fades the hint in from invisible to 80% opacity over 1000 ms.
            ObjectAnimator animation = ObjectAnimator.ofFloat(changeImageText, "alpha", 0.0f, 0.8f);
            animation.setDuration(1000);
            animation.start();

            taskImageView.setImageResource(mipmapResId);
            // For example, a shadeAlpha of 0.5 gives 255 * 0.5 = 127.5, which the int cast
            // truncates to 127, so half of the task_color background shows through.
            taskImageView.setImageAlpha((int)(255 * AppDefaults.shadeAlpha));
            taskImageView.setColorFilter(taskColor, PorterDuff.Mode.MULTIPLY);
            taskImageView.setBackgroundColor(taskColor);
        } else {
            changeImageText.setVisibility(View.INVISIBLE);

            taskImageView.setAlpha(1.0f);
            // Multiplying by white leaves every pixel unchanged, so the file image shows in its
            // own colors.
            taskImageView.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);

            // Picasso keeps only a weak reference to a Target, so the target is held in a field to
            // outlive the load.
            if (picassoTarget == null) {
                picassoTarget = new Target() {

                    @Override
                    public void onBitmapLoaded(Bitmap loadedBitmap, Picasso.LoadedFrom from) {
                        taskImageView.setImageBitmap(loadedBitmap);
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {

                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                };
            }

            String relativePath = getIntent().getStringExtra("place_id");
            File directory = new File(getFilesDir(), "images");
            // If the images directory does not exist, nothing is loaded and the view stays empty.
            if (directory.exists()) {
                File file = new File(directory, relativePath);

                BitmapFactory.Options options = new BitmapFactory.Options();
                // With inJustDecodeBounds set, decodeStream reads only the dimensions into
                // outWidth and outHeight and allocates no bitmap.
                options.inJustDecodeBounds = true;

                try {
                    FileInputStream inputStream = new FileInputStream(file);
                    BitmapFactory.decodeStream(inputStream, null, options);
                    inputStream.close();
                    int imageHeight = options.outHeight;
                    int imageWidth = options.outWidth;

                    DisplayMetrics metrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    // Despite its name, maxHeight is the longer side of the screen in either
                    // orientation.
                    int maxHeight = metrics.heightPixels > metrics.widthPixels ? metrics.heightPixels : metrics.widthPixels;

                    // scale so the image width matches the longer screen side, then halve
                    float scaleFactor = (float) maxHeight/imageWidth;

                    int newWidth = (int) ((int) (imageWidth * scaleFactor) * 0.5f);
                    int newHeight = (int) ((int) (scaleFactor * imageHeight) * 0.5f);

                    Drawable errorIcon = taskImageView.getContext().getResources()
                            .getDrawable(R.drawable.ic_cancel_black_24dp);

                    Picasso.with(taskImageView.getContext())
                            .load(file)
                            .error(errorIcon)
                            .resize(newWidth, newHeight)
                            .into(picassoTarget);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Tapping the image runs the same back handling as the back key.
        taskImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewTaskImageActivity.this.onBackPressed();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval;

        switch (item.getItemId()) {
            // The toolbar's home item closes the screen through the same onBackPressed path.
            case android.R.id.home: {
                onBackPressed();
                retval = true;
                break;
            }
            default:
                retval = super.onOptionsItemSelected(item);
                break;
        }
        return retval;
    }
}
