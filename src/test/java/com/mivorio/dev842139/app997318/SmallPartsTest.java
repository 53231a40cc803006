/*
 * Checks three small helpers: SparseItemArray with its pool, BlinkTimer, and AspectRatioImageView.
 * The array case shows that out-of-range indexes are ignored, that equality and hash follow
 * contents, and that the pool hands a released array back emptied. The timer case advances the
 * main looper on its virtual clock to count repeats. The view case measures with fixed specs to
 * check the height derived from the image's ratio.
 */
package com.mivorio.dev842139.app997318;

import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class SmallPartsTest {
    /**
     * An empty anonymous Item; only its identity matters, checked with assertSame.
     */
    private static final Item A = new Item() {};

    @Test
    public void sparseItemArrayKeepsItemsWithinCapacityAndThePoolClearsThem() {
        SparseItemArray array = new SparseItemArray(3);
        // Capacity 3 allows indexes 0 to 2, so 3 and -1 are ignored and size stays 0.
        array.set(3, A);
        array.set(-1, A);
        assertEquals(0, array.size);
        // Filling index 2 of a capacity-3 array leaves size at 3.
        array.set(2, A);
        assertSame(A, array.get(2));
        assertNull(array.get(1));
        assertEquals(3, array.size);

        SparseItemArray other = new SparseItemArray(3);
        // A fresh array differs from one holding an item and equals it once the same item sits at
        // the same index, so equality compares contents, not identity.
        assertNotEquals(array, other);
        other.set(2, A);
        assertEquals(array, other);
        assertEquals(array.hashCode(), other.hashCode());

        SparseItemArrayPool pool = new SparseItemArrayPool();
        // With nothing released yet, acquire builds a new array of the pool's own size, usable at
        // index 1.
        SparseItemArray made = (SparseItemArray) pool.acquire();
        made.set(1, A);
        assertSame(A, made.get(1));
        // A released array is handed out by the next acquire, already emptied: size 0 and index 2
        // null.
        pool.release(array);
        assertSame(array, pool.acquire());
        assertEquals(0, array.size);
        assertNull(array.get(2));
    }

    @Test
    public void blinkTimerRepeatsUntilStopped() {
        final int[] runs = {0};
        BlinkTimer timer = new BlinkTimer(new Runnable() {
            @Override public void run() { runs[0]++; }
        });
        timer.start();
        // A second start while running must not add a second schedule; the count after 1200 ms of
        // virtual time is two either way.
        timer.start();
        ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
        assertEquals(2, runs[0]);
        // After stop, two more seconds of looper time add no run.
        timer.stop();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(2, runs[0]);
    }

    @Test
    public void aspectRatioImageViewFollowsTheImageRatio() {
        // adjust set to "width" makes the view keep the width it is given and derive its height
        // from the image.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width").build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        ColorDrawable image = new ColorDrawable() {
            @Override public int getIntrinsicWidth() { return 200; }
            @Override public int getIntrinsicHeight() { return 100; }
        };
        view.setImageDrawable(image);
        // Width is exactly 300 and height at most 1000; the 200x100 image has ratio 2, so the
        // height is 300 / 2 = 150, under the limit.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }
}
