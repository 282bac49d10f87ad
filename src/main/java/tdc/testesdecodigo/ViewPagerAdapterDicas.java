package tdc.testesdecodigo;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

/**
 * Exam-tips pager: one page per image with its title and HTML detail. A page's card and texts pop
 * in when the page is selected (animateIcon) or, for the page in view, as soon as it is built.
 */
class ViewPagerAdapterDicas extends PagerAdapter {

    private Activity activity;
    private Drawable[] images;
    private String[] titles;
    private String[] details;
    /**
     * Live pages by position; destroyItem drops them, so a rebuilt page gets its own views.
     */
    private SparseArray<View> pages = new SparseArray<>();
    /**
     * The page in view; starts at 0 because onPageSelected does not fire for the first page.
     */
    private int selected = 0;

    ViewPagerAdapterDicas(Activity activity, Drawable[] images, String[] titles, String[] details) {
        this.activity = activity;
        this.images = images;
        this.titles = titles;
        this.details = details;
    }

    @Override
    public int getCount() {
        return images.length;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View page = LayoutInflater.from(activity).inflate(R.layout.dicas_items, container, false);

        ImageView image = page.findViewById(R.id.imageView);
        image.setImageDrawable(images[position]);
        TextView title = page.findViewById(R.id.textView);
        title.setText(titles[position]);
        TextView detail = page.findViewById(R.id.textView2);
        detail.setText(Html.fromHtml(details[position]));

        // Hidden until revealed; alpha 0 marks a page not yet shown
        page.findViewById(R.id.cardView).setAlpha(0);
        title.setAlpha(0);
        detail.setAlpha(0);

        pages.put(position, page);
        container.addView(page);

        if (position == selected) {
            animateIcon(position);
        }
        return page;
    }

    /**
     * Reveals the page once, card first and then its two texts. A page not built yet is revealed
     * when it is.
     */
    void animateIcon(int position) {
        selected = position;
        View page = pages.get(position);
        if (page == null) {
            return;
        }
        View card = page.findViewById(R.id.cardView);
        if (card.getAlpha() == 0) {
            Reveal(card, 100);
            Reveal(page.findViewById(R.id.textView), 200);
            Reveal(page.findViewById(R.id.textView2), 300);
        }
    }

    private void Reveal(View view, int startOffset) {
        view.setAlpha(1);
        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.popup_buttons);
        animation.setStartOffset(startOffset);
        view.startAnimation(animation);
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
        pages.remove(position);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
