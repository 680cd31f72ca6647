/*
 * Holds left, main and right keyboard views side by side and slides between three scroll
 * positions, 0, miniKeyboardWidth and twice that, with reset jumping to the middle one. swipeLeft
 * and swipeRight start 400 ms Scroller animations, and computeScroll follows them while dimming
 * the main keyboard. After the static startScale call, touch drags change the keyboard width
 * setting or the main keyboard's zoom until the finger lifts. Width changes reload and remeasure
 * all three keyboards, then refresh them.
 */
package com.oblaren.gbime.alph;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Scroller;

import com.oblaren.gbime.alph.fa.log.Logger;
import com.oblaren.gbime.alph.fa.settings.Settings;

public class SoftInputView extends InputView {
    /**
     * Static, so it is shared by all instances. startScale sets it and ACTION_UP clears it.
     */
    private static boolean scaling;
    /**
     * Coordinates of the previous event, so each move yields a delta from the last one.
     */
    private int lastY;
    private int lastX;
    private Scroller scroller;
    private int screenWidth;
    /**
     * The scroll step, 80% of the scaled width: a 1080 px screen at scale 80 gives 1080 * 0.8 *
     * 0.8 = 691.
     */
    private int miniKeyboardWidth;
    private GBKeyboardView mainKeyboard, leftKeyboard, rightKeyboard;
    private int downX;
    private int downY;
    

    
    public SoftInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rightKeyboard = (GBKeyboardView) findViewById(R.id.keyboard_right);
        
        screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        miniKeyboardWidth = (int) ((float) screenWidth * Settings.getKeyboardSacleWidth()/100.0f 
        					* 80.0f/100.0f);
        scroller = new Scroller(context);
    }
    
    private void bindKeyboardViews() {
        leftKeyboard = (GBKeyboardView) findViewById(R.id.keyboard_left);
        rightKeyboard = (GBKeyboardView) findViewById(R.id.keyboard_right);
        mainKeyboard = (GBKeyboardView) findViewById(R.id.keyboard);
    }
    
    public static void startScale() {
        scaling = true;
    }

    @Override
    public void computeScroll() {
        // Returns false once the animation ends, which stops the scroll and dim updates.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            
            float dimAmount = 0;
            // The final X equals miniKeyboardWidth only when heading to the middle position.
            boolean turnLeft = (scroller.getFinalX() == miniKeyboardWidth);
            if (turnLeft) {
                // Toward the middle the dim shrinks with the remaining distance and reaches 0 on
                // arrival; the other branch grows it from 0 to 0.245. Halfway through a 691 px
                // move, both give about 0.12.
                dimAmount = (float)Math.abs(scroller.getCurrX()- scroller.getFinalX())/
                						miniKeyboardWidth* 0.245f; 
            } else {
                dimAmount = (1-(float)Math.abs(scroller.getCurrX()- scroller.getFinalX())
                		/miniKeyboardWidth) * 0.245f;
            }
            
            mainKeyboard.setBackgroundDimAmount(dimAmount);
            // Invalidating again keeps computeScroll being called on each frame.
            postInvalidate();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        Logger.logWarning("", "root: dispatchTouchEvent: ");
        // While scaling, drags are interpreted here but every event is still passed on to the
        // children.
        if (scaling) {
            float curX, curY;
            
            curX = event.getX();
            curY = event.getY();
            
            int dX = (int)curX - lastX;
            int dY = (int)curY - lastY;
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = (int)curX;
                downY = (int)curY;
                break;
            case MotionEvent.ACTION_MOVE:
            	// Moves within 5 px of the down point are ignored.
            	int slop = 5;
            	if (Math.abs((int)curX -downX) <= slop && Math.abs((int)curY -downY) <= slop) {
            			break;

            	}
                int adX = Math.abs(dX);
                int adY = Math.abs(dY);
               
                // A mostly horizontal move changes the width scale by 1 per event; otherwise the
                // vertical direction zooms, and a move with both deltas 0 reaches zoomOut since dY
                // is 0.
                if (adX > adY) {
                    if (dX > 0) {
                        Settings.setKeyboardSacleWidth(Settings.getKeyboardSacleWidth()+1);
                    } else {
                        Settings.setKeyboardSacleWidth(Settings.getKeyboardSacleWidth()-1);
                    }
                    
                    // Clamps the scale to 0..100 before saving.
                    if (Settings.getKeyboardSacleWidth() > 100) {
                        Settings.setKeyboardSacleWidth(100);
                    } else if (Settings.getKeyboardSacleWidth() < 0) {
                        Settings.setKeyboardSacleWidth(0);
                    }
                    Settings.writeBack();
                    miniKeyboardWidth = (int) ((float) screenWidth * Settings.getKeyboardSacleWidth()/100.0f * 80.0f/100.0f);
                    Logger.logWarning("", "root: getKeyboardSacleWidth: " + Settings.getKeyboardSacleWidth() + " minikeyboardWidth:" + miniKeyboardWidth);
                    
                    // The keyboards are reloaded before remeasuring so measurement sees the new
                    // key sizes.
                    leftKeyboard.getKeyboard().reloadKeyboard();
                    rightKeyboard.getKeyboard().reloadKeyboard();
                    mainKeyboard.getKeyboard().reloadKeyboard();
                    
                    leftKeyboard.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                    rightKeyboard.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                    mainKeyboard.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                    refresh();
                    mainKeyboard.applyZoom();
                   
                } else {
                    if (dY < 0) {
                        mainKeyboard.zoomIn();
                    } else {
                        mainKeyboard.zoomOut();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // Clears the shared flag, ending scale mode for every instance.
                scaling = false;
                break;
            }
            // Also updated on ACTION_DOWN, so the first move's delta is measured from the
            // touch-down point.
            lastX = (int) curX;
            lastY = (int) curY;
            return super.dispatchTouchEvent(event);
        }

        return  super.dispatchTouchEvent(event);
    }

    @Override
    protected void onFinishInflate() {
        // The child keyboards exist only after inflation, so all three references are bound here.
        bindKeyboardViews();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        Logger.logWarning("", "root: onInterceptTouchEvent: " + ev.getX() + " scrool: " + getScrollX() + " miniw: " + miniKeyboardWidth);
        // Only touch-down can trigger a swipe. At scroll 0 a touch right of miniKeyboardWidth (691
        // for the example above) slides left; at the far position a touch left of screenWidth
        // minus miniKeyboardWidth (389) slides right; at the middle nothing is intercepted.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            int scrollX = getScrollX();
            float evX = ev.getX();

            if (scrollX == 0) {
                if (evX >  miniKeyboardWidth) {
                    swipeLeft();
                    
                    return true;
                }
            } else if (scrollX > miniKeyboardWidth && evX < (screenWidth - miniKeyboardWidth)) {
                swipeRight();
                
                return true;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }
    
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Children are measured by super first; the view itself takes the scaled screen width and
        // the main keyboard's height.
        setMeasuredDimension(screenWidth * Settings.getKeyboardSacleWidth()/100, mainKeyboard.getMeasuredHeight());
    }

    @Override
    public void refresh() {
        // All three keyboards are updated and redrawn, then this container lays itself out again.
        mainKeyboard.updateKeyboard();
        mainKeyboard.invalidateAll();
        mainKeyboard.requestLayout();
        
        leftKeyboard.updateKeyboard();
        leftKeyboard.forceLayout();
        leftKeyboard.invalidateAll();
        leftKeyboard.requestLayout();
        
        rightKeyboard.updateKeyboard();
        rightKeyboard.forceLayout();
        rightKeyboard.invalidateAll();
        rightKeyboard.requestLayout();

        forceLayout();
        invalidate();
    }
    
    @Override
    public void reset() {
        Logger.logWarning("", "root: reset getKeyboardSacleWidth: " + Settings.getKeyboardSacleWidth() + " minikeyboardWidth:" + miniKeyboardWidth);
        
        refresh();
        // Jumps to the middle position without animation, where the main keyboard is not dimmed.
        scrollTo(miniKeyboardWidth, 0);
        mainKeyboard.setBackgroundDimAmount(0);
    }
    
    @Override
    public void swipeLeft() {
        // Runs only when no animation is active and scrollX is at most the middle, so it stops at
        // twice miniKeyboardWidth; the event is recorded only when starting from the middle.
        if (scroller.isFinished() && getScrollX() <= miniKeyboardWidth) {
            if (getScrollX() == miniKeyboardWidth) {
                UsageTracker.recordEvent("swipe_left");
            }
            scroller.startScroll(getScrollX(), getScrollY(), miniKeyboardWidth, 0, 400);
            refresh();
        }
        
    }
    
    @Override
    public void swipeRight() {
        // Runs only when no animation is active and scrollX is above 0, so it stops at 0; the
        // event is recorded only when starting from the middle.
        if (scroller.isFinished() && getScrollX() > 0) {
            if (getScrollX() == miniKeyboardWidth) {
                UsageTracker.recordEvent("swipe_right");
            }
            scroller.startScroll(getScrollX(), getScrollY(), -miniKeyboardWidth, 0, 400);
            refresh();
        }
    }
}
