/*
 * Binds activity_splash_screen with no variables. Its only state is dirtyFlags: invalidateAll sets
 * it to 1, executeBindings clears it and hasPendingBindings reads it, each under the instance
 * lock.
 */
package binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import com.melravan.delivery.R;

/**
 * Data binding of activity_splash_screen: the root layout, its logo (binding 1) and its progress
 * bar (binding 2). The layout binds no variables.
 */
public class SplashScreenBinding extends ViewDataBinding {
    /**
     * Maps each view id to its index in the array that mapBindings fills. With count 3, that array
     * holds the root, the logo and the progress bar.
     */
    public static final SparseIntArray viewsWithIds = new SparseIntArray();

    static {
        viewsWithIds.put(R.id.splash_logo, 1);
        viewsWithIds.put(R.id.splash_progress, 2);
    }

    public final ConstraintLayout rootLayout;
    public long dirtyFlags;

    public SplashScreenBinding(View root, ConstraintLayout rootLayout) {
        super(null, root, 0);
        this.rootLayout = rootLayout;
    }

    /** ViewDataBinding.mapBindings for this layout: bindings[0] the root, then its id'd views. */
    public static Object[] mapBindings(View root, int count) {
        return mapBindings(null, root, count, null, viewsWithIds);
    }

    @Override
    public void requestRebind() {
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // There is nothing to bind, so running the bindings only clears the pending mark.
            dirtyFlags = 0L;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Set before requestRebind, so a rebind that runs right away sees that work is
            // pending.
            dirtyFlags = 1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return dirtyFlags != 0L;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
