/*
 * Binds fragment_printer_setting, a layout with no variables or observed fields, so every update
 * hook does nothing and reports no work.
 */
package binding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

/** Data binding of fragment_printer_setting; the layout binds no variables. */
public class FragmentPrinterSettingBinding extends ViewDataBinding {
    public FragmentPrinterSettingBinding(View root) {
        // Zero local fields, since nothing is observed.
        super(null, root, 0);
        // The tag is cleared before setRootTag, so the root carries only this binding.
        root.setTag(null);
        setRootTag(root);
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    public void invalidateAll() {
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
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
