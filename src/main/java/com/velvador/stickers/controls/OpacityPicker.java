/*
 * Maps a seek bar's progress onto alpha values 128..255 and reports only user-made changes to the
 * listener. setAlpha and setColor move the bar without calling the listener.
 */
package com.velvador.stickers.controls;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.velvador.stickers.R;

public class OpacityPicker extends FrameLayout {
    public interface OnOpacityChangedListener {
        void onOpacityChanged(int alpha);
    }

    /**
     * Holds the last alpha, which can fall outside 128..255 when it is set through setAlpha or
     * setColor.
     */
    public int opacity;
    public SeekBar seekBar;
    public OnOpacityChangedListener opacityListener;

    public static final int BASE_ALPHA = 0;

    public OpacityPicker(Context context) {
        super(context);
        inflate(getContext(), R.layout.stckr_opacity_picker, this);

        seekBar = (SeekBar) findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser) {
                    // the seek bar covers alpha values 128..255
                    opacity = progress + 128;
                    // For example, progress 200 would give 328, which is clamped to 255.
                    opacity = opacity < 128 ? 128 : (opacity > 255 ? 255 : opacity);
                    if(opacityListener != null) {
                        opacityListener.onOpacityChanged(opacity);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * The raw alpha is stored but the bar is clamped; an alpha of 100 stores 100 and moves the bar
     * to 0. The listener is not called because the change is not from the user.
     */
    public void setAlpha(int alpha) {
        opacity = alpha;
        alpha -= 128;
        if(alpha < 0)
            alpha = 0;
        else if(alpha > 127)
            alpha = 127;

        seekBar.setProgress(alpha);
    }

    public void setColor(int color) {
        // The unsigned shift keeps only the top alpha byte, so 0x80 in that byte gives 128 and
        // progress 0.
        opacity = color >>> 24;
        color = opacity - 128;
        if(color < 0)
            color = 0;
        else if(color > 127)
            color = 127;

        seekBar.setProgress(color);
    }

    public void setOnColorChangeListener(OnOpacityChangedListener listener) {
        opacityListener = listener;
    }
}
