/*
 * Lets the user crop an image given by the "uri" string extra, and returns the cropped result as a
 * file in app-private storage. The "code" extra picks the crop shape, and code 3 also gives the
 * save item a send icon and title. The save item becomes visible once the image has loaded,
 * through either the load listener or onCreateOptionsMenu, whichever runs later. Save writes the
 * image and returns the file name in the "image" extra with RESULT_OK. Window flags let the layout
 * extend under the system bars, and two views are sized to the bar heights.
 */
package tdc.testesdecodigo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.github.mmin18.widget.RealtimeBlurView;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.FileOutputStream;

public class ActivityCropPhoto extends ActivityHome {

    CropImageView cropView;
    Uri uri;
    MenuItem item;
    Toolbar toolbar;
    /**
     * Defaults to 1 when absent. Codes 2 and 3 give a free rectangle, 4 gives a 2:1 rectangle, and
     * any other value keeps the view's own crop settings.
     */
    int code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        InflateLayout(R.layout.activity_cropphoto, getString(R.string.adjustphoto), false);

        uri = Uri.parse(getIntent().getStringExtra("uri"));
        code = getIntent().getIntExtra("code", 1);

        cropView = findViewById(R.id.cropImageView);

        if (code == 2 || code == 3) {
            cropView.setFixedAspectRatio(false);
            cropView.setCropShape(CropImageView.CropShape.RECTANGLE);
        } else if(code == 4) {
            cropView.setCropShape(CropImageView.CropShape.RECTANGLE);
            cropView.setAspectRatio(2, 1);
        }
        cropView.setImageUriAsync(uri);
        // The save item appears only after the image has loaded. item is null if the menu is not
        // built yet, so onCreateOptionsMenu checks again. An image that failed to load has nothing to save.
        cropView.setOnSetImageUriCompleteListener((view, uri, error) -> {
            if(item != null && error == null){
                item.setVisible(true);
            }
        });

        TextView statusbar = findViewById(R.id.statusbar);
        RealtimeBlurView navigationBar = findViewById(R.id.navigationbar);
        toolbar = findViewById(R.id.appbar);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorbuttontransparent));
        ((TextView)toolbar.findViewById(R.id.toolbar_title)).setTextColor(ContextCompat.getColor(this, R.color.black));
        // The back arrow and the save icon take the title's colour, so they show on the light bar by day
        toolbar.getNavigationIcon().setColorFilter(ContextCompat.getColor(this, R.color.black), android.graphics.PorterDuff.Mode.SRC_IN);

        // Content is drawn under both system bars, so the statusbar and navigationbar views below
        // are sized to the bar heights to keep that space.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        // Dark status bar icons are requested only in day mode on API 23 and up, where the light
        // status bar flag exists; night mode resets the flags to visible.
        if (isUsingNightModeResources())
        {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        RelativeLayout.LayoutParams statusbarParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GetStatusBarHeight());
        statusbar.setLayoutParams(statusbarParams);

        RelativeLayout.LayoutParams navigationbarParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GetNavigationBarHeight());
        navigationbarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        navigationBar.setLayoutParams(navigationbarParams);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //Seleciona o item que foi clicado com base no id
        switch (item.getItemId()) {
            case R.id.action_savewhite:
                Save();
                break;
            default:
                // Any other item, such as the toolbar's navigation arrow, cancels with an empty
                // intent.
                setResult(RESULT_CANCELED, new Intent());
                finish();
                break;
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        item = menu.findItem(R.id.action_savewhite);
        if (code == 3) {
            item.setIcon(R.drawable.ic_send);
            item.setTitle(R.string.send);
        }
        // mutate gives this item its own drawable state, so the tint does not change other uses of
        // the same icon.
        item.getIcon().mutate().setColorFilter(ContextCompat.getColor(this, R.color.black), android.graphics.PorterDuff.Mode.SRC_IN);
        if (cropView.getCroppedImage() != null) {
            item.setVisible(true);
        }
        return true;
    }

    /**
     * On any exception the trace is printed and the screen stays open with no result set.
     */
    void Save() {
        // try-with-resources closes the file on the exception path too
        try (FileOutputStream fileOutputStream = openFileOutput("bitmap.png", Context.MODE_PRIVATE)) {

            Bitmap bmp = CompressBitmap(cropView.getCroppedImage(1024, 1024, CropImageView.RequestSizeOptions.NONE), 1024);
            // Written as JPEG at quality 100 under the same file name that is returned in the
            // extra.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);

            fileOutputStream.close();
            bmp.recycle();

            Intent data = new Intent();
            data.putExtra("image", "bitmap.png");
            setResult(RESULT_OK, data);
            finish();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
