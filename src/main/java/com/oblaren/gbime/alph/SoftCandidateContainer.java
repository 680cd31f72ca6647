/*
 * Runs the candidate bar: a horizontally scrolling CandidateView beside an expand arrow, with a
 * left panel shown while there are no candidates and a right panel shown while there are. init
 * binds every child view and listener and must run before reset or hideExtendCandidate, which use
 * those views without null checks. Touches on the buttons are forwarded to the GBIme singleton,
 * while each requestLayout rechecks the candidate list to toggle the panels and the arrow's
 * enabled state. reset returns to the empty state and places the arrow and scroller for
 * left-to-right or right-to-left candidates.
 */
package com.oblaren.gbime.alph;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.oblaren.gbime.alph.fa.log.Logger;
import com.oblaren.gbime.alph.fa.settings.Settings;
import com.oblaren.gbime.alph.skin.SkinManager;

public final class SoftCandidateContainer extends CandidateContainer 
	implements View.OnTouchListener {
    
    private ImageButton extendButton; // candidate_expand_button
    private CandidateView candidatesView; // raw_candidates
    private ViewGroup leftPanel; // raw_left
    private ViewGroup rightPanel; // right_panel
    private ImageButton notifyButton; 
    private ImageButton swipeDownButton; 
    private ImageButton hideKeyboardButton; 
    private HorizontalScrollView candidateScroller;

    /**
     * Skin alphas and arrow drawables are read once, when the instance is created.
     */
    private final int enabledAlpha = SkinManager.getInteger("candidate_arrow_alpha_enabled");
    private final int disabledAlpha = SkinManager.getInteger("candidate_arrow_alpha_disabled");
    private Drawable arrowDownDrawable = SkinManager.getDrawable("arrow_down");
    private Drawable arrowUpDrawable = SkinManager.getDrawable("arrow_up");

    public SoftCandidateContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A disabled button is also made non-clickable and dimmed with the skin's disabled alpha.
     */
    private void setButtonEnabled(ImageButton button, boolean enable) {
        button.setEnabled(enable);
        if (enable) {
        	button.setAlpha(enabledAlpha);
        	button.setClickable(true);
 		} else {
        	button.setAlpha(disabledAlpha);
        	button.setClickable(false);
 		}
 	}

    @Override
    public CandidateView getCandidatesView() {
        return candidatesView;
    }

    @Override
    public void hideExtendCandidate() {
    	// Resetting the arrow to down makes the next press expand again.
    	extendButton.setImageDrawable(arrowDownDrawable);
    }

    @Override
    public void init(CandidateActionListener listener, BalloonHint balloon) {
        extendButton = (ImageButton) findViewById(R.id.candidate_expand_button);
        extendButton.setImageDrawable(arrowDownDrawable);
        // Starts non-clickable; requestLayout enables it once the candidates can scroll.
        extendButton.setClickable(false);
        extendButton.setOnTouchListener(this);
        
        notifyButton = (ImageButton) findViewById(R.id.top_view_dico_notify);
        notifyButton.setOnTouchListener(this);

        candidatesView  = (CandidateView)findViewById(R.id.raw_candidates);
        candidatesView.setOnCandInfoActionListener(listener);
        candidatesView.setBalloonHint(balloon);
        // A fresh DefaultCandidateProvider is installed on each init call.
        candidatesView.setCandidateProvider(new DefaultCandidateProvider());
        candidatesView.setContainer(this);

        leftPanel = (ViewGroup)findViewById(R.id.raw_left);
        swipeDownButton = (ImageButton) findViewById(R.id.raw_left_img);
        swipeDownButton.setOnTouchListener(this);
        
        hideKeyboardButton = (ImageButton) findViewById(R.id.hide_keyboard);
        hideKeyboardButton.setOnTouchListener(this);
        
        rightPanel = (ViewGroup)findViewById(R.id.right_panel);
        candidateScroller = (HorizontalScrollView)findViewById(R.id.candidates_scroller);
        // The candidates view receives the scroller so it can drive scrolling itself.
        candidatesView.setScroller(candidateScroller);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
    	// Acts only on ACTION_DOWN; handled touches return true, any other view or action returns
    	// false.
    	if (v == extendButton && event.getAction() == MotionEvent.ACTION_DOWN) {
    		// expandable candidates.
    		if (extendButton.getDrawable() == arrowDownDrawable) {
    			GBIme.getInstance().expandCandidates();
    			extendButton.setImageDrawable(arrowUpDrawable);
    		} else {
    			// The arrow is not switched back here; hideExtendCandidate does that.
    			GBIme.getInstance().restoreCandidates();
    		}
    	} else if (v == notifyButton && event.getAction() == MotionEvent.ACTION_DOWN) {
    		if (GBIme.getInstance().getQuickSettings().isShow()) {
            }
    	} else if ((v == leftPanel || v == swipeDownButton || v == hideKeyboardButton) 
    			&& event.getAction() == MotionEvent.ACTION_DOWN) {
    		// The left panel, the swipe-down image and the hide button all trigger the same
    		// action.
    		GBIme.getInstance().onThirdAction();
    	} else {
    		return false;
    	}
    	return true;
    }

    @Override
    public void requestLayout() {
        Logger.logWarning("CandidateInfoContainer", "candidate loayout.");
        if (candidatesView != null) {
        	setButtonEnabled(extendButton, candidatesView.canScroll());
        	// A null candidate list counts as non-empty, so the right panel is shown.
        	boolean empty = false;
        	if (candidatesView.getCandList() != null) {
        		empty = candidatesView.getCandListSize() == 0;
        	}
        	leftPanel.setVisibility(empty ? View.VISIBLE : View.GONE);
        	// INVISIBLE rather than GONE keeps the right panel's space while empty.
        	rightPanel.setVisibility(empty ? View.INVISIBLE : View.VISIBLE);
        }
        // Visibility is updated before the layout pass it requests.
        super.requestLayout();
    }

    @Override
    public void reset() {
        candidatesView.reset();
        extendButton.setImageDrawable(arrowDownDrawable);
        leftPanel.setVisibility(View.VISIBLE);
        rightPanel.setVisibility(View.INVISIBLE);
        // For right-to-left languages with the setting on, the arrow sits at the left with the
        // scroller to its right; otherwise the arrow is at the right with the scroller to its
        // left. New params replace whatever the layout file set.
        if (KeyboardSwitcher.getCurrentLang().isRightToLeft() && Settings.isCandidatesR2LAr()) {
        	// correct layout for scrolling candidate
        	RelativeLayout.LayoutParams buLp = new RelativeLayout.LayoutParams(
        			RelativeLayout.LayoutParams.WRAP_CONTENT, 
        			RelativeLayout.LayoutParams.MATCH_PARENT);
        	buLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
        	extendButton.setLayoutParams(buLp);
        	RelativeLayout.LayoutParams srLp = new RelativeLayout.LayoutParams(
        			RelativeLayout.LayoutParams.MATCH_PARENT, 
        			RelativeLayout.LayoutParams.MATCH_PARENT);
        	srLp.addRule(RelativeLayout.RIGHT_OF, R.id.candidate_expand_button);
        	candidateScroller.setLayoutParams(srLp);
        } else {
        	// correct layout for scrolling candidate
        	RelativeLayout.LayoutParams buLp = new RelativeLayout.LayoutParams(
        			RelativeLayout.LayoutParams.WRAP_CONTENT, 
        			RelativeLayout.LayoutParams.MATCH_PARENT);
        	buLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
        	extendButton.setLayoutParams(buLp);
        	RelativeLayout.LayoutParams srLp = new RelativeLayout.LayoutParams(
        			RelativeLayout.LayoutParams.MATCH_PARENT, 
        			RelativeLayout.LayoutParams.MATCH_PARENT);
        	srLp.addRule(RelativeLayout.LEFT_OF, R.id.candidate_expand_button);
        	candidateScroller.setLayoutParams(srLp);
        }
    }
}
