/*
 * Supplies the printer settings screen's view by inflating fragment_printer_setting through data
 * binding. The binding object is not kept after onCreateView.
 */
package app.main.listeners;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import binding.FragmentPrinterSettingBinding;

import com.melravan.delivery.R;

/** The printer settings screen, shown over the WebView in R.id.fragment_container. */
public final class MainFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        FragmentPrinterSettingBinding binding =
                DataBindingUtil.inflate(inflater, R.layout.fragment_printer_setting, container, false);
        return binding.getRoot();
    }
}
