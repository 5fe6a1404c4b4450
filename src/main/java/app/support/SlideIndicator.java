/*
 * Places an indicator view under a 200 dp strip centred on the screen and slides it between count
 * equal slots with a 300 ms horizontal animation. The constructor sets the view's width and left
 * margin once. Each moveTo then animates from the last target, kept in previousX, to the new one.
 */
package app.support;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class SlideIndicator {

    public View tabView;

    public float startX;
    public float currentX;
    public float previousX;

    public float itemWidth;
    public float spacing ;
    public Context context;
    public float count;
    public float lastIndex;
    public boolean firstMove = true;

    public SlideIndicator(Context context, View tabLayout, float count, float tabItemWidth) {
        this.context = context;
        this.count = count;
        this.tabView = tabLayout;
        this.itemWidth = tabItemWidth*this.context.getResources().getDisplayMetrics().density;
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) tabView.getLayoutParams();
        // With density 2, count 4 and a 30 dp item, itemWidth is 60 px, the strip is 400 px and
        // spacing is (400 − 240) / 8 = 20 px on each side of an item.
        this.spacing = (200* this.context.getResources().getDisplayMetrics().density - this.itemWidth*count)/(count*2);
        // widthPixels / 2 is integer division; on a 1080-pixel screen at density 2, start is 540 −
        // 200 = 340, and the margin below becomes 370.
        float start = this.context.getResources().getDisplayMetrics().widthPixels / 2 - 100*this.context.getResources().getDisplayMetrics().density;
        layoutParams.setMargins((int)(start + this.itemWidth / 2),10,0,0);
        layoutParams.width = (int)this.itemWidth;
        tabView.setLayoutParams(layoutParams);
        tabView.requestLayout();
        this.moveTo(0);
    }

    public void moveTo(int index){

        // Only an index greater than count is rejected; an index equal to count is accepted.
        if(index > count)
            throw new RuntimeException("IndexOutOf Exception ");
        if(lastIndex < index | lastIndex ==0&firstMove |index==0)
            firstMove=false;

        this.startX = this.previousX ;

        // Offsets are relative to the margin, which already adds itemWidth / 2; in the example,
        // index 1 gives 60 + 40 + 20 − 30 = 90, so the left edge lands at 460, one 100-pixel slot
        // plus spacing past 340.
        this.currentX = (index * this.itemWidth) + (index * 2 * spacing) + this.spacing - this.itemWidth / 2;

        this.previousX = this.currentX;

        this.lastIndex = index;

        Animation animation = new TranslateAnimation(startX, this.currentX, 0.0f, 0.0f);
        animation.setDuration(300);

        // The layout position never changes; fill-after only keeps the view drawn where the
        // animation ends, which is why moveTo tracks the offsets itself.
        animation.setFillAfter(true);

        tabView.startAnimation(animation);

    }

}
