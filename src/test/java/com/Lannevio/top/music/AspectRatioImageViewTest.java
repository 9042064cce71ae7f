/*
 * Robolectric measures views built from attribute sets and checks the adjust flags and the width
 * cap taken from a relative view's width times widthRatio. Every view gets a 100 by 50 drawable,
 * so its 2:1 ratio drives each expected size. The last test attaches the view to an activity
 * window with the named view as a sibling rather than an ancestor.
 */
package com.Lannevio.top.music;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The sizes the view's comments give as examples, with a 100x50 drawable.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private static AspectRatioImageView view(String adjust, String widthRatio, boolean inFrame) {
        Robolectric.AttributeSetBuilder attributes = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
        if (widthRatio != null) {
            attributes.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.relativeView, "@id/scrollview");
        }
        AspectRatioImageView view = new AspectRatioImageView(Host.app(), attributes.build());
        // The 100 by 50 bitmap gives the 2:1 ratio that every assertion depends on.
        view.setImageDrawable(new BitmapDrawable(Host.app().getResources(), Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
        if (inFrame) {
            FrameLayout frame = new FrameLayout(Host.app());
            frame.setId(R.id.scrollview);
            // The 400 width here is what the ratio test multiplies by 0.5.
            frame.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
            frame.addView(view);
        }
        return view;
    }

    private static int exactly(int size) {
        // EXACTLY specs fix the parent's offer, so only the view's adjustment changes the result.
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    @Test
    public void bothFlagsFitTheDrawableInTheBounds() {
        AspectRatioImageView view = view("width|height", null, false);
        // A 300 by 300 bound fits the 2:1 drawable at width 300, so the height becomes 150.
        view.measure(exactly(300), exactly(300));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void oneFlagDerivesTheOtherSide() {
        AspectRatioImageView width = view("width", null, false);
        // With only width adjusted, width 200 gives height 100 and the 999 height offer is
        // ignored.
        width.measure(exactly(200), exactly(999));
        assertEquals(100, width.getMeasuredHeight());
        AspectRatioImageView height = view("height", null, false);
        // With only height adjusted, height 100 gives width 200.
        height.measure(exactly(999), exactly(100));
        assertEquals(200, height.getMeasuredWidth());
    }

    @Test
    public void anAncestorCapsTheWidthByItsRatio() {
        AspectRatioImageView view = view("width|height", "0.5", true);
        // 10 on each side adds 20 to each measured dimension.
        view.setPadding(10, 10, 10, 10);
        view.measure(exactly(300), exactly(300));
        // 400 * 0.5 - 20 padding caps the content width at 180, and the height follows.
        assertEquals(200, view.getMeasuredWidth());
        // The capped content is 180 wide, 180 / 2 = 90 high, plus 20 padding each way gives 200 by
        // 110.
        assertEquals(110, view.getMeasuredHeight());
    }

    @Test
    public void inAWindowARelativeViewThatIsNoAncestorSetsNoCap() {
        // Built without the frame, so the relative view can only be found through the window
        // hierarchy.
        AspectRatioImageView view = view("width|height", "0.5", false);
        FrameLayout frame = new FrameLayout(Host.app());
        View sibling = new View(Host.app());
        sibling.setId(R.id.scrollview);
        frame.addView(sibling);
        frame.addView(view);
        // setContentView attaches the frame to a window, where the sibling with the matching id is
        // reachable.
        Robolectric.buildActivity(android.app.Activity.class).setup().get().setContentView(frame);
        view.measure(exactly(300), exactly(300));
        // The same 300 by 150 as with no ratio shows the sibling set no cap.
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }
}
