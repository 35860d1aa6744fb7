/*
 * Plays a looping overlay animation from a list of cached frame bitmaps, driven entirely by onDraw
 * calling postInvalidate on itself. The load methods read PNG frames from the app's external files
 * directory into the ImageManager cache and record their paths. playAnimation, resumeAnimation,
 * skipToFrame, pauseAnimation and stopAnimation only set mode and flags and request a redraw, and
 * onDraw does the drawing. Each frame change during play is reported to UniversalMapFragment's
 * static date and seek bar updaters. setImageManager must be called before frames are loaded or
 * drawn, since those paths use the manager without a null check.
 */
package com.calvarix.android.radar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.derektrauger.library.imaging.ImageManager;
import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.fragment.UniversalMapFragment;

import java.util.ArrayList;

public class CustomAnimationView extends View {

    private ImageManager imageManager;

    private static final String TAG = "AnimationTest:AnimationView";

    /**
     * Minimum time in milliseconds between frame advances, so a 12-frame animation takes about six
     * seconds per loop.
     */
    private static final int DELAY = 500;

    private Context mContext = null;

    private boolean mIsPlaying = false;
    private boolean mStartPlaying = false;
    private boolean isResumed = false;

    /**
     * Cache keys of the frames in play order; indexes into this list are the frame numbers held in
     * play_frame and skipToFrame.
     */
    private ArrayList<String> mBitmapPathList = new ArrayList<>();

    private Paint paint;
    private int play_frame = 0;
    private long last_tick = 0;

    /* int mode
     * 0 - play
     * 1 - skipToFrame
     * 2 - stop
     */

    private int mode = 1;

    /**
     * Frame index shown while mode is 1; an index at or past the list size draws nothing.
     */
    private int skipToFrame = 0;

