/*
 * Checks the app's custom views and Glide setup under Robolectric. The image tests build
 * AspectRatioImageView from XML-style attributes around a 100x50 drawable, measure it at a fixed
 * 300 width with an open height, and compare the measured size with and without an ancestor that
 * carries the given id. The other tests check that the list view loses its adapter when removed
 * from the window, and that Glide's manifest parsing finds GlideConfiguration.
 */
package com.mivorio.dev601399.app628826;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /**
     * Attributes go in as strings, so parentId is turned back into an "@+id/name" reference; it is
     * read only when widthRatio is given, which is why callers without a ratio pass 0.
     */
    private static AspectRatioImageView image(String measure, String widthRatio, int parentId) {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.autoMeasure, measure);
        if (widthRatio != null) {
            attrs.addAttribute(R.attr.widthRatio, widthRatio)
                    .addAttribute(R.attr.parentId, "@+id/" + context.getResources().getResourceEntryName(parentId));
        }
        AspectRatioImageView view = new AspectRatioImageView(context, attrs.build());
        // A 100x50 drawable gives a 2:1 ratio, so a 300 width gives a 150 height.
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        return view;
    }

    /** Measures the view 300 wide with an open height, as a vertical scroll does. */
    private static void measureInAVerticalScroll(View view) {
        // The width is fixed with EXACTLY, while UNSPECIFIED leaves the height to the view's own
        // rule.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    }

    @Test
    public void aspectRatioImageViewTakesItsHeightFromTheDrawableAndItsAncestorCap() {
        // With no ratio the height follows the drawable: 300 * 50 / 100 = 150.
        AspectRatioImageView free = image("width", null, 0);
        measureInAVerticalScroll(free);
        assertEquals(150, free.getMeasuredHeight());

        AspectRatioImageView capped = image("width", "0.5", R.id.contentAdLayout);
        // The ancestor is never measured, so only its id and its 400x400 layout params are there
        // to read; the expected 100 is below the free 150, which shows the cap applied.
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(R.id.contentAdLayout);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        ancestor.addView(capped);
        measureInAVerticalScroll(capped);
        assertEquals(100, capped.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewFitsAnOpenHeightByItsWidthAndKeepsItsSpecsWithoutItsAncestor() {
        // Fitting both dimensions keeps the exact 300 width and derives 150 from the drawable
        // ratio.
        AspectRatioImageView fit = image("width|height", null, 0);
        measureInAVerticalScroll(fit);
        assertEquals(300, fit.getMeasuredWidth());
        assertEquals(150, fit.getMeasuredHeight());

        // No view in the window has the ancestor id, so the walk ends at the window's root.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView capped = image("width", "0.5", R.id.contentAdLayout);
        activity.setContentView(capped);
        measureInAVerticalScroll(capped);
        // The result matches the uncapped case, so a missing ancestor leaves the plain
        // drawable-based height.
        assertEquals(150, capped.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        // setup() attaches the activity's window, so adding the list to the content root attaches
        // it and removing it detaches it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }
            @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
            // One item is enough for the adapter to be in use while the list is attached.
            @Override public int getItemCount() { return 1; }
        });
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        root.addView(list);
        assertNotNull(list.getAdapter());
        root.removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideFindsGlideConfigurationThroughTheManifest() {
        Context context = RuntimeEnvironment.getApplication();
        boolean found = false;
        // ManifestParser reads the modules listed in the manifest's meta-data, so
        // GlideConfiguration must be registered there to be found.
        for (GlideModule module : new ManifestParser(context).parse()) {
            // The |= keeps found true once any module matches, whatever the order of the list.
            found |= module instanceof GlideConfiguration;
        }
        assertTrue(found);
        // Building the Glide singleton is where the parsed modules take effect.
        assertNotNull(Glide.get(context));
    }
}
