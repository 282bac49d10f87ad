/*
 * Shows one image full screen over a blurred copy of itself, with a see-through toolbar and system
 * bars. The image comes from the static bitmap, which must be set before this screen is created.
 * onCreate places the image, blurs it into the background view and restyles the toolbar. It also
 * stretches the window under the status and navigation bars and sizes two placeholder views to
 * match them. Back first undoes any zoom and closes only after that.
 */
package tdc.testesdecodigo;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.github.mmin18.widget.RealtimeBlurView;

import jp.wasabeef.blurry.Blurry;

public class ActivityOpenPhoto extends ActivityHome {

    /**
     * Shared by all instances and read in onCreate, so the caller sets it before starting this
     * screen.
     */
    static Bitmap bitmap;
    TouchImageView pic;
    ImageView imageViewBlur;
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        InflateLayout(R.layout.activity_openphoto, getIntent().getStringExtra("name"), false);

        boolean adjustPhoto = getIntent().getBooleanExtra("AjustPhoto", false);
        imageViewBlur = findViewById(R.id.imageViewBlur);
        pic = findViewById(R.id.photo);
        pic.setImageBitmap(bitmap);

        // Draws a blurred copy, with radius 8 and sampling 8, into the view behind the photo.
        Blurry.with(this)
                .radius(8)
                .sampling(8)
                .from(bitmap)
                .into(imageViewBlur);

        //Altera o scale do ImageView de acordo com o boolean se a foto foi especificado se a foto tem que se ajustar
        if (adjustPhoto) {
            pic.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }

        //Cria as coisas para colocar os bars transparentes
        TextView statusbar = findViewById(R.id.statusbar);
        RealtimeBlurView navigationbar = findViewById(R.id.navigationbar);

        toolbar = findViewById(R.id.appbar);
        toolbar.setBackgroundColor(ContextCompat.getColor(ActivityOpenPhoto.this, R.color.colorbuttontransparent));
        TextView title = toolbar.findViewById(R.id.toolbar_title);
        title.setTextColor(ContextCompat.getColor(this, R.color.black));
        // Requires a navigation icon to be already set on the toolbar.
        toolbar.getNavigationIcon().setColorFilter(ContextCompat.getColor(this, R.color.black), android.graphics.PorterDuff.Mode.SRC_IN);
        ImageView logo = toolbar.findViewById(R.id.toolbar_logo);
        logo.setImageResource(R.drawable.ic_logo_horizontal_black);

        // These flags let the content draw under the status and navigation bars. That is why the
        // two placeholder views are sized to those bars below.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        //No modo nocturno limpa as flags; caso contrário usa ícones escuros na status bar
        if (isUsingNightModeResources()) {
            getWindow().getDecorView().setSystemUiVisibility(0);
        } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        //Define o tamanho dos bars
        statusbar.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GetStatusBarHeight()));
        RelativeLayout.LayoutParams navigationSizeParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GetNavigationBarHeight());
        // Pins the navigation placeholder to the bottom edge, where the navigation bar sits.
        navigationSizeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        navigationbar.setLayoutParams(navigationSizeParams);
    }

    @Override
    public void onBackPressed() {

        //Verifica se a foto está zoomed e faz resetZoom se estiver
        //Se não estiver permite a activity desaparecer
        if (pic.isZoomed()) {
            pic.resetZoom();
        } else {
            // Finishes with the reverse of any shared element transition used to open this screen.
            supportFinishAfterTransition();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        pic.resetZoom();
    }
}
