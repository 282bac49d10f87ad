package tdc.testesdecodigo;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Tutorial pager. images sets the page count, so texts and texts2 need at least as many entries.
 */
class ViewPagerAdapterTutorial extends PagerAdapter {

    private Activity activity;
    private Drawable[] images;
    private String[] texts;
    private String[] texts2;
    private List<CardView> cv = new ArrayList<>();
    private List<TextView> txt = new ArrayList<>();
    private List<TextView> txt2 = new ArrayList<>();
    /**
     * Only the first page created animates on its own. Other pages are revealed when animateIcon
     * is called from outside.
     */
    private boolean runOnce = true;

    ViewPagerAdapterTutorial(Activity activity, Drawable[] images, String[] texts, String[] texts2) {

        this.activity = activity;
        this.images = images;
        this.texts = texts;
        this.texts2 = texts2;

    }

    @Override
    public int getCount() {
        return images.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        LayoutInflater inflater = (LayoutInflater) activity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View item_view = inflater.inflate(R.layout.tutorial_items, container, false);

        ImageView imageView = item_view.findViewById(R.id.imageView);
        imageView.setImageDrawable(images[position]);

        // Views are stored by page index so animateIcon can reach them. They start at alpha 0,
        // which marks a page as not yet revealed. The lists grow to the page's index, since a
        // screen rebuilt on a later page creates that page first, and a page created again after
        // destroyItem replaces its old entry.
        while (cv.size() <= position) { cv.add(null); txt.add(null); txt2.add(null); }
        txt.set(position, (TextView) item_view.findViewById(R.id.textView));
        txt.get(position).setText(texts[position]);
        txt.get(position).setAlpha(0);

        txt2.set(position, (TextView) item_view.findViewById(R.id.textView2));
        txt2.get(position).setText(texts2[position]);
        txt2.get(position).setAlpha(0);

        cv.set(position, (CardView) item_view.findViewById(R.id.cardView));
        cv.get(position).setAlpha(0);

        if (runOnce) {
            runOnce = false;
            animateIcon(position);
        }

        container.addView(item_view);

        return item_view;
    }

    void animateIcon(int position) {
        // The alpha check makes the reveal happen once per page. Calling it again after alpha
        // becomes 1 does nothing. A rebuilt screen selects its page before creating it; that page
        // is then revealed as the first one created.
        if (position < cv.size() && cv.get(position) != null && cv.get(position).getAlpha() == 0) {
            cv.get(position).setAlpha(1);
            final Animation cardAnimation = AnimationUtils.loadAnimation(activity, R.anim.popup_buttons);
            // Start offsets of 100, 200 and 300 ms stagger the reveal: the card first, then the
            // first text, then the second.
            cardAnimation.setStartOffset(100);
            cv.get(position).startAnimation(cardAnimation);

            txt.get(position).setAlpha(1);
            final Animation textAnimation = AnimationUtils.loadAnimation(activity, R.anim.popup_buttons);
            textAnimation.setStartOffset(200);
            txt.get(position).startAnimation(textAnimation);

            txt2.get(position).setAlpha(1);
            final Animation text2Animation = AnimationUtils.loadAnimation(activity, R.anim.popup_buttons);
            text2Animation.setStartOffset(300);
            txt2.get(position).startAnimation(text2Animation);
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only the container view is removed. The stored references stay until instantiateItem
        // creates the page again.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the inflated view itself, so identity comparison is enough.
        return view == object;
    }
}
