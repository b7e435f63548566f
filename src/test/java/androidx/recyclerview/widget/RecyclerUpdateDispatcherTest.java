/*
 * Drives RecyclerUpdateDispatcher against a RecyclerView really laid out under Robolectric with
 * ten items. The holders at positions 0 to 7 are captured once, then a shift, a move and a change
 * mark run in turn, each check depending on the positions the step before left. The package lets
 * the test read fields such as mPosition, mState and mInsetsDirty.
 */
package androidx.recyclerview.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.melravan.delivery.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RecyclerUpdateDispatcherTest {
    @Before
    public void setUp() {
        TestSupport.resetProcess();
    }

    @Test
    public void shiftsMovesAndMarksHolders() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup p, int type) {
                return new RecyclerView.ViewHolder(new View(p.getContext())) { };
            }
            public void onBindViewHolder(RecyclerView.ViewHolder h, int position) { }
            public int getItemCount() { return 10; }
        });
        activity.setContentView(list);
        // Idling runs the layout pass, which is what creates the holders captured next.
        ShadowLooper.idleMainLooper();
        RecyclerView.ViewHolder[] h = new RecyclerView.ViewHolder[8];
        for (int i = 0; i < 8; i++) h[i] = list.findViewHolderForAdapterPosition(i);
        RecyclerUpdateDispatcher dispatcher = new RecyclerUpdateDispatcher(list);

        // Two rows inserted at 5: holders at 5 and above move up by 2, so h[7] goes from 7 to 9
        // and h[4] stays at 4.
        dispatcher.offsetPositionsAfter(5, 2);
        assertEquals(4, h[4].mPosition);
        assertEquals(9, h[7].mPosition);
        assertTrue(list.mState.mStructureChanged);

        dispatcher.movePositions(2, 5); // 2→5, 3→2, 4→3
        assertEquals(5, h[2].mPosition);
        assertEquals(2, h[3].mPosition);
        assertEquals(3, h[4].mPosition);
        // The lookup by position must resolve 5 to the moved holder, not to the holder that was at
        // 5 before the shift.
        assertSame(h[2], dispatcher.findViewHolderForPosition(5));

        // The range covers 3 and 4; after the move h[4] sits at 3 and no holder sits at 4, so only
        // h[4] is marked and its layout params get dirty insets.
        dispatcher.markRangeChanged(3, 2); // only the holder now at 3
        assertTrue(h[4].isUpdated());
        assertTrue(((RecyclerView.LayoutParams) h[4].itemView.getLayoutParams()).mInsetsDirty);
        assertFalse(h[3].isUpdated());
    }
}
