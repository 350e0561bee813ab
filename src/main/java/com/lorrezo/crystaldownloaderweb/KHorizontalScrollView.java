/*
 * Makes a horizontal scroll view act as a pager. Its single LinearLayout child holds pages each
 * sized to the view's width, and currview is the index of the page shown. Every touch is first
 * passed to the current page. A leftward drag beyond 50 pixels then moves the strip, and a release
 * snaps to the neighbouring page or back to the same one. A "move" broadcast goes out once per
 * drag and a "fling" broadcast on each release. lockScroll stops dragging and snapping but still
 * forwards touches.
 */
package com.lorrezo.crystaldownloaderweb;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class KHorizontalScrollView extends HorizontalScrollView {
	public int currview=0;
	int w=0;
    public boolean lockScroll=false;
	int maxv;
    public KHorizontalScrollView(Context context) {
        super(context);
    }
    public KHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public KHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
	/**
	 * Requires the first child to be a LinearLayout whose children use LinearLayout params. It
	 * sets every page's width to this view's width and runs again on each measure and attach, so
	 * pages follow size changes.
	 */
	public void init(){
		w=getWidth();
		LinearLayout v=(LinearLayout)this.getChildAt(0);
		for (int i=0;i<v.getChildCount();i++)
		{
			LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams)v.getChildAt(i).getLayoutParams();
			lp.width=getWidth();
			v.getChildAt(i).setLayoutParams(lp);
		}
	}
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		init();
	}
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		init();
	}
	public void setCurrview(int currview)
	{
		this.currview=currview;
		if (w==0) w=getWidth();
		smoothScrollTo(w*currview,0);
	}
    /**
     * Jumps without animation and takes the page width from the caller, which helps before layout
     * has given this view a width.
     */
    public void setCurrview(int currview,int ww)
    {
        this.currview=currview;
        w=ww;
        scrollTo(w*currview,0);
    }
	private float sx;
    boolean sendbroadcast=false;
    @Override
    public boolean dispatchTouchEvent(MotionEvent e){

    	maxv=((LinearLayout)this.getChildAt(0)).getChildCount();
		try{
		View v;
		// When the page at currview is GONE, its touches go to the next page; an index out of
		// range throws and the exception is swallowed.
		if (((LinearLayout)this.getChildAt(0)).getChildAt(currview).getVisibility()==View.GONE)
			v=((LinearLayout)this.getChildAt(0)).getChildAt(currview+1);
		else v=((LinearLayout)this.getChildAt(0)).getChildAt(currview);
		v.dispatchTouchEvent(e);
		}catch(Exception r){};      		
		if (e.getAction()==MotionEvent.ACTION_DOWN)
		{
			sx=e.getX();
            sendbroadcast=false;
		    try{
    			// Recomputes the page from the scroll offset, for example scrollX 720 with w 360
    			// gives page 2. While w is still 0 the division throws, and w is then read from
    			// getWidth instead.
    			currview=getScrollX()/w;
			}catch(Exception r){w=getWidth();};
		}
        if (e.getAction()==MotionEvent.ACTION_MOVE)
        {
            if (lockScroll==true) return true;
            if (-e.getX()+sx>50)
            {
                // Shifts the page start by the drag distance so the page follows the finger
                // leftward; rightward drags do not scroll until release.
                super.scrollTo(((int)(-e.getX()+sx))+currview*w, 0);
                if (sendbroadcast==false){
                    Intent i=new Intent("move");
                    getContext().sendBroadcast(i);
                    sendbroadcast=true;
                }
            }
        }
		if (e.getAction()==MotionEvent.ACTION_UP)
		{
            if (lockScroll==true) return true;
            // A release must travel more than a sixth of the width to change page, for example
            // over 60 pixels when w is 360. A shorter swipe, or one past the first or last page,
            // snaps back.
            if (e.getX()-sx>0)
            {
                if (((e.getX()-sx))>(w/6)&&currview>0)
                {
                    super.smoothScrollTo((currview-1)*w ,0);
                    currview--;
                }
                else
                    super.smoothScrollTo(currview*w,0);
            }
            else
            {
                if (((-e.getX()+sx))>(w/6)&&currview<((LinearLayout)this.getChildAt(0)).getChildCount()-1)
                {
                    super.smoothScrollTo((currview+1)*w,0);
                    currview++;
                }
                else
                super.smoothScrollTo(currview*w,0);
            }
            Intent i=new Intent("fling");
            getContext().sendBroadcast(i);
            sendbroadcast=true;
		}
        // Always reports the event as consumed; super.dispatchTouchEvent is never called, so the
        // base view's own touch scrolling does not run.
        return true;
    }
}