    public CustomAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        paint = new Paint();
        paint.setAntiAlias(true);
        // Alpha 128 of 255 draws every frame at about half opacity over whatever lies beneath the
        // view.
        paint.setAlpha(128);
    }

    public void setImageManager(ImageManager mImageManager) {
        imageManager = mImageManager;
    }

    public void setBitmapPathList(ArrayList<String> path) {
        mBitmapPathList = path;
    }

    public boolean isAnimationLoaded() {
        if (mBitmapPathList.isEmpty()) {
            return false;
        }
        return true;


    }

    @Override
    protected void onDraw(Canvas canvas) {

        switch (mode) {
            case 0: {
                //play animation
                if (mStartPlaying) {
                    // A fresh play starts from frame 0, while a resume keeps the index that
                    // resumeAnimation copied from skipToFrame.
                    if (!isResumed) {
                        play_frame = 0;
                    }

                    UniversalMapFragment.updateDateTextViewExternal(play_frame);
                    UniversalMapFragment.updateSeekBarExternal(play_frame);

                    mStartPlaying = false;
                    mIsPlaying = true;

                    postInvalidate();

                } else if (mIsPlaying) {
                    // Each pass either advances one frame once DELAY has elapsed or draws the
                    // current one again, and posts another invalidate, so the view keeps redrawing
                    // itself while playing.
                    if (play_frame < mBitmapPathList.size()) {
                        // Example: with last_tick at 1000 and the clock at 1400, 400 is under 500,
                        // so the else branch draws without advancing; at 1500 the frame advances
                        // and last_tick becomes 1500.
                        if (System.currentTimeMillis() - last_tick >= DELAY) {
                            last_tick = System.currentTimeMillis();


                            Bitmap b = imageManager.getBitmapFromCache(mBitmapPathList.get(play_frame));
                            // The index is advanced before the date and seek bar updates, so the
                            // value reported is the incremented index.
                            play_frame++;

                            if (b != null) {
                                canvas.drawBitmap(b, 0, 0, paint);
                            }

                            UniversalMapFragment.updateDateTextViewExternal(play_frame);
                            UniversalMapFragment.updateSeekBarExternal(play_frame);

                            postInvalidate();
                        } else {
                            // Between ticks the frame at play_frame is drawn again without
                            // advancing it.
                            Bitmap b = imageManager.getBitmapFromCache(mBitmapPathList.get(play_frame));
                            if (b != null) {
                                canvas.drawBitmap(b, 0, 0, paint);
                            }

                            UniversalMapFragment.updateDateTextViewExternal(play_frame);
                            UniversalMapFragment.updateSeekBarExternal(play_frame);

                            postInvalidate();
                        }
                    } else {
                        // Reaching the end of the list hands control back to the start branch on
                        // the next draw, so playback loops.
                        mIsPlaying = false;

                        //we are on the boundary, prepare to start next loop
                        mStartPlaying = true;

                        // A resumed run skips the reset in the start branch, so the index is
                        // zeroed here instead; e.g. resuming at frame 7 of 12 plays 7 to 11, then
                        // restarts at 0.
                        if (isResumed) {
                            play_frame = 0;
                        }

                        postInvalidate();
                    }
                }
                break;
            }
            case 1: {
                // An out-of-range index leaves the view empty; in both cases mIsPlaying is
                // cleared.
                if (skipToFrame < mBitmapPathList.size()) {

                    mIsPlaying = false;

                    Bitmap b = imageManager.getBitmapFromCache(mBitmapPathList.get(skipToFrame));
                    if (b != null) {
                        canvas.drawBitmap(b, 0, 0, paint);
                    }

                } else {
                    mIsPlaying = false;
                }
                break;
            }
            // Draws nothing, so after stopAnimation the view shows no frame.
            case 2: {
                // clear animation
                break;
            }
        }

        super.onDraw(canvas);

    }

    /**
     * True from playAnimation or resumeAnimation until skipToFrame, pauseAnimation or
     * stopAnimation changes the mode, including at the loop boundary.
     */
    public boolean isPlaying() {
        return mode == 0;
    }

    public void loadAnimation(String rcAfbr, int hoursBack) {

        // Evicts the previous frames from the cache and empties the path list before new ones are
        // added.
        clearAnimationFrameMemory();

        System.gc();
        // Files are read from 11.png down to 0.png, so list index 0 holds 11.png and index 11
        // holds 0.png, twelve frames in all.
        int i = 11;
        BitmapDrawable b;
        String path;

        while (i >= 0) {

            path = CalvaRixApplication.getInstance().getExternalFilesDir(null) + "/Wind Alert/" + rcAfbr + "/" + i + ".png";

            b = new BitmapDrawable(getResources(), path);
            // The bitmap is cached under its full path, the same key onDraw later looks up.
            imageManager.addBitmapToCache(path, b.getBitmap());

            mBitmapPathList.add(path);

            if (i == 5) {
                System.gc();
            }

            i--;
        }

    }

    /**
     * Appends one frame to the existing list without clearing it, so repeated calls add frames in
     * call order.
     */
    public void loadAnimationFrame(String rcAfbr, int frame) {
        //load only a certain frame.

        System.gc();

        String path;

        path = CalvaRixApplication.getInstance().getExternalFilesDir(null) + "/Wind Alert/" + rcAfbr + "/" + frame + ".png";

        BitmapDrawable b = new BitmapDrawable(getResources(), path);

        imageManager.addBitmapToCache(path, b.getBitmap());

        mBitmapPathList.add(path);

    }

    public void playAnimation() {
        isResumed = false;
        mode = 0;

        mStartPlaying = true;
        postInvalidate();

    }

    public void resumeAnimation() {
        isResumed = true;
        // Playback continues from the frame last set by skipToFrame or pauseAnimation.
        play_frame = skipToFrame;

        mode = 0;
        mStartPlaying = true;
        postInvalidate();

    }

    public void skipToFrame(int frame) {
        mode = 1;
        skipToFrame = frame;
        postInvalidate();

    }

    public void stopAnimation() {
        mode = 2;
        postInvalidate();

    }

    public void pauseAnimation() {
        mode = 1; // not 2, which clears everything off. We want to maintain the last held frame.
        // Keeps the frame index reached so far, which resumeAnimation later restarts from.
        skipToFrame = play_frame;
        postInvalidate();

    }

    /**
     * Removes each listed path from the cache when a manager is set, then empties the list either
     * way, so isAnimationLoaded returns false afterwards.
     */
    public void clearAnimationFrameMemory() {
        if (imageManager != null) {
            for (String path : mBitmapPathList) {
                imageManager.clearCache(path);
            }
        }
        mBitmapPathList.clear();

    }
}
