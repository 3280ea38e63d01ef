// Stand-in for the GIF library pl.droidsonroids.gif (android-gif-drawable), whose decoder is native
// Android code that cannot load on the JVM: an ImageView whose setImageResource gives a GifDrawable.
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;

public class GifImageView extends ImageView {

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the resource as a GifDrawable; a resource that is not an image (an XML drawable, say)
     * is shown as ImageView shows it.
     */
    @Override
    public void setImageResource(int resId) {
        try {
            setImageDrawable(new GifDrawable(getResources(), resId));
        } catch (IOException e) {
            super.setImageResource(resId);
        }
    }
}
