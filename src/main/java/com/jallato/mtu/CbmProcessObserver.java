/*
 * Turns each sensor callback message into a view change that is posted to the main looper, so the
 * change runs on the UI thread whichever thread calls update. The message type picks the change:
 * the command type sets the status text, the image type becomes a greyscale bitmap, and every
 * other type is read as an Integer progress value. The only state kept is the root view, and each
 * target view is looked up from it again on every message.
 */
package com.jallato.mtu;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.morpho.morphosmart.sdk.CallbackMask;
import com.morpho.morphosmart.sdk.CallbackMessage;
import com.morpho.morphosmart.sdk.MorphoImage;

import java.util.Observable;
import java.util.Observer;

/**
 * Shows what the sensor reports during a capture or verify: the live finger image in iv_fpImg, its instruction in
 * tv_status and the image quality in progressbar. The sensor calls from the capture thread, so the views are changed
 * on the UI thread.
 */
public class CbmProcessObserver implements Observer {

    private final View rootView;
    /**
     * Bound to the main looper, so every posted Runnable runs on the UI thread no matter which
     * thread delivers the callback.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    public CbmProcessObserver(View rootView) {
        this.rootView = rootView;
    }

    @Override
    public void update(Observable o, final Object arg) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // The cast and all reads of the message happen inside the Runnable, on the UI
                // thread, after update has already returned.
                CallbackMessage message = (CallbackMessage) arg;
                int type = message.getMessageType();

                if (type == CallbackMask.MORPHO_CALLBACK_COMMAND_CMD.getValue()) {
                    TextView status_tv = rootView.findViewById(R.id.tv_status);
                    status_tv.setText(String.valueOf(message.getMessage()));
                } else if (type == CallbackMask.MORPHO_CALLBACK_IMAGE_CMD.getValue()) {
                    MorphoImage image = (MorphoImage) message.getMessage();
                    byte[] grey = image.getImage();
                    int[] colors = new int[grey.length];
                    for (int i = 0; i < grey.length; i++) {
                        // Masking turns the signed byte into 0..255; a stored byte of -56 gives
                        // 200.
                        int g = grey[i] & 0xFF;
                        // Puts the same grey value into red, green and blue with full alpha; g =
                        // 200 gives 0xFFC8C8C8.
                        colors[i] = 0xFF000000 | (g << 16) | (g << 8) | g;
                    }
                    // createBitmap needs at least width times height colours, so the grey array
                    // must hold one byte per pixel.
                    Bitmap bitmap = Bitmap.createBitmap(colors, image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
                    ImageView fpImage = rootView.findViewById(R.id.iv_fpImg);
                    fpImage.setImageDrawable(new BitmapDrawable(rootView.getResources(), bitmap));
                } else {
                    // Reached by any type other than the two above, so such a message must carry
                    // an Integer or the cast throws.
                    ProgressBar progressBar = rootView.findViewById(R.id.progressbar);
                    progressBar.setProgress((Integer) message.getMessage());
                }
            }
        });
    }
}
