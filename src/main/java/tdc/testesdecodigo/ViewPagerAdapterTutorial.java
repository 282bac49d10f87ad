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
 * Tutorial pager. images sets the page count, so titles and descriptions need at least as many entries.
 */
class ViewPagerAdapterTutorial extends PagerAdapter {

    private Activity activity;
    private Drawable[] images;
    private String[] titles;
    private String[] descriptions;
    private List<CardView> cards = new ArrayList<>();
    private List<TextView> titleViews = new ArrayList<>();
    private List<TextView> descriptionViews = new ArrayList<>();
    /**
     * Only the first page created animates on its own. Other pages are revealed when animateIcon
     * is called from outside.
     */
    private boolean runOnce = true;

    ViewPagerAdapterTutorial(Activity activity, Drawable[] images, String[] titles, String[] descriptions) {

        this.activity = activity;
        this.images = images;
        this.titles = titles;
        this.descriptions = descriptions;

    }

    @Override
    public int getCount() {
        return images.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        LayoutInflater inflater = (LayoutInflater) activity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View itemView = inflater.inflate(R.layout.tutorial_items, container, false);

        ImageView imageView = itemView.findViewById(R.id.imageView);
        imageView.setImageDrawable(images[position]);

        // Views are stored by page index so animateIcon can reach them. They start at alpha 0,
        // which marks a page as not yet revealed. The lists grow to the page's index, since a
        // screen rebuilt on a later page creates that page first, and a page created again after
        // destroyItem replaces its old entry.
        while (cards.size() <= position) { cards.add(null); titleViews.add(null); descriptionViews.add(null); }
        titleViews.set(position, itemView.findViewById(R.id.textView));
        titleViews.get(position).setText(titles[position]);
        titleViews.get(position).setAlpha(0);

        descriptionViews.set(position, itemView.findViewById(R.id.textView2));
        descriptionViews.get(position).setText(descriptions[position]);
        descriptionViews.get(position).setAlpha(0);

        cards.set(position, itemView.findViewById(R.id.cardView));
        cards.get(position).setAlpha(0);

        if (runOnce) {
            runOnce = false;
            animateIcon(position);
        }

        container.addView(itemView);

        return itemView;
    }

    void animateIcon(int position) {
        // The alpha check makes the reveal happen once per page. Calling it again after alpha
        // becomes 1 does nothing. A rebuilt screen selects its page before creating it; that page
        // is then revealed as the first one created.
        if (position < cards.size() && cards.get(position) != null && cards.get(position).getAlpha() == 0) {
            cards.get(position).setAlpha(1);
            final Animation cardAnimation = AnimationUtils.loadAnimation(activity, R.anim.popup_buttons);
            // Start offsets of 100, 200 and 300 ms stagger the reveal: the card first, then the
            // first text, then the second.
            cardAnimation.setStartOffset(100);
            cards.get(position).startAnimation(cardAnimation);

            titleViews.get(position).setAlpha(1);
            final Animation textAnimation = AnimationUtils.loadAnimation(activity, R.anim.popup_buttons);
            textAnimation.setStartOffset(200);
            titleViews.get(position).startAnimation(textAnimation);

            descriptionViews.get(position).setAlpha(1);
            final Animation text2Animation = AnimationUtils.loadAnimation(activity, R.anim.popup_buttons);
            text2Animation.setStartOffset(300);
            descriptionViews.get(position).startAnimation(text2Animation);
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
