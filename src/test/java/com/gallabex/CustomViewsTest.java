/*
 * Builds the app's custom views from attribute sets written in code, then checks what those
 * attributes change. AspectRatioImageView is measured under AT_MOST limits to see how its fit
 * flags, its padding and a capping ancestor shape its size. The other views are constructed with
 * and without their attributes so that their defaults show, and private fields are read through
 * reflection. The last test only checks that the preferences fragment can be attached to a host
 * activity.
 */
package com.gallabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

    /**
     * One activity, already taken through its lifecycle, supplies the context and resources for
     * every view built in these tests.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private AspectRatioImageView aspectView(String fit, int w, int h) {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fit, fit).build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        // The intrinsic size is overridden so that measurement sees exactly w by h; a plain
        // BitmapDrawable would scale the bitmap's size by screen density.
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)) {
            @Override public int getIntrinsicWidth() { return w; }
            @Override public int getIntrinsicHeight() { return h; }
        });
        return view;
    }

    private static void measure(View view, int w, int h) {
        // AT_MOST leaves the view free to pick any size up to the given limits, so the sizes
        // asserted below come from its own aspect-ratio rule.
        view.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
    }

    @Test
    public void aspectRatioImageViewFitsByItsFlags() {
        // A 200x100 image in a 300x300 limit grows to the full width of 300; keeping the ratio of
        // 2 gives a height of 150.
        AspectRatioImageView both = aspectView("width|height", 200, 100);
        measure(both, 300, 300);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        AspectRatioImageView byWidth = aspectView("width", 200, 100);
        byWidth.setPadding(0, 10, 0, 10);
        measure(byWidth, 300, 1000);
        // With a width of 300 the image is 150 high, and the 10 pixels of padding above and below
        // bring the total to 170.
        assertEquals(170, byWidth.getMeasuredHeight());

        AspectRatioImageView byHeight = aspectView("height", 100, 200);
        measure(byHeight, 1000, 300);
        // A 100x200 image limited to a height of 300 keeps its ratio of 0.5, giving a width of
        // 150.
        assertEquals(150, byHeight.getMeasuredWidth());
    }

    @Test
    public void aspectRatioImageViewIsCappedByItsTargetAncestor() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, "width|height")
                .addAttribute(R.attr.targetViewId, "@id/toolbar")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        // Reuses the drawable whose intrinsic size is overridden to 200x100.
        view.setImageDrawable(aspectView("width", 200, 100).getDrawable());
        view.setPadding(10, 0, 10, 0);
        FrameLayout root = new FrameLayout(activity);
        root.setId(R.id.toolbar);
        // The ancestor is never measured itself, so its 400-pixel size exists only in its layout
        // parameters.
        root.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        root.addView(view);
        measure(view, 1000, 1000);
        // cap 400 * 0.5 - 20 = 180 wide, so 180x90 plus padding
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(90, view.getMeasuredHeight());
    }

    @Test
    public void tintableImageViewTintsWithItsColour() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "#ff00ff00").build();
        TintableImageView view = new TintableImageView(activity, attrs);
        // Only a view given the tint attribute ends up with a colour filter; one built without it
        // has none.
        assertNotNull(view.getColorFilter());
        assertNull(new TintableImageView(activity, Robolectric.buildAttributeSet().build()).getColorFilter());
    }

    @Test
    public void slidingPanelReadsItsDuration() throws Exception {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "500").build();
        assertEquals(500, field(new SlidingPanel(activity, attrs), "duration"));
        assertNotNull(field(new SlidingPanel(activity, attrs), "fadeAnimation"));
        // When the duration attribute is missing, the panel falls back to 300.
        assertEquals(300, field(new SlidingPanel(activity, Robolectric.buildAttributeSet().build()), "duration"));
    }

    private static Object field(Object target, String name) throws Exception {
        // getDeclaredField only finds fields declared on the exact runtime class, not ones it
        // inherits, and setAccessible is what allows private fields to be read.
        java.lang.reflect.Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    @Test
    public void preferencesFragmentRunsItsHook() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AndromoPreferencesFragment fragment = new AndromoPreferencesFragment();
        // commitNow attaches the fragment synchronously, so isAdded can be checked straight away,
        // and any failure in its lifecycle surfaces here.
        host.getFragmentManager().beginTransaction().add(fragment, "prefs").commitNow();
        assertTrue(fragment.isAdded());
    }
}
